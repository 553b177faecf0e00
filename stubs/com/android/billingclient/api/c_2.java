package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Stand-in for Play Billing's purchases query, run by {@link BillingClientImpl#e} once the client is
 * connected. There is no store here, so it holds no purchase for this user: the answer is OK with
 * none (unpaid).
 */
public class c_2 implements Callable<Void> {
    private final BillingClientImpl client;
    private final String skuType;
    private final PurchasesResponseListener listener;

    public c_2(BillingClientImpl client, String skuType, PurchasesResponseListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.listener = listener;
    }

    @Override
    public Void call() {
        BillingResult result = new BillingResult();
        result.responseCode = 0;
        result.debugMessage = "No " + skuType + " purchases.";
        client.c.post(() -> listener.handlePurchases(result, new ArrayList<>()));
        return null;
    }
}
