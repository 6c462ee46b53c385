/*
 * Click listener that can also report whether a click is currently allowed.
 */
package com.torletro.widget;

import android.view.View;

interface ConditionalClickListener extends View.OnClickListener {
    boolean canClick();
}
