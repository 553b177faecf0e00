package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's client (the library is not served, and there is no Play Store here).
 * The one implementation is {@link BillingClientImpl}.
 */
public abstract class BillingClient {
}
