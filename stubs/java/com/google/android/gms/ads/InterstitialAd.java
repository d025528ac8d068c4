/*
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms:play-services-ads), which
 * no registry reached here serves. An ad service is not rebuilt: a load is reported to the listener
 * as loaded, posted to the main looper as the real one does, and showing it has nothing to show,
 * so it reports the ad closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Tells whether an ad is loaded and not shown yet.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad; an ad is shown once.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
