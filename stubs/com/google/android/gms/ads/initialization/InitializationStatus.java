package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads start-up status; the stand-in has no adapters to report. */
public class InitializationStatus {
}
