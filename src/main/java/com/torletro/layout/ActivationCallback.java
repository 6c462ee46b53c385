/*
 * Callback that is told once a product code has been accepted.
 */
package com.torletro.layout;

public interface ActivationCallback
{
    public abstract void onActivated();
}
