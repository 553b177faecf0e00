package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's listener for the answer to a purchases query. */
public interface PurchasesResponseListener {
    void handlePurchases(BillingResult result, List<Purchase> purchases);
}
