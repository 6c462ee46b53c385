/*
 * Stand-in for Google Mobile Ads' banner view: no ad network is reached; loading an ad shows a
 * plain placeholder banner and tells the listener it loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView here; the real AdView is a ViewGroup.
 */
public class AdView extends TextView {

    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x30, 0x30, 0x60));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        setText("Ad");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !destroyed) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
