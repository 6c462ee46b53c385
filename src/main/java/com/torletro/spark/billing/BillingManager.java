/*
 * Keeps one shared, reference-counted manager that binds to the in-app billing service, buys the
 * single "dts_decoder" item, reports its price and copies its ownership into a DTS-enable
 * preference. The constructor calls setUp, which builds the public key from a resource, creates
 * the helper and binds the service. When setup succeeds, an inventory query follows, and
 * inventoryListener then switches the DTS flag on or off. launchPurchase starts the buy intent,
 * and its result must be passed back through handleActivityResult so the helper can call the
 * purchase listener. The helper field is the shared state: a setup failure or the final release
 * sets it to null, and the listeners check it to quit after disposal.
 */
package com.torletro.spark.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.inapp.billing.iab.util.BillingHelper;
import com.inapp.billing.iab.util.BillingHelper$1;
import com.inapp.billing.iab.util.BillingResult;
import com.inapp.billing.iab.util.Inventory;
import com.inapp.billing.iab.util.InventoryListener;
import com.inapp.billing.iab.util.Purchase;
import com.inapp.billing.iab.util.PurchaseListener;
import com.inapp.billing.iab.util.SetupListener;
import com.inapp.billing.iab.util.SkuDetails;
import com.torletro.callback.AsyncCallback;
import com.torletro.huf4android.App;
import com.torletro.rpijcvir.powerdvd.PDA111031_02.R;
import com.torletro.wonton.VideoPositionPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages the in-app purchase of the DTS decoder.
 */
public class BillingManager {
    static final String TAG = BillingManager.class.getSimpleName();

    // The singleton instance.
    private static BillingManager instance = null;
    /**
     * Counts getInstance calls that no release call has matched yet; the instance is dropped only
     * when this count returns to zero.
     */
    private static AtomicInteger refCount = new AtomicInteger(0);

    // Internal objects.
    BillingHelper helper = null;
    /**
     * Preference store that receives the DTS-enable flag; it is set in the constructor and cleared
     * by the final release.
     */
    VideoPositionPreferences dtsSettings = null;
    /**
     * Stays 0 until a setup attempt fails with response 3 or 5, then becomes 3; launchPurchase
     * reads it to decide whether to report error 3 and retry setup.
     */
    int purchaseState = 0;
    
    /**
     * The constructor.
     *
     * @param activity of the calling application
     */
    private BillingManager(Activity activity) {
        // Loaded before setUp because the inventory listener that a successful setup starts writes
        // to these preferences.
        dtsSettings = VideoPositionPreferences.getInstance(activity);
        setUp();
    }
    
    /**
     * The factory method.
     *
     * @param activity of the calling application
     * @return the instance
     */
    public static synchronized BillingManager getInstance(Activity activity) {
        // Only the first call builds the instance, so later activities share the object whose
        // preferences came from the first activity.
        if (null == instance) {
            instance = new BillingManager(activity);
        }
        // Every call counts, including the one that creates the instance. For example, two
        // getInstance calls need two release calls: the count goes 2, 1, 0, and only the second
        // release disposes.
        refCount.incrementAndGet();
        return instance;
    }

    /**
     * Releases resource owned by the instance.
     */
    public synchronized void release() {
        int count = refCount.decrementAndGet();
        if (count <= 0) {
            // An unmatched release drives the count below zero; it is logged and clamped to 0, so
            // the next getInstance starts again from 1.
            if (count < 0) {
                Log.w(TAG, "Warning, reference count is less than zero.");
                refCount.set(0);
            }
            // Disposes the helper through its fields: it marks setup as not done, and unbinds only
            // when both the connection and the context exist. It then marks the helper disposed
            // and drops its references, so later checkNotDisposed calls on it throw.
            if (null != helper) {
                // Dispose the helper and unbind from the billing service.
                BillingHelper billingHelper = helper;
                billingHelper.logDebug("Disposing.");
                billingHelper.setupDone = false;
                if (billingHelper.serviceConnection != null) {
                    billingHelper.logDebug("Unbinding from service.");
                    if (billingHelper.context != null) {
                        billingHelper.context.unbindService(billingHelper.serviceConnection);
                    }
                }
                billingHelper.disposed = true;
                billingHelper.context = null;
                billingHelper.serviceConnection = null;
                billingHelper.service = null;
                billingHelper.purchaseListener = null;
                
                // With helper null, pending purchase and inventory listeners return early and
                // handleActivityResult returns false.
                helper = null;
            }

            dtsSettings = null;
            // The next getInstance builds a fresh manager and runs setUp again.
            instance = null;
        }
    }
    
