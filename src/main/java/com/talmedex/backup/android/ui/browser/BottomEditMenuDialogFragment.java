/*
 * Builds a bottom-sheet action menu for one backup file node. A ViewFlipper holds the pages: child
 * 0 lists the actions, child 1 confirms a delete, child 2 is opened by the non-download branch of
 * showRevertDialog, and child 4 shows progress. Buttons are shown or hidden by browser kind and by
 * an optional list of allowed operations. Download, share creation and share deletion are enqueued
 * as WorkManager requests, and their WorkInfo LiveData is observed through the view lifecycle
 * owner. The node arrives through the static pendingNode that newInstance sets before the fragment
 * exists, and onCreateView must bind the view fields before onResume or any action method uses
 * them.
 */
package com.talmedex.backup.android.ui.browser;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talmedex.android.backup.R;
import com.talmedex.backup.android.BCApplication;
import com.talmedex.backup.android.MCPEMainActivity;
import com.talmedex.backup.android.config.BackupOptions;
import com.talmedex.backup.android.work.BackupManager;
import com.talmedex.backup.android.work.workmanager.BackupExecutor;
import com.talmedex.backup.android.work.workmanager.ShareExecutor;
import com.talmedex.backup.base.BackupContext;
import com.talmedex.backup.base.database.data.BackupData;
import com.talmedex.backup.base.database.data.SharedData;
import com.talmedex.backup.base.remotefilesystem.FileNode;
import com.talmedex.backup.base.remotefilesystem.ItemProperties;
import com.talmedex.backup.base.remotefilesystem.MergeStatus;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import common.CancelShareClickListener;
import common.DeleteShareClickListener;
import common.NextClickListener;
import common.RemoveQuestionClickListener;
import editmenu.DialogConstants;
import editmenu.DismissListener;
import editmenu.ShowListener;
import editmenu.ShareClickListener;
import editmenu.SnapshotClickListener;
import editmenu.StorageClickListener;
import editmenu.CancelDownloadClickListener;
import editmenu.SkipClickListener;
import editmenu.RestoreClickListener;
import editmenu.DownloadClickListener;
import editmenu.ConfirmDownloadClickListener;
import editmenu.PlayedOnClickListener;
import editmenu.AvailabilityCallback;
import editmenu.ShareResultObserver;
import editmenu.VersionsCallback;
import editmenu.OpenShareClickListener;
import editmenu.CreateShareClickListener;
import editmenu.ManageShareClickListener;
import editmenu.CopyClickListener;
import editmenu.CancelOperationClickListener;
import events.ActionEvent;
import events.ActionListener;
import filesystem.FileSystem;
import storage.BackupKey;
import store.ValueStore;
import workinput.WorkInputData;

public class BottomEditMenuDialogFragment extends BottomSheetDialogFragment implements ActionListener {
    /**
     * Static hand-off slot for the node being edited: newInstance writes it, and onCreateView,
     * onResume, showDeleteConfirmation and hasLocalCopy read it. It is shared by every instance,
     * so a later newInstance call replaces the node seen by any fragment still showing.
     */
    public static FileNode pendingNode;
    /**
     * Arguments captured in onCreateView; they may carry "operations" (an Integer list of
     * Operation ordinals), "menu_type" (a BrowserAdapter.AdapterType) and "action" (an Action),
     * and each may be absent.
     */
    public Bundle menuArguments;

    public TextView urlText;
    public ImageView linkIconView;
    public TextView backupStatusText;
    public TextView worldNameText;
    public TextView wordIdText;
    public TextView lastModifiedText;
    public TextView progressPctText;

    public TextView operationStatusText;

    public VersionsDialogFragment versionsFragment;

    public TextView worldNameDeleteText;

    public Button shareButton;
    public Button deleteShareButton;
    public Button pushButton;
    public View resetTickButton;
    /**
     * Node remembered by showRevertDialog; in onResume the startDownload action passes it on right
     * after showRevertDialog sets it.
     */
    public FileNode selectedNode = null;

    public ViewFlipper flipper;

    public View shareCancelButton;
    public EditText newWorldNameEdit;

    public View removeQuestionButton;
    public View createShareButton;
    public View copyToClipButton;
    public View shareCreationProgress;

    public View refreshShareText;
    public View updateShareButton;
    public View openShareButton;

    public View rootView;

    public ImageView worldIconView;

    public CircularProgressIndicator progressIndicator;

