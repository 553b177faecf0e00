package com.android.billingclient.api;

import java.util.ArrayList;

/** Stand-in for Play Billing's parameters of a buy flow. */
public class BillingFlowParams {
    public boolean hasSkuPackageName;
    public String accountId;
    public String profileId;
    public String oldSku;
    public int prorationMode;
    public ArrayList<SkuDetails> skuDetailsList;
    public boolean vrPurchaseFlow;

    public BillingFlowParams() {
    }
}
