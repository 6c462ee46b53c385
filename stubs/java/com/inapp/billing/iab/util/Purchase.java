/*
 * Stand-in for the Play in-app billing helper (com.inapp.billing.iab.util), which is not available
 * here. It answers unpaid: no item is owned and a purchase is refused, unless a test marks an item
 * owned with BillingHelper.markOwned.
 */
package com.inapp.billing.iab.util;

/** An owned item. */
public class Purchase {
    public String sku;
    public String developerPayload = "";

    public Purchase(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
