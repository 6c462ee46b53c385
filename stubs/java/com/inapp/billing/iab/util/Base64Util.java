/*
 * Stand-in for the Play in-app billing helper (com.inapp.billing.iab.util), which is not available
 * here. It answers unpaid: no item is owned and a purchase is refused, unless a test marks an item
 * owned with BillingHelper.markOwned.
 */
package com.inapp.billing.iab.util;

public final class Base64Util {
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
