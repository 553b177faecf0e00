/*
 * Finishes setup once Firebase reports the auth state. For a signed-in user, it restores the last
 * opened screen on the activity and decides whether the storage tab appears. It may also show a
 * one-time storage dialog, handle a pending or incoming shared link, start a storage quota fetch,
 * and connect a new billing client. For a signed-out user, it turns the preparation fragment into
 * a welcome screen with an action button. The listener unregisters itself after either branch, but
 * stays registered when it returns early because the fragment or activity is gone.
 */
package app.signin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.preference.PreferenceManager;
import android.view.View;

import app.backup.ui.PreferenceHelper;
import app.billing.BillingServiceConnection;
import app.callbacks.CallbackDispatcher;
import app.callbacks.MultiCallback;
import app.callbacks.SwitchCallback;
import app.dispatch.BillingPurchaseListener;
import app.dispatch.DeepLinkHandler;
import app.dispatch.MenuDialogClickListener;
import app.dispatch.ViewClickListener;
import app.purchase.SetupFinishedListener;
import app.drive.transfer.DriveHelper;
import app.storage.StorageLocations;
import billing.BillingManager;
import billingapi.BillingResponseCodes;

import com.android.billingclient.api.BillingBroadcastManager;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.talmedex.android.BCApplication;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.tasks.FetchQuotaCallable;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.StorageFragment;
import com.google.android.gms.internal.play_billing.zza;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.util.List;
import java.util.UUID;

public class SignedInSetup implements FirebaseAuth.AuthStateListener {

    public final PreparationFragment fragment;

