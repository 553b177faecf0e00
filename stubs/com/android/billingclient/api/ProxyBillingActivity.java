/*
 * Starts the buy intent only on a fresh creation, then broadcasts its result, or code 6 if it
 * cannot start, as PURCHASES_UPDATED to this package and finishes.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Stand-in for Play Billing's buy-flow screen: it starts the store's buy intent ({@code BUY_INTENT})
 * and broadcasts the store's answer as {@code PURCHASES_UPDATED} to the app's purchases receiver.
 */
public class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
        try {
            startIntentSenderForResult(buyIntent.getIntentSender(), 100, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            report(6, "Unable to start the buy flow: " + e, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = data != null ? data.getExtras() : null;
        int code = extras != null ? extras.getInt("RESPONSE_CODE", resultCode == RESULT_OK ? 0 : 1) : (resultCode == RESULT_OK ? 0 : 1);
        report(code, extras != null ? extras.getString("DEBUG_MESSAGE") : null, extras);
    }

    private void report(int code, String message, Bundle extras) {
        Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(getPackageName());
        if (extras != null) {
            update.putExtras(extras);
        }
        update.putExtra("RESPONSE_CODE", code).putExtra("DEBUG_MESSAGE", message);
        sendBroadcast(update);
        finish();
    }
}
