package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Ad stand-in (the ad service is not rebuilt): an interstitial that "loads" on the next turn of
 * the main looper and, when shown, opens and closes at once. Nothing is fetched or drawn.
 */
public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading, loaded;

    public InterstitialAd(Context context) {
    }

    /** The stand-in serves no real ads, so the unit is not used. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Loading here always succeeds, while a real interstitial can end in onAdFailedToLoad instead.
     */
    public void loadAd(AdRequest request) {
        loading = true;
        mainHandler.post(new Runnable() {
            public void run() {
                loading = false;
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /** A loaded ad is used up by showing it; an unloaded one shows nothing. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdOpened();
                    // Closed follows opened at once here, while a real interstitial closes only
                    // when the user dismisses it.
                    listener.onAdClosed();
                }
            }
        });
    }
}
