package com.torletro.spark.cache;

/**
 * Told by MediaStoreObserver when a watched MediaStore collection changes.
 */
public interface ChangeListener
{
    /**
     * Carries no detail of which item changed.
     */
    void onChanged();
}
