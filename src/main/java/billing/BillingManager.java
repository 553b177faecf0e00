package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.talmedex.android.backup.BackupContext;

import java.util.Collections;
import java.util.List;

import app.callbacks.MultiCallback;
import app.dispatch.CallbackDispatcher;
import billingapi.BillingResponseCodes;

/**
 * The app's Play Billing manager: it holds the billing client (built and connected by
 * SignedInSetup), the listener the client reports purchase updates to, and the handler that the
 * purchases found or bought are handed to (the main activity's, through DeepLinkHandler).
 */
public class BillingManager {

    /** Receives the product details a query found, to start a buy flow with them. */
    public interface PurchaseListener {
        void onSkuDetailsLoaded(BillingResult result, List<SkuDetails> skuDetailsList);
    }

    /** A buy flow to start once its product details are loaded; told when they could not be. */
    public interface BillingFlowRequest {
        void onError(Exception error, int responseCode);
    }

    /** Told that a purchase could not be made, with the store's code and a message. */
    public interface ErrorCallback {
        void onError(int responseCode, String message);
    }

    public final BackupContext context;
    public BillingClient billingClient;
    /** Handed to the billing client: store updates of purchases (after a buy flow). */
    public final PurchasesUpdatedListener purchasesListener = new CallbackDispatcher(this);
    /** Further listener of store updates, told after the updated purchase is handled. */
    public PurchasesUpdatedListener purchasesUpdatedListener;
    /** The handler of the purchases found at start or bought. */
    public PurchasesResponseListener workerCompletion;

    public BillingManager(BackupContext context) {
        this.context = context;
    }

    /** A purchase the store reports as updated goes to the purchases handler. */
    public void handlePurchase(Purchase purchase) {
        if (workerCompletion != null) {
            workerCompletion.handlePurchases(BillingResponseCodes.OK, Collections.singletonList(purchase));
        }
    }

    /**
     * Acknowledges a purchase with the store. The store answers only through a connected client;
     * without one the answer is that the service is disconnected.
     */
    public void acknowledgePurchase(Purchase purchase) {
        BillingClientImpl client = (BillingClientImpl) billingClient;
        BillingResult result = client != null ? client.d() : BillingResponseCodes.SERVICE_DISCONNECTED;
        MultiCallback.CASE_0.onPurchaseAcknowledged(result);
    }
}
