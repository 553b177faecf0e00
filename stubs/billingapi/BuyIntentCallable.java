package billingapi;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/**
 * Stand-in for Play Billing's buy-intent call, under the package the program names it in. It asks
 * the store's billing service, through the connected client, for the buy intent of a product: the
 * answer bundle holds RESPONSE_CODE and, on success, the BUY_INTENT to start. The extras form (API
 * version, flow parameters, extra bundle) is used when the service takes extra parameters. This
 * host has no store billing service to ask, so the answer is always "billing unavailable" (3).
 */
public class BuyIntentCallable implements Callable<Bundle> {
    public final int apiVersion;
    public final SkuDetails sku;
    public final String skuType;

    public BuyIntentCallable(BillingClientImpl client, SkuDetails sku, String skuType) {
        this(client, 3, sku, skuType, null, null);
    }

    public BuyIntentCallable(BillingClientImpl client, int apiVersion, SkuDetails sku, String skuType,
            BillingFlowParams params, Bundle extras) {
        this.apiVersion = apiVersion;
        this.sku = sku;
        this.skuType = skuType;
    }

    @Override
    public Bundle call() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 3);
        answer.putString("DEBUG_MESSAGE", "No billing service for " + sku.a() + " (" + skuType + ", API " + apiVersion + ").");
        return answer;
    }
}
