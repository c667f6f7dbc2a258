package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads' interstitial. It never loads, so its listener never hears
 * onAdLoaded and show() has nothing to show.
 */
public final class InterstitialAd {
    private AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Only logs and never calls the listener; the real one requests an ad.
        Log.d("InterstitialAd", "loadAd " + adUnitId + ": no ad available");
    }

    public void show() {
        Log.d("InterstitialAd", "show: nothing loaded");
    }
}
