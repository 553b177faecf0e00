package app.dispatch;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkManager;

import app.backup.ui.BackupFragment;
import app.backup.ui.PreferenceHelper;
import app.browser.listeners.StorageBrowserCallbacks;
import app.feedback.EmailDialogFragment;
import app.share.dialog.ImageResultCallback;
import app.signin.PreparationFragment;
import app.signin.SignInLauncher;
import app.signin.SignedInSetup;
import app.storage.StorageAccessHelper;
import app.storage.dialog.StorageSwitchDialog;
import authui.ProgressTarget;
import permission.PermissionRationaleFragment;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.BackupItemViewHolder;
import com.talmedex.android.ui.browser.BrowserAdapter;
import com.talmedex.android.ui.browser.BrowserViewHolder;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.VersionDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;

/**
 * Unified callback dispatcher implementing {@code View.OnClickListener}
 * that supports 14 distinct interaction modes across various application components.
 *
 * <p>Each mode specifies a different callback target and action:
 * <ul>
 *   <li><b>Mode 0</b> — hides the target view (visibility 8)</li>
 *   <li><b>Mode 1</b> — dismisses the target snackbar</li>
 *   <li><b>Mode 2</b> — dismisses the target version dialog</li>
 *   <li><b>Mode 3</b> — forwards a backup item click to the storage browser's
 *       item click listener</li>
 *   <li><b>Mode 4</b> — dismisses the target email dialog fragment</li>
 *   <li><b>Mode 5</b> — asks for storage access via
 *       {@code activity.showPermissionRationale()} or
 *       {@code activity.permissionManager.requestPermission()}</li>
 *   <li><b>Mode 6</b> — revalidates the preparation fragment setup via
 *       {@code checkSetup()}</li>
 *   <li><b>Mode 7</b> — marks agreed_terms in prefs and registers a
 *       {@link SignInLauncher} as Firebase auth state listener</li>
 *   <li><b>Mode 8</b> — enqueues the periodic non-backup work while the fragment
 *       has a context</li>
 *   <li><b>Mode 9</b> — cancels the periodic non-backup work via
 *       {@code WorkManager.cancelAllWorkByTag}</li>
 *   <li><b>Mode 10</b> — toggles the start drawer of the activity</li>
 *   <li><b>Mode 11</b> — dismisses the image result dialog</li>
 *   <li><b>Mode 12</b> — dismisses the storage switch dialog</li>
 *   <li><b>Mode 13</b> — clears the error via {@code setError(null)}</li>
 * </ul>
 *
 * <p>The mode is chosen by the constructor used.
 */
public final class ViewClickListener implements View.OnClickListener {

    /**
     * Set only by the constructors, together with target. Each cast in onClick matches the type
     * the constructor accepted, and the constructor overload chosen at the call site decides the
     * mode.
     */
    public final int mode;
    public final Object target;

    public ViewClickListener(View view) {
        this.mode = 0;
        this.target = view;
    }

    public ViewClickListener(Snackbar snackbar) {
        this.mode = 1;
        this.target = snackbar;
    }

    public ViewClickListener(VersionDialog dialog) {
        this.mode = 2;
        this.target = dialog;
    }

    public ViewClickListener(BackupItemViewHolder holder) {
        this.mode = 3;
        this.target = holder;
    }

    public ViewClickListener(EmailDialogFragment dialog) {
        this.mode = 4;
        this.target = dialog;
    }

    public ViewClickListener(PermissionRationaleFragment fragment) {
        this.mode = 5;
        this.target = fragment;
    }

    public ViewClickListener(PreparationFragment fragment) {
        this.mode = 6;
        this.target = fragment;
    }

    public ViewClickListener(SignedInSetup setup) {
        this.mode = 7;
        this.target = setup;
    }

    public ViewClickListener(BackupFragment fragment) {
        this.mode = 8;
        this.target = fragment;
    }

    public ViewClickListener(BackupScheduler scheduler) {
        this.mode = 9;
        this.target = scheduler;
    }

    public ViewClickListener(FragmentActivity activity) {
        this.mode = 10;
        this.target = activity;
    }

    public ViewClickListener(ImageResultCallback callback) {
        this.mode = 11;
        this.target = callback;
    }

    public ViewClickListener(StorageSwitchDialog dialog) {
        this.mode = 12;
        this.target = dialog;
    }

