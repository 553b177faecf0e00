/*
 * Hosts the app's main screen. On creation it sets up Firebase, remote config, ads, permission
 * requests and billing, then moves between onboarding, storage permission, preparation and three
 * tab fragments, all in one shared fragment container. Listener objects from the dispatch packages
 * call back into its public methods (show*Fragment, onAuthStateUpdated, onAdsInitialized,
 * handlePurchases), so much of the control flow passes through those objects rather than staying
 * inline. Shared state includes the selected navigation container id, the loaded rewarded ad, the
 * billing manager and views looked up in onCreate, which must already be bound when
 * handlePurchases, showSnackbar or updateNavigationMenu run. A connectivity receiver is registered
 * in onStart and removed in onStop, and it toggles a no-internet banner.
 */
package com.talmedex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.dev.Debug;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.StorageFragment;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Collection;
import java.util.List;

import base.BaseActivity;
import billing.Plan;
import billing.PlanBadge;
import billing.PlanManager;
import cache.CacheStore;
import app.callbacks.CallbackDispatcher;
import app.callbacks.MultiCallback;
import app.callbacks.SwitchCallback;
import contract.OpenDocumentTreeContract;
import dialog.DialogHelper;
import app.dispatch.AdsInitializedListener;
import app.dispatch.CheckedChangeHandler;
import app.dispatch.ConsumeTouchListener;
import app.dispatch.DeepLinkHandler;
import app.dispatch.DialogActionListener;
import app.dispatch.FragmentDialogClickListener;
import app.dispatch.MainActivityClickListener;
import app.dispatch.MenuItemClickListener;
import dispatch.DrawerHeaderRefresher;
import dispatch.RefreshPlanRunnable;
import app.dispatch.RunnableClickListener;
import app.dispatch.StorageDialogClickListener;
import app.dispatch.SwitchChangeHandler;
import app.dispatch.ViewClickListener;
import app.onboarding.OnboardingFragment;
import permission.PermissionManager;
import permission.PermissionRationaleFragment;
import permission.PermissionRequest;
import billing.BillingManager;
import reward.RewardCallback;
import app.storage.StorageAccess;
import app.storage.StorageLocations;
import app.backup.ui.BackupFragment;
import app.backup.ui.PreferenceHelper;
import app.feedback.EmailDialogFragment;
import app.share.dialog.ShareInstallDialog;
import app.signin.PreparationFragment;
import app.browser.listeners.UpgradeDialogFragment;

/**
 * The view fields declared near the bottom (planBottomContainer, debugPlanDescription,
 * navigationView) and purchaseManager are assigned in onCreate and are null before it runs.
 */
public class MCPEMainActivity extends BaseActivity
{
	public static final int NO_VALUE = 0;
	
	/**
	 * Built in the constructor so the final field exists before onCreate fills its requests map,
	 * which is keyed by permission name; its requestCode is matched in onRequestPermissionsResult.
	 */
	public final PermissionManager permissionManager;
	
	/**
	 * One instance lives as long as the activity, so the object registered in onStart is the same
	 * one unregistered in onStop.
	 */
	public final MyReceiver myReceiver = new MyReceiver();
	/**
	 * Process-wide instance; onCreate gives it a 10-second fetch interval and timeout plus XML
	 * defaults, and fetches and activates it as its last step.
	 */
	public final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
	/**
	 * Null while no ad is loaded and right after one is shown; showRewardedAd checks it to choose
	 * between showing an ad and running the action at once.
	 */
	public RewardedAd rewardedAd;
	
	/**
	 * Holds the last upgrade dialog shown by showEditMenu so that a visible one can be dismissed
	 * before the next is shown.
	 */
	public UpgradeDialogFragment editMenuFragment;
	// The drawer's email dialog, so a new one replaces a visible one
	public EmailDialogFragment pendingSetting;
	/**
	 * Read from the launching intent's "show_snapshots_for_file" extra, only on a fresh creation;
	 * it stays null when the extra is absent.
	 */
	public FileNode requestedFile;
	
	// Id of the currently selected bottom navigation container, 0 when none
	public int currentNavButtonId;
	
	/**
	 * Implemented by fragments that want to take back presses; returning true suppresses the
	 * default back handling.
	 */
	public static interface BackPressHandler {
		boolean handleBackPressed();
	}
	
	@Override
	public void onBackPressed()
	{
		// Only the last entry of the fragment list is asked. With no fragments, or when that
		// fragment does not implement the interface, the default back behaviour runs.
		List<Fragment> f = getSupportFragmentManager().getFragments();
		boolean handled = false;
		if (f.size() > 0) {
			Fragment ff = f.get(f.size() - 1);
			if (ff instanceof BackPressHandler) {
				handled = ((BackPressHandler) ff).handleBackPressed();
			}
		}
		if (!handled) {
			super.onBackPressed();
		}
	}
	
