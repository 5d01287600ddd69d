package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads listener of a banner. */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
