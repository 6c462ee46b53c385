/*
 * Holds the info and list text views the debug thread writes into.
 */
package com.torletro.player;

import android.widget.TextView;

public final class TextViewPair {
    final TextView infoView;
    final TextView listView;

    public TextViewPair(TextView infoView, TextView listView) {
        this.infoView = infoView;
        this.listView = listView;
    }
}
