/*
 * Packs seven unrelated callbacks into one class: each constructor stores a kind and three
 * captured objects, which the interface method for that kind casts back to the constructor's
 * types. Kind 0 reports upload percentage, 1 and 2 run after a reward by creating a share or
 * adding a world as a backup, 3 handles storage browser clicks, 4 passes a sign-in task result to
 * a view model, 5 is a transport scheduling step and 6 chains Firebase Remote Config tasks. Only
 * performAction reads kind; the other methods rely on being called only on an instance built by
 * the matching constructor.
 */
package backup.callbacks;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.browser.listeners.LifecycleStopObserver;
import app.dispatch.DialogActionListener;
import app.dispatch.DialogChoiceListener;
import app.drive.transfer.ProgressListener;

import com.talmedex.android.backup.AddException;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.backup.tasks.UploadRevisionsTask;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserAdapter;
import com.talmedex.android.ui.browser.BrowserFragment;
import com.talmedex.android.ui.browser.BrowserViewHolder;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.StorageFragment;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import remote.FileNodeResult;
import remote.PropertiesResult;
import result.Result;


import reward.RewardCallback;


import authbase.OperationViewModel;
import authresult.Resource;

import java.io.File;

public final class MultiTaskCallback implements ProgressListener, RewardCallback, BrowserViewHolder.ItemClickListener, OnCompleteListener, SynchronizationGuard.CriticalSection, Continuation {
    // Selects which of the captured callbacks this instance runs.
    public final int kind;
    /**
     * Meaning depends on kind: target is the object acted on, and data and extra are its two
     * companions, exactly as the matching constructor received them.
     */
    public final Object target;
    public final Object data;
    public final Object extra;

