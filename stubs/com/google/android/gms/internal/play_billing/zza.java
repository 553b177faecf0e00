package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;

/** Stand-in for Play Billing's internal helpers: logging and the buy-intent bundles. */
public final class zza {
    /** Logs a step. */
    public static void zzj(String tag, String message) {
        Log.v(tag, message);
    }

    /** Logs a problem. */
    public static void zzk(String tag, String message) {
        Log.w(tag, message);
    }

    /** The base bundle of a buy intent for these parameters. */
    public static Bundle zze(BillingFlowParams params, boolean apiVersion9, boolean pendingPurchases, String libraryVersion) {
        Bundle bundle = new Bundle();
        bundle.putString("playBillingLibraryVersion", libraryVersion);
        if (params.prorationMode != 0) {
            bundle.putInt("prorationMode", params.prorationMode);
        }
        if (params.accountId != null) {
            bundle.putString("accountId", params.accountId);
        }
        if (params.profileId != null) {
            bundle.putString("obfuscatedProfileId", params.profileId);
        }
        if (params.vrPurchaseFlow) {
            bundle.putBoolean("vr", true);
        }
        if (params.oldSku != null) {
            bundle.putString("oldSku", params.oldSku);
        }
        if (apiVersion9 && pendingPurchases) {
            bundle.putBoolean("enablePendingPurchases", true);
        }
        return bundle;
    }

    /** The response code of a store answer; 6 (error) when it has none. */
    public static int zza(Bundle bundle, String tag) {
        if (bundle == null || !bundle.containsKey("RESPONSE_CODE")) {
            zzk(tag, "Unexpected null bundle received!");
            return 6;
        }
        return bundle.getInt("RESPONSE_CODE");
    }

    /** The debug message of a store answer, or empty. */
    public static String zzh(Bundle bundle, String tag) {
        String message = bundle != null ? bundle.getString("DEBUG_MESSAGE") : null;
        return message != null ? message : "";
    }
}