    public ViewClickListener(ProgressTarget target) {
        this.mode = 13;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            // Hides the view given to the constructor, not the clicked view v.
            case 0 -> ((View) target).setVisibility(8);
            case 1 -> ((Snackbar) target).dismiss();
            case 2 -> {
                VersionDialog dialog = (VersionDialog) target;
                FileNode selectedNode = VersionDialog.selectedNode;
                // Allowing state loss lets the dismissal go through even after the host has saved
                // its state.
                dialog.dismissAllowingStateLoss();
            }
            case 3 -> {
                BackupItemViewHolder holder = (BackupItemViewHolder) target;
                BrowserAdapter.ClickListener callback = holder.clickListener.listener;
                ImageButton view = holder.customButton;
                FileNode node = holder.node;
                // Read at click time, so the position reflects moves since binding. It can be
                // RecyclerView.NO_POSITION while the item is being removed.
                int position = holder.getAdapterPosition();
                // Throws ClassCastException unless the holder's callback is a
                // StorageBrowserCallbacks.
                StorageBrowser browser = ((StorageBrowserCallbacks) callback).browser;
                String name = node.localName;
                Log.d("FlavorBrowser", "FileNode selected :" + name);
                BrowserViewHolder.ItemClickListener listener = browser.itemClickListener;
                // The browser may have no item listener. In that case the click is only logged.
                if (listener != null) {
                    listener.onItemClick(view, node, position);
                }
            }
            case 4 -> {
                EmailDialogFragment dialog = (EmailDialogFragment) target;
                dialog.dismissAllowingStateLoss();
            }
            case 5 -> {
                PermissionRationaleFragment fragment = (PermissionRationaleFragment) target;
                // The fragment may already be detached. Only the main activity has the rationale
                // and the permission manager used below, so other hosts do nothing.
                FragmentActivity activity = fragment.getActivity();
                if (activity != null && activity instanceof MCPEMainActivity) {
                    MCPEMainActivity mainActivity = (MCPEMainActivity) activity;
                    // From API 30, access is checked as a granted document tree instead of through
                    // a runtime permission request.
                    if (Build.VERSION.SDK_INT >= 30) {
                        BCFilesystem.Flavor flavor = BCFilesystem.getSelectedFlavor(mainActivity);
                        Context appContext = mainActivity.getApplicationContext();
                        String flavorPath = flavor.path;
                        new HashMap<>();
                        // The tree id is on primary storage, built from the flavor path with one
                        // leading slash removed. For example, "/a/b" gives "primary:a/b" and "a/b"
                        // gives the same.
                        StringBuilder treeIdBuilder = new StringBuilder("primary:");
                        String pathSegment = flavorPath.startsWith("/")
                                                     ? flavorPath.substring(1)
                                                     : flavorPath;
                        treeIdBuilder.append(pathSegment);
                        String treeId = treeIdBuilder.toString();
                        Uri authority = DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents", treeId);
                        Uri treeUri = DocumentsContract.buildTreeDocumentUri(
                                "com.android.externalstorage.documents", treeId);
                        // The rationale is shown only when the tree is not yet granted. When
                        // access is already granted, nothing happens.
                        boolean hasPermission = StorageAccessHelper.hasTreePermission(appContext, treeUri);
                        if (!hasPermission) {
                            mainActivity.showPermissionRationale();
                        }
                    } else {
                        // Below API 30 the permission is requested directly, with no rationale
                        // first.
                        mainActivity.permissionManager.request(mainActivity);
                    }
                }
            }
            case 6 -> {
                PreparationFragment fragment = (PreparationFragment) target;
                fragment.checkSetup();
            }
            case 7 -> {
                SignedInSetup setup = (SignedInSetup) target;
                // The agreement is stored before the listener is added, because Firebase calls a
                // newly added auth state listener right away with the current state.
                PreferenceHelper.putBooleanPref(setup.fragment.getContext(),
                        "agreed_terms", true);
                PreparationFragment prepFragment = setup.fragment;
                SignInLauncher listener = new SignInLauncher(prepFragment);
                FirebaseAuth.getInstance().addAuthStateListener(listener);
            }
            case 8 -> {
                BackupFragment backupFragment = (BackupFragment) target;
                // A detached fragment has no context, and then no work is enqueued.
                if (backupFragment.getContext() != null) {
                    // This string is the one mode 9 cancels by tag (and the backup tab observes).
                    // They must stay equal for the cancel to reach this work.
                    backupFragment.getFilesystem().backupManager
                            .enqueueBackup(4, 0L, "com.talmedex.android.backup.periodic_non_backup_worker");
                }
            }
            case 9 -> {
                BackupScheduler scheduler = (BackupScheduler) target;
                Context context = scheduler.context;
                WorkManager workManager = WorkManager.getInstance(context);
                // Cancels every work request carrying this tag, whichever component enqueued it.
                workManager.cancelAllWorkByTag("com.talmedex.android.backup.periodic_non_backup_worker");
            }
            case 10 -> {
                FragmentActivity activity = (FragmentActivity) target;
                // The cast requires the FragmentActivity to be the main activity, whose layout
                // holds the drawer.
                DrawerLayout drawer = ((MCPEMainActivity) activity).findViewById(R.id.drawer_layout);
                // Closes the drawer when it is open and opens it otherwise. Both directions
                // animate. When no drawer has the start gravity, opening or closing throws
                // instead of silently doing nothing.
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START, true);
                } else {
                    drawer.openDrawer(GravityCompat.START, true);
                }
            }
            // Dismisses the dialog held by the callback, even after its host has saved state.
            case 11 -> ((ImageResultCallback) target).dialog.dismissAllowingStateLoss();
            case 12 -> {
                StorageSwitchDialog dialog = (StorageSwitchDialog) target;
                // Uses dismiss(), not dismissAllowingStateLoss() as in modes 2, 4 and 11.
                dialog.dismiss();
            }
            // Passing null clears any error currently shown on the input field.
            case 13 -> ((ProgressTarget) target).inputField.setError(null);
        }
    }
}
