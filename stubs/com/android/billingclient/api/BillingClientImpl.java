package com.android.billingclient.api;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for Play Billing's client, with the members the app's own billing code drives it by.
 * The app's code binds it to the Play Store's billing service itself; this host has no Play Store,
 * so that bind fails, {@link #a} stays 0 (disconnected) and the app reports the service
 * unavailable: no purchase is ever found, the app stays unpaid.
 *
 * <p>Members: {@code a} connection state (0 disconnected, 1 connecting, 2 connected, 3 closed),
 * {@code b} library version, {@code c} main-thread handler, {@code d} purchases broadcast manager,
 * {@code e} context, {@code g} service connection; the features a connected service reports:
 * {@code h} subscriptions, {@code j} buy-intent extra params, {@code k} API 9, {@code m} offer id
 * tokens, {@code n} API 15, {@code o} multi-item purchases, {@code p} pending purchases.
 */
public class BillingClientImpl extends BillingClient {
    public volatile int a;
    public final String b;
    public final Handler c = new Handler(Looper.getMainLooper());
    public final BillingBroadcastManager d;
    public final Context e;
    public ServiceConnection g;
    public boolean h;
    public boolean j;
    public boolean k;
    public boolean m;
    public boolean n;
    public boolean o;
    public boolean p;
    private ExecutorService executor;

    public BillingClientImpl(String version, boolean enablePendingPurchases, Context context, PurchasesUpdatedListener listener) {
        b = version != null ? version : "4.0.0";
        p = enablePendingPurchases;
        e = context.getApplicationContext();
        d = new BillingBroadcastManager(e, listener);
    }

    /** Whether the client is connected to the billing service. */
    public boolean a() {
        return a == 2 && g != null;
    }

    public boolean isReady() {
        return a();
    }

    /** The handler that results are delivered on. */
    public Handler b() {
        Looper looper = Looper.myLooper();
        return looper != null ? new Handler(looper) : c;
    }

    /** Hands a result to the purchases listener, on the main thread. */
    public void c(BillingResult result) {
        c.post(() -> d.bindArgs.listener.onPurchasesUpdated(result, null));
    }

    /** The result for a call that could not be started. */
    public BillingResult d() {
        BillingResult result = new BillingResult();
        boolean disconnected = a == 0 || a == 3;
        result.responseCode = disconnected ? -1 : 6;
        result.debugMessage = disconnected ? "Service connection is disconnected." : "An internal error occurred.";
        return result;
    }

    /**
     * Runs a call of the billing service in the background; when it has not finished within the
     * timeout, it is cancelled and {@code onTimeout} runs on {@code handler}. Null when it cannot
     * be started.
     */
    public synchronized Future<?> e(Callable<?> call, long timeoutMillis, Runnable onTimeout, Handler handler) {
        try {
            if (executor == null) {
                executor = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "PlayBillingLibrary");
                    t.setDaemon(true);
                    return t;
                });
            }
            Future<?> future = executor.submit(call);
            (handler != null ? handler : c).postDelayed(() -> {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }, (long) (timeoutMillis * 0.95));
            return future;
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
