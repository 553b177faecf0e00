/*
 * Turns each PURCHASES_UPDATED broadcast into one listener call: the code and message come from
 * the extras, each purchase JSON is paired with the signature at the same index or an empty one,
 * and unparsable entries are logged and skipped.
 */
package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.internal.play_billing.zza;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's purchases broadcast manager: the context its receiver is registered
 * in ({@code context}) and the receiver ({@code bindArgs}), which turns the store's
 * {@code PURCHASES_UPDATED} broadcasts into calls of the purchases listener.
 */
public class BillingBroadcastManager {
    public final Context context;
    public final PurchasesReceiver bindArgs;

    BillingBroadcastManager(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.bindArgs = new PurchasesReceiver(this, listener);
    }

    public static class PurchasesReceiver extends BroadcastReceiver {
        public final BillingBroadcastManager owner;
        public final PurchasesUpdatedListener listener;
        public boolean registered;

        PurchasesReceiver(BillingBroadcastManager owner, PurchasesUpdatedListener listener) {
            this.owner = owner;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            BillingResult result = new BillingResult();
            result.responseCode = zza.zza(extras, "BillingBroadcastManager");
            result.debugMessage = zza.zzh(extras, "BillingBroadcastManager");
            List<Purchase> purchases = new ArrayList<>();
            ArrayList<String> data = extras != null ? extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST") : null;
            ArrayList<String> signatures = extras != null ? extras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST") : null;
            for (int i = 0; data != null && i < data.size(); i++) {
                try {
                    purchases.add(new Purchase(data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : ""));
                } catch (JSONException e) {
                    zza.zzk("BillingBroadcastManager", "Got an exception trying to decode the purchase: " + e);
                }
            }
            listener.onPurchasesUpdated(result, purchases);
        }
    }
}
