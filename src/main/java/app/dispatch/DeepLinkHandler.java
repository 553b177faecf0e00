package app.dispatch;

import android.net.Uri;
import android.util.Log;

import com.talmedex.android.MCPEMainActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import callbacks.AuthCallback;
import permissions.PermissionManager;

import java.util.List;

// PermissionManager.PermissionCallback, AuthCallback, OnSuccessListener
public final class DeepLinkHandler implements PermissionManager.PermissionCallback, AuthCallback, OnSuccessListener
{
    public final MCPEMainActivity activity;

    public DeepLinkHandler(MCPEMainActivity activity, int purpose) {
        this.activity = activity;
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // The auth listener is added only when permission is granted.
        if (granted) {
            FirebaseAuth.getInstance().addAuthStateListener(new AuthStateHandler(activity));
        }
    }

    @Override
    public void handlePurchases(w1.d_2 result, List purchases)
    {
        // Purchases that arrive after the activity is finishing or destroyed are dropped.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.handlePurchases(purchases);
        }
    }

    @Override
    public void onSuccess(Object result)
    {
        PendingDynamicLinkData data = (PendingDynamicLinkData) result;
        // Null data or a null link means no pending deep link, and nothing is forwarded.
        if (data != null) {
            Uri link = data.getLink();
            if (link != null) {
                Log.w("MCPEMainActivity", "DeepLink " + link.toString());
                activity.handleDeepLink(link.toString());
            }
        }
    }
}
