/*
 * Handles the two buttons of the upgrade sheet. Kind 0 dismisses the sheet. Kind 1 queries the SKU
 * details of the plan at PlanManager.plans[1] from the activity's billing client. Whether that
 * result arrives at once, from a scheduled query, or from its 30-second timeout task, it goes to a
 * CallbackDispatcher. That dispatcher wraps a BillingFlowHolder, built with the billing manager,
 * the activity and two PurchaseErrorListeners for the sheet.
 */
package app.browser.listeners;

import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dispatch.CallbackDispatcher;
import billing.Plan;
import billing.PlanManager;
import com.talmedex.android.MCPEMainActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.zza;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.common.collect.Lists;
import billing.BillingFlowHolder;
import billing.BillingManager;
import billingapi.BillingResponseCodes;
import billingapi.SkuDetailsQueryCallable;
import billingapi.SkuDetailsTimeoutTask;

import java.util.ArrayList;
import java.util.concurrent.Future;

public final class ButtonClickListener implements View.OnClickListener {
    /**
     * Only 1 starts the purchase query; every other value, including the 0 given to the cancel
     * button, dismisses the sheet.
     */
    public final int kind;
    public final UpgradeDialogFragment fragment;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1:
                UpgradeDialogFragment dialog = fragment;
                FragmentActivity activity = dialog.getActivity();
                // The BillingManager lives only on MCPEMainActivity. If the fragment is detached
                // (null activity) or hosted elsewhere, the buy tap does nothing.
                if (activity instanceof MCPEMainActivity) {
                    MCPEMainActivity main = (MCPEMainActivity)activity;
                    BillingManager purchaseManager = main.purchaseManager;
                    FragmentActivity flowActivity = dialog.getActivity();
                    // The plan at index 1 is the one bought here, and its key is the only SKU in
                    // the query.
                    Plan plan = PlanManager.plans[1];

                    PurchaseErrorListener listener = new PurchaseErrorListener(dialog, 0);
                    PurchaseErrorListener errorListener = new PurchaseErrorListener(dialog, 1);
                    BillingFlowHolder flowHolder = new BillingFlowHolder(purchaseManager, flowActivity, listener, errorListener);

                    BillingClient billingClient = purchaseManager.billingClient;
                    ArrayList params = Lists.newArrayList(new String[]{ plan.key });
                    CallbackDispatcher dispatcher = new CallbackDispatcher(flowHolder);
                    ArrayList skus = new ArrayList<>(params);
                    BillingClientImpl client = (BillingClientImpl) billingClient;
                    BillingResult result;
                    // Early results are handed to dispatcher.onSkuDetailsLoaded below, the same
                    // receiver a scheduled query reports to.
                    if (!client.a()) {
                        result = BillingResponseCodes.SERVICE_DISCONNECTED;
                    } else if (TextUtils.isEmpty("inapp")) {
                        zza.zzk("BillingClient", "Please fix the input params. SKU type can't be empty.");
                        result = BillingResponseCodes.INVALID_SKU_TYPE;
                    } else {
                        ArrayList<String> skuEntries = new ArrayList<>();
                        // A null or empty SKU throws out of onClick instead of becoming a billing
                        // result, so plan.key must be set.
                        for (String sku : (ArrayList<String>) skus) {
                            if (TextUtils.isEmpty(sku)) {
                                throw new IllegalArgumentException("SKU must be set.");
                            }
                            skuEntries.add(sku);
                        }
                        // a pending query delivers its result to the dispatcher later
                        if ((Future) client.e(new SkuDetailsQueryCallable(client, "inapp", skuEntries, dispatcher), 30000L, new SkuDetailsTimeoutTask(dispatcher), client.b())
                                != null) {
                            // The scheduled query or its timeout will report to the dispatcher.
                            // Returning here keeps it from getting a second, immediate report.
                            return;
                        }
                        // A null future means the query was not scheduled, so the result from
                        // client.d() is reported in its place.
                        result = client.d();
                    }
                    dispatcher.onSkuDetailsLoaded(result, null);
                }
                return;
            default:
                BottomSheetDialogFragment sheet = fragment;
                sheet.dismiss();
        }
    }

    public ButtonClickListener(UpgradeDialogFragment fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }

}
