/*
 * Mutable pair of a provider and the media-key controller currently taken from it; both fields are
 * public and settable.
 */
package com.torletro.widget;

public final class ControllerHolder {
    public MediaKeyListener controller = null;
    public ControllerProvider provider = null;

    public ControllerHolder(final ControllerProvider provider) {
        this.provider = provider;
    }
}
