/*
 * Routes callbacks from AndroidX, WorkManager, Room, Play services tasks, Firebase and the app's
 * own listener interfaces through one class. Each constructor fixes a tag and stores two context
 * objects in first and second. Each callback casts those objects back to the types its constructor
 * stored, so an instance must only be registered for the callback its constructor pair was made
 * for, or the casts throw ClassCastException. Callbacks shared by several tags switch on tag,
 * while the others assume a single constructor's pair. Instances are immutable once built; the
 * mutable state they touch is static fields on other classes, such as
 * StorageAccess.pendingCallback, BrowserFragment.selectedTarget and
 * SnapshotForegroundService.rebuildNotification.
 */
package app.callbacks;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.AddException;
import com.talmedex.android.backup.BackupExecutor;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.CopyFileExecutor;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.backup.tasks.MergeTask;
import com.talmedex.android.backup.tasks.PullTask;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.BrowserViewHolder;
import com.talmedex.android.ui.browser.BrowserViewModel;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.FirebaseUiUserCollisionException;
import com.firebase.ui.auth.KickoffActivity;
import com.firebase.ui.auth.data.model.UserCancellationException;
import com.firebase.ui.auth.util.FirebaseAuthError;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.About;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthProvider;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import billing.BillingManager;
import app.browser.listeners.RewardOrBuyDialogFragment;
import app.dispatch.DeepLinkHandler;
import app.dispatch.DialogActionListener;
import app.dispatch.ViewClickListener;
import app.storage.StorageAccess;
import app.drive.transfer.ProgressListener;
import authbase.OperationViewModel;
import authlink.LinkViewModel;
import authproviders.ProviderViewModel;
import authresponse.AuthResponse;
import authresult.Resource;
import backup.callbacks.FileNodeListener;
import backup.task.BackupResolution;
import base.BaseAppViewModel;
import remote.FileNodeResult;
import transfer.TransferListener;

/**
 * Routes listener callbacks to the objects it was created with; the tag selects the handling branch.
 */
