/*
 * Stand-in for the Play in-app billing helper (com.inapp.billing.iab.util), which is not available
 * here. It answers unpaid: no item is owned and a purchase is refused, unless a test marks an item
 * owned with BillingHelper.markOwned.
 */
package com.inapp.billing.iab.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingHelper {
    static final String TAG = "BillingHelper";
    private static final Set<String> owned = new HashSet<String>();

    public Context context;
    public ServiceConnection serviceConnection;
    public BillingService service;
    public PurchaseListener purchaseListener;
    public boolean setupDone = false;
    public boolean disposed = false;
    public boolean subscriptionsSupported = false;
    public int requestCode;
    public String purchasingItemType;
    boolean asyncInProgress = false;

    /**
     * Key ignored; IabHelper keeps it to verify purchases.
     */
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Marks an item owned in the store; only a test calls this. */
    public static synchronized void markOwned(String sku) {
        owned.add(sku);
    }

    static synchronized boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    public void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public void logError(String msg) {
        Log.e(TAG, msg);
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * No busy check; IabHelper throws if another async operation runs.
     */
    public void flagStartAsync(String operation) {
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncInProgress = false;
    }

    public int getResponseCodeFromBundle(Bundle bundle) {
        return bundle == null ? 6 : bundle.getInt("RESPONSE_CODE", 0);
    }

    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User Canceled";
            case 3: return "Billing Unavailable";
            case 7: return "Item Already Owned";
            default: return "Error " + code;
        }
    }

    /** Nothing is bought here, so no purchase result ever comes back. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == this.requestCode;
    }

    /** Answers at once: no prices are listed, and only items a test marked are owned. */
    public void queryInventoryAsync(List<String> moreSkus, InventoryListener listener) {
        // Answers on the caller's thread, unlike IabHelper's worker thread.
        checkNotDisposed();
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (BillingHelper.class) {
            for (String sku : owned) {
                inventory.purchaseMap.put(sku, new Purchase(sku));
            }
        }
        listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
    }
}
