package billing;

import androidx.fragment.app.FragmentActivity;

/**
 * A buy flow for the upgrade sheet: the manager whose client buys, the activity the store's
 * screen starts from, the listener of the sheet (closed once the store's screen is up) and the
 * listener told of errors.
 */
public class BillingFlowHolder implements BillingManager.BillingFlowRequest {
    public final BillingManager billingManager;
    public final FragmentActivity activity;
    public final BillingManager.ErrorCallback dialogListener;
    public final BillingManager.ErrorCallback errorListener;

    public BillingFlowHolder(BillingManager billingManager, FragmentActivity activity,
            BillingManager.ErrorCallback dialogListener, BillingManager.ErrorCallback errorListener) {
        this.billingManager = billingManager;
        this.activity = activity;
        this.dialogListener = dialogListener;
        this.errorListener = errorListener;
    }

    /** The product details could not be loaded: the error listener is told. */
    @Override
    public void onError(Exception error, int responseCode) {
        errorListener.onError(responseCode, error.getMessage());
    }
}
