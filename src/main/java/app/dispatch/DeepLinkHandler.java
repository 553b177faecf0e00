/*
 * Routes three unrelated asynchronous callbacks to the main activity. A granted permission
 * registers an auth-state listener, a purchases query result is passed on while the activity is
 * alive, and a successful dynamic-link lookup shows the shared-URL dialog.
 */
package app.dispatch;

import android.net.Uri;
import android.util.Log;

import com.talmedex.android.MCPEMainActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import permission.PermissionManager;

import java.util.List;

// PermissionManager.PermissionCallback, PurchasesResponseListener, OnSuccessListener
public final class DeepLinkHandler implements PermissionManager.PermissionCallback, PurchasesResponseListener, OnSuccessListener
{
    public final MCPEMainActivity activity;

    public DeepLinkHandler(MCPEMainActivity activity, int purpose) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean granted) {
        // A denial does nothing.
        if (granted) {
            FirebaseAuth.getInstance().addAuthStateListener(new AuthStateHandler(activity));
        }
    }

    @Override
    public void handlePurchases(BillingResult result, List<Purchase> purchases)
    {
        // Drops the purchases when the activity is destroyed or finishing; the BillingResult
        // itself is never examined.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.handlePurchases(purchases);
        }
    }

    @Override
    public void onSuccess(Object result)
    {
        PendingDynamicLinkData data = (PendingDynamicLinkData) result;
        // A null result and a result without a link are both ignored without any message; only a
        // present link is logged and shown.
        if (data != null) {
            Uri link = data.getLink();
            if (link != null) {
                Log.w("MCPEMainActivity", "DeepLink " + link.toString());
                activity.showSharedUrlDialog(link.toString());
            }
        }
    }
}
