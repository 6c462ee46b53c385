/*
 * Keeps the signed-in account in a local SQLite table. The constructor registers the version-4
 * patch that creates the table, and the static methods write and read its rows. Saving first
 * clears every sign-in flag and token, then inserts or updates the account's row, so after a save
 * only that account carries the flag. Each getter reads the flagged row back through one shared
 * query and returns a default when there is none.
 */
package com.torletro.mediacloud.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torletro.mediacloud.model.AccountInfo;

/**
 * Static methods to handle the user table.
 */
public class UserTable extends PatchManager {

    private static final String TAG = UserTable.class.getSimpleName();

    public UserTable() {
        // Both version bounds are 4, so applyPatches runs only the version-4 patch. An upgrade
        // from 3 to 5 applies 4 and stops at 5, while an upgrade starting at 4 or later applies
        // nothing.
        super(Data.TABLE_NAME, 4, 4);

        // Creates the users table. The user id is the primary key, which is what makes a second
        // insert of the same account fail in saveSignInUser.
        registerPatch(new Patch(4) {

            @Override
            void apply(SQLiteDatabase db) {
                StringBuilder sb = new StringBuilder();
                sb.append("CREATE TABLE ").append(Data.TABLE_NAME).append(" (");
                sb.append(Data.COLUMN_USER_ID).append(" INTEGER NOT NULL PRIMARY KEY, ");
                sb.append(Data.COLUMN_DISPLAY_NAME).append(" TEXT, ");
                sb.append(Data.COLUMN_SIGN_IN).append(" INTEGER NOT NULL, ");
                sb.append(Data.COLUMN_ACCESS_TOKEN).append(" TEXT ");
                sb.append("); ");
                db.execSQL(sb.toString());
            }
        });
    }

    /* package */
    static final class Data {
        static final String TABLE_NAME = "users";
        static final String COLUMN_DISPLAY_NAME = "displayName";
        static final String COLUMN_USER_ID = "userId";
        static final String COLUMN_ACCESS_TOKEN = "accessToken";
        static final String COLUMN_SIGN_IN = "isSignIn";
    }

    /**
     * Save sign-in user data.
     *
     * @param account sign-in account
     */
    public static void saveSignInUser(SQLiteDatabase db, AccountInfo account) {
        // Clearing first resets the flag and token on every row, so after this call only the
        // account saved here is flagged.
        clearSignIn(db);

        ContentValues data = new ContentValues();
        data.put(Data.COLUMN_USER_ID, account.getUserId());
        data.put(Data.COLUMN_DISPLAY_NAME, account.getEmail());
        // The Boolean is bound as 1, which is what the isSignIn = 1 filter in querySignInUser
        // matches.
        data.put(Data.COLUMN_SIGN_IN, true);
        data.put(Data.COLUMN_ACCESS_TOKEN, account.getAccessToken());

        // Insert new user data, or update the existing record.
        try {
            // insertOrThrow raises SQLiteConstraintException when a row with this user id already
            // exists, which sends the save to the update branch below.
            long insertId = db.insertOrThrow(Data.TABLE_NAME, null, data);

            if (insertId < 0) {
                Log.v(TAG, "insert failed");
            }
        } catch (SQLiteConstraintException ex) {
            // The id is removed from the values because it only selects the row through the WHERE
            // clause. The display name, flag and token are overwritten.
            data.remove(Data.COLUMN_USER_ID);
            int updateCount = db.update(Data.TABLE_NAME, data, Data.COLUMN_USER_ID + " = ?",
                    new String[]{String.valueOf(account.getUserId())});

            if (updateCount <= 0) {
                Log.v(TAG, "No record update");
            }
        }
    }

    /**
     * Returns -1 when no row is flagged or the query failed.
     */
    public static int getSignInUserId(SQLiteDatabase db) {
        ContentValues data = querySignInUser(db);
        return null == data ? -1 : data.getAsInteger(Data.COLUMN_USER_ID);
    }

    /**
     * Returns null when no row is flagged or the query failed.
     */
    public static String getSignInDisplayName(SQLiteDatabase db) {
        ContentValues data = querySignInUser(db);
        return null == data ? null : data.getAsString(Data.COLUMN_DISPLAY_NAME);
    }

    /**
     * Returns null when no row is flagged or the query failed, and also after clearSignIn, which
     * nulls every token.
     */
    public static String getSignInAccessToken(SQLiteDatabase db) {
        ContentValues data = querySignInUser(db);
        return null == data ? null : data.getAsString(Data.COLUMN_ACCESS_TOKEN);
    }

    /**
     * Get sign in user data.
     *
     * @return null if no sign in user
     */
    private static ContentValues querySignInUser(SQLiteDatabase db) {
        ContentValues user = null;
        Cursor cursor = null;

        try {
            String columns[] = new String[]{
                    Data.COLUMN_USER_ID,
                    Data.COLUMN_DISPLAY_NAME,
                    Data.COLUMN_ACCESS_TOKEN};

            cursor = db.query(
                    Data.TABLE_NAME,
                    columns,
                    Data.COLUMN_SIGN_IN + " = 1",
                    null,
                    null,
                    null,
                    null);

            // Only the first matching row is read. With no match, user stays null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                user = new ContentValues();
                user.put(Data.COLUMN_USER_ID, cursor.getInt(cursor.getColumnIndexOrThrow(Data.COLUMN_USER_ID)));
                user.put(Data.COLUMN_DISPLAY_NAME, cursor.getString(cursor.getColumnIndexOrThrow(Data.COLUMN_DISPLAY_NAME)));
                user.put(Data.COLUMN_ACCESS_TOKEN, cursor.getString(cursor.getColumnIndexOrThrow(Data.COLUMN_ACCESS_TOKEN)));
            }
        } catch (Exception ex) {
            // Any failure, including a column missing for getColumnIndexOrThrow, is only logged
            // and ends in a null result, which callers treat as no signed-in user.
            Log.e(TAG, "getSignInUser failed", ex);
            // Ignore
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return user;
    }

    /**
     * Clear sign in flag.
     */
    public static void clearSignIn(SQLiteDatabase db) {
        // There is no WHERE clause, so every row loses its flag and token. The rows themselves are
        // kept, which lets a later save update them by user id.
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(Data.TABLE_NAME).append(" SET ")
                .append(Data.COLUMN_SIGN_IN).append(" = 0, ")
                .append(Data.COLUMN_ACCESS_TOKEN).append(" = ").append("NULL ");

        db.execSQL(sb.toString());
    }
}
