package com.google.android.gms.ads.rewarded;

/** Stand-in for the Mobile Ads SDK's reward of a rewarded ad. */
public interface RewardItem {
    int getAmount();

    String getType();
}