    /**
     * Starts a purchase session.
     *
     * @param activity of the calling application
     * @param callback to notify ui operations for dts purchase.
     */
    public void launchPurchase(Activity activity, final PurchaseCallback callback) {
        // Every outcome is reported through the callback, so a null callback is rejected before
        // any work starts.
        if (callback == null) {
            throw new IllegalArgumentException();
        }

        if (null == helper) {
            // After a setup failure marked as state 3, the caller gets error 3 and setup is
            // retried, so a later attempt can proceed once the service binds.
            if (3 == purchaseState) {
                callback.onPurchaseError(3);
                setUp();
                return;
            }
        }

        // purchase the DTS decoder
        try {
            BillingHelper billingHelper = helper;
            // Maps outcomes to callback codes. Response 7 enables DTS and reports 2. Any other
            // failure, or a null purchase, disables DTS and reports 1. A successful dts_decoder
            // purchase enables DTS and calls onPurchased. A purchase of another sku is only
            // logged.
            PurchaseListener purchaseListener = new PurchaseListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                    // if we were disposed of in the meantime, quit.
                    if (null == helper) {
                        return;
                    }

                    if (result.isFailure()) {
                        // error
                        Log.d(TAG, "Error purchasing: " + result);
                        if (result.response == 7) {
                            // item already owned
                            dtsSettings.setIsDTSEnable(true);
                            callback.onPurchaseError(2);
                        } else {
                            dtsSettings.setIsDTSEnable(false);
                            callback.onPurchaseError(1);
                        }
                        
                        return;
                    }

                    // verifyDeveloperPayload returns false only for a null purchase, so every
                    // non-null purchase passes this check.
                    if (!verifyDeveloperPayload(purchase)) {
                        Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                        dtsSettings.setIsDTSEnable(false);
                        callback.onPurchaseError(1);
                        return;
                    }
                    
                    Log.d(TAG, "Purchase successful.");
                    String sku = purchase.sku;
                    if ("dts_decoder".equals(sku)) {
                        dtsSettings.setIsDTSEnable(true);
                        callback.onPurchased();
                    } else {
                        Log.d(TAG, "Sku doesn't match: " + sku);
                    }
                }
            };
            // The first two checks throw if the helper is disposed or not set up; those exceptions
            // land in the outer catch. flagStartAsync marks an operation in progress, and each
            // failure path below calls flagEndAsync before notifying the listener.
            billingHelper.checkNotDisposed();
            billingHelper.checkSetupDone("launchPurchaseFlow");
            billingHelper.flagStartAsync("launchPurchaseFlow");
            if ("inapp".equals("subs") && !billingHelper.subscriptionsSupported) {
                BillingResult unsupported = new BillingResult(-1009, "Subscriptions are not available.");
                billingHelper.flagEndAsync();
                purchaseListener.onPurchaseFinished(unsupported, null);
            } else {
                try {
                    billingHelper.logDebug("Constructing buy intent for dts_decoder, item type: inapp");
                    // Requests a buy intent for this package's "dts_decoder" sku of type "inapp"
                    // with an empty developer payload.
                    Bundle buyIntentBundle = billingHelper.service.getBuyIntent(3,
                            billingHelper.context.getPackageName(), "dts_decoder", "inapp", "");
                    int response = billingHelper.getResponseCodeFromBundle(buyIntentBundle);
                    // A non-zero response means no intent was issued. The failure goes to the
                    // listener, which reports 2 for response 7 and 1 for anything else.
                    if (response != 0) {
                        billingHelper.logError("Unable to buy item, Error response: "
                                + BillingHelper.getResponseDesc(response));
                        billingHelper.flagEndAsync();
                        purchaseListener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                    } else {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        billingHelper.logDebug("Launching buy intent for dts_decoder. Request code: 10001");
                        // Stores the request code, listener and item type on the helper so that
                        // handleActivityResult can match request code 10001 and dispatch to this
                        // listener. The activity must forward its result for this to happen.
                        billingHelper.requestCode = 10001;
                        billingHelper.purchaseListener = purchaseListener;
                        billingHelper.purchasingItemType = "inapp";
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(),
                                0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException e) {
                    billingHelper.logError("SendIntentException while launching purchase flow for sku dts_decoder");
                    e.printStackTrace();
                    billingHelper.flagEndAsync();
                    purchaseListener.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
                } catch (RemoteException e) {
                    billingHelper.logError("RemoteException while launching purchase flow for sku dts_decoder");
                    e.printStackTrace();
                    billingHelper.flagEndAsync();
                    purchaseListener.onPurchaseFinished(
                            new BillingResult(-1001, "Remote exception while starting purchase flow"), null);
                }
            }
        } catch (Exception e) {
            // Anything else thrown, including the helper's state checks, is only logged, and the
            // callback is not called.
            Log.d(TAG, "Purchase Exception: e = " + e);
        }
    }

    /**
     * Handles the purchase result. This method should be called in Activity.onActivityResult()
     *
     * @param requestCode Activity's request code.
     * @param resultCode Activity's result code.
     * @param data Activity's returned data.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before setup, after a setup failure or after release there is no helper, so this returns
        // false and the caller handles the result itself.
        if (null == helper) {
            return false;
        }
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries the price of the DTS decoder.
     *
     * @param callback is used to return the price.
     */
    public void queryPrice(final AsyncCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException();
        }

        // Unlike launchPurchase, this ignores purchaseState: a missing helper always gives error 3
        // and a setup retry.
        if (null == helper) {
            callback.onError(3);
            setUp();
            return;
        }

        List<String> moreSKus = new ArrayList<String>();
        moreSKus.add("dts_decoder");
        // Queries details only for dts_decoder. The callback gets the price string, or error 1
        // when the query fails or the sku is absent from the returned map.
        helper.queryInventoryAsync(moreSKus, new InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                if (result.isFailure()) {
                    Log.e(TAG, "Cannot get prices: " + result.message);
                    callback.onError(1);
                } else {
                    SkuDetails decoderSku = (SkuDetails) inventory.skuMap.get("dts_decoder");
                    if (null == decoderSku) {
                        Log.e(TAG, "Cannot get prices: no sku");
                        callback.onError(1);
                    } else {
                        String price = decoderSku.price;
                        callback.onResult(price);
                    }
                }
            }
        });
    }
    
