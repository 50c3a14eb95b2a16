package com.google.android.gms.ads;

/**
 * Ad stand-in (the ad service is not rebuilt): a banner's size in dp.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    /**
     * These are public fields here, while the real AdSize gives them through getWidth() and
     * getHeight().
     */
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
