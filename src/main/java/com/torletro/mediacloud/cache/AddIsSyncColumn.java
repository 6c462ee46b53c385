/*
 * Adds an isSync INTEGER column to the changes table, then sets it to 0 on every existing row so
 * no row keeps the NULL that a new column starts with.
 */
package com.torletro.mediacloud.cache;

import android.database.sqlite.SQLiteDatabase;

final class AddIsSyncColumn extends Patch {
    final ChangesDatabase owner;

    AddIsSyncColumn(ChangesDatabase owner) {
        super(3);
        this.owner = owner;
    }

    @Override
    final void apply(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER TABLE changes ADD COLUMN isSync INTEGER");
        db.execSQL(sql.toString());

        sql.setLength(0);
        sql.append("UPDATE changes SET isSync = 0");
        db.execSQL(sql.toString());
    }
}