	public MCPEMainActivity()
	{
		permissionManager = new PermissionManager();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only delegates; this activity adds no options menu items of its own.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FirebaseApp.initializeApp(this);
		
		// On API 30 and later, a document-tree picker launcher is registered here, because
		// registerForActivityResult must be called before the activity starts. It is kept in a
		// static field so other code can launch it, and results go to the CallbackDispatcher along
		// with the content resolver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageAccess.activityLauncher = registerForActivityResult(new OpenDocumentTreeContract(), new CallbackDispatcher(getContentResolver(), this));
		}
		
		// The short minimum fetch interval lets the fetchAndActivate at the end of onCreate fetch
		// again on almost every creation.
		remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
													.setMinimumFetchIntervalInSeconds(10L)
													.setFetchTimeoutInSeconds(10L)
													.build());
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
		
		// Mediation adapter initialization is turned off before the SDK starts;
		// AdsInitializedListener receives the completion, which leads to onAdsInitialized.
		MobileAds.disableMediationAdapterInitialization(this);
		MobileAds.initialize(this, new AdsInitializedListener(this));
		// Ad requests are tagged as child-directed and under the age of consent.
		MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
												  .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
												  .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
												  .build());
		
		// The layout must be inflated before any findViewById call below, otherwise those calls
		// return null.
		setContentView(R.layout.main_activity);
		
		{
			// When hasBottomNavigationBar reports one, a placeholder view is made visible,
			// presumably to keep content clear of the system bar.
			if (hasBottomNavigationBar()) {
				findViewById(R.id.bottom_navigation_bar_dummy).setVisibility(View.VISIBLE);
			}
			
			PreferenceManager.getDefaultSharedPreferences(this);
			
			Button setupButton = findViewById(R.id.setup_button);
			Button backupsButton = findViewById(R.id.backups_button);
			Button storageButton = findViewById(R.id.storage_button);
			// The integer selects the action inside MainActivityClickListener: 0, 1 and 2 for the
			// three tabs, 3 for the upgrade controls in handlePurchases and 4 for the tip balloon
			// container.
			setupButton.setOnClickListener(new MainActivityClickListener(this, 0));
			backupsButton.setOnClickListener(new MainActivityClickListener(this, 1));
			storageButton.setOnClickListener(new MainActivityClickListener(this, 2));
			
			// These views are used later by handlePurchases, hideLoadingBar, showSnackbar and
			// updateNavigationMenu.
			debugPlanDescription = findViewById(R.id.debug_plan_description);
			navigationView = findViewById(R.id.nav_view);
			planBottomContainer = findViewById(R.id.plan_bottom_container);
		}
		
		// Both requests are keyed by the permission name, so onRequestPermissionsResult can look
		// each result up using the name the system hands back.
		permissionManager.requests.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionRequest(
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				getString(R.string.permission_rationale_title_read),
				getString(R.string.permission_rationale_read),
				MultiCallback.CASE_3));
		permissionManager.requests.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionRequest(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				getString(R.string.permission_rationale_title_write),
				getString(R.string.permission_rationale_write),
				MultiCallback.CASE_3));
		// This manager-level callback runs once, after the per-permission callbacks, and receives
		// the combined result.
		permissionManager.callback = new DeepLinkHandler(this, 0);
		
		BCFilesystem fs = BCApplication.instance.createFilesystem();
		// The billing manager is built from the backup context of a freshly created filesystem.
		purchaseManager = new BillingManager(fs.backupManager.getBackupContext());
		
		// Only a fresh creation reads the launch intent; after a recreation with saved state it is
		// not processed again.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if (i != null) {
				requestedFile = (FileNode) i.getSerializableExtra("show_snapshots_for_file");
				boolean showSub = i.getBooleanExtra("show_subscription_screen", false);
				if (showSub) { showEditMenu(); }
				// Clearing extras, action, data and flags stops the same intent from reopening the
				// subscription screen or file request later. The component is left as it is, and
				// switchFlavor reads it.
				i.replaceExtras(new Bundle());
				i.setAction("");
				i.setData(null);
				i.setFlags(0);
			}
		}
		
		// Runs on every creation and lets the service decide whether it should be running.
		SnapshotForegroundService.startOrStopService(this);
		// Records BCBackupConfig's class name in the cache store under this key each time the
		// activity is created.
		CacheStore.putString(BCApplication.instance, "safe_saved_config_class_definition", BCBackupConfig.class.getName());
		
		// The listener is scoped to this activity, so the Tasks API removes it when the activity
		// stops.
		remoteConfig.fetchAndActivate().addOnCompleteListener(this, SwitchCallback.CASE_4);
	}
	
	/**
	 * Results for other request codes are ignored. Results are walked in order and each is
	 * reported to its request's callback, stopping at the first denial, so later permissions get
	 * no callback. Example: READ granted and WRITE denied gives READ true, then WRITE false, then
	 * the manager callback false. An empty result array, as with an interrupted request, reports
	 * false to every registered request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == permissionManager.requestCode) {
			Collection<PermissionRequest> requests = permissionManager.requests.values();
			boolean granted = true;
			if (grantResults.length > 0) {
				// j advances together with i, so each result is paired with the permission name at
				// the same index.
				for (int i = 0, j = 0, r; i < grantResults.length; ++i) {
					r = grantResults[i];
					PermissionRequest pr = permissionManager.requests.get(permissions[j]);
					if (r != PackageManager.PERMISSION_GRANTED) {
						pr.callback.onResult(false);
						granted = false;
						break;
					} else {
						pr.callback.onResult(true);
					}
					++j;
				}
			} else {
				for (PermissionRequest pr : requests) {
					pr.callback.onResult(false);
				}
				granted = false;
			}
			PermissionManager.PermissionCallback callback = permissionManager.callback;
			// The overall callback is optional; when set, it sees false if any permission was
			// denied or the result array was empty.
			if (callback != null) { callback.onResult(granted); }
		}
	}
	
	/**
	 * Runs on every start: until "showed_onboarding_v2" is true the onboarding fragment is shown,
	 * otherwise the storage check repeats, so a return from the background checks access again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(this);
		if (sf.getBoolean("showed_onboarding_v2", false) == false) {
			OnboardingFragment fragment = new OnboardingFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
			transaction.replace(R.id.onboarding_fragment_container, fragment, "onboarding_fragment");
			transaction.commit();
		} else {
			checkStoragePermission();
		}
		
		// CONNECTIVITY_ACTION is a sticky broadcast, so onReceive fires right after registration
		// with the current state.
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myReceiver, intentFilter);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// This pairs with the registration in onStart; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(myReceiver);
	}
	
	// Shows or hides the "no internet" alert when connectivity changes
	@Keep
	public class MyReceiver extends BroadcastReceiver {
		@Override
		@Keep
		public void onReceive(Context context, Intent intent) {
			// The intent's extras are ignored; the active network is queried directly.
			boolean disconnected = !isConnected(context);
			findViewById(R.id.no_internet_alert_view).setVisibility(disconnected ? View.VISIBLE : View.GONE);
		}
		
		@Keep
		public boolean isConnected(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, which counts as
			// disconnected.
			return activeNetwork != null && activeNetwork.isConnected();
		}
	}
	
	/**
	 * A visible earlier dialog is dismissed first; an earlier one that is not visible is simply
	 * replaced in the field. The new dialog gets empty arguments and the tag "edit_menu".
	 */
	public void showEditMenu()
	{
		if (editMenuFragment != null && editMenuFragment.isVisible()) {
			editMenuFragment.dismiss();
		}
		Bundle args = new Bundle();
		editMenuFragment = new UpgradeDialogFragment();
		editMenuFragment.setArguments(args);
		editMenuFragment.show(getSupportFragmentManager(), "edit_menu");
	}
	
	/**
	 * Shows the backups screen and the sharing install dialog, either for a shared url or for the current download.
	 * @param s the shared url, or null to handle the current download
	 */
	public final void showSharedUrlDialog(String s)
	{
		showBackupsFragment();
		Bundle bundle = new Bundle();
		// Example: s = "x" stores "shared_url" mapped to "x"; s = null stores
		// "handle_current_download" mapped to Boolean true. The mixed conditional boxes either one
		// as a Serializable.
		bundle.putSerializable(s != null ? "shared_url" : "handle_current_download", s != null ? s : true);
		ShareInstallDialog dialog = new ShareInstallDialog();
		dialog.setArguments(bundle);
		DialogHelper.showFragment(this, getSupportFragmentManager(), dialog, "sharing_install_dialog");
	}
	
	/**
	 * Non-cancelable, so the user must choose a button. OK passes the location and callback to
	 * StorageDialogClickListener; cancel passes only the callback to FragmentDialogClickListener.
	 * An image explains the step in place of a custom layout.
	 */
	public void showSafPermissionDialog(StorageLocation storageLocation, @NonNull StorageLocation.StorageLocationCallback callback)
	{
		String title = getResources().getString(R.string.permission_to_read_saf_title);
		String msg = getResources().getString(R.string.permission_to_read_saf_msg);
		StorageDialogClickListener positive = new StorageDialogClickListener(this, storageLocation, callback);
		FragmentDialogClickListener negative = new FragmentDialogClickListener(callback);
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.saf_explanation);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setIcon(0)
				.setCancelable(false)
				.setView(image)
				.setPositiveButton("OK", positive);
		builder.setNegativeButton(android.R.string.cancel, negative);
		builder.show();
	}
	
	// The ads SDK is ready: the first rewarded ad is loaded, later ones after each is shown.
	public void onAdsInitialized()
	{
		loadRewardedAd();
	}
	
	/**
	 * Loading is asynchronous. Success stores the ad in rewardedAd and failure clears it, so
	 * whichever load completes last decides the field. The ad unit id depends on
	 * Debug.isDebugMode().
	 */
	public final void loadRewardedAd()
	{
		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onAdLoaded(@NonNull RewardedAd ad) {
				rewardedAd = ad;
				Log.d("MCPEMainActivity", "Ad was loaded.");
			}
			
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.d("MCPEMainActivity", loadAdError.getMessage());
				rewardedAd = null;
			}
		};
		AdRequest adRequest = new AdRequest.Builder().build();
		RewardedAd.load(this,
						Debug.isDebugMode() ? "ca-app-pub-3940256099942544/5224354917" : "ca-app-pub-0000000000000000/0000000000",
						adRequest,
						adLoadCallback);
	}
	
	/**
	 * Shows the loaded rewarded ad, or performs the action directly and loads a new ad when none is loaded.
	 * @param rewardInterface
	 */
	public void showRewardedAd(@NonNull RewardCallback rewardInterface)
	{
		// An ad is used at most once: the field is cleared right after show, and a fresh load
		// starts when the ad is dismissed or fails to show. With no ad loaded, the action runs at
		// once and a load starts, so the user is never blocked.
		if (rewardedAd != null) {
			rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				public void onAdShowedFullScreenContent() {
					// Called when ad is shown.
					Log.d("MCPEMainActivity", "Ad was shown.");
				}
				
				public void onAdFailedToShowFullScreenContent(AdError adError) {
					// Called when ad fails to show.
					Log.d("MCPEMainActivity", "Ad failed to show.");
					loadRewardedAd();
				}
				
				public void onAdDismissedFullScreenContent() {
					// Called when ad is dismissed.
					Log.d("MCPEMainActivity", "Ad was dismissed.");
					loadRewardedAd();
				}
			});
			// This CallbackDispatcher comes from app.dispatch, not the app.callbacks one used for
			// the document-tree launcher, and it wraps the reward callback for the ad's reward
			// event.
			rewardedAd.show(this, new app.dispatch.CallbackDispatcher(rewardInterface));
			rewardedAd = null;
		} else {
			rewardInterface.performAction();
			loadRewardedAd();
		}
	}
	
	public void showDialog(String title, String message, String button, @DrawableRes int iconResId, boolean showCancel, final DialogInterface.OnClickListener onclick)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(iconResId)
				.setPositiveButton(button, onclick);
		// The cancel button has a null listener, so it only closes the dialog.
		if (showCancel) {
			builder.setNegativeButton(android.R.string.cancel, null);
		}
		builder.show();
	}
	
	/**
	 * On API 30 and later it goes straight to the preparation fragment. Below that, it shows the
	 * rationale screen when write access is not granted, and otherwise calls
	 * permissionManager.request, whose results arrive in onRequestPermissionsResult.
	 */
	public void checkStoragePermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			showAllFilesAccessFragment();
		}
		else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			showPermissionRationale();
		} else {
			permissionManager.request(this);
		}
	}
	
	/**
	 * Storage access is settled (or the signed-in user changed): the drawer shows the account, and
	 * the start goes on with the setup check, which leads to sign-in or the last tab.
	 */
	public void onAuthStateUpdated()
	{
		// The drawer is refreshed before the container is replaced, so the account shown matches
		// the new auth state.
		updateNavigationMenu();
		showAllFilesAccessFragment();
	}
	
	/**
	 * Replaces the main container without a back-stack entry, so back does not return to the
	 * previous screen.
	 */
	public final void showPermissionRationale()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		PermissionRationaleFragment fragment = new PermissionRationaleFragment();
		fragment.setArguments(new Bundle());
		transaction.replace(R.id.fragment_container, fragment, null);
		transaction.commit();
	}
	
	public final void showAllFilesAccessFragment()
	{
		// Committing a transaction on a finishing activity, or after the fragment manager has
		// saved its state, would fail or throw IllegalStateException, so both cases return without
		// doing anything.
		if (isDestroyed() || isFinishing()) { return; }
		FragmentManager fm = getSupportFragmentManager();
		// Skip when the fragment manager state is already saved
		if (fm.isStateSaved()) { return; }
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = new PreparationFragment();
		fragment.setArguments(new Bundle());
		transaction.replace(R.id.fragment_container, fragment, null);
		transaction.commit();
	}
	
	public final void showSetupFragment()
	{
		// The tab is highlighted first, then the container is replaced without a back-stack entry.
		// Unlike the browser and storage tabs, this fragment gets no tag.
		selectNavItem(R.id.setup_item_container);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, new BackupFragment(), null);
		transaction.commit();
	}
	
	public void showBackupsFragment()
	{
		selectNavItem(R.id.backups_item_container);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// The tags "browser_fragment" and "storage_fragment" let other code find these fragments
		// with findFragmentByTag.
		transaction.replace(R.id.fragment_container, new BrowserFragment(), "browser_fragment");
		transaction.commit();
	}
	
	public void showStorageFragment()
	{
		selectNavItem(R.id.storage_item_container);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, new StorageFragment(), "storage_fragment");
		transaction.commit();
	}
	
	// Highlights the given bottom navigation container and resets the previously selected one
	public final void selectNavItem(@IdRes int newBtnId)
	{
		// 0 means nothing is selected yet, so the first call skips the reset. Example: going from
		// setup to backups greys the setup icon and label, colours the backups ones and stores the
		// backups id. Selecting the same id twice resets it and then reselects it, leaving it
		// highlighted.
		if (currentNavButtonId != 0) {
			View currentContainer = findViewById(currentNavButtonId);
			ImageView icon = currentContainer.findViewById(R.id.button_icon);
			icon.setSelected(false);
			TextView label = currentContainer.findViewById(R.id.button_label);
			label.setTextColor(getResources().getColor(R.color.colorControlDeactivated));
			Drawable wrapped = DrawableCompat.wrap(icon.getDrawable());
			DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.colorControlDeactivated));
		}
		
		View container = findViewById(newBtnId);
		ImageView icon = container.findViewById(R.id.button_icon);
		icon.setSelected(true);
		TextView label = container.findViewById(R.id.button_label);
		label.setTextColor(getResources().getColor(R.color.colorControlActivated));
		Drawable wrapped = DrawableCompat.wrap(icon.getDrawable());
		DrawableCompat.setTint(wrapped, ContextCompat.getColor(this, R.color.colorControlActivated));
		
		currentNavButtonId = newBtnId;
	}
	
	// Hides the tip balloon, fading it out when animated
	public void setTipBalloonVisible(boolean animated) {
		View view = findViewById(R.id.tip_balloon_container_view);
		if (animated) {
			// Alpha fades from 1 to 0 over 200 ms, and GONE is set only when the fade ends, so the
			// view stops taking touches afterwards.
			ObjectAnimator viewAnimator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
			viewAnimator.setDuration(animated ? 200 : 0);
			viewAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}
			});
			viewAnimator.start();
		}
		else {
			// Without animation the balloon is removed at once.
			view.setVisibility(View.GONE);
		}
	}
	
	// The tip's button was pressed: the tip goes away
	public void continueAfterWarning(boolean animated)
	{
		setTipBalloonVisible(animated);
	}
	
	/**
	 * The tip may already have been hidden by fading, so alpha is reset to 1 and visibility to
	 * VISIBLE. A null title hides the title view. Tapping the container runs action 4 in
	 * MainActivityClickListener, and the button runs the given runnable.
	 */
	public void showTipBalloon(String title, String text, String buttonText, final Runnable runnable)
	{
		final View viewContainer = findViewById(R.id.tip_balloon_container_view);
		viewContainer.setOnClickListener(new MainActivityClickListener(this, 4));
		
		TextView titleTextView = viewContainer.findViewById(R.id.tip_title_text_view);
		titleTextView.setText(title);
		titleTextView.setVisibility(title != null ? View.VISIBLE : View.GONE);
		TextView tipTextView = viewContainer.findViewById(R.id.tip_text_view);
		tipTextView.setText(text);
		
		viewContainer.setAlpha(1f);
		viewContainer.setVisibility(View.VISIBLE);
		final ImageView tipIconView = viewContainer.findViewById(R.id.tip_icon_view);
		// Consume touches on the icon so they do not reach the views behind it.
		tipIconView.setOnTouchListener(ConsumeTouchListener.instance);
		// The icon fades in over 500 ms. When the fade ends, the frame animation in its background
		// starts if a background is set.
		final ObjectAnimator imageViewAnimator = ObjectAnimator.ofFloat(tipIconView, "alpha", 0, 1).setDuration(500);
		imageViewAnimator.setStartDelay(0);
		imageViewAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				AnimationDrawable pulseAnimation = (AnimationDrawable) tipIconView.getBackground();
				if (pulseAnimation != null) {
					pulseAnimation.start();
				}
			}
		});
		imageViewAnimator.start();
		
		final View tipBalloonView = viewContainer.findViewById(R.id.tip_balloon_view);
		// Consume touches on the balloon so they do not reach the views behind it.
		tipBalloonView.setOnTouchListener(ConsumeTouchListener.instance);
		// The balloon fades in over the same 500 ms, at the same time as the icon.
		final ObjectAnimator animator = ObjectAnimator.ofFloat(tipBalloonView, "alpha", 0, 1).setDuration(500);
		animator.setStartDelay(0);
		animator.start();
		
		Button tipButton = viewContainer.findViewById(R.id.tip_balloon_button);
		tipButton.setText(buttonText);
		tipButton.setOnClickListener(new RunnableClickListener(runnable, 0));
	}
	
	public void showSnackbar(CharSequence message)
	{
		// The snackbar is anchored to navigationView, so this method requires onCreate to have
		// run; 7000 is a custom duration in milliseconds. The action button is wired to
		// ViewClickListener holding the snackbar.
		final Snackbar snackbar = Snackbar.make(navigationView, message, 7000);
		snackbar.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_SLIDE);
		snackbar.setAction(R.string.action_button_got_it, new ViewClickListener(snackbar));
		snackbar.show();
	}
	
	/**
	 * The local state means 0 for no qualifying purchase, 1 for purchased and 2 for pending, and
	 * planManager.planId ends up holding that value. Plan id 2 is the plan whose key is matched. A
	 * second, independent scan posts a plan refresh when any purchase of a known plan is still
	 * unacknowledged.
	 */
	public final void handlePurchases(List<Purchase> purchases)
	{
		boolean found = false;
		PlanManager planManager = BCApplication.instance.getRepository();
		BillingManager billing = purchaseManager;
		
		Plan currentPlan = planManager.findPlanById(2);
		Plan loadedPlan = planManager.loadCurrentPlan();
		
		int state = 0;
		if (purchases != null && purchases.isEmpty() == false) {
			// The first decisive match ends both loops through the labelled break. Example: one
			// purchase whose SKU is plan 2's key in PENDING state gives state 2, planId 2 and the
			// pending bar.
			loop: for (final Purchase p : purchases) {
				for (String v : p.getSkus()) {
					if (v.equals(currentPlan.key)) {
						if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
							// The plan is applied and selected only when the loaded plan's key
							// differs, which avoids reapplying the same plan.
							if (loadedPlan.key.equals(currentPlan.key) == false) {
								planManager.applyPlanToCache(currentPlan);
								planManager.selectPlan(currentPlan);
							}
							if (p.isAcknowledged() == false) {
								// Acknowledgement is sent only for purchases that are not yet
								// acknowledged.
								billing.acknowledgePurchase(p);
							}
							state = 1;
						} else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
							state = 2;
						}
						// Other purchase states are skipped
						else {
							// The continue moves on to the next SKU of the same purchase, and the
							// outer loop carries on after that.
							continue;
						}
						planManager.planId = state;
						break loop;
					} else if (planManager.hasPlanWithKey(v) && Debug.isDebugMode() == false
							&& p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						planManager.applyPlanToCache(currentPlan);
						planManager.selectPlan(currentPlan);
						billing.acknowledgePurchase(p);
						
						state = 1;
						planManager.planId = state;
						break loop;
					}
				}
			}
		}
		if (state == 0) {
			planManager.planId = state;
		}
		// When purchased, the plan bar is hidden and a refresh is posted to the navigation view,
		// so it runs on the UI thread after the current work.
		if (state == 1) {
			{
				planBottomContainer.setVisibility(View.GONE);
				navigationView.post(new RefreshPlanRunnable(this, 1));
			}
		} else if (state == 2) {
			// When pending, the bar shows the pending message with the upgrade button hidden, and
			// tapping the description does nothing.
			planBottomContainer.setVisibility(View.VISIBLE);
			View upgradeButton = planBottomContainer.findViewById(R.id.upgrade_plan_button);
			upgradeButton.setVisibility(View.GONE);
			debugPlanDescription.setText(R.string.payment_pending_alert);
			debugPlanDescription.setOnClickListener(null);
		} else if (state == 3) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (prefs.getBoolean("did_show_successful_purchase", false) == false) {
				showDialog(getString(R.string.fialed_purchase_alert_title), getString(R.string.failed_purchase_message), getString(R.string.close), R.drawable.ic_chest_white, false, DialogActionListener.NO_OP);
				PreferenceHelper.putBooleanPref(getBaseContext(), "did_show_successful_purchase", true);
			}
		} else {
			// When nothing is purchased, the bar appears only if Debug.showBottomSubscriptionBar()
			// allows it. The upgrade button and the plan label both trigger action 3.
			if (Debug.showBottomSubscriptionBar()) {
				planBottomContainer.setVisibility(View.VISIBLE);
				
				MainActivityClickListener listener = new MainActivityClickListener(this, 3);
				View upgradeButton = planBottomContainer.findViewById(R.id.upgrade_plan_button);
				upgradeButton.setVisibility(View.VISIBLE);
				upgradeButton.setOnClickListener(listener);
				
				Plan p = BCApplication.instance.getRepository().loadCurrentPlan();
				debugPlanDescription.setText(p.label);
				debugPlanDescription.setOnClickListener(listener);
			}
		}
		// Look for a purchase of a known plan that is not acknowledged yet
		if (purchases != null && purchases.isEmpty() == false) {
			// This check runs on the original purchase list, independently of the state worked out
			// above.
			loop: for (final Purchase p : purchases) {
				for (String v : p.getSkus()) {
					if (planManager.hasPlanWithKey(v) && p.isAcknowledged() == false) {
						found = true;
						break loop;
					}
				}
			}
		}
		if (found) { navigationView.post(new RefreshPlanRunnable(this, 0)); }
	}
	
	/**
	 * A purchase went through: the plan bar, which tells of a pending payment while one is being
	 * processed, is no longer needed.
	 */
	public void hideLoadingBar()
	{
		planBottomContainer.setVisibility(View.GONE);
	}
	
	public BillingManager purchaseManager;
	
	/**
	 * Used by handlePurchases and hideLoadingBar; the plan label shown in it is
	 * debugPlanDescription.
	 */
	public View planBottomContainer;
	public TextView debugPlanDescription;
	
	public NavigationView navigationView;
	
	/**
	 * Kept so that each updateNavigationMenu call removes the listener it added before; otherwise
	 * repeated calls would stack listeners on the drawer.
	 */
	private DrawerLayout.DrawerListener drawerListener;
	
	public final void updateNavigationMenu()
	{
		// Returns early until onCreate has bound the navigation view.
		if (navigationView == null) { return; }
		View drawerHeader = navigationView.getHeaderView(0);
		Menu menu = navigationView.getMenu();
		Plan currentPlan;
		
		boolean showLogout;
		PlanManager planManager = BCApplication.instance.getRepository();
		FirebaseAuth auth = FirebaseAuth.getInstance();
		FirebaseUser authUser = auth.getCurrentUser();
		// When signed in, the header shows the profile, name, email and plan badge, and the
		// upgrade item is visible only when the current plan's donate flag is true. When signed
		// out, the profile views are hidden and so is logout.
		if (authUser != null) {
			View profileInfo = drawerHeader.findViewById(R.id.profile_info_separator);
			profileInfo.setVisibility(View.VISIBLE);
			profileInfo = drawerHeader.findViewById(R.id.profile_info_container);
			profileInfo.setVisibility(View.VISIBLE);
			TextView username = drawerHeader.findViewById(R.id.drawer_header_username);
			TextView email = drawerHeader.findViewById(R.id.drawer_header_email);
			TextView badge = drawerHeader.findViewById(R.id.drawer_header_user_badge);
			username.setText(authUser.getDisplayName());
			email.setText(authUser.getEmail());
			
			TextView typeText = drawerHeader.findViewById(R.id.current_patch_description);
			ImageView typeIcon = drawerHeader.findViewById(R.id.current_patch_image);
			currentPlan = planManager.loadCurrentPlan();
			PlanBadge planBadge = currentPlan.badge;
			typeIcon.setImageResource(planBadge.iconRes);
			typeText.setText(planBadge.nameRes);
			badge.setText(planBadge.nameRes);
			
			MenuItem navUpgrade = menu.findItem(R.id.nav_upgrade);
			navUpgrade.setVisible(currentPlan.donate);
			navUpgrade.setOnMenuItemClickListener(new MenuItemClickListener(this, 0));
			showLogout = true;
		} else {
			View profileInfo = drawerHeader.findViewById(R.id.profile_info_separator);
			profileInfo.setVisibility(View.GONE);
			profileInfo = drawerHeader.findViewById(R.id.profile_info_container);
			profileInfo.setVisibility(View.GONE);
			showLogout = false;
		}
		// MenuItemClickListener indices select the drawer actions: 0 upgrade, 1 logout, 2 worlds
		// folder, 3 send email, 4 notify bug, 5 invite friend.
		menu.findItem(R.id.nav_logout).setVisible(showLogout).setOnMenuItemClickListener(new MenuItemClickListener(this, 1));
		
		final BackupScheduler backupManager = BCApplication.instance.createFilesystem().backupManager;
		final MenuItem cellularActionItem = menu.findItem(R.id.nav_switch);
		final SwitchCompat cellularSwitcher = cellularActionItem.getActionView().findViewById(R.id.celullar_switcher);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Cellular data counts as allowed when the preference has never been set. The stored value
		// is applied before the new handler, which receives the backup scheduler, is attached.
		boolean allowed = prefs.getBoolean("allow_cellular_data", true);
		cellularSwitcher.setChecked(allowed);
		cellularSwitcher.setOnCheckedChangeListener(new SwitchChangeHandler(this, backupManager));
		
		final MenuItem worldsMenuItem = menu.findItem(R.id.nav_worlds_folder);
		// Both flavor paths must exist. Example: if only the mcpe path exists, the worlds item and
		// the folder path text are both hidden.
		boolean itemVisible = StorageLocations.resolve(getApplicationContext(), BCFilesystem.Flavors.mcpe30.path).getFile().exists()
				&& StorageLocations.resolve(getApplicationContext(), BCFilesystem.Flavors.mcpe.path).getFile().exists();
		worldsMenuItem.setVisible(itemVisible);
		worldsMenuItem.setOnMenuItemClickListener(new MenuItemClickListener(this, 2));
		final MenuItem mcpeFolderPathItem = menu.findItem(R.id.nav_mcpe_folder_path_text);
		final TextView mcpeFolderPathTextView = mcpeFolderPathItem.getActionView().findViewById(R.id.nav_mcpe_folder_path_menu_text);
		mcpeFolderPathItem.setVisible(itemVisible);
		BCFilesystem.Flavor selectedFlavor = BCFilesystem.getSelectedFlavor(this);
		// With no selected flavor, the path text keeps whatever it showed before.
		if (selectedFlavor != null) {
			mcpeFolderPathTextView.setText("Backing up from: " + selectedFlavor.path);
		}
		
		menu.findItem(R.id.nav_send_email).setOnMenuItemClickListener(new MenuItemClickListener(this, 3));
		menu.findItem(R.id.nav_notify_bug).setOnMenuItemClickListener(new MenuItemClickListener(this, 4));
		
		final SwitchCompat notificationSwitcher = menu.findItem(R.id.notification_switch).getActionView().findViewById(R.id.notification_actions_switcher);
		notificationSwitcher.setChecked(PreferenceHelper.isNotificationActionsEnabled(this));
		CheckedChangeHandler notificationCallback = new CheckedChangeHandler(this);
		notificationSwitcher.setOnCheckedChangeListener(notificationCallback);
		
		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawerListener != null) { drawer.removeDrawerListener(drawerListener); }
		drawerListener = new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerOpened(@NonNull View drawerView)
			{
				// The switch is re-read from preferences on every open, since it may have changed
				// elsewhere. The header refresh is posted with this listener (not the activity),
				// the header view and the plan manager.
				boolean allowed = PreferenceHelper.isNotificationActionsEnabled(MCPEMainActivity.this);
				notificationSwitcher.setChecked(allowed);
				drawer.post(new DrawerHeaderRefresher(this, drawerHeader, planManager));
			}
			
			@Override
			public void onDrawerClosed(@NonNull View drawerView)
			{
			
			}
			
			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset)
			{
			
			}
			
			@Override
			public void onDrawerStateChanged(int newState)
			{
			
			}
		};
		drawer.addDrawerListener(drawerListener);
		
		menu.findItem(R.id.nav_invite_friend).setOnMenuItemClickListener(new MenuItemClickListener(this, 5));
		
		TextView currentFlavorTextView = menu.findItem(R.id.nav_mcpe_flavor_text).getActionView().findViewById(R.id.nav_menu_version_text);
		if (selectedFlavor != null) {
			// The flavor line, like the path line, is left unchanged when no flavor is selected.
			currentFlavorTextView.setText("Connected to " + selectedFlavor.name);
		}
		TextView versionTextView = menu.findItem(R.id.nav_version_text).getActionView().findViewById(R.id.nav_menu_version_text);
		// The version line joins the resource prefix with a fixed version string.
		versionTextView.setText(String.format("%s%s", getString(R.string.version_string), "1.79.151221"));
	}
	
	// Stores the selected flavor and restarts the activity task with it
	public final void switchFlavor(BCFilesystem.Flavor flavor)
	{
		// The stored value is the flavor's key, or null when no flavor is passed. The analytics
		// event name replaces dots with underscores and is lowercased; for example, key "A.B"
		// becomes "switch_a_b".
		PreferenceHelper.putStringPref(BCApplication.instance, "current_minecraft_flavor", flavor != null ? flavor.key : null);
		if (flavor != null) {
			FirebaseAnalytics.getInstance(this).logEvent("switch_" + flavor.key.replace(".", "_").toLowerCase(), null);
		}
		// makeRestartActivityTask builds an intent that clears the task and starts this activity's
		// component again, so the next creation reads the new flavor.
		startActivity(Intent.makeRestartActivityTask(getIntent().getComponent()));
		showSnackbar("Your backup location was changed successfully");
	}
}
