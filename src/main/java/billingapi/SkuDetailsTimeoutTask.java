package billingapi;

import billing.BillingManager;

/** Runs when a product details query got no answer in time: the query's listener is told so. */
public class SkuDetailsTimeoutTask implements Runnable {
    public final BillingManager.PurchaseListener listener;

    public SkuDetailsTimeoutTask(BillingManager.PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onSkuDetailsLoaded(BillingResponseCodes.TIMEOUT, null);
    }
}
