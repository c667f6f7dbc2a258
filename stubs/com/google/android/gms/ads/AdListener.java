package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener. No ad ever fills here, so onAdLoaded is never called.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
