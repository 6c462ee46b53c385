package com.torletro.spark.billing;

/**
 * The outcome of {@link BillingManager#launchPurchase}: the DTS decoder was bought, or the purchase
 * failed with a code (1 failed, 2 already owned, 3 billing unavailable).
 */
public interface PurchaseCallback {
    void onPurchased();

    void onPurchaseError(int responseCode);
}
