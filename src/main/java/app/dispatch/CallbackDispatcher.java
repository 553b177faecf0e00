/*
 * Routes callbacks from many unrelated libraries and screens through one object. Each constructor
 * records a fixed kind number and the object to act on. Each callback method either switches on
 * that kind to choose how to cast and handle the target, or assumes a single target type without
 * checking. A dispatcher therefore only behaves correctly when it receives the callbacks that
 * belong to its kind. Most of the work is UI updates from asynchronous results: work status,
 * storage item properties, sign-in tasks. The largest path checks a loaded product and starts the
 * billing purchase flow.
 */
package app.dispatch;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.backup.remotefilesystem.MergeStatus;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.BackupItemViewHolder;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserViewHolder;
import com.talmedex.android.ui.browser.FileViewHolder;
import com.talmedex.android.ui.browser.SnapshotViewHolder;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.VersionDialog;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.KickoffActivity;
import com.firebase.ui.auth.data.model.PendingIntentRequiredException;
import com.firebase.ui.auth.data.model.State;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.internal.play_billing.zza;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import app.backup.db.EventTracker;
import app.backup.ui.BackupFragment;
import app.browser.listeners.DialogActionClickListener;
import app.browser.listeners.PurchaseErrorListener;
import app.share.dialog.ShareInstallDialog;
import app.signin.PreparationFragment;
import authbase.OperationViewModel;
import authlink.LinkViewModel;
import authproviders.ProviderViewModel;
import authresponse.AuthResponse;
import authresult.Resource;
import authui.DialogTarget;
import authui.ProgressTarget;
import backup.viewmodel.BackupViewModel;
import billing.BillingFlowHolder;
import billing.BillingManager;
import billingapi.BillingResponseCodes;
import billingapi.BuyIntentCallable;
import keyboard.KeyboardHelper;
import labels.MergeStatusLabels;
import reward.RewardCallback;
import tasks.SnapshotPropertiesTask;
import viewmodel.AppViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

