package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's listener for purchases the store reports (after a buy flow). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
