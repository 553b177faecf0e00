/*
 * Runs the app's main screen: a drawer, a bottom navigation bar and one fragment container whose
 * content the show*Fragment methods replace. onCreate wires the tab buttons, the storage
 * permission requests and remote config, and consumes the launch extras. onStart shows onboarding
 * or asks for storage access. loadContent restores the last opened section and starts status and
 * startup work, and it runs again when an activity result arrives with request code 124.
 * handlePurchases turns a billing purchase list into a PlanManager purchase state and the matching
 * plan bar, and updateNavigationMenu rebuilds the drawer from the signed-in user, the plan and
 * preferences. The highlighted tab is tracked in selectedButtonId, and a connectivity receiver
 * registered between onStart and onStop toggles the offline banner.
 */
package com.talmedex.backup.android;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.android.billingclient.api.Purchase;
import com.talmedex.android.backup.R;
import com.talmedex.backup.android.quicksnapshot.service.SnapshotForegroundService;
import com.talmedex.backup.android.ui.browser.BrowserFragment;
import com.talmedex.backup.android.ui.browser.DocumentStorageFragment;
import com.talmedex.backup.android.ui.browser.FilesystemStorageFragment;
import com.talmedex.backup.android.work.BackupManager;
import com.talmedex.backup.base.BCBackupConfig;
import com.talmedex.backup.base.BackupContext;
import com.talmedex.backup.base.dev.DebugObj;
import com.talmedex.backup.base.filesystem.Flavor;
import com.talmedex.backup.jvmcommon.work.BackgroundTask;
import com.talmedex.backup.jvmcommon.work.CoroutineToolboxKt;
import com.talmedex.backup.jvmcommon.work.TaskHandle;
import com.talmedex.kmm.config.AppMode;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import actions.AuthRecoveryListener;
import actions.CellularSwitchListener;
import actions.CloseMinecraftTipAction;
import actions.ConsumeTouchListener;
import actions.DialogCloseListener;
import actions.DrawerHeaderRefresher;
import actions.DynamicLinkListener;
import actions.FilesystemDataStorage;
import actions.FolderChangeCallback;
import actions.InviteFriendMenuListener;
import actions.LogoutMenuListener;
import actions.NextClickListener;
import actions.NotificationSwitchListener;
import actions.PreviousClickListener;
import actions.ReportBugMenuListener;
import actions.RootSelectionListener;
import actions.RunnableClickListener;
import actions.SafCancelListener;
import actions.SafConfirmListener;
import actions.SendEmailMenuListener;
import actions.StartupWorker;
import actions.StorageButtonListener;
import actions.SubFolderLoader;
import actions.SwitchStorageListener;
import actions.UpdateFailureCallback;
import actions.UpdateSuccessCallback;
import actions.UpgradeClickListener;
import actions.UpgradeMenuListener;
import actions.UserNameClickListener;

import base.BaseActivity;

import component.BCComponent;

import config.PathMapper;

import contracts.DocumentAccessContract;

import data.BackupKey;
import data.BackupSettings;

import dialogs.DialogHelper;

import menu.EditMenuDialog;

import onboarding.OnboardingFragment;

import permissions.PermissionFragment;
import permissions.PermissionManager;
import permissions.PermissionRequest;

import plans.Plan;
import plans.PlanBadge;
import plans.PlanManager;

import purchase.PurchaseHandler;

import request.PendingRequest;

import saf.DocumentStorage;
import saf.DocumentTreeCallback;

import setup.AppPreferences;
import setup.SetupFragment;

import sharing.SharingInstallDialog;

import storage.ManageStorageFragment;

import tasks.TaskBody;

public class MCPEMainActivity extends BaseActivity {

    public static final int DEFAULT_CODE = 0;

    /**
     * Holds the read and write external-storage requests added in onCreate, keyed by permission
     * name, plus the callback that onRequestPermissionsResult sends the combined outcome to.
     */
    public final PermissionManager permissionManager = new PermissionManager();

    /**
     * Registered in every onStart and unregistered in every onStop, so registrations stay balanced
     * across start/stop cycles.
     */
    public final MyReceiver connectivityReceiver = new MyReceiver();

    /**
     * Configured and fetched in onCreate; loadContent reads sharing_receive_link_enabled from it,
     * which comes from the XML defaults until a fetch has been activated.
     */
    public final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Text inside the plan bar; handlePurchases sets it to the plan description or the
     * pending-payment notice and swaps its click handler to match.
     */
    public TextView debugPlanDescription;

    /**
     * Plan bar holding upgrade_plan_button: hidden for an active subscription, shown for a pending
     * payment, and shown for no subscription only when the debug switch allows it.
     */
    public View planBottomContainer;

    public NavigationView navView;

    /**
     * Last dialog opened by showEditMenu, kept so that a still visible one can be dismissed before
     * a new one opens.
     */
    public EditMenuDialog editMenuDialog;

    public PurchaseHandler purchaseHandler;

    /**
     * Layout id of the highlighted bottom-navigation container; 0 means nothing has been selected
     * yet, and selectNavButton then skips un-highlighting.
     */
    public int selectedButtonId;

    /**
     * Set from the show_snapshots_for_file extra on a fresh launch; while non-null, loadContent
     * opens the backups browser whatever section was last used.
     */
    public String snapshotFilePath;

    public PendingRequest pendingRequest;

    /**
     * Listener most recently added by updateNavigationMenu, kept so that the next call can remove
     * it before adding its replacement.
     */
    private DrawerLayout.d_2 navDrawerListener;