    public SignedInSetup(PreparationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        try {
            Activity activity = fragment.getActivity();

            // Returning here skips the removal at the end, so the listener keeps receiving
            // callbacks until one arrives while the fragment is attached.
            if ((!fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()) || activity == null) {
                return;
            }

            if (firebaseAuth.getCurrentUser() != null) {
                MCPEMainActivity mcpeMainActivity = (MCPEMainActivity) activity;

                // A finishing or destroyed activity gets no UI work, yet the listener is still
                // removed below.
                if (!mcpeMainActivity.isDestroyed() && !mcpeMainActivity.isFinishing()) {
                    mcpeMainActivity.findViewById(R.id.bottom_navigation_bar).setVisibility(View.VISIBLE);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mcpeMainActivity);
                    String currentFragment = preferences.getString("last_opened_fragment", null);

                    // A pending requestedFile wins over the saved screen. Otherwise the saved
                    // fragment class's simple name picks backups or storage, and anything else,
                    // including no saved value, opens setup.
                    if (mcpeMainActivity.requestedFile != null || (currentFragment != null && currentFragment.equals(BrowserFragment.class.getSimpleName()))) {
                        mcpeMainActivity.showBackupsFragment();
                    } else if (currentFragment != null && currentFragment.equals(StorageFragment.class.getSimpleName())) {
                        mcpeMainActivity.showStorageFragment();
                    } else {
                        mcpeMainActivity.showSetupFragment();
                    }

                    mcpeMainActivity.updateNavigationMenu();
                    // Show if have two locations, which are the default ones
                    BCFilesystem filesystem = BCApplication.instance.createFilesystem();
                    // The storage tab shows only when both the flavor's legacy path and its
                    // opposite path exist; if either is missing, it is hidden.
                    View storageTab = mcpeMainActivity.findViewById(R.id.storage_item_container);
                    StorageLocation legacyLocation = StorageLocations.resolve(filesystem.context, filesystem.flavor.legacy.path);
                    StorageLocation otherLegacyLocation = StorageLocations.resolve(filesystem.context, filesystem.flavor.opposite.path);
                    storageTab.setVisibility(legacyLocation.getFile().exists() && otherLegacyLocation.getFile().exists() ? View.VISIBLE : View.GONE);

                    // Show Caves and Cliffs info
                    if (!PreferenceHelper.isConfirmationShown(mcpeMainActivity.getApplicationContext(), "is_caves_and_cliffs_msg")) {
                        BCFilesystem filesystem1 = BCApplication.instance.createFilesystem();

                        if (BCFilesystem.isVersion118Installed(filesystem1.context) && filesystem1.flavor == BCFilesystem.Flavors.mcpe) {
                            mcpeMainActivity.showDialog("Caves and Cliffs 2", "Apparently, you are using MCPE with the Caves and Cliffs 2 update, which stores data on a different location. Do you want to switch BC to internal storage?", "Switch...", 0, true, new MenuDialogClickListener(mcpeMainActivity, 0));
                            PreferenceHelper.markConfirmationShown(mcpeMainActivity.getApplicationContext(), "is_caves_and_cliffs_msg");
                        }
                    }

                    // Load shared link if applicable
                    BCFilesystem filesystem1 = BCApplication.instance.createFilesystem();
                    // An existing work item with this tag takes precedence, and the shared URL
                    // dialog is shown with a null argument. The launch intent is read for a
                    // dynamic link only when no such work exists and the remote config flag is on.
                    UUID workId = filesystem1.backupScheduler.findWorkIdByTag("retrieve_shared_file_worker");

                    if (workId != null) {
                        mcpeMainActivity.showSharedUrlDialog(null);
                    } else if (mcpeMainActivity.remoteConfig.getBoolean("sharing_receive_link_enabled")) {
                        FirebaseDynamicLinks.getInstance()
                                .getDynamicLink(mcpeMainActivity.getIntent())
                                .addOnSuccessListener(mcpeMainActivity, new DeepLinkHandler(mcpeMainActivity, 2))
                                .addOnFailureListener(mcpeMainActivity, MultiCallback.CASE_4);
                    }

                    // Fetch the storage quota
                    filesystem1 = BCApplication.instance.createFilesystem();
                    // A fresh filesystem object is created for each step. Here it supplies the
                    // scheduler's executor and is passed to the success callback.
                    FetchQuotaCallable fetchQuota = new FetchQuotaCallable(new DriveHelper(mcpeMainActivity).createService());
                    // The quota call runs on the backup scheduler's executor. The success listener
                    // is bound to the activity's lifecycle; the failure listener is not.
                    Tasks.call(filesystem1.backupScheduler.contextProvider.executor, fetchQuota)
                            .addOnSuccessListener(mcpeMainActivity, new CallbackDispatcher(mcpeMainActivity, filesystem1))
                            .addOnFailureListener(SwitchCallback.CASE_5);

                    // Connect the billing client
                    BillingManager billingManager = mcpeMainActivity.purchaseManager;
                    // The manager's fields are set before the client is built. The purchases
                    // listener must already be present, or IllegalArgumentException is thrown.
                    billingManager.workerCompletion = new DeepLinkHandler(mcpeMainActivity, 1);
                    Context context = mcpeMainActivity.getApplicationContext();
                    BillingPurchaseListener purchaseListener = new BillingPurchaseListener(mcpeMainActivity);
                    PurchasesUpdatedListener listener = billingManager.purchasesListener;
                    if (context == null) {
                        throw new IllegalArgumentException("Please provide a valid Context.");
                    }
                    if (listener == null) {
                        throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
                    }
                    // A new client is built and stored on the manager on every signed-in callback,
                    // replacing any earlier one.
                    BillingClientImpl billingClient = new BillingClientImpl(null, true, context, listener);
                    billingManager.billingClient = billingClient;

                    SetupFinishedListener onTokenConsumedListener = new SetupFinishedListener(billingManager, purchaseListener);

                    // Three cases end at once with a fixed result: a() returning true gives
                    // ALREADY_CONNECTED, a equal to 1 gives CONNECTING, and a equal to 3 gives
                    // CLIENT_CLOSED. Any other value starts a connection attempt.
                    if (billingClient.a()) {
                        zza.zzj("BillingClient", "Service connection is valid. No need to re-initialize.");
                        BillingResult result = BillingResponseCodes.ALREADY_CONNECTED;
                        onTokenConsumedListener.onSetupFinished(result);
                    } else if (billingClient.a == 1) {
                        zza.zzk("BillingClient", "Client is already in the process of connecting to billing service.");
                        BillingResult result = BillingResponseCodes.CONNECTING;
                        onTokenConsumedListener.onSetupFinished(result);
                    } else {
                        if (billingClient.a == 3) {
                            zza.zzk("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                            BillingResult result = BillingResponseCodes.CLIENT_CLOSED;
                            onTokenConsumedListener.onSetupFinished(result);
                        } else {
                            connect: {
                                // a is set to 1 before binding, which is the value the branch
                                // above reports as CONNECTING. It is reset to 0 if binding does
                                // not succeed.
                                billingClient.a = 1;
                                BillingBroadcastManager holder = billingClient.d;
                                BillingBroadcastManager.PurchasesReceiver receiver = holder.bindArgs;
                                Context receiverContext = holder.context;
                                IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

                                // The purchases-updated receiver is registered at most once,
                                // guarded by its registered flag.
                                if (!receiver.registered) {
                                    receiverContext.registerReceiver(receiver.owner.bindArgs, intentFilter);
                                    receiver.registered = true;
                                }

                                zza.zzj("BillingClient", "Starting in-app billing setup.");
                                // The setup listener is handed to the connection object; on a
                                // successful bind, this method itself reports nothing to it.
                                billingClient.g = new BillingServiceConnection(billingClient, onTokenConsumedListener);
                                // The bind intent is limited to the Play Store package, and only
                                // the first resolved service is tried.
                                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                                intent.setPackage("com.android.vending");
                                PackageManager packageManager = billingClient.e.getPackageManager();
                                List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);

                                if (list != null && !list.isEmpty()) {
                                    ServiceInfo serviceInfo = list.get(0).serviceInfo;

                                    if (serviceInfo != null) {
                                        String packageName = serviceInfo.packageName;
                                        String className = serviceInfo.name;

                                        // A service from another package, or one without a class
                                        // name, is not bound and falls through to the unavailable
                                        // result.
                                        if (!"com.android.vending".equals(packageName) || className == null) {
                                            zza.zzk("BillingClient", "The device doesn't have valid Play Store.");
                                        } else {
                                            ComponentName component = new ComponentName(packageName, className);
                                            Intent modifiedIntent = new Intent(intent);
                                            modifiedIntent.setComponent(component);
                                            modifiedIntent.putExtra("playBillingLibraryVersion", billingClient.b);

                                            // Flag 1 is Context.BIND_AUTO_CREATE. A successful
                                            // bind leaves the labeled block and skips the failure
                                            // report below.
                                            if (billingClient.e.bindService(modifiedIntent, billingClient.g, 1)) {
                                                zza.zzj("BillingClient", "Service was bonded successfully.");
                                                break connect;
                                            }

                                            zza.zzk("BillingClient", "Connection to Billing service is blocked.");
                                        }
                                    }
                                }

                                // Every failed path ends here: no matching service, an invalid
                                // service, or a refused bind.
                                billingClient.a = 0;
                                zza.zzj("BillingClient", "Billing service unavailable on device.");

                                BillingResult result = BillingResponseCodes.SERVICE_UNAVAILABLE;
                                onTokenConsumedListener.onSetupFinished(result);
                            }
                        }
                    }
                }
            } else {
                // Signed-out case: the action button is wired to a ViewClickListener for this
                // listener, and the details view is shown while the preparing container is hidden.
                // The message then switches to the welcome title and the auth_user_reason_message
                // text.
                fragment.rootView.findViewById(R.id.action_button).setOnClickListener(new ViewClickListener(this));
                fragment.rootView.findViewById(R.id.drive_use_details).setVisibility(View.VISIBLE);
                fragment.rootView.findViewById(R.id.preparing_container).setVisibility(View.GONE);
                fragment.rootView.findViewById(R.id.action_button).setVisibility(View.VISIBLE);

                fragment.showMessage(activity.getResources().getString(R.string.welcome_to_the_app), activity.getResources().getString(R.string.auth_user_reason_message), null);
            }

            // Reached after either branch, so one handled callback unregisters the listener.
            FirebaseAuth.getInstance().removeAuthStateListener(this);
        } catch (Throwable throwable) {
            // Any throwable, checked or not, leaves unchanged. rethrow never returns, and the
            // throw keyword here only satisfies the compiler.
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // Type erasure makes the cast do nothing at runtime, and T is inferred as RuntimeException
        // at the call site, so a checked exception passes without being declared.
        throw (T) throwable;
    }
}
