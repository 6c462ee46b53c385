/*
 * Stand-in for the Play in-app billing helper (com.inapp.billing.iab.util), which is not available
 * here. It answers unpaid: no item is owned and a purchase is refused, unless a test marks an item
 * owned with BillingHelper.markOwned.
 */
package com.inapp.billing.iab.util;

import java.util.HashMap;
import java.util.Map;

/** Items on sale (by sku) and items owned (by sku). */
public class Inventory {
    public Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
}