    /**
     * Static and given the activity explicitly. It maps the purchase list to one of the local
     * outcome codes and then updates PlanManager.purchaseState and the plan bar. Only the SKU of
     * plan 2 is matched directly, but a purchased SKU of any other plan also makes plan 2 current
     * outside debug mode. Example: one purchase whose SKUs include plan 2's SKU and that passes
     * the state-1 check gives VALID_SUBSCRIPTION, so purchaseState becomes 1, the bar is hidden
     * and the drawer is refreshed.
     */
    public static void handlePurchases(
            MCPEMainActivity activity, List<Purchase> purchases) {
        BCApplication cxt = BCApplication.instance;
        PlanManager contextHolder = cxt.getBackupContextHolder();

        PurchaseHandler purchaseHandler = activity.purchaseHandler;

        final int INVALID = 0;
        final int VALID_SUBSCRIPTION = 1;
        final int VALID_PENDING_PAYMENT = 2;
        final int FAILED_PURCHASE = 3;

        // The plan to match against, and the plan currently set, are both read once before the
        // loop, so setCurrentPlan inside the loop does not change ps.
        Plan planStruct = contextHolder.getPlan(2);
        Plan ps = contextHolder.getCurrentPlan(activity);

        // Stays INVALID unless a decisive purchase is found; a null or empty list goes straight to
        // the no-subscription branch.
        int validSubscription = INVALID;

        if (purchases != null && !purchases.isEmpty()) {
            // The labelled break leaves both loops at the first decisive purchase, so later
            // purchases in the list are never examined.
            purchaseLoop:
            for (Purchase purchase : purchases) {
                for (String sku : purchase.b()) {

                    if (sku.equals(planStruct.sku)) {
                        // purchase state 1: purchased
                        if (purchase.a() == 1) {
                            validSubscription = VALID_SUBSCRIPTION;

                            // The current plan is replaced only when it differs, and acknowledge
                            // is called only when c() returns false.
                            if (!ps.sku.equals(planStruct.sku)) {
                                contextHolder.setCurrentPlan(planStruct);
                                contextHolder.setCurrentPlan(planStruct);
                            }
                            if (!purchase.c()) {
                                purchaseHandler.acknowledge(purchase);
                            }
                            break purchaseLoop;
                        } else if (purchase.a() == 2) {
                            // purchase state 2: pending
                            validSubscription = VALID_PENDING_PAYMENT;
                            break purchaseLoop;
                        }

                    } else { // another plan
                        // A SKU of some other plan, outside debug mode and in state 1, still sets
                        // plan 2 as current and is acknowledged without the c() check used in the
                        // branch above.
                        if (contextHolder.isPlanSku(sku)
                                && !DebugObj.isDebugMode()
                                && purchase.a() == 1) {
                            validSubscription = VALID_SUBSCRIPTION;
                            contextHolder.setCurrentPlan(planStruct);
                            contextHolder.setCurrentPlan(planStruct);
                            purchaseHandler.acknowledge(purchase);
                            break purchaseLoop;
                        }
                    }
                }
            }
        }

        // Purchased: hide the plan bar and refresh the drawer; the refresh is posted to navView so
        // it runs later on the UI thread's message queue.
        if (validSubscription == VALID_SUBSCRIPTION) {
            contextHolder.purchaseState = 1;

            activity.planBottomContainer.setVisibility(View.GONE);
            activity.navView.post(
                    () -> {
                        activity.updateNavigationMenu();
                    });
        } else if (validSubscription == VALID_PENDING_PAYMENT) {
            // Pending: the bar stays visible, but the upgrade button is hidden and the description
            // loses its click handler, so tapping it does nothing.
            contextHolder.purchaseState = 2;

            activity.planBottomContainer.setVisibility(View.VISIBLE);
            activity.planBottomContainer.findViewById(R.id.upgrade_plan_button).setVisibility(View.GONE);
            activity.debugPlanDescription.setText(R.string.payment_pending_alert);
            activity.debugPlanDescription.setOnClickListener(null);

        } else if (validSubscription == FAILED_PURCHASE) {
            if (!AppPreferences.get()
                    .getBoolean("did_show_successful_purchase", false)) {

                activity.showAlertDialog(
                        activity.getString(R.string.fialed_purchase_alert_title),
                        activity.getString(R.string.failed_purchase_message),
                        activity.getString(R.string.close),
                        R.drawable.ic_chest_white,
                        false,
                        DialogCloseListener.INSTANCE);

                AppPreferences.markPurchaseAlertShown();
            }
            // show failed purchase
        } else { // No valid subscription found
            // No subscription: purchaseState is reset to 0 even if an earlier call set it. The bar
            // is shown only when DebugObj.showBottomSubscriptionBar allows it, and both the
            // upgrade button and the description then open UpgradeClickListener with the current
            // plan's description shown.
            contextHolder.purchaseState = 0;

            if (DebugObj.showBottomSubscriptionBar()) {
                activity.planBottomContainer.setVisibility(View.VISIBLE);

                View.OnClickListener upgradeButtonClickListener =
                        new UpgradeClickListener(activity, 0);
                View upgradeButton = activity.planBottomContainer.findViewById(R.id.upgrade_plan_button);
                upgradeButton.setVisibility(View.VISIBLE);
                upgradeButton.setOnClickListener(upgradeButtonClickListener);

                Plan planInfo = cxt.getBackupContextHolder().getCurrentPlan(activity);

                TextView d = activity.debugPlanDescription;
                d.setText(planInfo.description);
                d.setOnClickListener(upgradeButtonClickListener);
            }
        }

        // Second pass over every purchase: any plan SKU for which c() returns false re-shows the
        // upgrade button. The show is posted, so it lands after the visibility changes made above.
        // The inner break leaves only the SKU loop, and later purchases cannot clear the flag.
        boolean hasOpenPurchase = false;
        if (purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.b()) {
                    if (contextHolder.isPlanSku(sku) && !purchase.c()) {
                        hasOpenPurchase = true;
                        break;
                    }
                }
            }
        }
        if (hasOpenPurchase) {
            activity.navView.post(
                    () -> activity.planBottomContainer
                            .findViewById(R.id.upgrade_plan_button)
                            .setVisibility(View.VISIBLE));
        }
    }

    /**
     * Saves the chosen flavor key (a null flavor clears it), clears the cached component, logs an
     * analytics event and restarts the activity task. Example: key "a.B" logs "switch_a_b"; a null
     * flavor logs nothing.
     */
    public void switchFlavor(Flavor flavor) {
        BCApplication cxt = BCApplication.instance;

        AppPreferences.setFlavorKey(flavor != null ? flavor.key : null);
        cxt.cachedComponent = null;

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        if (flavor != null) {
            analytics.logEvent(
                    "switch_" + flavor.key.replace(".", "_").toLowerCase(),
                    null);
        }

        // Relaunches this component as the root of a new task; this needs the intent's component,
        // which onCreate keeps when it strips the rest of the launch intent.
        final Intent mStartActivity = Intent.makeRestartActivityTask(getIntent().getComponent());

        startActivity(mStartActivity);

        showSnackbar("Your backup location was changed successfully");
    }

    /**
     * Goes through the application component and its BackupManager on every call; nothing is
     * cached in the activity.
     */
    public BackupContext getBackupContext() {
        BCComponent component = BCApplication.instance.getAppComponent();
        return component.getBackupManager().getBackupContext();
    }

    /**
     * Returns early before STARTED, so an early call does not touch views or commit fragment
     * transactions.
     */
    public void loadContent() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }

        findViewById(R.id.bottom_navigation_bar).setVisibility(View.VISIBLE);

        // The stored value is a fragment's simple class name. A snapshot path wins over it;
        // BrowserFragment opens backups, FilesystemStorageFragment opens storage, and any other
        // value, including null or DocumentStorageFragment, falls back to setup.
        final String lastUsedFragment =
                AppPreferences.get()
                        .getString("last_opened_fragment", null);

        if (snapshotFilePath != null
                || (lastUsedFragment != null
                && lastUsedFragment.equals(BrowserFragment.class.getSimpleName()))) {
            showBackupsFragment(false);
        } else if (lastUsedFragment != null
                && lastUsedFragment.equals(FilesystemStorageFragment.class.getSimpleName())) {
            showStorageFragment();
        } else {
            showSetupFragment(false);
        }

        // Runs after the section is chosen so the drawer shows the current user, plan and
        // switches.
        updateNavigationMenu();

        BCApplication.instance.getAppComponent();
        // Hidden on every load, including when the storage section was just opened from the
        // last-used preference.
        findViewById(R.id.storage_item_container).setVisibility(View.GONE);

        final Set<String> alreadyShownConfirmations =
                AppPreferences.get()
                        .getStringSet("shown_confirmations_list", null);

        // The Caves and Cliffs prompt needs its key absent from shown_confirmations_list, a source
        // on the new data location and external storage. The key is recorded only when the dialog
        // is shown, so loads that fail the other checks test again next time.
        final boolean showCavesAndCliffsMsg =
                alreadyShownConfirmations == null
                        || !alreadyShownConfirmations.contains("is_caves_and_cliffs_msg");

        if (showCavesAndCliffsMsg) {
            BCComponent comp = BCApplication.instance.getAppComponent();
            boolean showCavesAndCliffsMsg_ =
                    BCComponent.updateDetector.usesNewDataLocation(comp.source)
                            && (comp.storageType == BCComponent.StorageType.EXTERNAL);
            if (showCavesAndCliffsMsg_) {
                showAlertDialog(
                        "Caves and Cliffs 2",
                        "Apparently, you are using MCPE with the Caves and Cliffs 2 update, which stores data on a different location. Do you want to switch BC to internal storage?",
                        "Switch...",
                        0,
                        true,
                        new SwitchStorageListener(this));

                AppPreferences.addShownConfirmation("is_caves_and_cliffs_msg");
            }
        }

        final BackupManager backupManager =
                BCApplication.instance.getAppComponent().getBackupManager();
        // A scheduled shared-file retrieval takes priority and opens the sharing dialog for the
        // current download. Only otherwise, and only with the remote flag on, is the launch intent
        // checked for a dynamic link, and failures are ignored.
        if (backupManager.isWorkScheduled(backupManager.retrieveSharedFileWorker) != null) {
            showSharingInstallDialog(null);
        } else if (remoteConfig.getBoolean("sharing_receive_link_enabled")) {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(
                            this, new DynamicLinkListener(this))
                    .addOnFailureListener(this, (data) -> {
                    });
        }

        BCComponent component = BCApplication.instance.getAppComponent();

        // Runs the backup manager's status task on the task's own dispatcher; the success and
        // failure callbacks are attached to the returned handle right after the task starts.
        BackgroundTask statusTask = component.getBackupManager().statusTask;
        TaskBody taskBody = new TaskBody(statusTask.input);
        TaskHandle taskHandle = CoroutineToolboxKt.runTask(statusTask.dispatcher, taskBody);
        taskHandle.onSuccess(new UpdateSuccessCallback(this, component));
        taskHandle.onError(new UpdateFailureCallback(this));

        Lifecycle lifecycle = getLifecycle();

        // StartupWorker runs on a new plain thread rather than a dispatcher and is given the
        // activity's lifecycle.
        StartupWorker runnable = new StartupWorker(this, lifecycle);

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Opens the file at key.path in any app that handles ACTION_VIEW. It passes a content URI for
     * the authority packageName + ".provider" together with temporary read access. The generic
     * octet-stream type leaves the choice of viewer to the system, and NO_HISTORY keeps the viewer
     * out of the back stack once the user leaves it.
     */
    public void openFileWithViewer(BackupKey key) {

        File file = new File(key.path);
        Uri uri =
                FileProvider.a(
                        this,
                        getApplicationContext().getPackageName() + ".provider")
                        .b(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/octet-stream");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Clears the stored storage credentials and signs out of Firebase and Google. It then
     * relaunches this activity in a cleared task, so no screen from the signed-in session stays on
     * the back stack. The Google sign-out result is not awaited.
     */
    public void signOutAndRestart() {
        getBackupContext().storage.clearCredentials();

        FirebaseAuth.getInstance().signOut();

        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();

        GoogleSignInClient mGoogleSignInClient =
                GoogleSignIn.getClient(getBaseContext(), gso);

        mGoogleSignInClient.signOut();

        Intent intent = new Intent(MCPEMainActivity.this, MCPEMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Highlights the setup tab and puts a fresh, untagged SetupFragment in the container. The
     * optional animations mirror those of showBackupsFragment, so moving between the two slides in
     * opposite directions.
     */
    public void showSetupFragment(boolean animate) {
        selectNavButton(R.id.setup_item_container);

        FragmentManager childFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        if (animate) {
            transaction.setCustomAnimations(
                    R.anim.enter_from_left,
                    R.anim.exit_to_right,
                    R.anim.enter_from_right,
                    R.anim.exit_to_left);
        }

        transaction.replace(
                R.id.fragment_container,
                new SetupFragment(),
                null);
        transaction.commit();
    }

    public void showBackupsFragment(boolean animate) {
        selectNavButton(R.id.backups_item_container);

        FragmentManager childFragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = childFragmentManager.beginTransaction();

        if (animate) {
            transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right);
        }

        // Tagged browser_fragment so the fragment manager can find it by tag.
        transaction.replace(
                R.id.fragment_container,
                new BrowserFragment(),
                "browser_fragment");
        transaction.commit();
    }

    /**
     * Shows a PermissionFragment without changing the bottom-navigation highlight, unlike the tab
     * methods.
     */
    public void showPermissionFragment() {
        FragmentManager childFragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        PermissionFragment permissionFragment = new PermissionFragment();
        permissionFragment.setArguments(new Bundle());
        transaction.replace(R.id.fragment_container, permissionFragment, null);
        transaction.commit();
    }

    /**
     * Skips everything when the activity or its fragment manager is going away, since committing
     * then can throw IllegalStateException.
     */
    public void showManageStorageFragment() {
        if (!isDestroyed() && !isFinishing()) {
            FragmentManager childFragmentManager = getSupportFragmentManager();
            if (childFragmentManager.isDestroyed()) return;
            List<Fragment> retainedFradments = childFragmentManager.getFragments();
            // A ManageStorageFragment that is already last in the list is kept rather than
            // replaced, unless debugLogging is on, so repeated calls do not rebuild it.
            if (!retainedFradments.isEmpty()) {
                Fragment lastFragment = retainedFradments.get(retainedFradments.size() - 1);
                if (lastFragment instanceof ManageStorageFragment) {
                    if (!BCApplication.instance.debugLogging) {
                        return;
                    }
                }
            }
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            ManageStorageFragment manageFragment =
                    new ManageStorageFragment();
            manageFragment.setArguments(new Bundle());
            transaction.replace(R.id.fragment_container, manageFragment, null);
            transaction.commit();
        }
    }

    public void showStorageFragment() {
        selectNavButton(R.id.storage_item_container);

        // PathMapper's mode chooses the fragment: FILESYSTEM_COPY gets FilesystemStorageFragment
        // and every other mode gets DocumentStorageFragment; both use the storage_fragment tag.
        if (PathMapper.getMode()
                == AppMode.Mode.FILESYSTEM_COPY) {

            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();

            final Fragment fragment = new FilesystemStorageFragment();
            transaction.replace(R.id.fragment_container, fragment, "storage_fragment");
            transaction.commit();
        } else {
            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();

            final Fragment fragment = new DocumentStorageFragment();
            transaction.replace(R.id.fragment_container, fragment, "storage_fragment");
            transaction.commit();
        }
    }

    /**
     * Keeps at most one visible edit menu by dismissing the earlier one first; the new dialog then
     * replaces the stored reference.
     */
    public void showEditMenu() {
        if (this.editMenuDialog != null && this.editMenuDialog.isVisible()) {
            this.editMenuDialog.dismiss();
        }

        Bundle args = new Bundle();
        EditMenuDialog editDialog = new EditMenuDialog();
        editDialog.setArguments(args);
        this.editMenuDialog = editDialog;
        editDialog.show(getSupportFragmentManager(), "edit_menu");
    }

    /**
     * Switches to the backups section first. It then passes either the shared URL or, when url is
     * null, the handle_current_download flag, so exactly one of the two keys is set.
     */
    public void showSharingInstallDialog(String url) {
        this.showBackupsFragment(false);

        Bundle bundle = new Bundle();
        if (url != null) {
            bundle.putSerializable("shared_url", url);
        } else {
            bundle.putSerializable("handle_current_download", true);
        }
        SharingInstallDialog dialog = new SharingInstallDialog();
        dialog.setArguments(bundle);
        DialogHelper.show(
                this,
                getSupportFragmentManager(),
                dialog,
                "sharing_install_dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialized explicitly before the remote config settings and fetch below.
        FirebaseApp.initializeApp(this);

        // The document-tree picker is registered on Android 11 and later, and on Android 8–10 only
        // when debug forces document storage. It must be registered in onCreate because a result
        // launcher has to exist before the activity reaches STARTED, and it is kept in a static
        // field of DocumentStorage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && DebugObj.INSTANCE.forceUseDocumentStorage())) {

            DocumentStorage.treePickerLauncher =
                    registerForActivityResult(
                            new DocumentAccessContract(), new DocumentTreeCallback(getContentResolver(), this));
        }

        // Allows a refetch after only 10 seconds and gives each fetch 10 seconds; the XML defaults
        // cover values until fetchAndActivate completes.
        remoteConfig.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(10)
                        .setFetchTimeoutInSeconds(10)
                        .build());

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        setContentView(R.layout.main_activity);

        // Large layouts also reveal the bottom_navigation_bar_dummy view.
        if (isLargeLayout()) {
            findViewById(R.id.bottom_navigation_bar_dummy).setVisibility(View.VISIBLE);
        }

        PreferenceManager.getDefaultSharedPreferences(this);

        Button setUpButton = findViewById(R.id.setup_button);
        Button backupsButton = findViewById(R.id.backups_button);
        Button manageWorldsButton = findViewById(R.id.storage_button);

        setUpButton.setOnClickListener(new RootSelectionListener(this, 0));
        backupsButton.setOnClickListener(new SubFolderLoader(this, 0));
        manageWorldsButton.setOnClickListener(new StorageButtonListener(this, 0));

        this.debugPlanDescription = findViewById(R.id.debug_plan_description);
        this.navView = findViewById(R.id.nav_view);
        this.planBottomContainer = findViewById(R.id.plan_bottom_container);

        // Both storage permissions are stored with their rationale texts under the permission
        // name, which onRequestPermissionsResult uses to find each request's listener.
        PermissionRequest permissionRequest =
                new PermissionRequest(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        getString(R.string.permission_rationale_title_read),
                        getString(R.string.permission_rationale_read));

        permissionManager.requests.put(
                Manifest.permission.READ_EXTERNAL_STORAGE, permissionRequest);

        PermissionRequest writeRequest =
                new PermissionRequest(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.permission_rationale_title_write),
                        getString(R.string.permission_rationale_write));

        permissionManager.requests.put(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, writeRequest);

        // Receives the combined granted/denied result of each permission round.
        this.permissionManager.callback = new FolderChangeCallback(this);

        // Launch extras are read only on a fresh start, not after recreation. The intent is then
        // stripped of extras, action, data and flags so later getIntent readers do not act on them
        // again. Its component is left in place, which switchFlavor relies on.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                this.snapshotFilePath = intent.getStringExtra("show_snapshots_for_file");
                // The show_subscription_screen extra opens the edit menu immediately, before any
                // content is loaded.
                if (intent.getBooleanExtra("show_subscription_screen", false)) {
                    showEditMenu();
                }

                Bundle bundle = new Bundle();
                intent.replaceExtras(bundle);
                intent.setAction("");
                intent.setData(null);
                intent.setFlags(0);
            }
        }

        BCApplication cxt = BCApplication.instance;

        // The snapshot foreground service starts only once the application reports it is
        // configured.
        if (cxt.isConfigured()) {
            SnapshotForegroundService.start(this);
        }

        // Records the config class name under safe_saved_config_class_definition in PathMapper's
        // settings on every create.
        String configClassName = BCBackupConfig.class.getName();
        PathMapper.settings.putString("safe_saved_config_class_definition", configClassName);

        // The completion listener is empty, so nothing is refreshed here; activated values are
        // seen only by later reads such as loadContent's.
        remoteConfig
                .fetchAndActivate()
                .addOnCompleteListener(this, (v) -> {
                        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Until showed_onboarding_v2 is set, onboarding goes into its own container and storage
        // access is not requested in this start. After that, access is requested only when
        // notificationsEnabled is true.
        boolean showWarning = !AppPreferences.get().getBoolean(
                "showed_onboarding_v2", false);

        if (showWarning) {
            OnboardingFragment onboardingFragment = new OnboardingFragment();

            FragmentManager childFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();

            transaction.replace(
                    R.id.onboarding_fragment_container,
                    onboardingFragment,
                    "onboarding_fragment");
            transaction.commit();
        } else if (BCApplication.instance.notificationsEnabled) {
            requestStorageAccess();
        }

        // Listens for the connectivity-change broadcast that drives the offline banner; onStop
        // undoes this registration.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(this.connectivityReceiver, filter);
    }

    /**
     * Returns a message for a failure, or null when the activity is not STARTED; the stack trace
     * is printed in both cases. A UserRecoverableAuthIOException also opens a dialog that cannot
     * be dismissed. Its Configure button hands the exception to AuthRecoveryListener and its
     * Logout button calls signOutAndRestart.
     */
    public String getErrorMessage(Throwable exception) {
        exception.printStackTrace();
        String errorMessage = null;

        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return null;
        }

        if (exception instanceof UserRecoverableAuthIOException) {
            errorMessage = getString(R.string.error_google_drive_access_msg);

            DialogInterface.OnClickListener positiveListener =
                    new AuthRecoveryListener(
                            this, exception);
            DialogInterface.OnClickListener negativeListener =
                    (dialog, which) -> {
                        Log.d(
                                "MCPEMainActivity", "CANCEL");
                        signOutAndRestart();
                    };

            new AlertDialog.Builder(this)
                    .setTitle("Authentication")
                    .setMessage(errorMessage)
                    .setIcon(0)
                    .setCancelable(false)
                    .setPositiveButton("Configure", positiveListener)
                    .setNegativeButton("Logout", negativeListener)
                    .show();
        } else {
            // Exceptions whose class is in a java.net package, for example UnknownHostException,
            // map to the network error string. Any other exception returns its own message, which
            // may be null; getPackage can be null, hence the check.
            Package pkg = exception.getClass().getPackage();
            if (pkg != null && pkg.getName().startsWith("java.net")) {
                errorMessage = getString(R.string.browser_network_error);
            } else {
                errorMessage = exception.getMessage();
            }
        }
        return errorMessage;
    }

    /**
     * Rebuilds the drawer state on every call and does nothing while navView is still unbound.
     */
    public void updateNavigationMenu() {
        if (this.navView != null) {
            View profileInfo = this.navView.getHeaderView(0);
            Menu menu = this.navView.getMenu();

            PlanManager contextHolder = BCApplication.instance.getBackupContextHolder();

            boolean hasUser = false;

            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // A signed-in Firebase user shows the name, email and current plan badge, and the
            // upgrade item is visible only when the plan reports an upgrade is available. Without
            // a user the profile block is hidden.
            if (user != null) {
                hasUser = true;

                profileInfo.findViewById(R.id.profile_info_separator).setVisibility(View.VISIBLE);
                profileInfo.findViewById(R.id.profile_info_container).setVisibility(View.VISIBLE);

                TextView nameView = profileInfo.findViewById(R.id.drawer_header_username);
                TextView emailView = profileInfo.findViewById(R.id.drawer_header_email);
                TextView planView = profileInfo.findViewById(R.id.drawer_header_user_badge);

                nameView.setOnClickListener(
                        new UserNameClickListener(nameView, user, 0));
                nameView.setText(user.getDisplayName());
                emailView.setText(user.getEmail());

                ImageView imageView = profileInfo.findViewById(R.id.current_patch_image);
                TextView patchNameView = profileInfo.findViewById(R.id.current_patch_description);

                Plan planInfo = contextHolder.getCurrentPlan(this);

                PlanBadge patch = planInfo.badge;
                imageView.setImageResource(patch.iconRes);
                patchNameView.setText(patch.title);
                planView.setText(patch.title);

                MenuItem upgrade = menu.findItem(R.id.nav_upgrade);
                upgrade.setVisible(planInfo.upgradeAvailable);
                upgrade.setOnMenuItemClickListener(
                        new UpgradeMenuListener(this));
            } else {
                profileInfo.findViewById(R.id.profile_info_separator).setVisibility(View.GONE);
                profileInfo.findViewById(R.id.profile_info_container).setVisibility(View.GONE);
            }

            // Logout is visible only for a signed-in user, though its listener is attached either
            // way.
            menu.findItem(R.id.nav_logout)
                    .setVisible(hasUser)
                    .setOnMenuItemClickListener(
                            new LogoutMenuListener(this));

            View switchCellular = menu.findItem(R.id.nav_switch).getActionView().findViewById(R.id.celullar_switcher);

            final BackupManager backupManager =
                    BCApplication.instance.getAppComponent().getBackupManager();
            SwitchCompat sw = (SwitchCompat) switchCellular;
            // Cellular data counts as allowed when the preference was never written.
            boolean allowCellularData = AppPreferences.get()
                            .getBoolean("allow_cellular_data", true);

            sw.setChecked(allowCellularData);
            sw.setOnCheckedChangeListener(
                    new CellularSwitchListener(this, backupManager));

            Flavor flavor = BCComponent.getFlavor(this);
            menu.findItem(R.id.nav_send_email)
                    .setOnMenuItemClickListener(
                            new SendEmailMenuListener(this));
            menu.findItem(R.id.nav_notify_bug)
                    .setOnMenuItemClickListener(
                            new ReportBugMenuListener(this));

            View switchNotifications =
                    menu.findItem(R.id.notification_switch)
                            .getActionView()
                            .findViewById(R.id.notification_actions_switcher);
            SwitchCompat sn = (SwitchCompat) switchNotifications;
            // The notification switch starts from the saved preference and is synced again
            // whenever the drawer listener's a() runs.
            sn.setChecked(AppPreferences.isNotificationActionsEnabled());
            sn.setOnCheckedChangeListener(
                    new NotificationSwitchListener(this));

            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            // The body of a() re-reads the notification setting into the switch and posts a
            // DrawerHeaderRefresher for the header. The other callbacks do nothing.
            DrawerLayout.d_2 drawerListener =
                    new DrawerLayout.d_2() {

                        @Override
                        public void a() {

                            boolean allow = AppPreferences.isNotificationActionsEnabled();
                            ((SwitchCompat) switchNotifications)
                                    .setChecked(allow);

                            drawerLayout.post(
                                    new DrawerHeaderRefresher(
                                            this,
                                            profileInfo,
                                            contextHolder));
                        }

                        @Override
                        public void b() {
                        }

                        @Override
                        public void d() {
                        }

                        @Override
                        public void c() {
                        }
                    };

            // w is created when null, and the listener from the previous call is removed before
            // the new one is added, so repeated calls keep only one of these listeners in it.
            if (drawerLayout.w == null) {
                drawerLayout.w = new ArrayList<>();
            }
            drawerLayout.w.remove(this.navDrawerListener);
            this.navDrawerListener = drawerListener;
            drawerLayout.w.add(drawerListener);

            menu.findItem(R.id.nav_invite_friend)
                    .setOnMenuItemClickListener(
                            new InviteFriendMenuListener(this));

            TextView description = (TextView) (menu.findItem(R.id.nav_mcpe_flavor_text).getActionView().findViewById(R.id.nav_menu_version_text));
            // The flavor line is written only when a flavor is connected; with none it keeps
            // whatever text it had.
            if (flavor != null) {
                description.setText("Connected to " + flavor.name);
            }

            TextView versionTextView =
                    (TextView)
                            (menu.findItem(R.id.nav_version_text)
                                    .getActionView()
                                    .findViewById(R.id.nav_menu_version_text));
            // The version line is the version_string resource followed by a fixed version literal.
            versionTextView.setText(
                    String.format("%s%s", getString(R.string.version_string), "1.4.1.113"));
        }
    }

    public void showWarningTip() {
        showTipBalloon(
                getString(R.string.important),
                getString(R.string.warning_close_minecraft_shorter_message),
                getString(R.string.action_button_got_it),
                new CloseMinecraftTipAction(this));
    }

    public void hideTipBalloon() {
        findViewById(R.id.tip_balloon_container_view).setVisibility(View.GONE);
    }

    /**
     * dataStorage must be a FilesystemDataStorage or the cast throws ClassCastException. The
     * dialog cannot be dismissed by Back or an outside tap, so the callback is reached only
     * through SafConfirmListener or SafCancelListener. The dialog is returned so callers can
     * dismiss it themselves.
     */
    public AlertDialog showSafExplanationDialog(BackupSettings dataStorage, BackupSettings.Callback callback) {
        FilesystemDataStorage filesystemDataStorage = (FilesystemDataStorage) dataStorage;
        final String title = getResources().getString(R.string.permission_to_read_saf_title);
        final String messageText = getResources().getString(R.string.permission_to_read_saf_msg);

        final String buttonYesLabel = "OK";
        final DialogInterface.OnClickListener onClickListener =
                new SafConfirmListener(
                        this,
                        filesystemDataStorage,
                        callback);

        final DialogInterface.OnClickListener cancelListener =
                new SafCancelListener(callback);

        final LayoutInflater inflater =
                (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.saf_explanation_layout, null);
        // Looked up with the Material library's R.id.image, so the inflated layout must use that
        // id or findViewById returns null.
        final ImageView imageView = layout.findViewById(com.google.android.material.R.id.image);
        imageView.setImageResource(R.drawable.saf_explanation);

        AlertDialog dialog;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(messageText)
                        .setIcon(0)
                        .setCancelable(false)
                        .setView(layout)
                        .setPositiveButton(buttonYesLabel, onClickListener);

        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        dialog = builder.show();

        return dialog;
    }

    /**
     * Un-highlights the previous container (skipped while selectedButtonId is 0), then highlights
     * the new one through its selected state, label color and icon tint. Selecting the same id
     * twice deactivates and then reactivates it, so the result does not change.
     */
    public void selectNavButton(int id) {
        int oldId = this.selectedButtonId;
        if (oldId != 0) {
            View oldFragmentContainer = findViewById(oldId);

            final ImageView oldNavIcon = oldFragmentContainer.findViewById(R.id.button_icon);
            oldNavIcon.setSelected(false);
            TextView textView = oldFragmentContainer.findViewById(R.id.button_label);
            textView.setTextColor(getResources().getColor(R.color.colorControlDeactivated));

            Drawable oldDrawable = DrawableCompat.wrap(oldNavIcon.getDrawable());
            DrawableCompat.setTint(oldDrawable, ContextCompat.getColor(this, R.color.colorControlDeactivated));
        }

        View newFragmentContainer = findViewById(id);

        final ImageView newNavIcon = newFragmentContainer.findViewById(R.id.button_icon);
        newNavIcon.setSelected(true);
        TextView textView = newFragmentContainer.findViewById(R.id.button_label);
        textView.setTextColor(getResources().getColor(R.color.colorControlActivated));

        Drawable newDrawable = DrawableCompat.wrap(newNavIcon.getDrawable());
        DrawableCompat.setTint(newDrawable, ContextCompat.getColor(this, R.color.colorControlActivated));

        this.selectedButtonId = id;
    }

    /**
     * An icon of 0 shows none. The Cancel button appears only when shouldCancel is true and has no
     * listener, so it only closes the dialog.
     */
    public void showAlertDialog(
            String title,
            String message,
            String buttonLabel,
            int icon,
            boolean shouldCancel,
            final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(icon)
                        .setPositiveButton(buttonLabel, listener);

        if (shouldCancel) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * Fills and shows the balloon; a null title hides the title view. The icon and the balloon
     * both fade from alpha 0 to 1 over 500 ms with no delay. When the icon's fade ends,
     * BackgroundAnimationListener starts its background frame animation, and the button runs
     * runnable through RunnableClickListener.
     */
    public void showTipBalloon(
            String title, String text, String buttonLabel, final Runnable runnable) {
        View tipBalloonContainer = findViewById(R.id.tip_balloon_container_view);
        tipBalloonContainer.setOnClickListener(
                new PreviousClickListener(this, 0));

        TextView titleView = tipBalloonContainer.findViewById(R.id.tip_title_text_view);
        titleView.setText(title);

        titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);

        TextView tipTextView = tipBalloonContainer.findViewById(R.id.tip_text_view);
        tipTextView.setText(text);

        tipBalloonContainer.setVisibility(View.VISIBLE);

        ImageView imageView = tipBalloonContainer.findViewById(R.id.tip_icon_view);
        imageView.setOnTouchListener(
                ConsumeTouchListener.INSTANCE);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 0.0f, 1.0f);
        alphaAnimator.setDuration(500L);
        alphaAnimator.setStartDelay(0L);
        alphaAnimator.addListener(
                new BackgroundAnimationListener(imageView));
        alphaAnimator.start();

        View tipView = tipBalloonContainer.findViewById(R.id.tip_balloon_view);
        tipView.setOnTouchListener(
                ConsumeTouchListener.INSTANCE);

        ObjectAnimator alphaAnimatorTipTextView =
                ObjectAnimator.ofFloat(tipView, "alpha", 0.0f, 1.0f).setDuration(500L);
        alphaAnimatorTipTextView.setStartDelay(0L);
        alphaAnimatorTipTextView.start();

        Button buttonView = tipBalloonContainer.findViewById(R.id.tip_balloon_button);
        buttonView.setText(buttonLabel);

        buttonView.setOnClickListener(
                new RunnableClickListener(
                        runnable,
                        0));
    }

    /**
     * Anchored to navView and shown for 7000 ms, a custom duration in milliseconds, with a Got it
     * action handled by NextClickListener.
     */
    public void showSnackbar(CharSequence text) {
        Snackbar snackbar = Snackbar.make(navView, text, 7000);
        snackbar.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE);
        snackbar.setAction(R.string.action_button_got_it, new NextClickListener(snackbar, 0));
        snackbar.show();
    }

    /**
     * On Android 11 and later, access goes through ManageStorageFragment. Older versions show a
     * PermissionFragment while write permission is missing, and otherwise call
     * permissionManager.request directly.
     */
    public void requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showManageStorageFragment();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            showPermissionFragment();
        } else {
            this.permissionManager.request(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 124 reloads content; other results get only the base handling.
        if (requestCode == 124) {
            loadContent();
        }
    }

    @Override
    public void onBackPressed() {
        // The last fragment in the manager's list gets Back first. If it implements
        // BackPressHandler and returns true, the default handling is skipped.
        FragmentManager childFragmentManager = getSupportFragmentManager();
        List<Fragment> retainedFragments = childFragmentManager.getFragments();
        if (!retainedFragments.isEmpty()) {
            Fragment lastFragment = retainedFragments.get(retainedFragments.size() - 1);
            if ((lastFragment instanceof BackPressHandler)
                    && ((BackPressHandler) lastFragment).handleBackPress()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager permissionManager_ = this.permissionManager;

        // Only results for the permission manager's own request code are handled. Each result
        // notifies the request stored under that permission name. At the first denial isGranted
        // becomes false and the loop stops, so later requests get no call. Example: [READ, WRITE]
        // with [GRANTED, DENIED] reports true, then false, and the callback receives false.
        if (requestCode == permissionManager_.requestCode) {

            Collection<PermissionRequest> permissions_ = permissionManager_.requests.values();

            boolean isGranted = false;
            if (grantResults.length > 0) {
                isGranted = true;
                for (int i = 0, n = grantResults.length; i < n; i++) {
                    int result = grantResults[i];

                    PermissionRequest permissionRequest_ =
                            (PermissionRequest) permissionManager_.requests.get(permissions[i]);

                    isGranted = isGranted && result == PackageManager.PERMISSION_GRANTED;

                    if (result == PackageManager.PERMISSION_GRANTED) {
                        permissionRequest_.listener.onResult(true);
                    } else {
                        permissionRequest_.listener.onResult(false);
                        break;
                    }
                }
            } else {
                // An empty result array means the request was cancelled, and every registered
                // request is then told false.
                for (PermissionRequest permissionRequest_ : permissions_) {
                    permissionRequest_.listener.onResult(false);
                }
            }

            // The combined outcome reaches the callback only when one is set; it is true only if
            // every returned result was granted.
            PermissionManager.Callback callback = permissionManager_.callback;
            if (callback != null) {
                callback.onResult(isGranted);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(this.connectivityReceiver);
    }

    @Keep
    public class MyReceiver extends BroadcastReceiver {

        @Keep
        public boolean isConnected(Context context) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as disconnected.
            boolean isConnected =
                    activeNetwork != null && activeNetwork.isConnected();
            return isConnected;
        }

        @Override
        @Keep
        public void onReceive(Context context, Intent intent) {

            boolean showAlert = !isConnected(context);
            findViewById(R.id.no_internet_alert_view)
                    .setVisibility(showAlert ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Implemented by fragments that consume Back; returning true stops onBackPressed from falling
     * through to the default behaviour.
     */
    public interface BackPressHandler {
        boolean handleBackPress();
    }
}
