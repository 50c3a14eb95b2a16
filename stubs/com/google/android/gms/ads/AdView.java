package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Ad stand-in (the ad service is not rebuilt): a banner view that shows a plain grey strip of its
 * size once loaded, and fetches nothing.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /** The stand-in serves no real ads, so the unit is not used. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
        setMinimumHeight((int) (size.height * getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * This is empty, unlike the real AdView, whose pause and resume stop and restart ad
     * refreshing.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
