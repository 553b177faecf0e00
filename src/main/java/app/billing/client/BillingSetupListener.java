package app.billing.client;

import com.android.billingclient.api.BillingResult;

/** Told how connecting the billing client went, and when its service connection is lost. */
public interface BillingSetupListener {
    void onBillingServiceDisconnected();

    /** The client's setup finished with this result; the purchases are queried next. */
    void queryPurchases(BillingResult result);
}
