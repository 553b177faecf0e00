package com.google.android.gms.ads.initialization;

/** Stand-in for the Mobile Ads SDK's start-up status (no mediation adapters here). */
public interface InitializationStatus {
}
