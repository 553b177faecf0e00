package app.callbacks;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

import billing.BillingManager;

/** Takes the answer of the purchases query of a manager's client and hands it to the listener. */
public class PurchaseQueryCallback implements PurchasesResponseListener {
    public final BillingManager manager;
    public final PurchasesUpdatedListener listener;

    public PurchaseQueryCallback(BillingManager manager, PurchasesUpdatedListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void handlePurchases(BillingResult result, List<Purchase> purchases) {
        listener.onPurchasesUpdated(result, purchases);
    }
}
