/*
 * Reacts to billing setup by querying "inapp" purchases through the BillingManager client held by
 * the activity, and reports results to a single PurchaseQueryCallback. Each early exit hands that
 * callback a BillingResult from BillingResponseCodes along with zzp.zzg() and then returns. When
 * the query is handed off successfully, the method returns without reporting anything itself.
 */
package app.dispatch;

import android.text.TextUtils;

import app.billing.client.BillingSetupListener;
import app.billing.client.QueryTimeoutTask;
import app.callbacks.PurchaseQueryCallback;
import billing.BillingManager;
import billingapi.BillingResponseCodes;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.talmedex.android.MCPEMainActivity;
import com.google.android.gms.internal.play_billing.zza;
import com.google.android.gms.internal.play_billing.zzp;

import java.util.concurrent.Future;

/**
 * Billing listener of {@link MCPEMainActivity} that queries in-app purchases
 * through the activity's billing client.
 */
public class BillingPurchaseListener implements BillingSetupListener {

    public final MCPEMainActivity activity;

    public BillingPurchaseListener(MCPEMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No action needed
    }

    /**
     * Queries "inapp" purchases. The result, or an error result when the
     * client is not ready or the query cannot be started, is passed to a
     * {@link PurchaseQueryCallback} wrapping a {@link CallbackDispatcher}.
     */
    @Override
    public void queryPurchases(BillingResult dispatcher) {
        BillingManager purchaseManager =
                activity.purchaseManager;
        CallbackDispatcher listener = new CallbackDispatcher(this);
        BillingClient client = purchaseManager.billingClient;
        // The same callback instance is given to every path below, including c_2 and
        // QueryTimeoutTask, so whichever path reports does so through it.
        PurchaseQueryCallback dispatcherListener =
                new PurchaseQueryCallback(purchaseManager, listener);
        // The cast throws ClassCastException if the manager's client is any other BillingClient
        // implementation.
        BillingClientImpl adapter = (BillingClientImpl) client;
        // Readiness is checked before anything else, so no query is started on a client that is
        // not ready.
        if (!adapter.isReady()) {
            BillingResult result = BillingResponseCodes.CLIENT_NOT_READY;
            dispatcherListener.handlePurchases(result, zzp.zzg());
            return;
        }
        if (TextUtils.isEmpty("inapp")) {
            zza.zzk(
                    "BillingClient",
                    "Please provide a valid SKU type.");
            BillingResult result = BillingResponseCodes.INVALID_SKU_TYPE;
            dispatcherListener.handlePurchases(result, zzp.zzg());
            return;
        }
        // A non-null Future means the query was handed to adapter.e, together with 30000L and a
        // QueryTimeoutTask, so the method returns without reporting. The Future cast serves only
        // this null test.
        if ((Future) adapter.e(
                    new com.android.billingclient.api.c_2(adapter, "inapp", dispatcherListener),
                    30000L, new QueryTimeoutTask(dispatcherListener), adapter.b())
                != null) {
            return;
        }
        // Reached only when adapter.e returns null. The BillingResult from adapter.d is then
        // reported with the same zzp.zzg() argument the early exits use.
        BillingResult unavailable = adapter.d();
        dispatcherListener.handlePurchases(unavailable, zzp.zzg());
    }
}
