/*
 * A bottom sheet menu for one world file node, held in the static selectedNode, which newInstance
 * sets before the fragment is built. onCreateView inflates the layout, wires the buttons to
 * listener objects that receive this fragment and an integer code, and sets button visibility from
 * the "menu_type" argument and remote config flags. onResume fills in the node's details, fetches
 * its properties asynchronously, hides every button whose operation is not in the "operations"
 * list, and jumps straight to a page when an "action" argument was given. A ViewFlipper holds the
 * pages: child 0 is the main menu, and other code switches to children 1, 2 and 4. Share creation
 * checks the plan and the used quota, then either routes through a reward dialog or enqueues a
 * unique WorkManager job and observes it.
 */
package com.talmedex.android.ui.browser;

import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talmedex.android.BCApplication;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.database.BackupItem;
import com.talmedex.android.backup.database.QuotaItem;
import com.talmedex.android.backup.database.SharedItem;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.backup.remotefilesystem.MergeStatus;
import com.talmedex.android.backup.sharing.ShareExecutor;
import com.talmedex.android.filesystem.BCFilesystem;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import text.Strings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import app.browser.listeners.BottomSheetShowListener;
import app.browser.listeners.CallbackHandler;
import app.browser.listeners.DialogActionClickListener;
import app.browser.listeners.EditMenuClickListener;
import app.browser.listeners.EditMenuClickListener2;
import app.browser.listeners.FileActionClickListener;
import app.browser.listeners.RewardOrBuyDialogFragment;
import app.browser.listeners.ShareCopyClickListener;
import app.dispatch.CallbackDispatcher;
import app.dispatch.DialogActionListener;
import app.dispatch.FragmentDialogClickListener;
import androidx.core.content.res.ResourcesCompat;
import backup.callbacks.MultiTaskCallback;

import result.Result;

import remote.Listener;
import remote.PropertiesResult;

/**
 * Implements Listener so that a reward dialog can report a result through onItem, and so that
 * onComplete can reopen the menu.
 */
public class BottomEditMenuDialogFragment extends BottomSheetDialogFragment implements Listener {

    /**
     * Arguments captured in onCreateView and read again in onResume for "action"; stays null when
     * the fragment has no arguments.
     */
    public Bundle savedArguments;
    /**
     * Static, so it is shared by every instance; newInstance writes it, and onCreateView and
     * onResume read it, dismissing the sheet when it is null.
     */
    public static FileNode selectedNode;
    /**
     * Set by showRestoreConfirm before the confirmation is shown, so that listeners holding this
     * fragment can reach the node being restored.
     */
    public FileNode currentFileNode = null;
    public Button shareButton;
    /**
     * Holds Operation ordinals rather than enum values; an empty list means onResume leaves button
     * visibility as onCreateView set it.
     */
    public final ArrayList<Integer> selectedOperations = new ArrayList<>();
    public ViewFlipper flipper;
    public Button pushButton;
    public TextView operationStatusText, backupStatusText, wordIdText,
            lastModifiedText;
    public EditText newWorldNameEdit;
    public ProgressBar progressBar;
    public TextView worldNameText, worldNameDeleteText;
    public View removeQuestionButton, shareCreationProgress;
    public TextView urlText;
    public ImageView worldIconView;
    public View resetTickButton;
    public ImageView linkIconView;
    public Button deleteShareButton;
    public View createShareButton, updateShareButton, openShareButton,
            copyToClipButton, cancelShareButton, deleteStorageButton;
    /**
     * The last VersionDialog shown; showVersions dismisses it first if it is still visible, so two
     * version menus never stack.
     */
    public VersionDialog versionsMenu;
    /**
     * Filled in onCreateView with one button id per operation; DELETE_SHARE has no entry, so that
     * operation never shows or hides a view.
     */
    public HashMap<Operation, Integer> operationViewIds;
    public View refreshShareText;
    public View rootView;

