/* Stand-in for Google Mobile Ads' AdListener: what the banner view tells its owner. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
