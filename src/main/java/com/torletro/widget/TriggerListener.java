/*
 * Single callback fired when some trigger happens.
 */
package com.torletro.widget;

public interface TriggerListener {
    void onTrigger();
}