    /**
     * Ordinals of the operations allowed for this menu. When the list is non-empty, onResume shows
     * exactly the mapped buttons whose operation is listed. For example, [1, 3] leaves only PULL
     * and PUSH visible. The list is never cleared, so a recreated view appends the arguments
     * again, and the duplicates do no harm because only contains is checked.
     */
    public final ArrayList<Integer> operations = new ArrayList<>();

    /**
     * Maps each operation to its button id for the visibility filter in onResume. DELETE_SHARE has
     * no entry, so listing it changes no button. The map is rebuilt on every onCreateView.
     */
    public HashMap<Operation, Integer> operationButtonIds;

    @Override
    public final void handleAction(ActionEvent event) {
        // Returns early once the fragment is detached from its activity or context, so event
        // handling never touches a missing host.
        if (getMainActivity() == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        if ( ("share_create".equals(event.name) || "share_update".equals(event.name) || "share_install".equals(event.name)) ) {
            throw null;
        }
    }

    /**
     * The ordinals of these constants are what the "operations" list stores, so inserting or
     * reordering constants changes which buttons an existing list selects.
     */
    public enum Operation {
        DELETE,
        PULL,
        SHARE,
        PUSH,
        RESET_TICK,
        SHOW_SNAPSHOTS,
        DELETE_SHARE,
        DELETE_LOCAL,
        COPY_TO,
        COPY_REMOTE,
    }

    /**
     * Passed as the "action" argument; onResume checks it on every resume and jumps straight to
     * the matching page or step.
     */
    public enum Action {
        showVersions,
        deleteBackup,
        startDownload,
    }

    /**
     * Enqueues a ShareExecutor job with command "delete" for the node. It needs a connected
     * network and retries with a linear backoff of 10000 ms, adding 10 s on each retry. The menu
     * then switches to the progress page under DELETE_SHARE. It is static and takes the fragment
     * explicitly, and that fragment must already have its view, because observeOperation uses the
     * flipper and the view lifecycle owner.
     */
    public static void enqueueDelete(BottomEditMenuDialogFragment fragment, FileNode fileNode) {
        BackupManager manager = fragment.getBackupApp().getBackupManager();
        ShareExecutor.ShareData data = new ShareExecutor.ShareData();
        data.setCommand("delete");
        data.setFile(manager.context, fileNode);
        data.setConfigClass(manager.config.getClass());
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ShareExecutor.class)
                .addTag(manager.deleteShareTag);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        OneTimeWorkRequest request = builder.setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                .setInputData(data.build())
                .build();
        // APPEND_OR_REPLACE chains this request after any delete already pending under the same
        // unique name. If that earlier chain has failed or been cancelled, it is replaced instead,
        // so one failure does not block later deletes.
        WorkManager.getInstance(manager.context)
                .enqueueUniqueWork(manager.deleteShareWorkName, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
        UUID id = request.getId();
        fragment.observeOperation(id, Operation.DELETE_SHARE);
    }

    /**
     * Switches the share section to its "creating" state, then enqueues a ShareExecutor "create"
     * job. ShareResultObserver receives every WorkInfo update, together with the node and its item
     * properties.
     */
    public final void createShare(FileNode fileNode,
                             ItemProperties srcItemProperties
    ) {
        getBackupContext();
        // Nothing changes on screen when the host is not an attached activity.
        if (getMainActivity() == null) {
            return;
        }

        int idx = BCApplication.instance.getBackupContextHolder().index;

        // The progress is shown and the create and update buttons are disabled before the request
        // is enqueued, so another tap cannot start a second creation from this screen.
        shareCreationProgress.setVisibility(View.VISIBLE);
        urlText.setText(R.string.creating_share_url);
        linkIconView.setVisibility(View.GONE);
        createShareButton.setEnabled(false);
        updateShareButton.setEnabled(false);

        BackupManager backupMgr = getBackupApp().getBackupManager();

        ShareExecutor.ShareData data = new ShareExecutor.ShareData();
        data.setCommand("create");
        data.setFile(backupMgr.context, fileNode);
        data.setConfigClass(backupMgr.config.getClass());
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ShareExecutor.class)
                .addTag(backupMgr.createShareTag);
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        OneTimeWorkRequest request = builder.setConstraints(constraints)
                .setInputData(data.build())
                .build();
        // With REPLACE, a create request still pending under the same unique name is cancelled in
        // favour of this one. No backoff criteria are set here, so WorkManager's default backoff
        // applies.
        WorkManager.getInstance(backupMgr.context)
                .enqueueUniqueWork(backupMgr.createShareWorkName, ExistingWorkPolicy.REPLACE, request);
        UUID id = request.getId();
        // Observed with the view lifecycle owner, so updates stop once the view is destroyed. This
        // needs the view to exist when it is called.
        getBackupApp().getBackupManager().getWorkInfoLiveData(id).observe(this.getViewLifecycleOwner(),
                new ShareResultObserver(this, fileNode, srcItemProperties));
    }