// Private methods.
    
    /**
     * Setup helper's environment
     */
    private void setUp() {
        // Decrypt raw key
        String xorKey = "XOR_KEY_PLACEHOLDER";
        // The key comes from base64-decoding a resource string and XOR-ing it with the key bytes,
        // which repeat as needed. For example, 5 decoded bytes and a 2-byte key use key bytes 0,
        // 1, 0, 1, 0. The resulting bytes become the public key string given to the helper.
        String encryptedKey = App.getResString(R.string.KEY_IN_APP_PURCHASE);
        byte[] decodedKey = ByteCodec.base64Decode(encryptedKey);
        byte[] xorBytes = xorKey.getBytes();
        byte[] xoredKey = ByteCodec.xorBytes(decodedKey, xorBytes);
        String base64EncodedPublicKey = new String(xoredKey);

        // Each call builds a new helper, so the retries from launchPurchase and queryPrice start
        // from a helper that is not yet set up.
        helper = new BillingHelper(App.getContext(), base64EncodedPublicKey);

        if (null != helper) {
            BillingHelper billingHelper = helper;
            SetupListener setupListener = new SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    Log.d(TAG, "Setup finished.");

                    // Any failure clears helper so later calls take the no-helper branches; only
                    // responses 3 and 5 also set purchaseState to 3.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d(TAG, "Setup finished with problem. result = " + result);
                        int response = result.response;
                        if (3 == response || 5 == response) {
                            purchaseState = 3;
                        }

                        helper = null;
                        return;
                    }

                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    if (null != helper) {
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        // Passes no extra skus; the result is handled by inventoryListener.
                        helper.queryInventoryAsync(null, inventoryListener);
                    }
                }
            };
            billingHelper.checkNotDisposed();
            // Throws if this helper's setup has already completed.
            if (billingHelper.setupDone) {
                throw new IllegalStateException("IAB helper is already set up.");
            }
            billingHelper.logDebug("Starting in-app billing setup.");
            billingHelper.serviceConnection = new BillingHelper$1(billingHelper, setupListener);
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            List<ResolveInfo> services = billingHelper.context.getPackageManager()
                    .queryIntentServices(serviceIntent, 0);
            // Binds only if some service in that package resolves the action. Otherwise setup
            // fails at once with response 3, which sets purchaseState to 3 and clears helper
            // before setUp returns.
            if (services != null && !services.isEmpty()) {
                billingHelper.context.bindService(serviceIntent, billingHelper.serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                setupListener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
            }
        }
    }
    
    /**
     * Checks the developer payload of a purchase.
     * 
     * @param purchase information of the purchase event.
     * @return false if there is no purchase, true otherwise.
     */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        if (null == purchase) {
            return false;
        }
        String payload = purchase.developerPayload;
        // If needed, please add input validations of the payload here.
        Log.d(TAG, "[verifyDeveloperPayload] payload = " + payload);
        return true;
    }
    
// Internal classes.
    
    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    InventoryListener inventoryListener = new InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // if we were disposed of in the meantime, quit.
            if (null == helper) {
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                // UI might be not ready. Do nothing here.
            } else {
                Log.d(TAG, "Query inventory was successful.");
                /*
                 * Check for items we own. Notice that for each purchase, we check the
                 * developer payload to see if it's correct! See verifyDeveloperPayload().
                 */

                // has the DTS decoder?
                Purchase decoderPurchase = (Purchase) inventory.purchaseMap.get("dts_decoder");
                // When this resource integer is 0, the DTS setting is left as it was, whatever the
                // inventory holds. Otherwise DTS is enabled only if a dts_decoder purchase is
                // present and passes verification.
                if (App.getInteger(R.integer.CONFIG_ENABLE_DTS_IN_APP_PURCHASE) != 0) {
                    if (null != decoderPurchase && verifyDeveloperPayload(decoderPurchase)) {
                        Log.d(TAG, "DTS was purchased");
                        dtsSettings.setIsDTSEnable(true);
                    } else {
                        Log.d(TAG, "DTS wasn't purchased");
                        dtsSettings.setIsDTSEnable(false);
                    }
                } else {
                    Log.d(TAG, "DTS purchase is disabled.");
                }
            }
        }
    };
}
