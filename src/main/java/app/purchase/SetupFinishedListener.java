package app.purchase;

import com.android.billingclient.api.BillingResult;

import app.billing.client.BillingSetupListener;
import billing.BillingManager;

/** Hands the outcome of connecting a manager's billing client on to the setup listener. */
public class SetupFinishedListener {
    public final BillingManager manager;
    public final BillingSetupListener listener;

    public SetupFinishedListener(BillingManager manager, BillingSetupListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    public void onSetupFinished(BillingResult result) {
        listener.queryPurchases(result);
    }

    public void onBillingServiceDisconnected() {
        listener.onBillingServiceDisconnected();
    }
}
