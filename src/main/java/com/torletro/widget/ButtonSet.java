/*
 * Groups view ids that are shown together and share one click listener; showButtons looks up each
 * id under a parent view and makes it visible, nearly opaque and clickable.
 */
package com.torletro.widget;

import android.view.View;

final class ButtonSet {
    int firstId;
    int groupId;
    int[] viewIds;
    ConditionalClickListener clickListener;

    public ButtonSet(int gid, ConditionalClickListener lsn, int ... ids) {
        viewIds = ids;
        // At least one id is required, because an empty list throws here.
        firstId = ids[0];
        groupId = gid;
        clickListener = lsn;
    }

    final void showButtons(View parent) {
        for (int id : viewIds) {
            View bv = parent.findViewById(id);
            // Ids not found under the given parent are skipped instead of failing.
            if (bv == null) continue;

            bv.setVisibility(View.VISIBLE);
            // 240 out of 255 leaves the background slightly translucent.
            bv.getBackground().setAlpha(240);
            bv.setOnClickListener(clickListener);
        }
    }
}
