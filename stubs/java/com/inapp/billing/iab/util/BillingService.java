/*
 * Stand-in for the Play in-app billing helper (com.inapp.billing.iab.util), which is not available
 * here. It answers unpaid: no item is owned and a purchase is refused, unless a test marks an item
 * owned with BillingHelper.markOwned.
 */
package com.inapp.billing.iab.util;

import android.os.Bundle;
import android.os.RemoteException;

/** The store side: the buy intent answers "already owned" (7) for an owned item, else "canceled" (1). */
public class BillingService {
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BillingHelper.isOwned(sku) ? 7 : 1);
        return bundle;
    }
}