    /**
     * With isDownload true, opens a non-cancelable bottom-aligned alert asking to restore this
     * version. Otherwise it only switches the flipper to child 2. Either way the node is kept in
     * selectedNode for the follow-up step.
     */
    public final void showRevertDialog(final FileNode node, boolean isDownload) {
        selectedNode = node;

        if (isDownload) {
            Context context = getContext();
            if (context != null) {
                Resources resources = context.getResources();
                Drawable drawable = h0.g_2.a(resources, R.drawable.baseline_settings_backup_restore_black_36, context.getTheme());
                // The drawable may be null; the alert then just shows no icon. When present, it is
                // tinted with the primary control colour.
                if (drawable != null) {
                    int color = resources.getColor(R.color.colorControlPrimary);
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }

                String message = "IMPORTANT: Close Minecraft before restoring this world to avoid conflicts";

                String warningMessage = "You are about to replace the current version with this one." + "\n\n";
                warningMessage = warningMessage + message;
                warningMessage += "\n";
                // The current notification flag is saved and notifications are turned off while
                // the alert is open. DismissListener receives the saved value for when the dialog
                // closes.
                boolean notificationsEnabled = BCApplication.instance.notificationsEnabled;
                BCApplication.instance.notificationsEnabled = false;
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setPositiveButton("Yes, Restore", new RestoreClickListener(this))
                        .setNegativeButton("Cancel", DialogConstants.CANCEL_LISTENER)
                        .setIcon(drawable)
                        .setTitle("Revert")
                        .setMessage(warningMessage)
                        .create();
                dialog.setOnDismissListener(new DismissListener(notificationsEnabled));

                // The window is null until the dialog has one; when present, it is sized to its
                // content and anchored to the bottom of the screen.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    window.setGravity(Gravity.BOTTOM);
                }
                dialog.show();
            }
        } else {
            flipper.setDisplayedChild(2);
        }
    }

    /**
     * Returns the application component. Its type is FileSystem, and it supplies the backup
     * manager, backup options and node property loading used throughout this menu.
     */
    public final FileSystem getBackupApp() {
        return BCApplication.instance.getAppComponent();
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Read once from the static slot; the null case dismisses the sheet, but inflation goes on
        // so a view is still returned.
        FileNode node = pendingNode;
        if (node == null) {
            // dismissAllowingStateLoss is used because this can run after the host has saved its
            // state, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }

        operationButtonIds = new HashMap<>();
        operationButtonIds.put(Operation.PULL, R.id.menu_edit_download_button);
        operationButtonIds.put(Operation.DELETE, R.id.menu_edit_remove_question_button);
        operationButtonIds.put(Operation.SHARE, R.id.menu_edit_share_button);
        operationButtonIds.put(Operation.PUSH, R.id.menu_edit_push_button);
        operationButtonIds.put(Operation.RESET_TICK, R.id.menu_reset_tick_button);
        operationButtonIds.put(Operation.SHOW_SNAPSHOTS, R.id.menu_view_snapshots_button);
        operationButtonIds.put(Operation.COPY_TO, R.id.menu_copy_to_button);
        operationButtonIds.put(Operation.DELETE_LOCAL, R.id.menu_delete_storage_button);
        operationButtonIds.put(Operation.COPY_REMOTE, R.id.menu_remote_copy_button);

        rootView = inflater.inflate(R.layout.bottom_edit_menu_dialog_browser, container, false);

        menuArguments = getArguments();
        if (menuArguments != null) {
            // The incoming ordinals are appended to any already held.
            ArrayList<Integer> input = menuArguments.getIntegerArrayList("operations");
            if (input != null) {
                operations.addAll(input);
            }
        }

        removeQuestionButton = rootView.findViewById(R.id.menu_edit_remove_question_button);
        removeQuestionButton.setOnClickListener(new RemoveQuestionClickListener(this, 1));

        rootView.findViewById(R.id.menu_remote_copy_button).
                setOnClickListener(new RemoteCopyClickListener(this, 0));

        shareButton = rootView.findViewById(R.id.menu_edit_share_button);
        shareButton.setOnClickListener(new ShareClickListener(this, 0));
        // The share entry is shown only when a node exists and its local backup is recorded in
        // storage (see hasLocalCopy).
        shareButton.setVisibility(node != null && hasLocalCopy(node) ? View.VISIBLE : View.GONE);

        pushButton = rootView.findViewById(R.id.menu_edit_push_button);

        rootView.findViewById(R.id.menu_edit_download_button)
                .setOnClickListener(new DownloadClickListener(this, node));

        rootView.findViewById(R.id.menu_view_snapshots_button)
                .setOnClickListener(new SnapshotClickListener(this, node, 0));

        resetTickButton = rootView.findViewById(R.id.menu_reset_tick_button);

        rootView.findViewById(R.id.menu_delete_storage_button).
                setOnClickListener(new StorageClickListener(this, 0));

        flipper = rootView.findViewById(R.id.flipper);
        // The first page appears without animation; later page changes slide in from the left and
        // out to the right.
        flipper.setAnimateFirstView(false);
        flipper.setDisplayedChild(0);

        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        flipper.setInAnimation(in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
        flipper.setOutAnimation(out);

        operationStatusText = rootView.findViewById(R.id.operation_status_text);

        // The circular progress view uses the material library's id, not an app id.
        progressIndicator = rootView.findViewById(com.google.android.material.R.id.progress_circular);
        refreshShareText = rootView.findViewById(R.id.refresh_share_text);
        newWorldNameEdit = rootView.findViewById(R.id.new_world_name_edit_text);
        worldIconView = rootView.findViewById(R.id.world_icon_image_view);

        View downLoadButton = rootView.findViewById(R.id.confirm_download_button);
        downLoadButton.setOnClickListener(new ConfirmDownloadClickListener(this));
        rootView.findViewById(R.id.cancel_download_button).
                setOnClickListener(new CancelDownloadClickListener(this, 0));

        rootView.findViewById(R.id.menu_edit_cancel_button).
                setOnClickListener(new SkipClickListener(this, 0));

        progressPctText = rootView.findViewById(R.id.progress_pct_text);
        progressPctText.setText("");

        backupStatusText = rootView.findViewById(R.id.backup_status_text);
        worldNameText = rootView.findViewById(R.id.world_name_text_view);
        wordIdText = rootView.findViewById(R.id.word_id_text);
        lastModifiedText = rootView.findViewById(R.id.last_modified_text);
        worldNameDeleteText = rootView.findViewById(R.id.world_name_delete_text_view);

        shareCreationProgress = rootView.findViewById(R.id.share_creation_progress);
        urlText = rootView.findViewById(R.id.url_text);
        linkIconView = rootView.findViewById(R.id.link_icon_view);
        deleteShareButton = rootView.findViewById(R.id.delete_share_button);
        createShareButton = rootView.findViewById(R.id.create_share_button);
        updateShareButton = rootView.findViewById(R.id.update_share_button);
        openShareButton = rootView.findViewById(R.id.open_share_button);
        copyToClipButton = rootView.findViewById(R.id.copy_to_clip_button);
        shareCancelButton = rootView.findViewById(R.id.menu_share_cancel_button);

        // The browser kind from the arguments picks which buttons start visible; a missing kind
        // keeps the layout defaults.
        if (node == null) {
            dismissAllowingStateLoss();
        } else {
            Bundle arguments = menuArguments;
            BrowserAdapter.AdapterType adapterType = null;
            if (arguments != null) {
                adapterType = (BrowserAdapter.AdapterType) arguments.getSerializable("menu_type");
            }

            if (adapterType != null) {
                // Snapshots: only download stays available, while the snapshot, remove and
                // remote-copy buttons are hidden.
                if (adapterType == BrowserAdapter.AdapterType.Snapshots) {
                    View view = rootView.findViewById(R.id.menu_view_snapshots_button);
                    view.setVisibility(View.GONE);
                    view = rootView.findViewById(R.id.menu_edit_download_button);
                    view.setVisibility(View.VISIBLE);
                    view = rootView.findViewById(R.id.menu_edit_remove_question_button);
                    view.setVisibility(View.GONE);
                    view = rootView.findViewById(R.id.menu_remote_copy_button);
                    view.setVisibility(View.GONE);
                } else if (adapterType == BrowserAdapter.AdapterType.Backups) {
                    View view = rootView.findViewById(R.id.menu_view_snapshots_button);
                    view.setVisibility(View.VISIBLE);
                    view = rootView.findViewById(R.id.menu_edit_download_button);
                    view.setVisibility(View.VISIBLE);
                    // This overrides the line above: in the Backups list, download is shown only
                    // when the node has a remote file uid.
                    rootView.findViewById(R.id.menu_edit_download_button).
                            setVisibility(node.getRemoteFileUid() != null ? View.VISIBLE: View.GONE);
                    view = rootView.findViewById(R.id.menu_edit_remove_question_button);
                    view.setVisibility(View.VISIBLE);
                    view = rootView.findViewById(R.id.menu_remote_copy_button);
                    view.setVisibility(View.VISIBLE);
                } else if (adapterType == BrowserAdapter.AdapterType.Storage) {
                    backupStatusText.setVisibility(View.GONE);
                    wordIdText.setVisibility(View.GONE);
                    lastModifiedText.setVisibility(View.GONE);
                    operations.add(Operation.DELETE_LOCAL.ordinal());
                    View view = rootView.findViewById(R.id.word_id_label);
                    view.setVisibility(View.GONE);
                }
            }
        }

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();

        FileNode node = pendingNode;
        Context context = getContext();
        // With no context or no node there is nothing to show, so the sheet closes; the action
        // step below still checks the node separately.
        if (context == null || node == null) {
            dismissAllowingStateLoss();
        } else {
            BackupContext backupContext = getBackupContext();
            FileSystem filesystem = getBackupApp();

            // The last-played time is looked up by the node's local name in the local backup
            // folder. It is shown with the pattern weekday, day, month, year and 24-hour time, in
            // the default locale and time zone.
            long lastPlayed = backupContext.getStorage().getLastPlayed(new BackupKey(backupContext.getLocalBackupFolder(), node.localName));
            lastModifiedText.setText(getString(R.string.bottom_menu_last_played_label,
                    new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss").format(new Date(lastPlayed))));

            wordIdText.setText(node.localName);

            pushButton.setOnClickListener(new PlayedOnClickListener(this, filesystem));

            // Item properties load asynchronously; AvailabilityCallback gets the result together
            // with the node, component and context.
            filesystem.loadProperties(node).observe(new AvailabilityCallback(this, node, filesystem, context));

            // This only ever shows the remove button for local nodes; it never hides it.
            if (node.isLocal()) {
                removeQuestionButton.setVisibility(View.VISIBLE);
            }

            // This filter runs after the per-kind layout from onCreateView and overrides it. An
            // empty list leaves that layout untouched.
            if (!operations.isEmpty()) {
                for (Map.Entry<Operation, Integer> entry : operationButtonIds.entrySet()) {
                    View v;
                    int visibility;
                    if (operations.contains(entry.getKey().ordinal())) {
                        v = rootView.findViewById(entry.getValue());
                        visibility = View.VISIBLE;
                    } else {
                        v = rootView.findViewById(entry.getValue());
                        visibility = View.GONE;
                    }
                    v.setVisibility(visibility);
                }
            }
        }

        // The requested action runs on every resume, not only the first.
        Action action = null;
        if (menuArguments != null) {
            action = (Action) menuArguments.getSerializable("action");
        }
        if (node != null & action != null) {
            // Animations are dropped so the sheet lands on the target page at once; they are not
            // restored here.
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            if (action == Action.showVersions) {
                showVersionsMenu(node);
            } else if (action == Action.deleteBackup) {
                showDeleteConfirmation();
            } else if (action == Action.startDownload) {
                // Sets selectedNode and moves to flipper child 2, then starts the download of that
                // node without a rename.
                showRevertDialog(node, false);
                startDownload(selectedNode, null);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The browser's pendingReload is cleared each time this sheet starts.
        BrowserFragment.pendingReload = null;
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Context context = getActivity();
        if (context == null) {
            return;
        }

        Configuration configuration = context.getResources().getConfiguration();
        // In landscape with more than 450 dp of width, the sheet is fixed at 450 dp and full
        // height. The conversion rounds to the nearest pixel using the system display density: at
        // density 2.0, 450 × 2.0 + 0.5 = 900.5, truncated to 900 px.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            configuration.screenWidthDp > 450) {
            Window window = dialog.getWindow();
            if (window != null) {
                final float scale = Resources.getSystem().getDisplayMetrics().density;
                final int dp = 450;
                final int px = (int) (dp * scale + 0.5f);
                window.setLayout(px, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Enqueues a BackupExecutor request that downloads the node, optionally under a new name. It
     * stores the work id against the node in the database, then shows the progress page under
     * PULL.
     */
    public final void startDownload(FileNode fileNode, String renameTo) {
        FileSystem backupApp = getBackupApp();
        BackupManager manager = backupApp.getBackupManager();
        BackupOptions options = backupApp.getBackupOptions(8);
        Data.Builder inputData = new Data.Builder();
        inputData.putString("config", options.toJson());
        String remoteFile = fileNode.serialize();
        // The key is the current time in milliseconds as a string. The node itself is serialized
        // into ValueStore, and the worker finds it again through this key.
        String remoteFileKey = "" + System.currentTimeMillis();
        // The work input carries only a key under which the serialized node is stored
        ValueStore.put(remoteFileKey, remoteFile);
        inputData.putString("remote_file", remoteFileKey);
        // renameTo may be null; Data stores a null string for the key.
        inputData.putString("download_as_rename_to", renameTo);
        // Both tags are added so the request can be found by the manager's backup tag and by the
        // immediate-worker tag.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(BackupExecutor.class)
                .addTag(manager.backupTag)
                .addTag("com.example.backup.android.backup.immediate_backup_worker");
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        OneTimeWorkRequest request = builder.setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                .setInputData(inputData.build())
                .build();
        // The unique name and its conflict policy come from the manager, so this download follows
        // the same rules as the manager's other backup work.
        WorkManager.getInstance(manager.context)
                .enqueueUniqueWork(manager.backupWorkName, manager.backupWorkPolicy, request);
        UUID id = request.getId();
        WorkInputData work = new WorkInputData(id.toString(), null, 6);
        // The work id is saved with the node in a fresh backup context's database, linking the
        // node to its pending request.
        manager.createContext().database.saveWorkInputData(fileNode, work);
        observeOperation(id, Operation.PULL);
    }

    /**
     * Switches to the delete-confirmation page and sets its message by whether a local copy
     * exists. The page switch happens before the node check, so with no node the page appears but
     * its buttons are not wired.
     */
    public final void showDeleteConfirmation() {
        TextView messageText = rootView.findViewById(R.id.delete_backup_confirmation_text);
        flipper.setDisplayedChild(1);
        FileNode node = pendingNode;
        if (node == null) {
            return;
        }
        final boolean hasLocal = hasLocalCopy(node);
        messageText.setText(hasLocal ? R.string.about_to_remove_message: R.string.about_to_remove_message_no_local_copy);
        rootView.findViewById(R.id.confirm_remove_button).
                setOnClickListener(new ConfirmRemoveClickListener(this, node));
        rootView.findViewById(R.id.cancel_remove_button).
                setOnClickListener(new NextClickListener(this, 1));
    }

    /**
     * Any visible versions sheet is dismissed before a new one is shown, so only one is open at a
     * time. The node goes through VersionsDialogFragment's static pendingNode, and using the child
     * fragment manager ties the sheet to this fragment.
     */
    public final void showVersionsMenu(FileNode node) {
        if (versionsFragment != null && versionsFragment.isVisible()) {
            versionsFragment.dismiss();
        }
        Bundle args = new Bundle();
        VersionsDialogFragment.pendingNode = node;
        VersionsDialogFragment versionsFragment = new VersionsDialogFragment();
        versionsFragment.setArguments(args);
        this.versionsFragment = versionsFragment;
        versionsFragment.listener = new VersionsCallback(this);
        versionsFragment.show(getChildFragmentManager(), "versions_menu");
    }

    /**
     * The node is stored statically, not in the bundle, so it must be set before the fragment is
     * created. Type and action go into the arguments and may each be null.
     */
    public static BottomEditMenuDialogFragment newInstance(FileNode node,
                                                           BrowserAdapter.AdapterType type,
                                                           Action action) {
        Bundle args = new Bundle();
        pendingNode = node;
        args.putSerializable("menu_type", type);
        args.putSerializable("action", action);

        BottomEditMenuDialogFragment fragment = new BottomEditMenuDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class creates a BottomSheetDialog here, so the cast holds.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(ShowListener.INSTANCE);
        return dialog;
    }

    @Override
    public final void showMainScreen() {
        MCPEMainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }

        activity.showEditMenu();
    }

    /**
     * Fills in the share section from the loaded properties; null properties close the sheet. An
     * unshared node gets only the create button. A shared node gets its URL, along with open,
     * copy, delete and manage actions.
     */
    public final void updateShareSection(FileNode node, ItemProperties itemProperties) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }

        if (itemProperties == null) {
            dismissAllowingStateLoss();
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedData shared = itemProperties.sharedItem;
        // Listeners are rebound on each call, so they always capture the latest node and
        // properties.
        shareCancelButton.setOnClickListener(new CancelShareClickListener(this, 1));

        // Refresh is hidden first, so a repeat call clears an earlier refresh prompt when it no
        // longer applies.
        refreshShareText.setVisibility(View.GONE);
        createShareButton.setOnClickListener(new CreateShareClickListener(this, node, itemProperties));

        if (shared == null) {
            urlText.setText(R.string.not_shared_label);
            createShareButton.setVisibility(View.VISIBLE);
            copyToClipButton.setVisibility(View.GONE);
        } else {
            shareButton.setText(R.string.manage_sharing);
            updateShareButton.setOnClickListener(new ManageShareClickListener(this, node, itemProperties));
            openShareButton.setOnClickListener(new OpenShareClickListener(fragmentActivity, shared));
            createShareButton.setVisibility(View.GONE);
            openShareButton.setVisibility(View.VISIBLE);
            urlText.setText(shared.url);
            deleteShareButton.setVisibility(View.VISIBLE);
            copyToClipButton.setVisibility(View.VISIBLE);

            copyToClipButton.setOnClickListener(new CopyClickListener(this, context, shared, 0));
            deleteShareButton.setOnClickListener(new DeleteShareClickListener(this, node, 1));
            BackupData backupData = itemProperties.backupItem;
            // A refresh is offered only when the backup is up to date but its revision differs
            // from the shared one. For example, UpToDate with backup revision 7 and shared
            // revision 5 shows the refresh text and the update button. With revisions 5 and 5,
            // both stay hidden.
            if (itemProperties.mergeStatus == MergeStatus.UpToDate && backupData.revision != shared.sharedRevision) {
                refreshShareText.setVisibility(View.VISIBLE);
                updateShareButton.setVisibility(View.VISIBLE);
            }
        }

        // The creation spinner is hidden in both branches once the section is filled.
        shareCreationProgress.setVisibility(View.GONE);
    }

    /**
     * Returns true when storage records a backup under the given node's local name, inside the
     * local folder of pendingNode's backup context. pendingNode must be non-null, and a missing
     * backup context gives false.
     */
    public final boolean hasLocalCopy(FileNode newNode) {
        BackupContext backupContext = pendingNode.getBackupContext();
        if (backupContext == null) {
            return false;
        }
        BackupKey key = new BackupKey(backupContext.getLocalBackupFolder(), newNode.localName);
        return backupContext.getStorage().isBackedUp(key);
    }

    /**
     * Each call creates a new backup context through the manager; none is cached.
     */
    public final BackupContext getBackupContext() {
        return getBackupApp().getBackupManager().createContext();
    }

    /**
     * The host must be an MCPEMainActivity; any other activity makes the cast throw
     * ClassCastException.
     */
    public final MCPEMainActivity getMainActivity() {
        FragmentActivity a = getActivity();
        if (a == null) {
            return null;
        }
        return (MCPEMainActivity) a;
    }

    /**
     * Moves to flipper child 4, shows an indeterminate progress indicator, and passes WorkInfo
     * updates for the request to ItemFilterBase along with the operation. The cancel button is
     * bound to this request id. The view must exist, because getViewLifecycleOwner throws
     * otherwise.
     */
    @SuppressLint("SetTextI18n")
    public final void observeOperation(UUID id, Operation operation) {
        flipper.setDisplayedChild(4);
        progressIndicator.setIndeterminate(true);
        progressIndicator.setVisibility(View.VISIBLE);
        getBackupApp().
                getBackupManager().
                getWorkInfoLiveData(id).
                observe(getViewLifecycleOwner(), new ItemFilterBase(this, operation));

        rootView.findViewById(R.id.cancel_download_operation_button).
                setOnClickListener(new CancelOperationClickListener(this, id));
    }
}
