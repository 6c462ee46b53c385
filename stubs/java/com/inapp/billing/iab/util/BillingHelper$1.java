/*
 * Stand-in for the Play in-app billing helper (com.inapp.billing.iab.util), which is not available
 * here. It answers unpaid: no item is owned and a purchase is refused, unless a test marks an item
 * owned with BillingHelper.markOwned.
 */
package com.inapp.billing.iab.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** The connection to the store: once bound, setup finishes OK. */
public class BillingHelper$1 implements ServiceConnection {
    final BillingHelper helper;
    final SetupListener listener;

    public BillingHelper$1(BillingHelper helper, SetupListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (helper.disposed) {
            return;
        }
        // No billing-support check here, unlike IabHelper; setup always succeeds.
        helper.service = new BillingService();
        helper.setupDone = true;
        if (listener != null) {
            listener.onSetupFinished(new BillingResult(0, "Setup successful."));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.service = null;
    }
}
