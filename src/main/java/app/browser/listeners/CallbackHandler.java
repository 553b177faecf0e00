package app.browser.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import app.callbacks.StatementArgs;
import labels.MergeStatusLabels;
import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.database.SharedItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.backup.remotefilesystem.MergeStatus;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.backup.sharing.ShareLinks;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.FirebaseUiUserCollisionException;
import com.firebase.ui.auth.data.model.FlowParameters;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One listener class serves several callback shapes. The constructor used sets kind and stores
 * four values. Each callback casts owner, first, second and third back to the types that
 * constructor stored, so a handler must only be registered for the callback its kind belongs to.
 * onChanged and onComplete never look at kind.
 */
public final class CallbackHandler implements OnSuccessListener, Observer, OnFailureListener, OnCompleteListener, Continuation {
    public final int kind;
    public final Object owner;
    public final Object second;
    public final Object first;
    public final Object third;

    /**
     * Reacts to sharing work state for volTarget. A null WorkInfo, or an activity that is gone or
     * finishing, is ignored so no view is touched after teardown.
     */
    @Override
    public void onChanged(Object o1) {
        BottomEditMenuDialogFragment volTarget = (BottomEditMenuDialogFragment) this.owner;
        BackupContext bc = (BackupContext) this.second;
        FileNode localNode = (FileNode) this.first;
        ItemProperties props = (ItemProperties) this.third;
        WorkInfo info = (WorkInfo) o1;
        FragmentActivity activity = volTarget.getActivity();
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing() && info != null) {
            // On success the share is shown only if the DAO has a row for this account and local
            // name. Without a row nothing changes.
            if (info.getState() == WorkInfo.State.SUCCEEDED) {
                SharedItem item = bc.getItemDao().findByBackupUidAndFilePath(bc.getVersion(), localNode.localName);
                if (item != null) {
                    props.sharedItem = item;
                    volTarget.showShareStatus(localNode, props);
                    // Runs 300 ms later, after showShareStatus has already updated the views for
                    // this item: the new link goes to the share chooser while the menu is shown.
                    volTarget.rootView.postDelayed(() -> {
                        if (volTarget.isAdded()) ShareLinks.shareItem(activity, item);
                    }, 300L);
                    volTarget.linkIconView.setVisibility(View.VISIBLE);
                    // Both refresh flags are set only after a share row was found, never on
                    // failure: the browser reloads when the menu stops.
                    BrowserFragment.selectedTarget = new BrowserFragment.PathHolder(null);
                    SnapshotForegroundService.rebuildNotification = true;
                }
            } else if (info.getState() != WorkInfo.State.CANCELLED && info.getState() != WorkInfo.State.BLOCKED
                    && info.getState() != WorkInfo.State.RUNNING && info.getState() == WorkInfo.State.FAILED) {
                // Only FAILED reaches here. ENQUEUED, RUNNING, BLOCKED and CANCELLED updates
                // change nothing. The error is null if the worker put no "exception" key, and then
                // prints as "null".
                String error = info.getOutputData().getString("exception");
                volTarget.shareCreationProgress.setVisibility(View.GONE);
                volTarget.shareButton.setEnabled(true);
                volTarget.urlText.setText(R.string.sharing_status_failed_label);
                Log.d("BottomEditMenuDialogFra", "Exception creating sharing:  " + error);
                Snackbar.make(volTarget.urlText, "Error creating share: " + error, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Kind 4, after the sign-in link send task. On success the email, anonymous user id and
     * session id are written to the FirebaseUI email-link preference file. The file and key names
     * must stay as they are. FirebaseUI's email-link handler, which the result was posted to, is
     * not in this build (sign-in is a stand-in), and nothing constructs this kind.
     */
    @Override
    public void onComplete(Task task) {
        AndroidViewModel sendHandler = (AndroidViewModel) this.owner;
        String email = (String) this.first;
        String sessionId = (String) this.second;
        String anonymousUserId = (String) this.third;
        if (task.isSuccessful()) {
            Context context = sendHandler.getApplication();
            // Throws on a null context or email before anything is written.
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(email);
            SharedPreferences.Editor editor = context.getSharedPreferences("com.firebase.ui.auth.util.data.EmailLinkPersistenceManager",
                    0).edit();
            editor.putString("com.firebase.ui.auth.data.client.email", email);
            editor.putString("com.firebase.ui.auth.data.client.auid", anonymousUserId);
            editor.putString("com.firebase.ui.auth.data.client.sid", sessionId);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    /**
     * Kind 2 is the OAuth sign-in failure. Every other kind falls to the email/password branch,
     * which reads the kind 6 fields. Both belong to FirebaseUI's sign-in handlers, which are not
     * in this build (sign-in is a stand-in): nothing constructs these kinds, and what was posted
     * to or asked of those handlers is left out.
     */
    @Override
    public void onFailure(Exception e) {
        switch (kind) {
            case 2:
                {
                    Object signInHandler = owner;
                    FirebaseAuth firebaseAuth = (FirebaseAuth) first;
                    FlowParameters flowParameters = (FlowParameters) second;
                    OAuthProvider provider = (OAuthProvider) third;
                    // Errors other than a user collision were posted as a failure directly.
                    if (e instanceof FirebaseAuthUserCollisionException) {
                        FirebaseAuthUserCollisionException collision = (FirebaseAuthUserCollisionException) e;
                        AuthCredential updatedCredential = collision.getUpdatedCredential();
                        String email = collision.getEmail();
                        // On a collision, provider lookup for the colliding email continued in a
                        // kind 3 handler, new CallbackHandler(signInHandler, provider,
                        // updatedCredential, email), whose List result reaches the default branch
                        // of onSuccess.
                    }
                    return;
                }
            default:
                {
                    Object responseHandler = owner;
                    Object operationManager = first;
                    String email = (String) second;
                    String password = (String) third;
                    // The operation manager decided whether the email credential went to the
                    // response handler. Otherwise the collision is logged and a lookup for this
                    // email continued on the handler's listeners.
                    if (e instanceof FirebaseAuthUserCollisionException) {
                        Log.w("EmailProviderResponseHa", "Got a collision error during a non-upgrade flow", e);
                    }
                    return;
                }
        }
    }

    /**
     * Kind 0 fills the edit sheet from loaded ItemProperties. Any other kind is treated as kind 3
     * and turns a provider list into a failure result, for a FirebaseUI sign-in handler that is
     * not in this build (nothing constructs kind 3).
     */
    @Override
    public void onSuccess(Object o1) {
        switch (kind) {
            case 0:
                {
                    BottomEditMenuDialogFragment volTarget = (BottomEditMenuDialogFragment) owner;
                    FileNode localNode = (FileNode) first;
                    BCFilesystem filesystem = (BCFilesystem) second;
                    Context context = (Context) third;
                    ItemProperties properties = (ItemProperties) o1;
                    // Share info is refreshed later through PropertiesCallback. The header views
                    // below are set at once without waiting for it.
                    BCApplication.instance.createFilesystem().backupManager.downloadFile(localNode,
                            new PropertiesCallback(volTarget, properties, localNode));
                    StringBuilder builder = new StringBuilder().append(properties.description);
                    boolean local = localNode.local;
                    String empty = "";
                    // Only remote nodes get the parent folder's name, e.g. description "My World"
                    // in the device folder "Pixel" gives "My World from Pixel": the name offered
                    // for a downloaded copy.
                    String subtitle = builder.append(local ? "" : " from " + filesystem.getDisplayName(localNode.parentNode)).toString();
                    volTarget.newWorldNameEdit.setText(subtitle);
                    volTarget.worldNameText.setText(properties.description);
                    volTarget.worldNameDeleteText.setText(properties.description);
                    Bitmap thumbnail2 = properties.thumbnail2;
                    if (thumbnail2 != null) {
                        volTarget.worldIconView.setImageBitmap(thumbnail2);
                    } else {
                        volTarget.worldIconView.setImageResource(R.drawable.no_world_icon);
                    }
                    // Only local nodes show a merge status label. Remote nodes get the empty
                    // string.
                    volTarget.backupStatusText.setText(localNode.local ? MergeStatusLabels.getText(context, properties.mergeStatus) : empty);
                    // This branch only shows the push button. It is not hidden here for other
                    // statuses.
                    if (properties.mergeStatus == MergeStatus.PushUpdate) {
                        volTarget.pushButton.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            default:
                {
                    Object signInHandler = owner;
                    OAuthProvider provider = (OAuthProvider) first;
                    AuthCredential credential = (AuthCredential) second;
                    String email = (String) third;
                    List providers = (List) o1;
                    Exception failure;
                    // An empty provider list fails with FirebaseUiException code 3.
                    if (providers.isEmpty()) {
                        failure = new FirebaseUiException(3,
                                "Unable to complete the linkingflow - the user is using unsupported providers.");
                    } else {
                        // If the email already uses this same provider, an anonymous-upgrade merge
                        // failure (code 5) carrying the credential was posted and the method
                        // returns. Otherwise the result is a recoverable collision, code 13.
                        if (providers.contains(provider.getProviderId())) {
                            // A null credential throws here.
                            Objects.requireNonNull(credential);
                            return;
                        }
                        failure = new FirebaseUiUserCollisionException(13, "Recoverable error.", provider.getProviderId(), email, credential);
                    }
                    Log.w("CallbackHandler", "Sign-in failure for a handler not in this build", failure);
                    return;
                }
        }
    }

    /**
     * Kind 5: the email-link persistence was cleared before the task is checked, on success and
     * failure alike; that FirebaseUI handler is not in this build, and nothing constructs this
     * kind. A failed task is returned unchanged.
     */
    @Override
    public Object then(Task task) {
        switch (kind) {
            case 5:
                {
                    Object signInHandler = owner;
                    Object persistenceManager = first;
                    AuthCredential credential = (AuthCredential) second;
                    Object response = third;
                    // On success the credential is linked to the signed-in user, and a link
                    // failure is logged under the EmailLinkSignInHandler tag.
                    return task.isSuccessful()
                            ? ((AuthResult) task.getResult()).getUser().linkWithCredential(credential)
                            .addOnFailureListener(new StatementArgs("EmailLinkSignInHandler",
                            "linkWithCredential+merge failed.")) : task;
                }
            // Every other kind is passed to ConfigFetchHandler with the two stored tasks, the date
            // and this task (kind 7 constructor).
            default:
                return ConfigFetchHandler.a((ConfigFetchHandler) owner, (Task) first, (Task) second, (Date) third, task);
        }
    }

    /**
     * Kind 1, the WorkInfo observer. second holds the BackupContext and first the node, as
     * onChanged reads them.
     */
    public CallbackHandler(BottomEditMenuDialogFragment volTarget, BackupContext bc, FileNode localNode, ItemProperties props) {
        kind = 1;
        owner = volTarget;
        this.second = bc;
        this.first = localNode;
        this.third = props;
    }

    /**
     * Kind 0, read by onSuccess case 0.
     */
    public CallbackHandler(BottomEditMenuDialogFragment volTarget, FileNode localNode, BCFilesystem filesystem, Context context) {
        kind = 0;
        owner = volTarget;
        this.first = localNode;
        this.second = filesystem;
        this.third = context;
    }

    public CallbackHandler(ConfigFetchHandler configFetchHandler, Task task, Task task2, Date date) {
        kind = 7;
        owner = configFetchHandler;
        this.first = task;
        this.second = task2;
        this.third = date;
    }

    /**
     * Kind 2, read by onFailure case 2.
     */
    public CallbackHandler(Object signInHandler, FirebaseAuth firebaseAuth, FlowParameters flowParameters, OAuthProvider oAuthProvider) {
        kind = 2;
        owner = signInHandler;
        this.first = firebaseAuth;
        this.second = flowParameters;
        this.third = oAuthProvider;
    }

    /**
     * Kind 3, read by the default branch of onSuccess.
     */
    public CallbackHandler(Object signInHandler, OAuthProvider oAuthProvider, AuthCredential authCredential, String email) {
        kind = 3;
        owner = signInHandler;
        this.first = oAuthProvider;
        this.second = authCredential;
        this.third = email;
    }

    public CallbackHandler(AndroidViewModel sendHandler, String email, String sessionId, String anonymousUserId) {
        kind = 4;
        owner = sendHandler;
        this.first = email;
        this.second = sessionId;
        this.third = anonymousUserId;
    }

    /**
     * Kind 5, read by then case 5.
     */
    public CallbackHandler(Object signInHandler, Object persistenceManager, AuthCredential authCredential, Object response) {
        kind = 5;
        owner = signInHandler;
        this.first = persistenceManager;
        this.second = authCredential;
        this.third = response;
    }

    /**
     * Kind 6, read by the default branch of onFailure.
     */
    public CallbackHandler(Object responseHandler, Object operationManager, String email, String password) {
        kind = 6;
        owner = responseHandler;
        this.first = operationManager;
        this.second = email;
        this.third = password;
    }
}
