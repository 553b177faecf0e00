package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's error for an ad that did not load. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