// Shared callback object: "kind" selects which target the callback is dispatched to.
public final class CallbackDispatcher implements
    OnUserEarnedRewardListener, BillingManager.PurchaseListener, OnFailureListener,
    HttpRequestInitializer, PurchasesUpdatedListener, BrowserViewHolder.ItemClickListener,
    OnSuccessListener, StorageBrowser.LoadListener, StorageLocation.StorageLocationCallback, Observer,
    KeyboardHelper.FeedbackForm, Continuation, OnCompleteListener, SynchronizationGuard.CriticalSection,
    Deferred.DeferredHandler
{
  /**
   * Fixed by the constructor that was called. Most switches list a few kinds and send everything
   * else to a default branch, so a kind that a method does not expect lands in that default
   * branch's cast.
   */
  public final int kind;
  /**
   * Kept as Object and cast back inside each method. If a dispatcher gets a callback meant for
   * another kind, the cast throws ClassCastException.
   */
  public final Object target;

  /**
   * Overload resolution on the argument's static type picks the kind. A bare null argument matches
   * several overloads and does not compile without a cast.
   */
  public CallbackDispatcher( RewardCallback target )          { this.kind = 0;  this.target = target; }
  public CallbackDispatcher( BillingPurchaseListener target )   { this.kind = 1;  this.target = target; }
  /**
   * Kind 2 is served only by onFailure, and that is the one branch that checks the target for
   * null.
   */
  public CallbackDispatcher( BackupScheduler.FileCallback target )              { this.kind = 2;  this.target = target; }
  public CallbackDispatcher( HttpRequestInitializer target )     { this.kind = 3;  this.target = target; }
  public CallbackDispatcher( BillingManager target )     { this.kind = 4;  this.target = target; }
  public CallbackDispatcher( BillingManager.BillingFlowRequest target )       { this.kind = 5;  this.target = target; }
  public CallbackDispatcher( SnapshotForegroundService target )     { this.kind = 6;  this.target = target; }
  public CallbackDispatcher( BottomEditMenuDialogFragment target )        { this.kind = 7;  this.target = target; }
  public CallbackDispatcher( VersionDialog target )      { this.kind = 8;  this.target = target; }
  public CallbackDispatcher( BackupItemViewHolder target )       { this.kind = 9;  this.target = target; }
  public CallbackDispatcher( SnapshotViewHolder target )    { this.kind = 10; this.target = target; }
  public CallbackDispatcher( FileViewHolder target )       { this.kind = 11; this.target = target; }
  /**
   * Kind 12 is served by onLoad, which looks up the storage browser inside this view.
   */
  public CallbackDispatcher( View target )        { this.kind = 12; this.target = target; }
  public CallbackDispatcher( PreparationFragment target )  { this.kind = 13; this.target = target; }
  public CallbackDispatcher( BackupFragment target )      { this.kind = 14; this.target = target; }
  public CallbackDispatcher( ShareInstallDialog target )    { this.kind = 15; this.target = target; }
  public CallbackDispatcher( KickoffActivity target )     { this.kind = 16; this.target = target; }
  public CallbackDispatcher( ProviderViewModel target )  { this.kind = 17; this.target = target; }
  public CallbackDispatcher( ProgressTarget target )  { this.kind = 18; this.target = target; }
  public CallbackDispatcher( DialogTarget target )    { this.kind = 19; this.target = target; }
  public CallbackDispatcher( AuthCredential target )     { this.kind = 20; this.target = target; }
  public CallbackDispatcher( LinkViewModel target )  { this.kind = 21; this.target = target; }
  public CallbackDispatcher( AppViewModel target )    { this.kind = 22; this.target = target; }
  public CallbackDispatcher( BackupViewModel target )   { this.kind = 23; this.target = target; }
  /**
   * Kinds 24 to 27 are served by execute(), kind 28 by handle() and kind 29 by then().
   */
  public CallbackDispatcher( Uploader target )   { this.kind = 24; this.target = target; }
  public CallbackDispatcher( ClientHealthMetricsStore target )   { this.kind = 25; this.target = target; }
  public CallbackDispatcher( EventStore target )         { this.kind = 26; this.target = target; }
  public CallbackDispatcher( WorkInitializer target )     { this.kind = 27; this.target = target; }
  public CallbackDispatcher( CrashlyticsNativeComponentDeferredProxy target )      { this.kind = 28; this.target = target; }
  public CallbackDispatcher( SessionReportingCoordinator target )       { this.kind = 29; this.target = target; }

  // SynchronizationGuard.CriticalSection
  @Override
  public Object execute() {
    // Kind 24 throws. Kinds 25 and 26 return what their store call returns. Every other kind
    // reaches the default branch and is cast to WorkInitializer, so only kind 27 should arrive
    // there.
    switch (kind)
    {
      // Uploader: its step works on the uploader's own metrics store, which the transport runtime
      // keeps private and runs itself.
      case 24: throw new UnsupportedOperationException("Uploader step of the transport runtime: " + target);
      // ClientHealthMetricsStore
      case 25: return ((ClientHealthMetricsStore) target).loadClientMetrics();
      // EventStore
      case 26: return ((EventStore) target).cleanUp();
      // WorkInitializer
      default:
        ((WorkInitializer) target).ensureContextsScheduled();
        // ensureContextsScheduled gives no value, so the critical section reports null as its
        // result.
        return null;
    }
  }

  // Deferred.DeferredHandler
  @Override
  public void handle( Provider provider )
  { CrashlyticsNativeComponentDeferredProxy.a((CrashlyticsNativeComponentDeferredProxy) target, provider); }

  // Continuation
  @Override
  public Object then( Task t )
  {
    // Kind 20 chains a credential link after a sign-in task. Every other kind is passed to the
    // session reporting coordinator together with the task.
    switch (kind)
    {
      // AuthCredential
      case 20:
      {
        AuthCredential credential = (AuthCredential) target;

        // On success, the stored credential is linked to the user from the AuthResult. The
        // returned Task becomes the continuation's result, so later steps in the chain wait for
        // the link as well.
        if (t.isSuccessful())
        {
          return ((AuthResult) t
              .getResult())
              .getUser()
              .linkWithCredential( credential );
        } else {
          // A failed task is handed back unchanged, so its exception reaches the next step in the
          // chain. Calling getResult on a failed task would throw instead.
          return t;
        }
      }
      // SessionReportingCoordinator
      default: return SessionReportingCoordinator.a((SessionReportingCoordinator) target, t);
    }
  }

  // PreparationFragment: the answer of the storage access request
  @Override
  public void onResult( boolean enabled )
  {
    // Only a PreparationFragment target is expected here, because the kind is never checked.
    PreparationFragment that = (PreparationFragment) target;

    // A refused request clears the saved flavor with null first. checkSetup then runs in both
    // cases, so the fragment sees the cleared value when it re-checks.
    if (!enabled)
    {
      that.saveFlavor( null );
    }
    that.checkSetup();
  }

  // View: the folder of a storage browser was listed
  @Override
  public void onLoad( List<FileNode> nodes )
  {
    // The loaded node list is not read here. The call only looks up the browser by its id inside
    // the target view.
    StorageBrowser browser = ((View) target).findViewById(R.id.storage_browser);

    // The listing replaces the rows, so the selection bar follows what is still selected, as the
    // browser's selection listener shows it.
    if (browser.deselectionListener != null) {
      // This runs only when a selection listener has been set. When none is set, the listing
      // finishes silently.
      browser.deselectionListener.onSelectionChanged();
    }
  }

  // ProgressTarget
  @Override
  public void onDone()
  {
    ProgressTarget that = (ProgressTarget) target;

    // Completion is forwarded straight to submit. No result or state is passed along.
    that.submit();
  }

  // BottomEditMenuDialogFragment
  @Override
  public void onItemClick( View view, VNode node, int position )
  {
    // Only the download-a-copy and revert buttons do anything. A click on any other view returns
    // before the node is used.
    BottomEditMenuDialogFragment fragment = (BottomEditMenuDialogFragment) target;
    FileNode fileNode;
    boolean revert;

    // Both buttons cast the node to FileNode, so they are only valid on file rows. The revert flag
    // alone decides what the confirmation dialog offers: false for a copy, true for a revert.
    if (view.getId() == R.id.download_a_copy_button) {
      fileNode = (FileNode) node;
      revert = false;
    } else {
      if (view.getId() != R.id.revert_button) return;
      fileNode = (FileNode) node;
      revert = true;
    }

    // The restore itself does not start here. It waits for the user to answer the confirmation
    // dialog.
    fragment.showRestoreConfirm( fileNode, revert );
  }

  // WorkInfo observable
  @Override
  public void onChanged( Object values )
  {
    // Kind 15 treats the value as WorkInfo for the share/install dialog. Every other kind treats
    // it as a Resource for a DialogTarget.
    switch (kind)
    {
      // ShareInstallDialog
      case 15:
      {
        ShareInstallDialog dlg = (ShareInstallDialog) target;
        WorkInfo v = (WorkInfo) values;

        // Updates stop once the dialog is unavailable. A null WorkInfo, which LiveData can deliver
        // before the work is known, is also ignored.
        if (dlg.isUnavailable()
            || v == null) return;

        Log.d( "SharingInstallDialog", "Share WorkInfo update: "+v.toString() );

        // On success, the loading and main panels are swapped for the done panel. The pulled file
        // id from the worker's output goes to the close button's listener. A static flag tells the
        // foreground service to rebuild its notification.
        if (v.getState() == WorkInfo.State.SUCCEEDED) {
          dlg.loadingContainer.setVisibility( View.GONE );
          dlg.mainContainer.setVisibility( View.GONE );
          dlg.doneContainer.setVisibility( View.VISIBLE );
          // Gives null if the worker stored no "pulled_file_id". The listener then receives null.
          String fileId = v.getOutputData().getString("pulled_file_id");
          SnapshotForegroundService.rebuildNotification = true;
          View closeButton = dlg.rootView.findViewById(R.id.close_success_button);
          closeButton.setOnClickListener( new DialogActionClickListener( dlg, fileId ) );
        } else {
          // CANCELLED, BLOCKED, RUNNING and FAILED each adjust the panels. ENQUEUED and any other
          // state leave the views as they are.
          if (v.getState() == WorkInfo.State.CANCELLED) {
            dlg.loadingContainer.setVisibility( View.GONE );
            dlg.errorContainer.setVisibility( View.VISIBLE );
            dlg.errorMessageText.setText(R.string.install_canceledc_message);
          } else if (v.getState() == WorkInfo.State.BLOCKED) {
            dlg.loadingContainer.setVisibility( View.VISIBLE );
            dlg.installButton.setVisibility( View.GONE );
          } else if (v.getState() == WorkInfo.State.RUNNING) {
            Data progressData = v.getProgress();
            // The default of -1 marks progress as missing, and the message text is then left
            // untouched. A value of 100 shows the installing text. A value such as 42 shows the
            // progress label followed by ": 42%".
            int progress = progressData.getInt("progress", -1);


            if (progress > -1) {
              if (progress == 100)
                dlg.workingMessageText.setText(R.string.share_dialog_installing);
              else
                dlg.workingMessageText.setText( dlg.getString(R.string.share_dialog_progress)+": "+progress+"%");
            }
            // While running, the install button stays hidden so it cannot be pressed a second
            // time.
            dlg.loadingContainer.setVisibility( View.VISIBLE );
            dlg.installButton.setVisibility( View.GONE );
          } else if (v.getState() == WorkInfo.State.FAILED) {
            dlg.loadingContainer.setVisibility( View.GONE );
            dlg.errorContainer.setVisibility( View.VISIBLE );

            Data  outputData = v.getOutputData();
            // The worker's message is shown only when it stored a String under "exception".
            // Otherwise the error text keeps whatever it already held.
            if (outputData.hasKeyWithValueOfType( "exception", String.class ))
            {
              String exceptionMessage = outputData.getString("exception");
              dlg.errorMessageText.setText( exceptionMessage );
            }
          }
        }

        break;
      }
      // DialogTarget
      default:
      {
        DialogTarget that = (DialogTarget) target;
        Resource usersListState = (Resource) values;

        // Only a FAILURE state clears the input field. Loading and success states pass through
        // unchanged.
        if (usersListState.state == State.FAILURE)
        {
          that.inputField.setText( "" );
        }

        break;
      }
    }
  }

  // WorkInfo updates of the backup job
  public void onWorkInfoChanged( WorkInfo v )
  {
    // This is not an interface method, so it is called directly by its owner. Kind 6 serves the
    // foreground service, and every other kind is treated as BackupFragment.
    switch (kind)
    {
      // SnapshotForegroundService
      case 6:
      {
        SnapshotForegroundService service = (SnapshotForegroundService) target;

        // Nothing happens without a WorkInfo or without a file the service is currently tracking.
        // The later name comparison needs that file.
        if (v == null || service.currentFile == null) return;

        Data progress = v.getProgress();
        // Progress data carries "file_local_name" and "file_node_id". Either may be absent, and
        // absence gives null.
        String fileName = progress.getString("file_local_name");
        Log.d("SnapshotForegroundSvr",
            "%%%%%%%%%%%%%%%%%%%%  NOTIFICATION BACKUP STATUS %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

        // only a running or enqueued job keeps the notification active
        boolean active = true;
        // Each state is logged by name. The flag computed here is used only when the progress
        // names no file.
        switch (v.getState()) {
          case RUNNING:
            Log.d("SnapshotForegroundSvr", "RUNNING");
            break;
          case BLOCKED:
            Log.d("SnapshotForegroundSvr", "BLOCKED");
            active = false;
            break;
          case CANCELLED:
            Log.d("SnapshotForegroundSvr", "CANCELLED");
            active = false;
            break;
          case ENQUEUED:
            Log.d("SnapshotForegroundSvr", "ENQUEUED");
            break;
          case FAILED:
            Log.d("SnapshotForegroundSvr", "FAILED");
            active = false;
            break;
          case SUCCEEDED:
            Log.d("SnapshotForegroundSvr", "SUCCEEDED");
            active = false;
            break;
          default:
            active = false;
        }

        // A status update without a file name only refreshes the notification with the active
        // flag. For example, RUNNING gives true and FAILED gives false.
        if (fileName == null) {
          service.updateNotification(active);
        }
        Log.d("SnapshotForegroundSvr",
            "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");

        // When the progress names the tracked file, its pending event is looked up by node id. It
        // is stored as a new SnapshotState stamped with the current time, and the notification is
        // then refreshed as inactive.
        if (fileName != null && fileName.equals(service.currentFile.getName())) {
          BackupScheduler bs = service.getFilesystem().backupScheduler;
          String nodeId = progress.getString("file_node_id");
          // The event comes from the scheduler's pending store, keyed by the node id taken from
          // the same progress data.
          EventTracker.EventData eventData = bs.getBackupContext().getPendingDao().getEventData(nodeId);
          Log.d("SnapshotForegroundSvr",
              "#####################################################################");
          Log.d("SnapshotForegroundSvr", "Event: " + eventData.toString());
          Log.d("SnapshotForegroundSvr",
              "#####################################################################");
          service.snapshotState = new SnapshotForegroundService.SnapshotState(v, System.currentTimeMillis(), eventData, nodeId);
          service.updateNotification(false);
        }

        break;
      }
      // BackupFragment
      default:
      {
        // The views are looked up again on every update, so this works after the fragment's view
        // is recreated.
        BackupFragment that = (BackupFragment) target;
        TextView mainText = that.rootView.findViewById(R.id.main_info_text);
        Button addButton = that.rootView.findViewById(R.id.add_to_backup_button);
        Button cancelPushButton = that.rootView.findViewById(R.id.push_cancel_button);
        BackupScheduler bs = that.getFilesystem().backupScheduler;

        // RUNNING and ENQUEUED show a cancel button and hide the add button. CANCELLED and FAILED
        // set their text and fall through to the shared tail. Any other state is left alone. A
        // null or SUCCEEDED update shows the last backup text and then runs the tail.
        if (v != null && v.getState() != WorkInfo.State.SUCCEEDED){
          if (v.getState() == WorkInfo.State.RUNNING) {
            mainText.setText(that.getString(R.string.config_backing_up_message));
            // While running, cancelling goes through a dialog listener that holds the fragment and
            // the scheduler. The enqueued case below uses a listener that holds only the
            // scheduler.
            View.OnClickListener ocl = new DialogActionClickListener( that, bs );
            cancelPushButton.setOnClickListener(ocl);
            cancelPushButton.setVisibility(View.VISIBLE);

            addButton.setVisibility(View.GONE);
            // Breaking out of the outer switch skips the tail, so the cancel button stays visible
            // during the run.
            break;
          } else if(v.getState() == WorkInfo.State.CANCELLED) {
            mainText.setText(that.getLastBackupText());
          } else if (v.getState() == WorkInfo.State.FAILED) {
            mainText.setText(R.string.job_canceled_failed);
          } else if (v.getState() == WorkInfo.State.ENQUEUED) {
            mainText.setText(R.string.job_preparing);
            View.OnClickListener ocl = new ViewClickListener( bs );
            cancelPushButton.setOnClickListener(ocl);
            cancelPushButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            break;
          } else {
            // BLOCKED, and any other state not listed, leaves the screen unchanged and skips the
            // status reload.
            break;
          }
        }else{
          mainText.setText(that.getLastBackupText());
        }

        // This tail is reached only for finished or missing work. It hides the cancel button and
        // reloads the backup status shown by the fragment.
        cancelPushButton.setVisibility(View.GONE);
        that.loadBackupStatus();
      }
    }
  }

  // BillingManager (store updates) and BillingPurchaseListener (the purchases query)
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List purchases)
  {
    // Kind 1 carries the result of the purchases query. It is handed to the manager's completion
    // handler whatever the response code, and the rest of the method is skipped.
    if (kind == 1)
    {
      // The purchases found for this user go to the purchases handler, whatever the result.
      BillingManager manager = ((BillingPurchaseListener) target).activity.purchaseManager;
      PurchasesResponseListener handler = manager.workerCompletion;
      if (handler != null) {
        handler.handlePurchases(billingResult, purchases);
      }
      return;
    }
    // Any other kind is a store update for the BillingManager itself.
    BillingManager manager = (BillingManager) target;

    Log.d("BillingManager", billingResult.toString());
    // Code 0 is OK. Only the first purchase of the list is handled here.
    if (billingResult.responseCode == 0 && purchases != null) {
      manager.handlePurchase((Purchase) purchases.get(0));
    }

    // The registered listener is told about every update, failures included, after the first
    // purchase has been handled.
    PurchasesUpdatedListener listener = manager.purchasesUpdatedListener;
    if (listener != null) {
      listener.onPurchasesUpdated(billingResult, purchases);
    }
  }

  // BillingManager.BillingFlowRequest
  @Override
  public void onSkuDetailsLoaded( BillingResult bResult, List skuDetailsList )
  {
    // The target is cast without checking the kind, so only kind 5 should reach this method.
    BillingManager.BillingFlowRequest request = (BillingManager.BillingFlowRequest) target;
    Exception error;

    // There are three outcomes. OK with details starts the flow. OK with a null or empty list
    // reports "Not found". Any other code reports the store's debug message. Both error cases
    // reach request.onError with the original response code.
    if (bResult.responseCode == 0) {
      if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
        // Only the first SkuDetails is used, so the list below always holds exactly one item.
        SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
        // The request object also carries the manager, the activity and the listeners, and it is
        // reached through this cast.
        BillingFlowHolder holder = (BillingFlowHolder) request;
        BillingManager manager = holder.billingManager;
        Activity activity = holder.activity;

        // These checks repeat the billing parameter rules. With a single item, the type and
        // package comparisons for more than one SKU are skipped.
        ArrayList<SkuDetails> skus = new ArrayList<>();
        skus.add(skuDetails);
        if (skus.isEmpty()) {
          throw new IllegalArgumentException("SkuDetails must be provided.");
        }
        int count = skus.size();
        for (int i = 0; i < count; i++) {
          if (skus.get(i) == null) {
            throw new IllegalArgumentException("SKU cannot be null.");
          }
        }
        // With several SKUs, every SKU must share the first one's type and package, unless either
        // side is "play_pass_subs".
        if (skus.size() > 1) {
          SkuDetails firstSku = skus.get(0);
          String type = firstSku.b();
          int typeCount = skus.size();
          for (int i = 0; i < typeCount; i++) {
            SkuDetails other = skus.get(i);
            if (!type.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
                && !type.equals(other.b())) {
              throw new IllegalArgumentException("SKUs should have the same type.");
            }
          }
          String packageName = firstSku.c();
          int packageCount = skus.size();
          for (int i = 0; i < packageCount; i++) {
            SkuDetails other = skus.get(i);
            if (!type.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
                && !packageName.equals(other.c())) {
              throw new IllegalArgumentException("All SKUs must have the same package name.");
            }
          }
        }

        // Only the package-name flag can be true here. It is set when the first SKU's c() is
        // non-empty. Every other extra is cleared.
        BillingFlowParams params = new BillingFlowParams();
        params.hasSkuPackageName = !skus.get(0).c().isEmpty();
        params.accountId = null;
        params.profileId = null;
        params.oldSku = null;
        params.prorationMode = 0;
        params.skuDetailsList = skus;
        params.vrPurchaseFlow = false;

        // The concrete client class is needed to reach its capability flags and executors.
        BillingClientImpl client = (BillingClientImpl) manager.billingClient;
        BillingResult result;
        // the client is told about the result unless the buy intent was started
        boolean reportResult = true;

        // Each failed check sets result and leaves the block. Reaching the end of the block means
        // the buy intent was started.
        launch:
        {
          // A client that is not ready gives SERVICE_DISCONNECTED before any request is built.
          if (!client.a()) {
            result = BillingResponseCodes.SERVICE_DISCONNECTED;
            break launch;
          }

          ArrayList skuList = new ArrayList<>();
          skuList.addAll(params.skuDetailsList);
          SkuDetails firstSku = (SkuDetails) skuList.get(0);
          String skuType = firstSku.b();

          // Subscriptions are refused when the client lacks the feature flag h.
          if (skuType.equals("subs") && !client.h) {
            zza.zzk("BillingClient", "Current client doesn't support subscriptions.");
            result = BillingResponseCodes.SUBSCRIPTIONS_NOT_SUPPORTED;
            break launch;
          }

          // Since only hasSkuPackageName can be set, a SKU with a package name needs client flag j
          // here.
          boolean hasExtraParams = params.vrPurchaseFlow || params.accountId != null || params.profileId != null
              || params.prorationMode != 0 || params.hasSkuPackageName;
          if (hasExtraParams && !client.j) {
            zza.zzk("BillingClient", "Current client doesn't support extra params for buy intent.");
            result = BillingResponseCodes.EXTRA_PARAMS_NOT_SUPPORTED;
            break launch;
          }

          // More than one item needs flag o. A single item always passes this check.
          if (skuList.size() > 1 && !client.o) {
            zza.zzk("BillingClient", "Current client doesn't support multi-item purchases.");
            result = BillingResponseCodes.MULTI_ITEM_NOT_SUPPORTED;
            break launch;
          }

          // Joins the SKUs for logging. Two SKUs A and B give "A, B", with no separator after the
          // last one.
          String skuListText = "";
          for (int i = 0; i < skuList.size(); i++) {
            skuListText = skuListText + String.valueOf(skuList.get(i));
            if (i < skuList.size() - 1) {
              skuListText = skuListText + ", ";
            }
          }
          zza.zzj("BillingClient", "Constructing buy intent for " + skuListText + ", item type: " + skuType);

          Callable callable;
          // When flag j is set, a request bundle with offer and package data is built. Otherwise a
          // plain callable with only the SKU and its type is used.
          if (client.j) {
            Bundle bundle = zza.zze(params, client.k, client.p, client.b);
            ArrayList<String> skuDetailsTokens = new ArrayList<>();
            ArrayList<String> offerIdTokens = new ArrayList<>();
            ArrayList<String> offerIds = new ArrayList<>();
            ArrayList<Integer> offerTypes = new ArrayList<>();
            ArrayList<String> serializedDocids = new ArrayList<>();
            int skuCount = skuList.size();
            boolean hasOfferIdToken = false;
            boolean hasOfferId = false;
            boolean hasOfferType = false;
            boolean hasSerializedDocid = false;
            // Each per-SKU list gets one entry per SKU so their positions line up. The token list
            // is the exception, because it skips empty tokens. The has-flags record whether any
            // entry is non-empty or non-zero.
            for (int i = 0; i < skuCount; i++) {
              SkuDetails sku = (SkuDetails) skuList.get(i);
              if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                skuDetailsTokens.add(sku.b.optString("skuDetailsToken"));
              }
              String originalJson = sku.a;
              String offerIdToken = "";
              // The offer token is read from the SKU's raw JSON. A parse failure leaves it as the
              // empty default.
              try {
                offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
              } catch (JSONException e) {
              }
              String offerId = sku.b.optString("offer_id");
              int offerType = sku.b.optInt("offer_type");
              String serializedDocid = sku.b.optString("serializedDocid");
              offerIdTokens.add(offerIdToken);
              hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
              offerIds.add(offerId);
              hasOfferId |= !TextUtils.isEmpty(offerId);
              offerTypes.add(Integer.valueOf(offerType));
              hasOfferType |= offerType != 0;
              hasSerializedDocid |= !TextUtils.isEmpty(serializedDocid);
              serializedDocids.add(serializedDocid);
            }
            if (!skuDetailsTokens.isEmpty()) {
              bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
            }
            // Offer tokens need client flag m. Without it the launch stops with
            // OFFER_ID_TOKEN_NOT_SUPPORTED before anything is sent.
            if (hasOfferIdToken) {
              if (!client.m) {
                result = BillingResponseCodes.OFFER_ID_TOKEN_NOT_SUPPORTED;
                break launch;
              }
              bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
            }
            // Each optional list is put into the bundle only when at least one SKU supplied a
            // value.
            if (hasOfferId) {
              bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
            }
            if (hasOfferType) {
              bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
            }
            if (hasSerializedDocid) {
              bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
            }
            boolean hasSkuPackage;
            // The package name is sent only when it is non-empty. Whether it was sent also feeds
            // the choice of API version.
            if (!TextUtils.isEmpty(firstSku.c())) {
              bundle.putString("skuPackageName", firstSku.c());
              hasSkuPackage = true;
            } else {
              hasSkuPackage = false;
            }
            if (!TextUtils.isEmpty(null)) {
              bundle.putString("accountName", null);
            }
            // The first SKU goes to the callable separately. Further SKUs are listed by a() and
            // b() in two parallel lists, so the n-th id matches the n-th type.
            if (skuList.size() > 1) {
              ArrayList<String> additionalSkus = new ArrayList<>(skuList.size() - 1);
              ArrayList<String> additionalSkuTypes = new ArrayList<>(skuList.size() - 1);
              for (int i = 1; i < skuList.size(); i++) {
                additionalSkus.add(((SkuDetails) skuList.get(i)).a());
                additionalSkuTypes.add(((SkuDetails) skuList.get(i)).b());
              }
              bundle.putStringArrayList("additionalSkus", additionalSkus);
              bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
            }
            // A proxy package named in the launching intent is forwarded with its version name. An
            // uninstalled package is sent with the text "package not found".
            if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
              String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
              bundle.putString("proxyPackage", proxyPackage);
              try {
                bundle.putString("proxyPackageVersion",
                    client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
              } catch (PackageManager.NameNotFoundException e) {
                bundle.putString("proxyPackageVersion", "package not found");
              }
            }
            int apiVersion;
            // Version 15 needs flag n plus a package name. Otherwise 9 needs flag k. Otherwise the
            // VR flag chooses 7 or 6. For example, n unset and k set gives 9.
            if (client.n && hasSkuPackage) {
              apiVersion = 15;
            } else if (client.k) {
              apiVersion = 9;
            } else {
              apiVersion = params.vrPurchaseFlow ? 7 : 6;
            }
            callable = new BuyIntentCallable(client, apiVersion, firstSku, skuType, params, bundle);
          } else {
            callable = new BuyIntentCallable(client, firstSku, skuType);
          }

          // The request runs on the client's executor, and the result is waited for at most 5000
          // ms.
          Future future = client.e(callable, 5000L, null, client.c);
          try {
            Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
            // A non-zero code in the response becomes the result, with the response's debug
            // message.
            int code = zza.zza(response, "BillingClient");
            String message = zza.zzh(response, "BillingClient");
            if (code != 0) {
              zza.zzk("BillingClient", "Unable to buy item, Error response code: " + code);
              result = new BillingResult();
              result.responseCode = code;
              result.debugMessage = message;
              break launch;
            }
            // The buy intent is started through the library's proxy activity. The purchase outcome
            // is not awaited in this method.
            Intent intent = new Intent(activity, ProxyBillingActivity.class);
            intent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
            activity.startActivity(intent);
          } catch (TimeoutException | CancellationException e) {
            zza.zzk("BillingClient",
                "Time out while launching billing flow: ; for sku: " + skuListText + "; try to reconnect");
            result = BillingResponseCodes.TIMEOUT;
            break launch;
          } catch (Exception e) {
            zza.zzk("BillingClient",
                "Exception while launching billing flow: ; for sku: " + skuListText + "; try to reconnect");
            result = BillingResponseCodes.SERVICE_DISCONNECTED;
            break launch;
          }

          // The flow started, so the result is OK and is not reported to the client.
          result = BillingResponseCodes.OK;
          reportResult = false;
        }

        if (reportResult) {
          // The client is told about every outcome that did not start the purchase screen.
          client.c(result);
        }

        int responseCode = result.responseCode;
        // Code 0 happens only when the buy intent started. The purchase dialog is then dismissed
        // through the fragment held by its listener.
        if (responseCode == 0) {
          ((PurchaseErrorListener) holder.dialogListener).fragment.dismiss();
          return;
        }

        BillingManager.ErrorCallback errorListener = holder.errorListener;
        // Code and debug message go into the user text. For example, code 3 with "x" gives "…
        // Code: 3 \n Error: x".
        String message = "Could not complete your purchase. Please, contact us and inform this code and message: \n Code: "
            + result.responseCode + " \n Error: " + result.debugMessage;
        errorListener.onError(responseCode, message);
        return;
      }
      // A successful query with no product details is reported as "Not found".
      error = new Exception("Not found");
    } else {
      error = new Exception(bResult.debugMessage);
    }

    int responseCode = bResult.responseCode;
    // Both error cases report the query's code, not a launch code.
    request.onError(error, responseCode);
  }

  @Override
  public void onFailure(Exception error)
  {
    // Kinds 2, 16, 17 and 21 are handled by name. Every other kind is treated as AppViewModel.
    switch (kind)
    {
      // BackupScheduler
      case 2:
      {
        BackupScheduler.FileCallback clbk =
            (BackupScheduler.FileCallback) target;

        // Only this branch checks for a null target. The failure is passed on unchanged.
        if (clbk != null) clbk.onFailure(error);
        break;
      }
      // KickoffActivity
      case 16:
      {
        KickoffActivity tgt =
            (KickoffActivity) target;

        // The activity receives RESULT_CANCELED and an error intent that wraps the failure in a
        // FirebaseUiException with code 2.
        tgt.r(
            Activity.RESULT_CANCELED,
            AuthResponse.createErrorIntent(
                new FirebaseUiException(
                    2, error)));

        break;
      }
      // ProviderViewModel
      case 17:
      {
        // Both sign-in view models share OperationViewModel's result field. The failure is
        // published there for their observers.
        OperationViewModel tgt = (ProviderViewModel) target;
        Resource state = Resource.forFailure(error);

        tgt.result.setValue(state);

        break;
      }
      // LinkViewModel
      case 21:
      {
        OperationViewModel tgt = (LinkViewModel) target;
        Resource state = Resource.forFailure(error);

        tgt.result.setValue(state);

        break;
      }
      // AppViewModel
      default:
      {
        AppViewModel tgt = (AppViewModel) target;

        // A collision carries a credential that can still be used. It is handed on for handling
        // instead of being shown as a failure. Every other error is published as a failure.
        if (error instanceof FirebaseAuthUserCollisionException)
        {
          FirebaseAuthUserCollisionException e
              = (FirebaseAuthUserCollisionException) error;

          tgt.handleUpdatedCredential(e.getUpdatedCredential());
        } else {
          Resource<AuthResponse> state = Resource.forFailure(error);

          tgt.result.setValue(state);
        }

        break;
      }
    }
  }

  // HttpRequestInitializer
  @Override
  public void initialize(HttpRequest request)
      throws IOException
  {
    // The wrapped initializer runs first, and the 120000 ms (two minute) connect and read timeouts
    // are set after it. These values therefore replace any timeouts it set.
    HttpRequestInitializer initializer = (HttpRequestInitializer) target;
    initializer.initialize( request );

    request.setConnectTimeout(120000);
    request.setReadTimeout(120000);
  }

  @Override
  public void onUserEarnedReward( RewardItem rewardItem )
  {
    RewardCallback tgt = (RewardCallback) target;

    int rewardAmount = rewardItem.getAmount();
    String rewardType = rewardItem.getType();
    Log.d("MCPEMainActivity", "The user earned the reward." );

    // The action runs for any earned reward. It receives neither the amount nor the type.
    tgt.performAction();
  }

  @Override
  public void onSuccess( Object obj )
  {
    // Kinds 8, 9 and 10 are handled by name. Every other kind is treated as FileViewHolder, and
    // all of them receive ItemProperties.
    switch (kind)
    {
      // BackupItemViewHolder
      case 9:
      {
        BackupItemViewHolder vh = (BackupItemViewHolder) target;
        ItemProperties props = (ItemProperties) obj;

        // The holder may have been rebound to another node while the properties loaded. Results
        // for any other node are dropped so they do not overwrite the row.
        if (props.node.equals(vh.node)) {
          VNode source = props.node;

          vh.showLoadingState();

          // Indices 0 to 3 tell the binder which action each button stands for: pull, add, remove,
          // more.
          ClickListenerBinder.bindClickListener(vh, source, 0, vh.pullButton);
          ClickListenerBinder.bindClickListener(vh, source, 1, vh.addButton);
          ClickListenerBinder.bindClickListener(vh, source, 2, vh.removeButton);
          ClickListenerBinder.bindClickListener(vh, source, 3, vh.moreButton);

          // The byte count is formatted with the size units of the view's locale.
          vh.sizeText.setText(Formatter.formatFileSize(vh.sizeText.getContext(), props.sizeOnDisk));
          vh.sizeText.setVisibility(View.VISIBLE);

          String gameText;

          // Game types 0, 1 and 2 get their own text and icon. Any other value gets the unknown
          // text and a fixed icon resource id.
          switch (props.gameType) {
            case 0:
              gameText = vh.itemView.getContext().getString(R.string.game_type_survival);
              break;
            case 1:
              gameText = vh.itemView.getContext().getString(R.string.game_type_creative);
              break;
            case 2:
              gameText = vh.itemView.getContext().getString(R.string.game_type_adventure);
              break;
            default:
              gameText = vh.itemView.getContext().getString(R.string.game_type_unknown);
          }
          vh.typeText.setText(gameText);
          int gameIconResource;

          switch (props.gameType) {
            case 0:
              gameIconResource = R.drawable.ico_creeper_14;
              break;
            case 1:
              gameIconResource = R.drawable.ic_pickaxe_14;
              break;
            case 2:
              gameIconResource = R.drawable.ico_sugar_cookie_14;
              break;
            default:
              gameIconResource = 2131165297;
          }
          vh.typeText.setCompoundDrawablesWithIntrinsicBounds(gameIconResource, 0, 0, 0);
          // A game type of -1 hides the type label entirely. Other unknown values still show the
          // unknown text.
          vh.typeText.setVisibility((props.gameType != -1) ? View.VISIBLE : View.GONE);

          MergeStatus mergeStatus = props.mergeStatus;

          // For local nodes, a backup item with a non-zero status shows the merge label and
          // buttons chosen by merge status. Without one, the row offers pull or add instead.
          // Remote nodes only show the more button.
          if (vh.node.local) {
            BackupItem item = props.backupItem;
            if (item != null && item.status != 0) {
              vh.statusText.setText(MergeStatusLabels.getText(vh.itemView.getContext(),mergeStatus));

              // UpToDate also colours the label with the primary colour. Pull swaps the more
              // button for the pull and remove buttons.
              switch (mergeStatus) {
                case UpToDate:
                  vh.moreButton.setVisibility(View.VISIBLE);
                  vh.statusText.setTextColor(vh.itemView.getResources().getColor(R.color.colorPrimary));
                  break;
                case PushUpdate:
                case Conflict:
                  vh.moreButton.setVisibility(View.VISIBLE);
                  break;
                case Pull:
                  vh.pullButton.setVisibility(View.VISIBLE);
                  vh.removeButton.setVisibility(View.VISIBLE);
                  vh.moreButton.setVisibility(View.GONE);
                  break;
                default:
                  vh.moreButton.setVisibility(View.GONE);
              }
            } else {
              if (mergeStatus == MergeStatus.Pull) {
                vh.pullButton.setVisibility(View.VISIBLE);
                vh.removeButton.setVisibility(View.VISIBLE);
                vh.statusText.setText(R.string.backup_status_pull);
              } else {
                vh.addButton.setVisibility(View.VISIBLE);
                vh.statusText.setText(R.string.backup_status_add);
              }

              vh.moreButton.setVisibility(View.GONE);
            }
          } else {
            vh.moreButton.setVisibility(View.VISIBLE);
          }

          // Event codes map to a status: 14 enqueued, 1 backing up, 21 downloading, 4 and 24
          // error, 31 deleting. For example, event 1 with pct 40 shows "Backing up 40%" with the
          // spinner on. Any other code clears the status and hides the spinner.
          boolean spinnerVisible;
          EventTracker.EventData eventData = props.lastEvent;
          String status = null;
          switch (eventData.event) {
            case 14:
              status = "Enqueued";
              spinnerVisible = true;
              break;
            case 1:
              status = "Backing up " + eventData.pct + "%";
              spinnerVisible = true;
              break;
            case 21:
              status = "Downloading " + eventData.pct + "%";
              spinnerVisible = true;
              break;
            case 4:
            case 24:
              status = "Error";
              spinnerVisible = false;
              break;
            case 31:
              status = "Deleting";
              spinnerVisible = true;
              break;
            default:
              spinnerVisible = false;
          }
          vh.setStatus(status);
          // A holder with a click listener replaces all action buttons with a single custom pull
          // button, whatever was set above.
          if (vh.clickListener != null) {
            vh.hideActionButtons();
            vh.customButton.setImageResource(R.drawable.pull_backup_icon_36_color);
            vh.customButton.setVisibility(View.VISIBLE);
            vh.customButton.setOnClickListener(new ViewClickListener(vh));
          }
          vh.setProgressVisible(spinnerVisible);

          // The searchable name is updated even when the description is null. The title is changed
          // only when there is text.
          vh.node.searchableName = props.description;
          if (props.description != null) vh.title.setText(props.description);

          if (props.sharedItem != null) vh.sharingIndicator.setVisibility(View.VISIBLE);

          // Without a thumbnail, the placeholder icon is set again. A reused row therefore never
          // keeps the previous item's picture.
          if (props.thumbnail2 != null) {
            vh.icon.setImageBitmap(props.thumbnail2);
          } else {
            vh.icon.setImageResource(R.drawable.no_world_icon);
          }
        }

        break;
      }
      // SnapshotViewHolder
      case 10:
      {
        SnapshotViewHolder vh = (SnapshotViewHolder) target;
        ItemProperties props = (ItemProperties) obj;

        // The update is posted to the icon's message queue, so it runs later on the UI thread
        // rather than inside this callback.
        vh.icon.post(new SnapshotPropertiesTask(vh, props));

        break;
      }
      // VersionDialog
      case 8:
      {
        VersionDialog dlg = (VersionDialog) target;
        ItemProperties props = (ItemProperties) obj;

        // A null result leaves the dialog title unchanged.
        if (props != null) dlg.titleView.setText( props.description );

        break;
      }
      // FileViewHolder
      default:
      {
        FileViewHolder vh = (FileViewHolder) target;
        ItemProperties props = (ItemProperties) obj;

        // The loading text and default icon are set first. A null description therefore leaves the
        // row showing the loading text.
        vh.description.setText(R.string.item_loading);
        vh.icon.setImageResource(R.drawable.world_icon);
        // The more button gets a listener bound to the loaded node each time properties arrive.
        vh.moreButton.setOnClickListener(new DialogActionClickListener(vh,props.node));

        vh.sizeText.setText(Formatter.formatFileSize(vh.sizeText.getContext(), props.sizeOnDisk));

        vh.node.searchableName = props.description;
        if (props.description != null) vh.description.setText(props.description);

        if (props.thumbnail2 != null) {
          vh.icon.setImageBitmap(props.thumbnail2);
        }else{
          vh.icon.setImageResource(R.drawable.no_world_icon);
        }

        break;
      }
    }
  }

  @Override
  public void onComplete( Task task )
  {
    // BackupViewModel
    BackupViewModel viewModel = (BackupViewModel) target;
    // The task outcome is turned into one Resource, and it is published once at the end.
    Resource state;

    if (task.isSuccessful()) {
      // On success, the view model's helper is published as the value.
      state = Resource.forSuccess(viewModel.helper);
    } else {
      FirebaseUiException e;
      // A resolvable failure is wrapped with its resolution and request code 100 so the UI can
      // start that resolution. Other failures are logged and wrapped with code 0.
      if (task.getException() instanceof ResolvableApiException) {
        ResolvableApiException rae =
            (ResolvableApiException) task.getException();

        e = new PendingIntentRequiredException(
            rae.getResolution(),
            100);
      } else {
        Log.w(
            "SmartLockViewModel",
            "Non-resolvable exception: " + task.getException());

        e = new FirebaseUiException(
            0,
            "Error when saving credential.",
            task.getException());
      }
      state = Resource.forFailure(e);
    }

    // Observers receive the result in both the success and the failure case.
    viewModel.result.setValue(state);
  }
}