public final class CallbackDispatcher implements Function, OnSuccessListener, StorageLocation.StorageLocationCallback,
        ProgressListener, FileNodeListener, Continuation, TransferListener, ActivityResultCallback, Observer,
        SwipeRefreshLayout.OnRefreshListener, BrowserViewHolder.ItemClickListener, StorageBrowser.DeselectionListener,
        OnFailureListener, OnCompleteListener {

    // ==================== Fields ====================

    public final int tag;
    /**
     * Untyped slots for the two constructor arguments. Their runtime types depend on tag, and
     * every callback casts them back without checking, so each branch relies on being reached only
     * by an instance from the matching constructor.
     */
    public final Object first;
    public final Object second;

    // ==================== App listener methods ====================

    @Override
    public void onResult(boolean granted) {
        // Tag 3 comes from the (MCPEMainActivity, Flavor) constructor. Every other tag falls to
        // the default branch, which expects the (View, StorageBrowser) pair of tag 16.
        switch (tag) {
            case 3 -> {
                MCPEMainActivity activity = (MCPEMainActivity) first;
                BCFilesystem.Flavor flavor = (BCFilesystem.Flavor) second;
                // A grant switches the backup flavor at once; a denial leaves the current flavor
                // and only shows an "Ok" dialog whose action does nothing.
                if (granted) {
                    activity.switchFlavor(flavor);
                } else {
                    activity.showDialog("Problem", "Could not change backup location due to permission denied", "Ok", 0,
                            false, DialogActionListener.NO_OP);
                }
            }
            // Only a grant does anything here: the view is hidden and the browser reloaded. A
            // denial leaves the view visible, so it can be tapped again.
            default -> {
                View view = (View) first;
                StorageBrowser browser = (StorageBrowser) second;
                if (granted) {
                    view.setVisibility(View.GONE);
                    browser.refresh();
                }
            }
        }
    }

    @Override
    public void onProgress(FileNode fileNode, int progress, int event) {
        // There is no tag check: this method assumes the tag 4 pair of BackupExecutor and
        // RemoteFileInput.
        BackupExecutor executor = (BackupExecutor) first;
        BackupExecutor.RemoteFileInput input = (BackupExecutor.RemoteFileInput) second;
        // Event 23 invalidates the cached contents of the remote file
        if (event == 23) {
            // Any failure while clearing the cache is printed and swallowed, so the progress
            // update at the end still goes out for event 23.
            try {
                Context applicationContext = executor.getApplicationContext();
                String remoteFile = input.data.getString("remote_file");
                if (remoteFile != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                            .edit();
                    // The cache key is the prefix joined to the remote_file input value, so each
                    // remote file has its own entry. apply() writes asynchronously and does not
                    // report failure.
                    editor.remove("file_contents_json" + remoteFile);
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Progress is forwarded for every event, including 23, and only after any cache entry has
        // been removed.
        executor.setProgressAsync(executor.buildEventData(fileNode, progress, event));
    }

    @Override
    public void onItemClick(View view, VNode item, int position) {
        // Assumes the tag 14 pair. The captured filesystem may be null; in that case the pull and
        // add-to-backup buttons do nothing, while the other buttons still work.
        BrowserFragment fragment = (BrowserFragment) first;
        BCFilesystem filesystem = (BCFilesystem) second;
        if (view.getId() == R.id.pull_button) {
            if (filesystem != null) {
                filesystem.enqueueDownload((FileNode) item, null);
            }
        } else if (view.getId() == R.id.add_to_backup_button) {
            if (filesystem != null) {
                try {
                    FileNode fileNode = (FileNode) item;
                    // The backup is added through the view model's current filesystem, not the one
                    // captured at construction; the captured one only gates whether the branch
                    // runs.
                    BCFilesystem current = fragment.viewModel.filesystem;
                    if (current != null) {
                        current.backupManager.addBackup(fileNode, false, null, false);
                    }
                    // Set whenever addBackup did not throw, including when the current filesystem
                    // was null and nothing was added.
                    SnapshotForegroundService.rebuildNotification = true;
                } catch (AddException e) {
                    e.printStackTrace();
                    FileNode fileNode = (FileNode) item;
                    // On AddException (the plan's limit) the node is offered in the reward-or-buy
                    // dialog at the "backup_stage", and the row at position is rebound.
                    RewardOrBuyDialogFragment.showDialog(new FileNodeResult("backup_stage", fileNode),
                            fragment.getChildFragmentManager());
                    fragment.adapter.notifyItemChanged(position);
                }
            }
        } else if (view.getId() == R.id.remove_from_backup_button) {
            // The remove button opens the edit menu preset to the deleteSharing action; the more
            // button opens the same menu with no preset action.
            fragment.showEditMenu((FileNode) item, BottomEditMenuDialogFragment.Action.deleteSharing);
        } else if (view.getId() == R.id.more_floating_menu_button) {
            fragment.showEditMenu((FileNode) item, null);
        } else if (view.getId() == R.id.folder_cover_button) {
            BrowserViewModel viewModel = fragment.viewModel;
            // The item is pushed onto the path before load, which loads the new last entry.
            viewModel.pathStack.add(item);
            viewModel.load();
        }
    }

    @Override
    public void onProgress(long currentLength) {
        // Assumes the tag 9 pair of PullTask and FileNode.
        PullTask task = (PullTask) first;
        FileNode fileNode = (FileNode) second;
        // Multiplying in long before the cast keeps large byte counts from overflowing int. For
        // example, 512 of 2048 bytes gives 51200 / 2048 = 25. Values of 100 or more are not
        // reported from here.
        int percent = (int) (currentLength * 100L / task.totalBytes);
        if (percent < 100) {
            task.reportProgress(fileNode, percent, 21);
        }
    }

    /**
     * Tag 10. Every purchase is handled before the activity gets the list. The listener must be a
     * DeepLinkHandler, which holds the activity.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        BillingManager manager = (BillingManager) first;
        PurchasesResponseListener listener = (PurchasesResponseListener) second;
        // The billing result is logged whatever its response code, and the purchase list is
        // processed in either case.
        Log.d("BillingManager", billingResult.toString());
        for (Purchase purchase : (List<Purchase>) list) {
            manager.handlePurchase(purchase);
        }
        MCPEMainActivity activity = ((DeepLinkHandler) listener).activity;
        activity.handlePurchases(list);
    }

    /**
     * Tag 15 pair. The action bar is shown only while at least one item is selected, and hidden
     * again when the selection empties.
     */
    public void onSelectionChanged() {
        StorageBrowser browser = (StorageBrowser) first;
        LinearLayout actionBar = (LinearLayout) second;
        actionBar.setVisibility(browser.getSelection().isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void onCopyProgress(String absolutePath, int progress, int event, int currentFile, int totalFiles) {
        // The worker is held as ListenableWorker because only setProgressAsync is needed; the
        // input supplies the two storage paths.
        ListenableWorker worker = (CopyFileExecutor) first;
        CopyFileExecutor.CopyInput input = (CopyFileExecutor.CopyInput) second;
        Data.Builder builder = new Data.Builder();
        builder.putInt("progress", progress);
        builder.putInt("event", event);
        builder.putString("file_absolute_path", absolutePath);
        // Both storage paths are copied from the worker's input, with camelCase keys renamed to
        // snake_case progress keys. Observers can then read them together with progress and the
        // file counters from a single Data object.
        builder.putString("source_storage_path", input.data.getString("sourceStoragePath"));
        builder.putString("dest_storage_path", input.data.getString("destStoragePath"));
        builder.putInt("current_file", currentFile);
        builder.putInt("total_files", totalFiles);
        worker.setProgressAsync(builder.build());
    }

    @Override
    public void onChanged(Object value) {
        // Tag 12 pair. Each value observed is the WorkInfo of the work started for the dialog's
        // operation.
        BottomEditMenuDialogFragment dialog = (BottomEditMenuDialogFragment) first;
        BottomEditMenuDialogFragment.Operation operation = (BottomEditMenuDialogFragment.Operation) second;
        WorkInfo info = (WorkInfo) value;
        BottomEditMenuDialogFragment.Operation deleteShare = BottomEditMenuDialogFragment.Operation.DELETE_SHARE;
        BottomEditMenuDialogFragment.Operation delete = BottomEditMenuDialogFragment.Operation.DELETE;
        BottomEditMenuDialogFragment.Operation pull = BottomEditMenuDialogFragment.Operation.PULL;
        // CANCELLED is treated as done, like SUCCEEDED: the done text is shown, the pulled file
        // becomes the selected target, the notification is flagged for rebuild and the dialog is
        // dismissed.
        if (info.getState() == WorkInfo.State.SUCCEEDED || info.getState() == WorkInfo.State.CANCELLED) {
            dialog.operationStatusText.setText(R.string.operation_done_label);
            // Data.getString returns null when the key is absent, so an operation that outputs no
            // pulled_file_id selects a PathHolder holding null, the same as the failure branch.
            String pulledFileId = info.getOutputData().getString("pulled_file_id");
            BrowserFragment.selectedTarget = new BrowserFragment.PathHolder(pulledFileId);
            SnapshotForegroundService.rebuildNotification = true;
            // Only a pull shows the snackbar, and only while the dialog is still attached to an
            // activity; a detached dialog skips it but is still dismissed.
            if (operation == pull) {
                FragmentActivity lifecycleActivity = dialog.getActivity();
                if (lifecycleActivity != null) {
                    MCPEMainActivity activity = (MCPEMainActivity) lifecycleActivity;
                    activity.showSnackbar(activity.getText(R.string.warning_close_minecraft_shorter_message));
                }
            }
            dialog.dismiss();
        } else if (info.getState() == WorkInfo.State.BLOCKED) {
            dialog.operationStatusText.setText(R.string.operation_waiting_label);
        } else if (info.getState() == WorkInfo.State.RUNNING) {
            if (operation == delete) {
                dialog.operationStatusText.setText(R.string.operation_removing_label);
            } else if (operation == pull) {
                dialog.operationStatusText.setText(R.string.operation_downloading_label);
                // The default of -1 marks "no progress reported yet", and in that case the bar is
                // left untouched. Otherwise it becomes determinate on a 0–100 scale; for example,
                // a progress of 40 fills it to 40%.
                int progress = info.getProgress().getInt("progress", -1);
                if (progress > -1) {
                    dialog.progressBar.setIndeterminate(false);
                    dialog.progressBar.setMax(100);
                    dialog.progressBar.setProgress(progress);
                }
            } else if (operation == deleteShare) {
                dialog.operationStatusText.setText(R.string.operation_deleting_share_label);
            }
        } else if (info.getState() == WorkInfo.State.FAILED) {
            // On failure the bar is hidden and an error text is chosen per operation, but the
            // dialog stays open so the error remains visible. The selected target is also cleared
            // to a PathHolder holding null.
            dialog.progressBar.setVisibility(View.INVISIBLE);
            if (operation == delete) {
                dialog.operationStatusText.setText(R.string.operation_delete_error_label);
            } else if (operation == pull) {
                dialog.operationStatusText.setText(R.string.operation_download_error_label);
            } else if (operation == deleteShare) {
                dialog.operationStatusText.setText(R.string.operation_delete_share_error_label);
            }
            BrowserFragment.selectedTarget = new BrowserFragment.PathHolder(null);
        }
    }

    @Override
    public void onRefresh() {
        // Tag 13: a swipe reloads the browser's current folder and ends the spinner.
        BrowserFragment fragment = (BrowserFragment) first;
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) second;
        fragment.viewModel.load();
        refreshLayout.setRefreshing(false);
    }

    // ==================== Activity result ====================

    @Override
    public void onActivityResult(Object output) {
        // Built by the (ContentResolver, ComponentActivity) constructor, tag 11. Any result code
        // other than -1 reports false to the pending callback.
        ContentResolver resolver = (ContentResolver) first;
        // Tag 11 pair. The activity is used only to validate the picked document Uri.
        ComponentActivity activity = (ComponentActivity) second;
        ActivityResult result = (ActivityResult) output;
        StorageLocation.StorageLocationCallback callback;
        // -1 is Activity.RESULT_OK. Any other code, including a cancel, is reported as false.
        if (result.getResultCode() == -1) {
            Intent data = result.getData();
            if (data == null || data.getData() == null) {
                // An OK result without a Uri returns before the pending callback is cleared, so
                // that callback stays set and is not notified.
                return;
            }
            Uri docUri = result.getData().getData();
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Taking a persistable read and write grant keeps access to the picked document across
            // process restarts.
            resolver.takePersistableUriPermission(docUri, takeFlags);
            callback = StorageAccess.pendingCallback;
            if (callback != null) {
                // The waiting caller learns whether the picked location passes checkLocation, not
                // just whether something was picked.
                boolean resultValue = StorageAccess.checkLocation(activity, docUri);
                callback.onResult(resultValue);
            }
        } else {
            callback = StorageAccess.pendingCallback;
            if (callback != null) {
                callback.onResult(false);
            }
        }
        // The pending callback is cleared after both the success and failure paths, so a later
        // result cannot reach a stale caller.
        StorageAccess.pendingCallback = null;
    }

    // ==================== Room statements ====================

    @Override
    public Object apply(Object t) {
        // Tag 0 holds an SQL string with its arguments, runs execSQL on the database passed in and
        // returns null. Every other tag expects a StatementArgs and a Function.
        switch (tag) {
            case 0 -> {
                String sql = (String) first;
                Object[] bindArgs = (Object[]) second;
                ((SupportSQLiteDatabase) t).execSQL(sql, bindArgs);
                return null;
            }
            default -> {
                // Bind indices start at 1, so argument 0 goes to index 1. Values other than
                // null, Long, Double, String and byte[] are skipped and leave their index unbound.
                StatementArgs source = (StatementArgs) first;
                Function function = (Function) second;
                // The statement is compiled on the database passed in, and the function's return
                // value becomes this method's result. For example, arguments {5L, "x", null} bind
                // as bindLong(1, 5), bindString(2, "x") and bindNull(3).
                SupportSQLiteStatement statement = ((SupportSQLiteDatabase) t).compileStatement(source.getSql());
                Object[] bindArgs = (Object[]) source.bindArgs;
                for (int i = 0; i < bindArgs.length; i++) {
                    int bindIndex = i + 1;
                    Object value = bindArgs[i];
                    if (value == null) {
                        statement.bindNull(bindIndex);
                    } else if (value instanceof Long) {
                        statement.bindLong(bindIndex, (Long) value);
                    } else if (value instanceof Double) {
                        statement.bindDouble(bindIndex, (Double) value);
                    } else if (value instanceof String) {
                        statement.bindString(bindIndex, (String) value);
                    } else if (value instanceof byte[]) {
                        statement.bindBlob(bindIndex, (byte[]) value);
                    }
                }
                return function.apply(statement);
            }
        }
    }

    // ==================== Task callbacks ====================

    @Override
    public void onComplete(Task task) {
        // Tags 21, 22 and 25 land here; 25 uses the default branch. Their sign-in view models
        // (FirebaseUI's) get the outcome of the lookup as their result.
        switch (tag) {
            // Tag 21: the value stored in first is the email. A successful lookup passes the
            // provider id on as a success; a failed one passes its exception on.
            case 21 -> {
                OperationViewModel handler = (OperationViewModel) second;
                String email = (String) first;
                Resource response;
                if (task.isSuccessful()) {
                    // The provider found for the email.
                    String providerId = (String) task.getResult();
                    response = Resource.forSuccess(providerId);
                } else {
                    response = Resource.forFailure(task.getException());
                }
                handler.result.setValue(response);
            }
            case 22 -> {
                OperationViewModel handler = (LinkViewModel) second;
                String link = (String) first;
                // This branch always posts a failure. A successful task gives code 10 if a link
                // was stored and code 9 if it was null or empty (TextUtils.isEmpty covers both); a
                // failed task gives code 7.
                Resource response = Resource.forFailure(task.isSuccessful()
                        ? !TextUtils.isEmpty(link) ? new FirebaseUiException(10) : new FirebaseUiException(9)
                        : new FirebaseUiException(7));
                handler.result.setValue(response);
            }
            default -> {
                OperationViewModel handler = (OperationViewModel) second;
                String link = (String) first;
                // Tag 25: success returns the stored string, not the task's result; failure passes
                // the task's exception.
                Resource response = task.isSuccessful() ? Resource.forSuccess(link) : Resource.forFailure(task.getException());
                handler.result.setValue(response);
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        switch (tag) {
            case 2 -> {
                // Tag 2 reads only the activity; the filesystem stored in second is not used in
                // this branch.
                MCPEMainActivity activity = (MCPEMainActivity) first;
                About about = (About) result;
                View alert = activity.findViewById(R.id.bottom_alert_container);
                Long limit = about.getStorageQuota().getLimit();
                Long usage;
                // Warn when less than 100 MB of quota is left
                boolean lowSpace = limit != null && (usage = about.getStorageQuota().getUsage()) != null
                        && limit - usage < 104857600L;
                if (lowSpace) {
                    alert.findViewById(R.id.bottom_alert_dismiss_button);
                    alert.setVisibility(View.VISIBLE);
                    // The dismiss button gets a listener holding the alert container, and is
                    // rebound on each low-space result.
                    alert.findViewById(R.id.bottom_alert_dismiss_button).setOnClickListener(new ViewClickListener(alert));
                } else {
                    alert.setVisibility(View.GONE);
                }
            }
            case 6 -> {
                // Tag 6: the target node is looked up by id in the fresh remote listing. Nothing
                // happens when the callback is null.
                BackupScheduler.FileCallback callback = (BackupScheduler.FileCallback) first;
                FileNode target = (FileNode) second;
                BackupResolution listing = (BackupResolution) result;
                if (callback != null) {
                    boolean local = target.local;
                    GFileDirList dirList = listing.remoteDirList;
                    // Local targets are searched among this device's files, and others in the
                    // managed list. The callback fires once per matching id, so no match means no
                    // call and duplicate ids mean several calls.
                    for (FileNode node : local ? dirList.getFilesForThisDevice() : dirList.getManagedFileList()) {
                        if (node.id.equals(target.id)) {
                            callback.onFileReady(node);
                        }
                    }
                }
            }
            // Tags 17 to 29 are FirebaseUI's own sign-in steps. The sign-in stand-in has none of the
            // handlers they drove (its screen signs in by itself), so each step is only logged.
            case 17 -> {
                KickoffActivity activity = (KickoffActivity) first;
                Bundle savedInstanceState = (Bundle) second;
                // Only a fresh start is logged; a restore with a saved bundle is silent.
                if (savedInstanceState == null) {
                    Log.d("SignInKickstarter", "Sign-in started by " + activity);
                }
            }
            case 23 -> {
                LinkViewModel handler = (LinkViewModel) first;
                AuthResult authResult = (AuthResult) result;
                FirebaseUser user = authResult.getUser();
                String email = user.getEmail();
                String displayName = user.getDisplayName();
                Uri photoUri = user.getPhotoUrl();
                Log.d("EmailLinkSignInHandler", "Signed in with an email link: " + email + " " + displayName
                        + " " + photoUri + " for " + handler);
            }
            case 28 -> {
                // Tag 28 passes the stored credential to the view model and ignores the task
                // result.
                BaseAppViewModel handler = (BaseAppViewModel) first;
                AuthCredential credential = (AuthCredential) second;
                handler.handleUpdatedCredential(credential);
            }
            // Tags 19, 24, 27 and 29: a sign-in succeeded with the response in second.
            default -> Log.d("SignInHandler", "Signed in: " + second + " " + result + " for " + first);
        }
    }

    @Override
    public Object then(Task task) throws Exception {
        switch (tag) {
            case 5 -> {
                // Tag 5 ignores the preceding task's result and runs the stored Callable on the
                // scheduler's executor. The returned Task becomes the next link in the
                // continuation chain.
                BackupScheduler outer = (BackupScheduler) first;
                Callable initializer = (Callable) second;
                return Tasks.call(outer.contextProvider.executor, initializer);
            }
            case 7 -> {
                BackupScheduler.ContextProvider self = (BackupScheduler.ContextProvider) first;
                Task nextProcedure = (Task) second;
                // Tag 7 merges two results: the task this continuation is attached to gives the
                // live listing, and the stored task gives the existing nodes. Task.getResult
                // throws if the stored task has not completed yet.
                GFileDirList liveContext = (GFileDirList) task.getResult();
                Collection existingNodes = (Collection) nextProcedure.getResult();
                Task result;
                if (liveContext != null && existingNodes != null) {
                    BackupScheduler owner = self.owner;
                    MergeTask initializer = new MergeTask(BackupScheduler.ensureContext(owner, owner.context),
                            liveContext, existingNodes);
                    result = Tasks.call(self.executor, initializer);
                } else {
                    // If either result is null, the chain continues with a failed task carrying a
                    // generic message instead of a merge.
                    result = Tasks.forException(new Exception("Error processing request"));
                }
                return result;
            }
            default -> {
                AuthCredential authCredential = (AuthCredential) first;
                // getResult(Exception.class) rethrows the sign-in task's exception, so a failed
                // sign-in propagates out of then as a failed continuation.
                AuthResult authResult = (AuthResult) ((Task<?>) task).getResult(Exception.class);
                // With no credential to link, the sign-in result passes through unchanged.
                // Otherwise the user is linked, and a failed link is logged under
                // "WBPasswordHandler". (FirebaseUI's merge of the response's profile into the user,
                // the step between, is not part of the sign-in stand-in.)
                return authCredential == null ? Tasks.forResult(authResult)
                        : authResult.getUser()
                                .linkWithCredential(authCredential)
                                .addOnFailureListener(new StatementArgs("WBPasswordHandler", "linkWithCredential+merge failed."));
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (tag) {
            // Tag 18: every failure is posted to the provider view model; only its form varies
            // with the exception type.
            case 18 -> {
                OperationViewModel handler = (ProviderViewModel) first;
                OAuthProvider oAuthProvider = (OAuthProvider) second;
                Resource response;
                if (e instanceof FirebaseAuthException) {
                    FirebaseAuthError authError = FirebaseAuthError.a((FirebaseAuthException) e);
                    if (e instanceof FirebaseAuthUserCollisionException) {
                        FirebaseAuthUserCollisionException collisionException = (FirebaseAuthUserCollisionException) e;
                        // A collision is wrapped as code 13, carrying the provider id, the
                        // conflicting email and the updated credential from the exception.
                        response = Resource.forFailure(new FirebaseUiUserCollisionException(13, "Recoverable error.",
                                oAuthProvider.getProviderId(), collisionException.getEmail(),
                                collisionException.getUpdatedCredential()));
                    } else {
                        // A cancelled web sign-in is reported as a user cancellation rather than
                        // as an auth error.
                        if (authError == FirebaseAuthError.ERROR_WEB_CONTEXT_CANCELED) {
                            e = new UserCancellationException();
                        }
                        response = Resource.forFailure(e);
                    }
                } else {
                    response = Resource.forFailure(e);
                }
                handler.result.setValue(response);
            }
            default -> {
                // Tag 20: the stored handler appears only in the log line, and the credential is
                // read only for its id.
                Object signInHandler = first;
                Credential credential = (Credential) second;
                // Only invalid-user and invalid-credential failures make the saved credential
                // one to delete. (FirebaseUI's handler, which deleted it and went on, is not part
                // of the sign-in stand-in.)
                if (e instanceof FirebaseAuthInvalidUserException
                        || e instanceof FirebaseAuthInvalidCredentialsException) {
                    Log.w("SignInKickstarter", "Saved credential is invalid: " + credential.getId() + " for " + signInHandler, e);
                }
            }
        }
    }

    // ==================== Constructors ====================

    public CallbackDispatcher(ContentResolver resolver, ComponentActivity activity) {
        // Every constructor sets tag, first and second; because they are final, each one must
        // assign all three.
        tag = 11;
        first = resolver;
        second = activity;
    }

    /**
     * Tag 16 pair, handled by the default branch of onResult.
     */
    public CallbackDispatcher(View view, StorageBrowser browser) {
        tag = 16;
        first = view;
        second = browser;
    }

    public CallbackDispatcher(MCPEMainActivity activity, BCFilesystem.Flavor flavor) {
        tag = 3;
        first = activity;
        second = flavor;
    }

    /**
     * Tag 2 drives the quota check in onSuccess; the stored filesystem is not read there.
     */
    public CallbackDispatcher(MCPEMainActivity activity, BCFilesystem filesystem) {
        tag = 2;
        first = activity;
        second = filesystem;
    }

    /**
     * Tag 4 pair, read by the three-argument onProgress.
     */
    public CallbackDispatcher(BackupExecutor executor, BackupExecutor.RemoteFileInput input) {
        tag = 4;
        first = executor;
        second = input;
    }

    /**
     * Tag 8 pair, read by onCopyProgress.
     */
    public CallbackDispatcher(CopyFileExecutor executor, CopyFileExecutor.CopyInput input) {
        tag = 8;
        first = executor;
        second = input;
    }

    public CallbackDispatcher(BackupScheduler.FileCallback callback, FileNode fileNode) {
        tag = 6;
        first = callback;
        second = fileNode;
    }

    /**
     * Tag 7 stores the task whose result is merged with the task this continuation is attached to.
     */
    public CallbackDispatcher(BackupScheduler.ContextProvider provider, Task task) {
        tag = 7;
        first = provider;
        second = task;
    }

    public CallbackDispatcher(BackupScheduler scheduler, Callable callable) {
        tag = 5;
        first = scheduler;
        second = callable;
    }

    /**
     * Tag 9 pair, read by the single-argument onProgress.
     */
    public CallbackDispatcher(PullTask task, FileNode fileNode) {
        tag = 9;
        first = task;
        second = fileNode;
    }

    /**
     * Tag 12 pair, for observing an operation's WorkInfo in onChanged.
     */
    public CallbackDispatcher(BottomEditMenuDialogFragment dialog, BottomEditMenuDialogFragment.Operation operation) {
        tag = 12;
        first = dialog;
        second = operation;
    }

    public CallbackDispatcher(StorageBrowser browser, LinearLayout layout) {
        tag = 15;
        first = browser;
        second = layout;
    }

    /**
     * Tag 13 pair, read by onRefresh.
     */
    public CallbackDispatcher(BrowserFragment fragment, SwipeRefreshLayout refreshLayout) {
        tag = 13;
        first = fragment;
        second = refreshLayout;
    }

    /**
     * Tag 14 pair, read by onItemClick. The filesystem may be null.
     */
    public CallbackDispatcher(BrowserFragment fragment, BCFilesystem filesystem) {
        tag = 14;
        first = fragment;
        second = filesystem;
    }

    public CallbackDispatcher(KickoffActivity activity, Bundle savedInstanceState) {
        tag = 17;
        first = activity;
        second = savedInstanceState;
    }

    /**
     * Tag 26, the default branch of then: the credential is linked to the signed-in user when it
     * is not null.
     */
    public CallbackDispatcher(AuthCredential credential, AuthResponse response) {
        tag = 26;
        first = credential;
        second = response;
    }

    public CallbackDispatcher(ProviderViewModel handler, OAuthProvider provider) {
        tag = 18;
        first = handler;
        second = provider;
    }

    /**
     * Tag 19, a FirebaseUI sign-in handler with its response. Tags 24, 27 and 29 were the same
     * pair for three other FirebaseUI handlers; without those types their constructors would be
     * this one, so only this one stands (none of the four is called).
     */
    public CallbackDispatcher(Object handler, AuthResponse response) {
        tag = 19;
        first = handler;
        second = response;
    }

    /**
     * Tag 20, handled by the default branch of onFailure.
     */
    public CallbackDispatcher(Object handler, Credential credential) {
        tag = 20;
        first = handler;
        second = credential;
    }

    /**
     * The String-taking constructors store the value in first and the handler in second, reversed
     * from the others; onComplete casts to match this order. Tag 25 was the same pair for another
     * FirebaseUI view model; without its type its constructor would be this one, so only this one
     * stands (neither is called).
     */
    public CallbackDispatcher(OperationViewModel handler, String value) {
        tag = 21;
        second = handler;
        first = value;
    }

    /**
     * Tag 10 pair, read by onPurchasesUpdated.
     */
    public CallbackDispatcher(BillingManager manager, PurchasesResponseListener listener) {
        tag = 10;
        first = manager;
        second = listener;
    }

    /**
     * Tag 23: the second argument is stored, but the tag 23 branch of onSuccess reads only the
     * handler.
     */
    public CallbackDispatcher(LinkViewModel handler, Object persistence) {
        tag = 23;
        first = handler;
        second = persistence;
    }

    /**
     * Tag 22 stores the link first and the handler second, the same reversed order as tag 21.
     */
    public CallbackDispatcher(LinkViewModel handler, String value) {
        tag = 22;
        second = handler;
        first = value;
    }

    /**
     * Tag 28 pair, read by onSuccess to pass the credential on to the view model.
     */
    public CallbackDispatcher(BaseAppViewModel handler, AuthCredential credential) {
        tag = 28;
        first = handler;
        second = credential;
    }
}
