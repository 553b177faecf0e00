package app.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.BillingClientImpl;
import com.google.android.gms.internal.play_billing.zza;

import app.purchase.SetupFinishedListener;
import billingapi.BillingResponseCodes;

/**
 * The billing client's connection to the store's billing service: connected, the client is ready
 * (state 2) and the setup reports OK; lost, the client is disconnected (state 0).
 */
public class BillingServiceConnection implements ServiceConnection {
    public final BillingClientImpl client;
    public final SetupFinishedListener listener;

    public BillingServiceConnection(BillingClientImpl client, SetupFinishedListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        zza.zzj("BillingClient", "Billing service connected.");
        client.a = 2;
        listener.onSetupFinished(BillingResponseCodes.OK);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        zza.zzk("BillingClient", "Billing service disconnected.");
        client.a = 0;
        listener.onBillingServiceDisconnected();
    }
}
