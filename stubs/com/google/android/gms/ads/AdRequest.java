package com.google.android.gms.ads;

/**
 * Ad stand-in (the ad service is not rebuilt): an ad request carries nothing here.
 */
public class AdRequest {

    public static class Builder {
        /**
         * This gives an empty request; the real builder also takes keywords and extras.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