    @Override
    public void performAction() {
        // Kind 1 takes the share branch; every other kind falls to the default branch, which
        // expects the BrowserFragment, result and context stored by the kind 2 constructor.
        switch (this.kind) {
            case 1: {
                BottomEditMenuDialogFragment fragment = (BottomEditMenuDialogFragment) this.target;
                Result action = (Result) this.data;
                Context context = (Context) this.extra;
                // The Result passed in must be a PropertiesResult here; its node, properties and
                // message feed createShare.
                PropertiesResult shareAction = (PropertiesResult) action;
                // The third argument is true only when the message is exactly "share_update", so
                // any other message, such as an empty one, passes false.
                fragment.createShare(shareAction.node, shareAction.properties, shareAction.message.equals("share_update"), true);
                new AlertDialog.Builder(context).setMessage("\ud83d\udc4f Congratulations, your sharing will be created! ")
                        .setCancelable(true).setTitle("Rewarded!").setPositiveButton("Done", DialogActionListener.SHOW_NODE).show();
                return;
            }
            default: {
                BrowserFragment fragment = (BrowserFragment) this.target;
                Result action = (Result) this.data;
                Context context = (Context) this.extra;
                FileNodeResult addAction = (FileNodeResult) action;
                try {
                    FileNode node = addAction.node;
                    BCFilesystem filesystem = fragment.viewModel.filesystem;
                    // With no filesystem on the view model no backup is added, yet the success
                    // dialog below is still shown.
                    if (filesystem != null) {
                        filesystem.backupManager.addBackup(node, false, null, true);
                    }
                    new AlertDialog.Builder(context).setMessage("\ud83d\udc4f Congratulations, your world has been added!")
                            .setCancelable(true).setTitle("Rewarded!").setPositiveButton("Done", DialogActionListener.OPEN_BROWSER).show();
                } catch (AddException e) {
                    // Shown instead of the success dialog only when addBackup throws AddException;
                    // the stack trace is then printed.
                    new AlertDialog.Builder(context).setMessage("Sorry, there was an error adding this world. Please try again later")
                            .setCancelable(true).setTitle("Problem").setNeutralButton("Done", DialogChoiceListener.SHOW_BROWSER).show();
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    @Override
    public void onItemClick(View view, VNode vNode, int n) {
        StorageFragment fragment = (StorageFragment) this.target;
        StorageBrowser browser = (StorageBrowser) this.data;
        LinearLayout selectionBar = (LinearLayout) this.extra;
        // The overflow button on a row opens that row's edit menu; a click on the selection
        // control only updates the selection bar.
        if (view.getId() == R.id.more_floating_menu_button) {
            FileNode fileNode = (FileNode) vNode;
            Fragment editMenu = fragment.editMenu;
            // A still-visible earlier menu is dismissed first, so only one edit menu is on screen
            // before fragment.editMenu is replaced.
            if (editMenu != null && editMenu.isVisible()) {
                fragment.editMenu.dismiss();
            }
            (fragment.editMenu = BottomEditMenuDialogFragment.newInstance(fileNode, BrowserAdapter.AdapterType.Storage, null))
                    .show(fragment.getChildFragmentManager(), "edit_menu");
            fragment.editMenu.getLifecycle().addObserver(new LifecycleStopObserver(fragment));
        } else if (view.getId() == R.id.file_selection) {
            // 8 and 0 are View.GONE and View.VISIBLE: the bar hides when nothing is selected and
            // shows as soon as one item is.
            selectionBar.setVisibility(browser.getSelection().isEmpty() ? 8 : 0);
        }
    }

    @Override
    public void onProgress(long l) {
        UploadRevisionsTask task = (UploadRevisionsTask) this.target;
        File file = (File) this.data;
        FileNode node = (FileNode) this.extra;
        // Multiplying by 100 in long before dividing keeps the fraction from truncating to zero:
        // 512 of 2048 bytes gives 51200 / 2048 = 25. The file must be non-empty, and the value is
        // kept in task.progressPercent before being reported for the captured node.
        task.notifyProgress(node, task.progressPercent = (int) (l * 100L / file.length()), 1);
        Log.d(UploadRevisionsTask.TAG, "MEDIA_IN_PROGRESS: " + task.progressPercent);
    }

    @Override
    public void onComplete(Task task) {
        // Only the view model is used; the string and credential stored in data and extra are not
        // read here.
        OperationViewModel handler = (OperationViewModel) this.target;
        Resource outcome;
        // On success, the task's string result (the provider found for the captured email) is
        // passed on; the sign-in library's user model, which added the credential's name and
        // picture, has no type here. On failure, the task's exception is passed on.
        if (task.isSuccessful()) {
            String result = (String) task.getResult();
            outcome = Resource.forSuccess(result);
        } else {
            outcome = Resource.forFailure(task.getException());
        }
        handler.result.setValue(outcome);
    }

    /**
     * Kind 5: scheduler, transport context and event, held for execute.
     */
    public MultiTaskCallback(DefaultScheduler defaultScheduler, TransportContext transportContext, EventInternal eventInternal) {
        this.kind = 5;
        this.target = defaultScheduler;
        this.data = transportContext;
        this.extra = eventInternal;
    }

    /**
     * Kind 6: the Remote Config instance and two earlier tasks, forwarded by then together with
     * the finished task.
     */
    public MultiTaskCallback(FirebaseRemoteConfig firebaseRemoteConfig, Task task, Task task2) {
        this.kind = 6;
        this.target = firebaseRemoteConfig;
        this.data = task;
        this.extra = task2;
    }

    /**
     * Kind 1: read by performAction's share branch.
     */
    public MultiTaskCallback(BottomEditMenuDialogFragment bottomEditMenuDialogFragment, Result dialogAction, Context context) {
        this.kind = 1;
        this.target = bottomEditMenuDialogFragment;
        this.data = dialogAction;
        this.extra = context;
    }

    /**
     * Kind 2: read by performAction's default branch, which adds the node as a backup.
     */
    public MultiTaskCallback(BrowserFragment browserFragment, Result dialogAction, Context context) {
        this.kind = 2;
        this.target = browserFragment;
        this.data = dialogAction;
        this.extra = context;
    }

    /**
     * Kind 4: only the view model is read, by onComplete.
     */
    public MultiTaskCallback(OperationViewModel credentialHandler, String string, Credential credential) {
        this.kind = 4;
        this.target = credentialHandler;
        this.data = string;
        this.extra = credential;
    }

    /**
     * Kind 3: the storage fragment, its browser and the selection bar toggled by onItemClick.
     */
    public MultiTaskCallback(StorageFragment storageFragment, StorageBrowser storageBrowser, LinearLayout linearLayout) {
        this.kind = 3;
        this.target = storageFragment;
        this.data = storageBrowser;
        this.extra = linearLayout;
    }

    /**
     * Kind 0: the file whose length is the 100% mark and the node reported with each percentage.
     */
    public MultiTaskCallback(UploadRevisionsTask uploadRevisionsTask, File file, FileNode fileNode) {
        this.kind = 0;
        this.target = uploadRevisionsTask;
        this.data = file;
        this.extra = fileNode;
    }

    @Override
    public Object execute() {
        // The transport runtime's own scheduling step works on the scheduler's private stores,
        // which the served library keeps to itself; nothing in the app builds this kind.
        throw new UnsupportedOperationException("Scheduling step of the transport runtime: " + this.target);
    }

    @Override
    public Object then(Task task) {
        // Forwards all three captured objects and the finished task to the static g method and
        // returns its result as the continuation's value.
        return FirebaseRemoteConfig.g((FirebaseRemoteConfig)this.target, (Task)this.data, (Task)this.extra, task);
    }
}
