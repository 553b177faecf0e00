package app.billing.client;

import com.android.billingclient.api.PurchasesResponseListener;
import com.google.android.gms.internal.play_billing.zzp;

import billingapi.BillingResponseCodes;

/** Runs when a purchases query got no answer in time: the query's listener is told so. */
public class QueryTimeoutTask implements Runnable {
    public final PurchasesResponseListener listener;

    public QueryTimeoutTask(PurchasesResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.handlePurchases(BillingResponseCodes.TIMEOUT, zzp.zzg());
    }
}
