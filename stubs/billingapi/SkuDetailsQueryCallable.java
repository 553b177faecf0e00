package billingapi;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;

import java.util.List;
import java.util.concurrent.Callable;

import billing.BillingManager;

/**
 * Stand-in for Play Billing's product-details query, under the package the program names it in. It
 * asks the store's billing service, through the connected client, for the details of the given
 * products of one type, and hands them to the listener on the main thread. This host has no store
 * billing service to ask, so the answer is always "billing unavailable" (3) with no details.
 */
public class SkuDetailsQueryCallable implements Callable<Void> {
    public final BillingClientImpl client;
    public final String skuType;
    public final List<String> skus;
    public final BillingManager.PurchaseListener listener;

    public SkuDetailsQueryCallable(BillingClientImpl client, String skuType, List<String> skus,
            BillingManager.PurchaseListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() {
        BillingResult result = new BillingResult();
        result.responseCode = 3;
        result.debugMessage = "No billing service for " + skus + " (" + skuType + ").";
        client.c.post(() -> listener.onSkuDetailsLoaded(result, null));
        return null;
    }
}