    @Override
    public void onItem(Result rewardDialogItem) {
        MCPEMainActivity mainActivity = getMcpeActivity();
        if (mainActivity == null) return;
        Context context = getContext();
        if (context == null) return;
        // Only these three messages lead to a rewarded ad, and any other message is dropped;
        // "share_create" and "share_update" are the quota types that createShare passes to the
        // reward dialog.
        boolean shouldShowRewards = rewardDialogItem.message.equals("share_create")
                || rewardDialogItem.message.equals("share_update")
                || rewardDialogItem.message.equals("share_install");
        if (shouldShowRewards) {
            // The callback keeps the result and the context, so the pending share action can be
            // carried out once the ad has run.
            MultiTaskCallback callback = new MultiTaskCallback(this, rewardDialogItem, context);
            mainActivity.showRewardedAd(callback);
        }
    }

    /**
     * Needs the views from onCreateView and a live view lifecycle, because getViewLifecycleOwner
     * throws when there is no view. Passing rewardUsed as true skips the quota check entirely.
     */
    public final void createShare(final FileNode fileNode, final ItemProperties itemProperties, boolean wasAlreadyShared, boolean rewardUsed) {
        BackupContext backupContext = getFilesystem().backupManager.getBackupContext();
        MCPEMainActivity mainActivity = getMcpeActivity();
        if (mainActivity == null) return;
        // Only purchase state 1 (kept in planId) skips the quota check. Any other value counts as
        // not purchased.
        boolean fullVersionPurchased = BCApplication.instance.getRepository().planId == 1;
        // The quota applies only when all three hold: no paid plan, no reward already used, and
        // the remote flag enabled. If any one fails, the share goes straight to the work request.
        if (!fullVersionPurchased && !rewardUsed && mainActivity.remoteConfig.getBoolean("is_rewarded_ads_enabled")) {
            String quotaType = "share_create";
            String quotaTypeUpdate = "share_update";
            String[] quotaTypes = {"share_create", "share_update"};
            // The DAO is created lazily from the context's database and kept on the shared
            // BackupContext for later calls.
            if (backupContext.quotaDao == null) {
                backupContext.quotaDao = backupContext.getDatabase(backupContext.context).getSettingsDao();
            }
            // Sum up the quota already used for creating and updating shares
            Iterator<QuotaItem> iterator = backupContext.quotaDao.findByKeys(quotaTypes).iterator();
            int usedCount = 0;
            while (iterator.hasNext()) {
                usedCount += iterator.next().usedAmount;
            }
            boolean showRewardDialog = usedCount >= 1;

            if (showRewardDialog) {
                PropertiesResult params = new PropertiesResult(
                        wasAlreadyShared ? quotaTypeUpdate : quotaType, fileNode, itemProperties);
                RewardOrBuyDialogFragment.showDialog(params, getChildFragmentManager());
                return;
            }
        }
        // The page is put into a busy state before enqueuing, and both buttons are disabled so a
        // second request can't start from this page while one is running; showShareStatus hides
        // the progress view again.
        shareCreationProgress.setVisibility(View.VISIBLE);
        urlText.setText(R.string.creating_share_url);
        linkIconView.setVisibility(View.GONE);
        createShareButton.setEnabled(false);
        updateShareButton.setEnabled(false);
        BackupScheduler backupManager = getFilesystem().backupManager;
        ShareExecutor.ShareData shareData = new ShareExecutor.ShareData();
        shareData.setCommand("create");
        shareData.setFile(backupManager.getBackupContext().context, fileNode);
        shareData.setConfigClass(backupManager.config.getClass());
        // The input data carries the "create" command, the file and the config class, so the
        // worker can rebuild the backup config on its own side.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ShareExecutor.class)
                .addTag("create_shared_file_worker").setConstraints(BackupScheduler.buildConstraints(null))
                .setInputData(shareData.build()).build();
        // Unique work with REPLACE: a new create request cancels any pending or running work under
        // the same name, so at most one share creation is in flight.
        WorkManager.getInstance(backupManager.context)
                .enqueueUniqueWork("com.example.android.backup.share.create", ExistingWorkPolicy.REPLACE, workRequest);
        UUID workId = workRequest.getId();
        // Observed through the view lifecycle, so updates stop when the view is destroyed. The
        // handler receives the node and properties it needs to refresh the share page.
        getFilesystem().backupManager.getWorkInfoLiveData(workId).observe(getViewLifecycleOwner(),
                new CallbackHandler(this, backupContext, fileNode, itemProperties));
    }


