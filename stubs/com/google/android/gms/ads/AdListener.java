package com.google.android.gms.ads;

/**
 * Ad stand-in (the ad service is not rebuilt): the callbacks an ad gives its listener.
 */
public class AdListener {

    /**
     * This stub has only these three callbacks, so no load ever fails here; the real AdListener
     * also has onAdFailedToLoad.
     */
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
