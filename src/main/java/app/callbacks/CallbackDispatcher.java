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
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.s_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.android.billingclient.api.Purchase;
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
import com.firebase.ui.auth.data.model.IntentRequiredException;
import com.firebase.ui.auth.data.model.UserCancellationException;
import com.firebase.ui.auth.ui.email.EmailLinkCatcherActivity;
import com.firebase.ui.auth.util.FirebaseAuthError;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import billing.BillingManager;
import dialog.FileNodeDialog;
import app.storage.StorageAccess;
import app.callbacks.h_2;
import main.ActivityHolder;
import main.BillingUpdateHandler;
import main.DefaultDialogListener;
import main.HideViewListener;
import app.drive.transfer.ProgressListener;
import sync.DirListing;
import transfer.TransferListener;
import util.FragmentUtils;

/**
 * Routes listener callbacks to the objects it was created with; the tag selects the handling branch.
 */
public final class CallbackDispatcher implements o.a_2, OnSuccessListener, StorageLocation.StorageLocationCallback,
        ProgressListener, Continuation, TransferListener, androidx.activity.result.b_2, s_2, SwipeRefreshLayout.h_2,
        BrowserViewHolder.ItemClickListener, StorageBrowser.BrowserCallback, OnFailureListener, OnCompleteListener {

    // ==================== Fields ====================

    public final int tag;
    /**
     * Meaning of first and second depends on tag: each constructor fixes the pair, and each method
     * casts them to the types that constructor took. Invoking a method on a dispatcher built by
     * another constructor fails with ClassCastException. The same happens when a switch falls to a
     * default branch meant for a different tag.
     */
    public final Object first;
    public final Object second;

    // ==================== App listener methods ====================

    @Override
    public void onResult(boolean granted) {
        // Only tag 3 has its own case; every other tag takes the default, which expects (View,
        // StorageBrowser) from tag 16.
        switch (tag) {
            case 3 -> {
                MCPEMainActivity activity = (MCPEMainActivity) first;
                BCFilesystem.Flavor flavor = (BCFilesystem.Flavor) second;
                if (granted) {
                    activity.changeBackupLocation(flavor);
                } else {
                    activity.showDialog("Problem", "Could not change backup location due to permission denied", "Ok", 0,
                            false, DefaultDialogListener.INSTANCE);
                }
            }
            // On denial the default branch does nothing, so the view stays visible.
            default -> {
                View view = (View) first;
                StorageBrowser browser = (StorageBrowser) second;
                if (granted) {
                    view.setVisibility(View.GONE);
                    browser.refreshContents();
                }
            }
        }
    }

    @Override
    public void onNodeProgress(FileNode fileNode, int progress, int event) {
        // No tag check: only valid when built with (BackupExecutor, RemoteFileInput), tag 4.
        BackupExecutor executor = (BackupExecutor) first;
        BackupExecutor.RemoteFileInput input = (BackupExecutor.RemoteFileInput) second;
        // Event 23 invalidates the cached contents of the remote file
        if (event == 23) {
            try {
                Context applicationContext = executor.getApplicationContext();
                String remoteFile = input.data.getString("remote_file");
                if (remoteFile != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                            .edit();
                    editor.remove("file_contents_json" + remoteFile);
                    // apply() updates the in-memory preferences at once and writes to disk later.
                    // Reads in this process see the removal before setProgressAsync runs.
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Progress is reported for every event, event 23 included.
        executor.setProgressAsync(executor.buildProgressData(fileNode, progress, event));
    }

    @Override
    public void onItemClick(View view, VNode item, int position) {
        // Built with (BrowserFragment, BCFilesystem), tag 14. A null filesystem makes the pull and
        // add buttons do nothing.
        BrowserFragment fragment = (BrowserFragment) first;
        BCFilesystem filesystem = (BCFilesystem) second;
        if (view.getId() == R.id.pull_button) {
            if (filesystem != null) {
                filesystem.pull((FileNode) item, null);
            }
        } else if (view.getId() == R.id.add_to_backup_button) {
            if (filesystem != null) {
                try {
                    FileNode fileNode = (FileNode) item;
                    // The node is added to the filesystem held by the view model at click time,
                    // not to the captured one, which only gates the branch.
                    BCFilesystem current = fragment.viewModel.filesystem;
                    if (current != null) {
                        current.backupSet.add(fileNode, false, null, false);
                    }
                    SnapshotForegroundService.refreshRequested = true;
                } catch (AddException e) {
                    e.printStackTrace();
                    FileNode fileNode = (FileNode) item;
                    // On AddException the node is shown in a "backup_stage" dialog, and the row at
                    // position is rebound.
                    FragmentUtils.showDialog(new FileNodeDialog("backup_stage", fileNode),
                            fragment.getChildFragmentManager());
                    fragment.adapter.notifyItemChanged(position);
                }
            }
        } else if (view.getId() == R.id.remove_from_backup_button) {
            fragment.showEditMenu((FileNode) item, BottomEditMenuDialogFragment.Action.deleteSharing);
        } else if (view.getId() == R.id.more_floating_menu_button) {
            fragment.showEditMenu((FileNode) item, null);
        } else if (view.getId() == R.id.folder_cover_button) {
            BrowserViewModel viewModel = fragment.viewModel;
            // The item is pushed onto the path before loadPath, which loads the new last entry.
            viewModel.path.add(item);
            viewModel.loadPath();
        }
    }

    @Override
    public void onBytesTransferred(long currentLength) {
        PullTask task = (PullTask) first;
        FileNode fileNode = (FileNode) second;
        // Multiplying as long before the cast keeps currentLength × 100 from overflowing int. For
        // example, 1500000 of 3000000 bytes gives 50.
        int percent = (int) (currentLength * 100L / task.totalSize);
        // Only 0–99 are reported with event 21; 100 is never sent from here.
        if (percent < 100) {
            task.reportProgress(fileNode, percent, 21);
        }
    }

    /**
     * Tag 10. Every purchase is handled before the activity gets the list. The listener must be a
     * BillingUpdateHandler whose target is an ActivityHolder.
     */
    public void onPurchasesUpdated(w1.d_2 billingResult, List list) {
        BillingManager manager = (BillingManager) first;
        BillingManager.UpdatesListener listener = (BillingManager.UpdatesListener) second;
        Log.d("BillingManager", billingResult.toString());
        for (Purchase purchase : (List<Purchase>) list) {
            manager.handlePurchase(purchase);
        }
        MCPEMainActivity activity = ((ActivityHolder) ((BillingUpdateHandler) listener).target).activity;
        activity.updatePurchases(list);
    }

    public void onSelectionChanged() {
        StorageBrowser browser = (StorageBrowser) first;
        LinearLayout actionBar = (LinearLayout) second;
        // The action bar is visible only while the selection is non-empty.
        actionBar.setVisibility(browser.getSelection().isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void onCopyProgress(String absolutePath, int progress, int event, int currentFile, int totalFiles) {
        // Tag 8. Source and destination paths are copied into each progress update, so every
        // update carries them; the input keys are camelCase and the output keys snake_case.
        ListenableWorker worker = (CopyFileExecutor) first;
        CopyFileExecutor.CopyInput input = (CopyFileExecutor.CopyInput) second;
        Data.Builder builder = new Data.Builder();
        builder.putInt("progress", progress);
        builder.putInt("event", event);
        builder.putString("file_absolute_path", absolutePath);
        builder.putString("source_storage_path", input.data.getString("sourceStoragePath"));
        builder.putString("dest_storage_path", input.data.getString("destStoragePath"));
        builder.putInt("current_file", currentFile);
        builder.putInt("total_files", totalFiles);
        worker.setProgressAsync(builder.build());
    }

    @Override
    public void onChanged(Object value) {
        BottomEditMenuDialogFragment dialog = (BottomEditMenuDialogFragment) first;
        BottomEditMenuDialogFragment.Operation operation = (BottomEditMenuDialogFragment.Operation) second;
        WorkInfo info = (WorkInfo) value;
        BottomEditMenuDialogFragment.Operation deleteShare = BottomEditMenuDialogFragment.Operation.DELETE_SHARE;
        BottomEditMenuDialogFragment.Operation delete = BottomEditMenuDialogFragment.Operation.DELETE;
        BottomEditMenuDialogFragment.Operation pull = BottomEditMenuDialogFragment.Operation.PULL;
        // CANCELLED is handled like SUCCEEDED: the dialog shows done, records the pulled file id
        // and dismisses. The id is null when the output has no "pulled_file_id".
        if (info.getState() == WorkInfo.State.SUCCEEDED || info.getState() == WorkInfo.State.CANCELLED) {
            dialog.statusText.setText(R.string.operation_done_label);
            String pulledFileId = info.getOutputData().getString("pulled_file_id");
            BrowserFragment.lastOperationResult = new BrowserFragment.OperationResult(pulledFileId);
            SnapshotForegroundService.refreshRequested = true;
            if (operation == pull) {
                // The lifecycle activity is null once the dialog is detached. When present, it
                // must be an MCPEMainActivity.
                FragmentActivity lifecycleActivity = dialog.getLifecycleActivity();
                if (lifecycleActivity != null) {
                    MCPEMainActivity activity = (MCPEMainActivity) lifecycleActivity;
                    activity.showMessage(activity.getText(R.string.warning_close_minecraft_shorter_message));
                }
            }
            dialog.dismiss();
        } else if (info.getState() == WorkInfo.State.BLOCKED) {
            dialog.statusText.setText(R.string.operation_waiting_label);
        } else if (info.getState() == WorkInfo.State.RUNNING) {
            if (operation == delete) {
                dialog.statusText.setText(R.string.operation_removing_label);
            } else if (operation == pull) {
                dialog.statusText.setText(R.string.operation_downloading_label);
                // -1 means no progress has been published yet, so the bar stays indeterminate
                // until the first value arrives.
                int progress = info.getProgress().getInt("progress", -1);
                if (progress > -1) {
                    dialog.progressBar.setIndeterminate(false);
                    dialog.progressBar.setMax(100);
                    dialog.progressBar.setProgress(progress);
                }
            } else if (operation == deleteShare) {
                dialog.statusText.setText(R.string.operation_deleting_share_label);
            }
        } else if (info.getState() == WorkInfo.State.FAILED) {
            // On failure the dialog stays open with an error text, and the recorded result carries
            // a null id. ENQUEUED and other states change nothing.
            dialog.progressBar.setVisibility(View.INVISIBLE);
            if (operation == delete) {
                dialog.statusText.setText(R.string.operation_delete_error_label);
            } else if (operation == pull) {
                dialog.statusText.setText(R.string.operation_download_error_label);
            } else if (operation == deleteShare) {
                dialog.statusText.setText(R.string.operation_delete_share_error_label);
            }
            BrowserFragment.lastOperationResult = new BrowserFragment.OperationResult(null);
        }
    }

    // ==================== Activity result ====================

    @Override
    public void b(Object output) {
        // Built by the (ContentResolver, ComponentActivity) constructor, tag 11. Any value of b
        // other than -1 reports false to the pending callback.
        ContentResolver resolver = (ContentResolver) first;
        ComponentActivity activity = (ComponentActivity) second;
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) output;
        StorageLocation.StorageLocationCallback callback;
        if (result.b == -1) {
            Intent data = result.c;
            if (data == null || data.getData() == null) {
                // Returning here skips the reset at the end, so pendingCallback stays set and
                // receives no result for this launch.
                return;
            }
            Uri docUri = result.c.getData();
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // The persistable read and write grant is taken before checking the location, so it is
            // held even when checkLocation reports false.
            resolver.takePersistableUriPermission(docUri, takeFlags);
            callback = StorageAccess.pendingCallback;
            if (callback != null) {
                boolean resultValue = StorageAccess.checkLocation(activity, docUri);
                callback.onResult(resultValue);
            }
        } else {
            callback = StorageAccess.pendingCallback;
            if (callback != null) {
                callback.onResult(false);
            }
        }
        // Cleared after every delivered result so a later launch cannot reach a callback left from
        // an earlier one.
        StorageAccess.pendingCallback = null;
    }

    // ==================== Room statements ====================

    @Override
    public Object apply(Object t) {
        switch (tag) {
            case 0 -> {
                String sql = (String) first;
                Object[] bindArgs = (Object[]) second;
                ((l1.a_2) t).n(sql, bindArgs);
                return null;
            }
            default -> {
                // Bind indices start at 1, so list element 0 goes to index 1. Values other than
                // null, Long, Double, String and byte[] are skipped and leave their index unbound.
                androidx.room.a_2.b_2 source = (androidx.room.a_2.b_2) first;
                o.a_2 function = (o.a_2) second;
                l1.c_2 statement = ((l1.a_2) t).h(source.b);
                for (int i = 0; i < source.c.size(); i++) {
                    int bindIndex = i + 1;
                    Object value = source.c.get(i);
                    if (value == null) {
                        statement.t(bindIndex);
                    } else if (value instanceof Long) {
                        statement.l(bindIndex, (Long) value);
                    } else if (value instanceof Double) {
                        statement.i(bindIndex, (Double) value);
                    } else if (value instanceof String) {
                        statement.f(bindIndex, (String) value);
                    } else if (value instanceof byte[]) {
                        statement.p(bindIndex, (byte[]) value);
                    }
                }
                return function.apply(statement);
            }
        }
    }

    // ==================== Task callbacks ====================

    @Override
    public void onComplete(Task task) {
        // Tags 21, 22 and 25 land here; 25 uses the default branch.
        switch (tag) {
            case 21 -> {
                m3.b_2 handler = (g3.a_2) second;
                String email = (String) first;
                d3.d_2 response;
                if (task.isSuccessful()) {
                    String providerId = (String) task.getResult();
                    response = d3.d_2.c(new d3.e_2(providerId, email, null, null, null, null));
                } else {
                    response = d3.d_2.a(task.getException());
                }
                handler.f.l(response);
            }
            case 22 -> {
                m3.b_2 handler = (n3.d_2) second;
                String link = (String) first;
                // Always a failure response, even when the task succeeds: a non-empty link gives
                // code 10, an empty one code 9, and an unsuccessful task code 7.
                d3.d_2 response = d3.d_2.a(task.isSuccessful()
                        ? !TextUtils.isEmpty(link) ? new FirebaseUiException(10) : new FirebaseUiException(9)
                        : new FirebaseUiException(7));
                handler.f.l(response);
            }
            default -> {
                m3.b_2 handler = (n3.f_2) second;
                String link = (String) first;
                d3.d_2 response = task.isSuccessful() ? d3.d_2.c(link) : d3.d_2.a(task.getException());
                handler.f.l(response);
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        switch (tag) {
            case 2 -> {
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
                    // A new listener replaces the previous one on each success, so repeated calls
                    // do not stack handlers.
                    alert.findViewById(R.id.bottom_alert_dismiss_button).setOnClickListener(new HideViewListener(alert));
                } else {
                    alert.setVisibility(View.GONE);
                }
            }
            case 6 -> {
                BackupScheduler.FileNodeCallback callback = (BackupScheduler.FileNodeCallback) first;
                FileNode target = (FileNode) second;
                DirListing listing = (DirListing) result;
                // A null callback skips the search. onFileReady runs once per node whose id
                // matches, so it can run more than once, or never when nothing matches.
                if (callback != null) {
                    boolean local = target.local;
                    GFileDirList dirList = listing.dirList;
                    // target.local decides whether the local or the remote list of the fresh
                    // listing is searched.
                    for (FileNode node : local ? dirList.getLocalFiles() : dirList.getRemoteFiles()) {
                        if (node.id.equals(target.id)) {
                            callback.onFileReady(node);
                        }
                    }
                }
            }
            case 17 -> {
                KickoffActivity activity = (KickoffActivity) first;
                Bundle savedInstanceState = (Bundle) second;
                // The sign-in flow starts only on first creation. When the activity is restored
                // from saved state, nothing here runs.
                if (savedInstanceState == null) {
                    e3.l_2 signInHandler = activity.g;
                    if (!TextUtils.isEmpty(((d3.b_2) signInHandler.e).i)) {
                        d3.d_2<c3.c_2> response = d3.d_2.a(new IntentRequiredException(f3.c_2.q(signInHandler.c,
                                EmailLinkCatcherActivity.class, signInHandler.e), 106));
                        signInHandler.f.l(response);
                    } else {
                        // A pending auth result takes precedence over the credential request. Its
                        // success and failure are both handed to e3.k_2 with different modes.
                        Task pendingAuthResult = signInHandler.h.getPendingAuthResult();
                        if (pendingAuthResult != null) {
                            pendingAuthResult.addOnSuccessListener(new e3.k_2(signInHandler, 0))
                                    .addOnFailureListener(new e3.k_2(signInHandler, 1));
                        } else {
                            boolean passwordSupported = j3.h_2.d(((d3.b_2) signInHandler.e).c, "password") != null;
                            ArrayList accountTypes = new ArrayList<>();
                            for (c3.b_2.b_3 config : ((d3.b_2) signInHandler.e).c) {
                                String providerId = config.b;
                                if (providerId.equals("google.com")) {
                                    accountTypes.add(j3.h_2.f(providerId));
                                }
                            }
                            boolean hasCredentialTypes = passwordSupported || accountTypes.size() > 0;
                            // The credential request is made only when the flag k is set and
                            // either password or "google.com" is configured. Otherwise k() on the
                            // handler is called directly.
                            if (((d3.b_2) signInHandler.e).k && hasCredentialTypes) {
                                d3.d_2<c3.c_2> response = d3.d_2.b();
                                signInHandler.f.l(response);
                                i3.b_2.a(signInHandler.c)
                                        .request(new CredentialRequest.Builder()
                                                .setPasswordLoginSupported(passwordSupported)
                                                .setAccountTypes((String[]) accountTypes
                                                        .toArray(new String[accountTypes.size()]))
                                                .build())
                                        .addOnCompleteListener(new e3.k_2(signInHandler, 2));
                            } else {
                                signInHandler.k();
                            }
                        }
                    }
                }
            }
            case 19 -> ((e3.l_2) first).h((c3.c_2) second, (AuthResult) result);
            case 23 -> {
                n3.d_2 handler = (n3.d_2) first;
                j3.c_2 persistence = (j3.c_2) second;
                AuthResult authResult = (AuthResult) result;
                persistence.a(handler.c);
                FirebaseUser user = authResult.getUser();
                String email = user.getEmail();
                String displayName = user.getDisplayName();
                Uri photoUri = user.getPhotoUrl();
                d3.e_2 userData = new d3.e_2("emailLink", email, null, displayName, photoUri, null);
                if (c3.b_2.e.contains("emailLink") && TextUtils.isEmpty(null)) {
                    throw new IllegalStateException("Token cannot be null when using a non-email provider.");
                }
                handler.h(new c3.c_2(userData, null, null, false, null, null), authResult);
            }
            case 24 -> ((n3.e_2) first).h((c3.c_2) second, (AuthResult) result);
            case 27 -> ((n3.i_2) first).h((c3.c_2) second, (AuthResult) result);
            case 28 -> {
                m3.e_2 handler = (o3.c_2) first;
                AuthCredential credential = (AuthCredential) second;
                handler.g(credential);
            }
            default -> ((p3.a_2) first).h((c3.c_2) second, (AuthResult) result);
        }
    }

    @Override
    public Object then(Task task) throws Exception {
        switch (tag) {
            case 5 -> {
                BackupScheduler outer = (BackupScheduler) first;
                Callable initializer = (Callable) second;
                // Returns the task created by Tasks.call, so the continuation chain waits for the
                // initializer on the provider's executor.
                return Tasks.call(outer.contextProvider.executor, initializer);
            }
            case 7 -> {
                BackupScheduler.ContextProvider self = (BackupScheduler.ContextProvider) first;
                Task nextProcedure = (Task) second;
                GFileDirList liveContext = (GFileDirList) task.getResult();
                // getResult on an unfinished task throws IllegalStateException, so nextProcedure
                // must already be complete when this continuation runs.
                Collection existingNodes = (Collection) nextProcedure.getResult();
                Task result;
                // If either listing is null, the chain fails with a generic exception instead of
                // merging.
                if (liveContext != null && existingNodes != null) {
                    BackupScheduler owner = self.owner;
                    MergeTask initializer = new MergeTask(BackupScheduler.ensureContext(owner, owner.context),
                            liveContext, existingNodes);
                    result = Tasks.call(self.executor, initializer);
                } else {
                    result = Tasks.forException(new Exception("Error processing request"));
                }
                return result;
            }
            default -> {
                AuthCredential authCredential = (AuthCredential) first;
                c3.c_2 response = (c3.c_2) second;
                // getResult(Exception.class) rethrows the task's own exception as is, so a failed
                // sign-in fails this continuation with the same exception.
                AuthResult authResult = (AuthResult) task.getResult(Exception.class);
                // With no credential to link, the sign-in result passes through unchanged.
                // Otherwise the user is linked and merged, and a failed link is logged under
                // "WBPasswordHandler".
                return authCredential == null ? Tasks.forResult(authResult)
                        : authResult.getUser()
                                .linkWithCredential(authCredential)
                                .continueWithTask(new com.firebase.ui.auth.data.remote.b_2(response))
                                .addOnFailureListener(new h_2("WBPasswordHandler", "linkWithCredential+merge failed."));
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (tag) {
            case 18 -> {
                m3.b_2 handler = (e3.g_2) first;
                OAuthProvider oAuthProvider = (OAuthProvider) second;
                d3.d_2 response;
                if (e instanceof FirebaseAuthException) {
                    FirebaseAuthError authError = FirebaseAuthError.a((FirebaseAuthException) e);
                    // A collision becomes code 13 carrying provider id, email and updated
                    // credential, which lets the receiver continue with that credential.
                    if (e instanceof FirebaseAuthUserCollisionException) {
                        FirebaseAuthUserCollisionException collisionException = (FirebaseAuthUserCollisionException) e;
                        response = d3.d_2.a(new FirebaseUiUserCollisionException(13, "Recoverable error.",
                                oAuthProvider.getProviderId(), collisionException.getEmail(),
                                collisionException.getUpdatedCredential()));
                    } else {
                        // A cancelled web sign-in is reported as a user cancellation rather than
                        // as an auth error.
                        if (authError == FirebaseAuthError.ERROR_WEB_CONTEXT_CANCELED) {
                            e = new UserCancellationException();
                        }
                        response = d3.d_2.a(e);
                    }
                } else {
                    response = d3.d_2.a(e);
                }
                handler.f.l(response);
            }
            default -> {
                e3.l_2 signInHandler = (e3.l_2) first;
                Credential credential = (Credential) second;
                // Only invalid-user and invalid-credential failures delete the saved credential.
                // k() on the handler runs after any failure.
                if (e instanceof FirebaseAuthInvalidUserException
                        || e instanceof FirebaseAuthInvalidCredentialsException) {
                    i3.b_2.a(signInHandler.c).delete(credential);
                }
                signInHandler.k();
            }
        }
    }

    // ==================== Constructors ====================

    public CallbackDispatcher(ContentResolver resolver, ComponentActivity activity) {
        // Each constructor fixes one tag, and the switching methods branch on it.
        tag = 11;
        first = resolver;
        second = activity;
    }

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

    public CallbackDispatcher(MCPEMainActivity activity, BCFilesystem filesystem) {
        tag = 2;
        first = activity;
        second = filesystem;
    }

    public CallbackDispatcher(BackupExecutor executor, BackupExecutor.RemoteFileInput input) {
        tag = 4;
        first = executor;
        second = input;
    }

    public CallbackDispatcher(CopyFileExecutor executor, CopyFileExecutor.CopyInput input) {
        tag = 8;
        first = executor;
        second = input;
    }

    public CallbackDispatcher(BackupScheduler.FileNodeCallback callback, FileNode fileNode) {
        tag = 6;
        first = callback;
        second = fileNode;
    }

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

    public CallbackDispatcher(PullTask task, FileNode fileNode) {
        tag = 9;
        first = task;
        second = fileNode;
    }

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

    public CallbackDispatcher(BrowserFragment fragment, SwipeRefreshLayout refreshLayout) {
        tag = 13;
        first = fragment;
        second = refreshLayout;
    }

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

    public CallbackDispatcher(AuthCredential credential, c3.c_2 response) {
        tag = 26;
        first = credential;
        second = response;
    }

    public CallbackDispatcher(e3.g_2 handler, OAuthProvider provider) {
        tag = 18;
        first = handler;
        second = provider;
    }

    public CallbackDispatcher(e3.l_2 handler, c3.c_2 response) {
        tag = 19;
        first = handler;
        second = response;
    }

    public CallbackDispatcher(e3.l_2 handler, Credential credential) {
        tag = 20;
        first = handler;
        second = credential;
    }

    /**
     * The String-taking constructors store the value in first and the handler in second, reversed
     * from the others; onComplete casts to match this order.
     */
    public CallbackDispatcher(g3.a_2 handler, String value) {
        tag = 21;
        second = handler;
        first = value;
    }

    public CallbackDispatcher(BillingManager manager, BillingManager.UpdatesListener listener) {
        tag = 10;
        first = manager;
        second = listener;
    }

    public CallbackDispatcher(n3.d_2 handler, j3.c_2 persistence) {
        tag = 23;
        first = handler;
        second = persistence;
    }

    public CallbackDispatcher(n3.d_2 handler, String value) {
        tag = 22;
        second = handler;
        first = value;
    }

    public CallbackDispatcher(n3.e_2 handler, c3.c_2 response) {
        tag = 24;
        first = handler;
        second = response;
    }

    public CallbackDispatcher(n3.f_2 handler, String value) {
        tag = 25;
        second = handler;
        first = value;
    }

    public CallbackDispatcher(n3.i_2 handler, c3.c_2 response) {
        tag = 27;
        first = handler;
        second = response;
    }

    public CallbackDispatcher(o3.c_2 handler, AuthCredential credential) {
        tag = 28;
        first = handler;
        second = credential;
    }

    public CallbackDispatcher(p3.a_2 handler, c3.c_2 response) {
        tag = 29;
        first = handler;
        second = response;
    }
}