    /**
     * Each call goes through createFilesystem on the application instance; several methods here
     * call it more than once.
     */
    public final BCFilesystem getFilesystem() {
        return BCApplication.instance.createFilesystem();
    }

    public final void showVersions(FileNode fileNode) {
        // Only a visible earlier menu is dismissed; a hidden one is simply replaced in the field.
        if (versionsMenu != null && versionsMenu.isVisible()) {
            versionsMenu.dismiss();
        }
        Bundle arguments = new Bundle();
        // The node travels through VersionDialog's static field, not through the empty bundle, so
        // it must be set before show.
        VersionDialog.selectedNode = fileNode;
        VersionDialog fragment = new VersionDialog();
        fragment.setArguments(arguments);
        versionsMenu = fragment;
        // Item clicks in the version list are routed back into this fragment.
        versionsMenu.itemClickListener = new CallbackDispatcher(this);
        versionsMenu.show(getChildFragmentManager(), "versions_menu");
    }

    public final void observeOperation(UUID operationId, Operation operation) {
        // Child 4 is the progress page; the bar stays indeterminate because only the work state is
        // observed here, not progress numbers.
        flipper.setDisplayedChild(4);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        // The observer is given the operation so it can tell which action finished.
        WorkManager.getInstance(getFilesystem().backupManager.context).getWorkInfoByIdLiveData(operationId).observe(
                getViewLifecycleOwner(), new app.callbacks.CallbackDispatcher(this, operation));
        // The cancel button is rebound to this particular work id each time an operation is
        // observed.
        rootView.findViewById(R.id.cancel_download_operation_button)
                .setOnClickListener(new DialogActionClickListener(this, operationId));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileNode fileNode = selectedNode;
        // Dismissal only takes effect later, so the method still inflates and returns a view; the
        // listeners below receive the null node.
        if(fileNode == null) {
            dismissAllowingStateLoss();
        }
        // Built before onResume, which iterates over it to filter buttons.
        operationViewIds = new HashMap<>();
        operationViewIds.put(Operation.PULL, R.id.menu_edit_download_button);
        operationViewIds.put(Operation.DELETE, R.id.menu_edit_remove_question_button);
        operationViewIds.put(Operation.SHARE, R.id.menu_edit_share_button);
        operationViewIds.put(Operation.PUSH, R.id.menu_edit_push_button);
        operationViewIds.put(Operation.RESET_TICK, R.id.menu_reset_tick_button);
        operationViewIds.put(Operation.SHOW_SNAPSHOTS, R.id.menu_view_snapshots_button);
        operationViewIds.put(Operation.COPY_TO, R.id.menu_copy_to_button);
        operationViewIds.put(Operation.DELETE_LOCAL, R.id.menu_delete_storage_button);


        /* Inflate the layout for the bottom edit menu */
        rootView = inflater.inflate(R.layout.bottom_edit_menu_dialog_browser, container, false);

        savedArguments = getArguments();
        if (savedArguments != null) {
            // newInstance never sets "operations", so this list fills only from other callers'
            // arguments or, later, from the Storage branch.
            ArrayList<Integer> operations = savedArguments.getIntegerArrayList("operations");
            if(operations != null) {
                selectedOperations.addAll(operations);
            }
        }

        /* Delete - Show remove confirmation */
        removeQuestionButton = rootView.findViewById(R.id.menu_edit_remove_question_button);
        // The integer picks the branch inside EditMenuClickListener; codes 0 to 7 are each used
        // once in this class.
        removeQuestionButton.setOnClickListener(new EditMenuClickListener(this, 0));
        /* Show share options for the given world */
        shareButton = rootView.findViewById(R.id.menu_edit_share_button);
        shareButton.setOnClickListener(new EditMenuClickListener(this, 2));
        /* Push updates online */
        pushButton = rootView.findViewById(R.id.menu_edit_push_button);
        /* Download world to device */
        rootView.findViewById(R.id.menu_edit_download_button)
                .setOnClickListener(new FileActionClickListener(this, fileNode, 0));
        /* View snapshots */
        rootView.findViewById(R.id.menu_view_snapshots_button)
                .setOnClickListener(new FileActionClickListener(this, fileNode, 1));
        /* Reset tick - only shown when enabled in the remote config */
        resetTickButton = rootView.findViewById(R.id.menu_reset_tick_button);
        MCPEMainActivity activity = getMcpeActivity();
        // When the flag is off or there is no activity, the button keeps its layout visibility and
        // gets no click listener.
        boolean showTickControl = activity != null && activity.remoteConfig
                .getBoolean("allow_reset_ticker");
        if(showTickControl) {
            resetTickButton.setVisibility(View.VISIBLE);
            resetTickButton.setOnClickListener(new FileActionClickListener(this, fileNode, 2));
        }
        /* Delete from storage */
        deleteStorageButton = rootView.findViewById(R.id.menu_delete_storage_button);
        deleteStorageButton.setOnClickListener(new EditMenuClickListener(this, 3));
        /* Animate between menu fragments */
        flipper = rootView.findViewById(R.id.flipper);
        // The first child appears without animation; only later page switches slide.
        flipper.setAnimateFirstView(false);
        flipper.setDisplayedChild(0);
        // Pages slide in from the left and out to the right; onResume removes both animations when
        // it jumps to an action.
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        flipper.setInAnimation(in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
        flipper.setOutAnimation(out);
        operationStatusText = rootView.findViewById(R.id.operation_status_text);
        // The progress view uses an id from the Material library's resources, not the app's own.
        progressBar = rootView.findViewById(com.google.android.material.R.id.progress_circular);
        refreshShareText = rootView.findViewById(R.id.refresh_share_text);
        newWorldNameEdit = rootView.findViewById(R.id.new_world_name_edit_text);
        worldIconView = rootView.findViewById(R.id.world_icon_image_view);
        /* Confirm download with new name */
        rootView.findViewById(R.id.confirm_download_button)
                .setOnClickListener(new EditMenuClickListener(this, 4));
        /* Cancel download */
        rootView.findViewById(R.id.cancel_download_button)
                .setOnClickListener(new EditMenuClickListener(this, 5));
        /* Cancel menu */
        rootView.findViewById(R.id.menu_edit_cancel_button)
                .setOnClickListener(new EditMenuClickListener(this, 6));
        backupStatusText = rootView.findViewById(R.id.backup_status_text);
        worldNameText = rootView.findViewById(R.id.world_name_text_view);
        wordIdText = rootView.findViewById(R.id.word_id_text);
        lastModifiedText = rootView.findViewById(R.id.last_modified_text);

        /* Remove confirmation page */
        worldNameDeleteText = rootView.findViewById(R.id.world_name_delete_text_view);

        /* Share sub menu page */
        shareCreationProgress = rootView.findViewById(R.id.share_creation_progress);
        urlText = rootView.findViewById(R.id.url_text);
        linkIconView = rootView.findViewById(R.id.link_icon_view);
        deleteShareButton = rootView.findViewById(R.id.delete_share_button);
        createShareButton = rootView.findViewById(R.id.create_share_button);
        updateShareButton = rootView.findViewById(R.id.update_share_button);
        openShareButton = rootView.findViewById(R.id.open_share_button);
        copyToClipButton = rootView.findViewById(R.id.copy_to_clip_button);
        cancelShareButton = rootView.findViewById(R.id.menu_share_cancel_button);

        rootView.findViewById(R.id.confirm_remove_button)
                .setOnClickListener(new FileActionClickListener(this, fileNode, 3));
        rootView.findViewById(R.id.cancel_remove_button)
                .setOnClickListener(new EditMenuClickListener(this, 1));

        if(fileNode == null) {
            dismissAllowingStateLoss();
        }
        else if(savedArguments != null) {
            // A missing or unknown menu type leaves every button as the layout defines it.
            BrowserAdapter.AdapterType menuType = (BrowserAdapter.AdapterType) savedArguments
                    .getSerializable("menu_type");
            if(menuType != null)
                if (menuType == BrowserAdapter.AdapterType.Snapshots) {
                    rootView.findViewById(R.id.menu_view_snapshots_button)
                            .setVisibility(View.GONE);
                    rootView.findViewById(R.id.menu_edit_download_button)
                            .setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.menu_edit_remove_question_button)
                            .setVisibility(View.GONE);
                } else if (menuType == BrowserAdapter.AdapterType.Backups) {
                    rootView.findViewById(R.id.menu_view_snapshots_button)
                            .setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.menu_edit_download_button)
                            .setVisibility(View.VISIBLE);
                    // This second call overrides the one just above: download shows only for nodes
                    // that have a remote file uid.
                    rootView.findViewById(R.id.menu_edit_download_button)
                            .setVisibility(fileNode.remoteFileUid != null ? View.VISIBLE : View.GONE);
                    rootView.findViewById(R.id.menu_edit_remove_question_button)
                            .setVisibility(View.VISIBLE);
                } else if(menuType == BrowserAdapter.AdapterType.Storage) {
                    // Storage entries hide the backup metadata and the id label, because those
                    // describe remote state.
                    backupStatusText.setVisibility(View.GONE);
                    wordIdText.setVisibility(View.GONE);
                    lastModifiedText.setVisibility(View.GONE);
                    // Adding DELETE_LOCAL makes the list non-empty, so onResume filters. With no
                    // "operations" argument the list becomes [7], and only the delete storage
                    // button stays among the mapped ones.
                    selectedOperations.add(Operation.DELETE_LOCAL.ordinal());
                    View wordIdLabel = rootView.findViewById(R.id.word_id_label);
                    wordIdLabel.setVisibility(View.GONE);
                }
        }
        // Show the share menu button only if link creation is enabled in the remote config
        FragmentActivity lifecycleActivity = getActivity();
        if (lifecycleActivity != null) {
            // The cast assumes MCPEMainActivity hosts this fragment; any other host throws
            // ClassCastException here.
            MCPEMainActivity activity1 = (MCPEMainActivity) lifecycleActivity;
            boolean shareAllowed = activity1.remoteConfig
                    .getBoolean("sharing_create_link_enabled");
            shareButton.setVisibility(shareAllowed ? View.VISIBLE : View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FileNode fileNode = selectedNode;
        Context context = getContext();
        if(context != null && fileNode != null) {
            BackupContext backupContext = getFilesystem().backupManager.getBackupContext();
            BCFilesystem filesystem = getFilesystem();
            // File.lastModified returns 0 for a missing file, which formats as the epoch; the
            // formatter uses the default locale and time zone.
            long lastModifiedTime = new File(backupContext.getLocalFolder(), fileNode.localName).lastModified();
            String humanLastModifiedTime = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss")
                    .format(new Date(lastModifiedTime));
            lastModifiedText.setText(getString(R.string.bottom_menu_last_played_label, humanLastModifiedTime));
            wordIdText.setText(fileNode.localName);
            // Listener for the push menu button
            View.OnClickListener pushClickListener = new DialogActionClickListener(this, filesystem);
            pushButton.setOnClickListener(pushClickListener);
            // Fetch properties
            filesystem.fetchItemProperties(fileNode, false).addOnSuccessListener(
                    new CallbackHandler(this, fileNode, filesystem, context));
            // Overrides the menu-type visibility for the remove button; the operation filter below
            // runs last and can override it again.
            removeQuestionButton.setVisibility(fileNode.local ? View.VISIBLE : View.GONE);
            // Only show the buttons of the given operations
            if(selectedOperations != null && !selectedOperations.isEmpty()) {
                for(Map.Entry<Operation, Integer> entry : operationViewIds.entrySet()) {
                    if(selectedOperations.contains(entry.getKey().ordinal())) {
                        rootView.findViewById(entry.getValue()).setVisibility(View.VISIBLE);
                    }
                    else {
                        rootView.findViewById(entry.getValue()).setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            dismissAllowingStateLoss();
        }
        // If the menu was opened for a particular action, go straight to it
        Action action =  savedArguments != null ?
                (Action) savedArguments.getSerializable("action") : null;
        if(fileNode != null & action != null) {
            // Disable animations
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            if(action == Action.showVersions) {
                showVersions(fileNode);
            }
            else if(action == Action.deleteSharing) {
                // Child 1 is the page the deleteSharing action opens.
                flipper.setDisplayedChild(1);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the browser's static selection as soon as the sheet starts.
        BrowserFragment.selectedTarget = null;
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Configuration configuration = activity.getResources().getConfiguration();

        // Orientation 2 is landscape; the width is capped only when the screen is wider than
        // 450dp.
        if (configuration.orientation == 2 && configuration.screenWidthDp > 450 ) {
            Window window = dialog.getWindow();
            if(window != null) {
                // Converts 450dp to pixels with rounding, using the system display metrics; at
                // density 2.0, 450 * 2.0 + 0.5 = 900.5 truncates to 900 px.
                int percentage = (int) (450 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
                window.setLayout(percentage, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Writes the static node before the fragment exists, so the node is not in the bundle and
     * won't survive process recreation; a null action means no page jump.
     */
    public static BottomEditMenuDialogFragment newInstance(FileNode fileNode, BrowserAdapter.AdapterType adapterType, Action action) {
        Bundle arguments = new Bundle();

        selectedNode = fileNode;
        arguments.putSerializable("menu_type", adapterType);
        arguments.putSerializable("action", action);

        BottomEditMenuDialogFragment fragment = new BottomEditMenuDialogFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override // Listener
    public void onComplete() {
        MCPEMainActivity mainActivity = getMcpeActivity();
        if (mainActivity == null) return;
        mainActivity.showEditMenu();
    }
    
    public final void showShareStatus(final FileNode fileNode, final ItemProperties itemProperties) {
        FragmentActivity activity = this.getActivity();

        if (activity == null) {
            return;
        }

        // Null properties close the whole sheet instead of showing an empty share page.
        boolean startupWhenShared = itemProperties == null;
        if(startupWhenShared) {
            dismissAllowingStateLoss();
            return;
        }
        final Context context = this.getContext();
        if(context == null) {
            return;
        }
        final SharedItem sharedItem = itemProperties.sharedItem;
        // Listeners are rebound on each call so they capture the latest node and properties.
        cancelShareButton.setOnClickListener(new EditMenuClickListener(this, 7));
        // Hidden first, so the refresh hint appears only when the update check below passes.
        refreshShareText.setVisibility(View.GONE);
        createShareButton.setOnClickListener(new EditMenuClickListener2(this, fileNode, itemProperties, 0));
        boolean notSharedYet = sharedItem == null;
        if (notSharedYet) {
            urlText.setText(R.string.not_shared_label);
            createShareButton.setVisibility(View.VISIBLE);
            copyToClipButton.setVisibility(View.GONE);
        } else {
            // Once a share exists, the main menu button is relabeled for managing it.
            shareButton.setText(R.string.manage_sharing);
            updateShareButton.setOnClickListener(new EditMenuClickListener2(this, fileNode, itemProperties, 1));
            openShareButton.setOnClickListener(new DialogActionClickListener(activity,
                    sharedItem));
            createShareButton.setVisibility(View.GONE);
            openShareButton.setVisibility(View.VISIBLE);
            urlText.setText(sharedItem.link);
            deleteShareButton.setVisibility(View.VISIBLE);
            copyToClipButton.setVisibility(View.VISIBLE);
            copyToClipButton.setOnClickListener(
                    new ShareCopyClickListener(this, context, sharedItem));
            deleteShareButton.setOnClickListener(new FileActionClickListener(this, fileNode, 4));
            BackupItem backupItem = itemProperties.backupItem;
            // An update is offered only when the backup is up to date but its revision differs
            // from the shared one. For example, backup revision 5 against shared revision 4 shows
            // the hint and the update button.
            boolean shouldUpdate = itemProperties.mergeStatus == MergeStatus.UpToDate
                    && backupItem.revision != sharedItem.revision;
            if(shouldUpdate) {
                refreshShareText.setVisibility(View.VISIBLE);
                updateShareButton.setVisibility(View.VISIBLE);
            }
        }
        // Ends the busy state that createShare started, whether or not a share exists.
        shareCreationProgress.setVisibility(View.GONE);
    }

    public final void showRestoreConfirm(FileNode fileNode, boolean shouldIcon) {
        // Stored before either branch, so it is set even when the method returns early for a
        // missing context.
        currentFileNode = fileNode;
        if(shouldIcon) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            // SRC_IN keeps the drawable's shape and replaces its colors with colorControlPrimary;
            // a null drawable skips tinting and gives the dialog no icon.
            Drawable icon = ResourcesCompat.getDrawable(context.getResources(),
                    2131165308, context.getTheme());
            if(icon != null)
                icon.setColorFilter(context.getResources().getColor(R.color.colorControlPrimary),
                        PorterDuff.Mode.SRC_IN);
            String message = Strings.concat(Strings.concat("You are about to replace the current version with this one.\n\n",
                    "IMPORTANT: Close Minecraft before restoring this world to avoid conflicts"), "\n");
            // Not cancelable, so the user must choose either to restore or to cancel; cancel goes
            // to the shared SHOW_NODE listener.
            Dialog dialog = new AlertDialog.Builder(context).
                    setCancelable(false).
                    setPositiveButton("Yes, Restore",
                            new FragmentDialogClickListener(this)).
                    setNegativeButton("Cancel", DialogActionListener.SHOW_NODE).
                    setIcon(icon).setTitle("Revert").setMessage(message).create();
            Window window = dialog.getWindow();
            if(window != null) {
                // The layout and gravity are set before show, so the dialog opens full width at
                // the bottom, like the sheet.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
            }
            dialog.show();
            return;
        }

        // Without the alert, the confirmation is shown in place as flipper child 2.
        flipper.setDisplayedChild(2);
    }

    /** @noinspection TypeMayBeWeakened*/
    public final MCPEMainActivity getMcpeActivity() {
        // Returns null when the fragment is detached; the cast throws if another activity type
        // hosts it.
        FragmentActivity activity = getActivity();
        if (activity == null) return null;
        return (MCPEMainActivity) activity;
    }

    /**
     * BottomSheetDialogFragment builds a BottomSheetDialog, so the cast holds; the show listener
     * is attached before the dialog is shown.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(BottomSheetShowListener.EXPANDED_SHEET);
        return dialog;
    }

    /**
     * Passed as the "action" argument to open a page directly when the menu appears.
     */
    public enum Action {
        showVersions, deleteSharing
    }

    /**
     * Stored by ordinal in "operations" and selectedOperations, so reordering these constants
     * changes which buttons saved lists select; COPY_TO is 8.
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
        COPY_TO
    }
}
