/*
 * Builds a screen with one file browser per configured filesystem flavor, wires each browser's
 * selection, copy and folder-pick controls, and runs file copies as background work whose progress
 * is shown over the screen. onCreateView inflates the layout and fills configs with two entries,
 * so onStart, getBrowser and resetBrowsers depend on it having run first and on rootView being
 * set. onStart sets up each flavor's container, links the first browser's root changes to the
 * second, restores the saved subfolder and resumes watching any copy job already tagged.
 * enqueueCopyFiles caches the file list under a time-based key, passes that key and the paths as
 * work input, enqueues a unique request and hands its id to observeCopyWork.
 */
package com.talmedex.android.ui.browser;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talmedex.android.BCApplication;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.CopyFileExecutor;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.revision.CopyFileItem;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.storage.StorageLocation;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import cache.CacheStore;
import app.dispatch.CallbackDispatcher;
import app.dispatch.CheckedChangeHandler;
import app.browser.listeners.CopyProgressObserver;
import app.browser.listeners.DialogActionClickListener;
import app.browser.listeners.ShareCopyClickListener;
import app.browser.listeners.StorageBrowserCallbacks;
import app.browser.listeners.StoragePickClickListener;
import app.backup.ui.PreferenceHelper;
import backup.callbacks.MultiTaskCallback;
import ui.ViewUtils;

public class StorageFragment extends Fragment {

    /**
     * Per-flavor layout and behaviour settings, filled in onCreateView and cleared in onDestroy;
     * the initial capacity of 2 matches the two entries put there.
     */
    public final HashMap<BCFilesystem.Flavor, BrowserConfig> configs = new HashMap<>(2);
    public final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    public View rootView;
    public int position = 0;
    public BottomEditMenuDialogFragment editMenu;

    public StorageFragment() {
    }

    /**
     * Holds one browser's title texts, container view id, selection-bar gravity, copy button icon
     * and label resources, and two visibility switches.
     */
    public static class BrowserConfig {

        public String title, subtitle;
        public int containerId;
        public int gravity;
        public int iconRes;
        public int textRes;
        public boolean copyEnabled, showExtra;

        public BrowserConfig(String title, String subtitle, int containerId, int gravity, int iconRes, int textRes, boolean copyEnabled, boolean showExtra) {
            this.title = title;
            this.containerId = containerId;
            this.gravity = gravity;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.copyEnabled = copyEnabled;
            this.subtitle = subtitle;
            this.showExtra = showExtra;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Iterates HashMap keys, so the order in which the browsers are set up is not fixed.
        for (BCFilesystem.Flavor flavor : configs.keySet()) {

            Context context = getContext();

            // A detached fragment has no context, so that flavor's setup is skipped.
            if (context == null) continue;

            BrowserConfig config = configs.get(flavor);
            View container =  rootView.findViewById(config.containerId);
            // A container missing from the layout skips that flavor rather than throwing.
            if (container == null) continue;

            final StorageBrowser browser = container.findViewById(R.id.storage_browser);

            // Make configuration
            BrowserAdapter.SizeSpec spec = new BrowserAdapter.SizeSpec(R.color.colorPrimary, R.color.colorControlPrimary);

            browser.setOnLoadListener(new CallbackDispatcher(container));

            boolean copyEnabled = config.copyEnabled;
            boolean showExtra = config.showExtra;
            // The same filesystem instance is stored on the browser and given to the adapter, so
            // both read from it.
            BCFilesystem filesystem = browser.filesystem = new BCFilesystem(browser.getContext(), flavor);
            BrowserAdapter adapter = new BrowserAdapter(filesystem);
            adapter.spanSize = spec;
            browser.adapter = adapter;
            adapter.itemClickListener = browser.itemClickListener;
            // The same callback class is used further down with argument 1 for root changes; here
            // it gets 0.
            adapter.clickHandler = new BrowserAdapter.ClickHandler(R.drawable.pull_backup_icon_36_color, new StorageBrowserCallbacks(browser, 0));
            browser.recyclerView.setAdapter(adapter);
            // Compact layout follows copyEnabled, so only a browser that allows copying gets the
            // compact adapter.
            browser.adapter.compact = copyEnabled;

            browser.selectAllBox.setOnCheckedChangeListener(new CheckedChangeHandler(browser));

            browser.selectAllBox.setVisibility(copyEnabled ? View.VISIBLE : View.GONE);
            browser.extraView.setVisibility(showExtra ? View.VISIBLE : View.GONE);

            // Set paddings
            int topPadding = ViewUtils.dpToPx(context, 1);
            int bottomPadding = ViewUtils.dpToPx(context, 130);
            browser.recyclerView.setPadding(0, topPadding, 0, bottomPadding);

            View cancel = container.findViewById(R.id.cancel_selection);
            MaterialButton copySelected = container.findViewById(R.id.copy_to_button);
            LinearLayout bar = container.findViewById(R.id.selection_bar);

            // Both casts require the selection bar to sit directly in a CardView with FrameLayout
            // params; another layout would throw ClassCastException.
            CardView cardView = (CardView) bar.getParent();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();

            // With the values set in onCreateView, the bar goes to the bottom for the first flavor
            // and to the top for the second.
            params.gravity = config.gravity;
            cardView.updateViewLayout(bar, params);

            copySelected.setOnClickListener(new ShareCopyClickListener(this, flavor, browser));

            copySelected.setIconResource(config.iconRes);
            copySelected.setText(config.textRes);

            cancel.setOnClickListener(new DialogActionClickListener(bar, browser));

            MultiTaskCallback multiTaskCastClick = new MultiTaskCallback(this, browser, bar);

            // Fully qualified because a different CallbackDispatcher is imported from
            // app.dispatch.
            browser.setOnDeselectionListener(new app.callbacks.CallbackDispatcher(browser, bar));
            browser.setOnItemClickListener(multiTaskCastClick);

            TextView browserTitle = container.findViewById(R.id.browser_title);
            TextView browserSubtitle = container.findViewById(R.id.browser_subtitle);
            TextView path = container.findViewById(R.id.browser_path);

            browserTitle.setText(config.title);
            browserSubtitle.setText(config.subtitle);
            // Drops the leading slash and turns the rest into breadcrumbs: a path of "/a/b"
            // becomes "a/b", then "a ‣ b", shown as "/ a ‣ b".
            path.setText("/ " + flavor.path.replaceFirst("/", "").replace("/", " ‣ "));

            // Folder picker cover, hidden once the storage location is accessible
            View cover = container.findViewById(R.id.pick_folder_cover);

            // The cover's button always gets a listener; the cover itself stays visible until the
            // location reports access.
            StorageLocation location = browser.getBackupContext().getStorage();

            cover.findViewById(R.id.pick_folder_button).setOnClickListener(new StoragePickClickListener(this, location, cover, browser));

            if (location.hasAccess()) cover.setVisibility(View.GONE);
            else cover.setVisibility(View.VISIBLE);
        }

        Context context = getContext();
        // Records this class's simple name as the last opened screen.
        if (context != null) PreferenceHelper.putStringPref(context, "last_opened_fragment", getClass().getSimpleName());

        // Link both browsers
        final StorageBrowser browser1 = getBrowser(BCFilesystem.Flavors.mcpe);
        final StorageBrowser browser2 = getBrowser(BCFilesystem.Flavors.mcpe30);
        // Root changes in the first browser go to a callback bound to the second browser; the
        // second browser gets no matching listener here.
        browser1.setOnRootChangedListener(new StorageBrowserCallbacks(browser2, 1));

        // Restore saved folder
        String storedFolder = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("storage_browser_current_folder", "minecraftWorlds");
        browser1.setSubFolder(storedFolder);
        browser2.setSubFolder(storedFolder);

        // Restore copy job state
        observeCopyWork(BCApplication.instance.createFilesystem().backupManager.findWorkIdByTag("com.talmedex.android.backup.run_once_copy_files"));
    }

    /**
     * Finds the browser inside the flavor's container; throws if the flavor has no config or the
     * container is missing.
     */
    public final StorageBrowser getBrowser(BCFilesystem.Flavor flavor) {
        BrowserConfig config2 = configs.get(flavor);
        View container2 = rootView.findViewById(config2.containerId);
        return container2.findViewById(R.id.storage_browser);
    }

    /**
     * Calls refresh on every configured browser.
     */
    public final void resetBrowsers() {
        for (BCFilesystem.Flavor flavor : configs.keySet()) {
            StorageBrowser browser = getBrowser(flavor);
            browser.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.storage_fragment, container, false);
        configs.put(BCFilesystem.Flavors.mcpe, new BrowserConfig("External", "Legacy MCPE", R.id.first_browser_container, Gravity.BOTTOM, R.drawable.transfer_to_place, R.string.copy_to_caves_cliffs, true, false));
        // Only this flavor's copy switch comes from remote config, read once each time the view is
        // created.
        configs.put(BCFilesystem.Flavors.mcpe30, new BrowserConfig("External", "Caves & Cliffs II", R.id.second_browser_container, Gravity.TOP, R.drawable.backup_from_place, R.string.copy_to_external, remoteConfig.getBoolean("allow_copy_to_legacy_folder"), false));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        configs.clear();
    }

    public final void observeCopyWork(UUID workId) {
        // No job to show, so the progress cover is left as it is.
        if (workId == null) return;

        BCFilesystem filesystem = BCApplication.instance.createFilesystem();

        View cover = rootView.findViewById(R.id.progress_cover);
        ProgressBar progress = rootView.findViewById(R.id.progress_view);
        TextView progressText = rootView.findViewById(R.id.progress_text);
        TextView countText = rootView.findViewById(R.id.file_count_text);
        // The cancel button is bound to this specific work id, replacing any earlier listener.
        rootView.findViewById(R.id.cancel_button).setOnClickListener(new DialogActionClickListener(filesystem, workId));

        // The bar starts at 0 of 100, so the observer can report progress as a percentage.
        progress.setProgress(0);
        progress.setMax(100);
        ViewUtils.show(cover);

        // Observation is tied to the view lifecycle, so LiveData stops delivering when the view is
        // destroyed and sends the latest WorkInfo again once a new view observes.
        WorkManager.getInstance(filesystem.backupManager.context).getWorkInfoByIdLiveData(workId).observe(getViewLifecycleOwner(), new CopyProgressObserver(this, cover, countText, progress, progressText));
    }

    public final void enqueueCopyFiles(List<CopyFileItem> allFiles, String sourceStoragePath, String destAbsolutePath, String destStoragePath) {
        BCApplication app = BCApplication.instance;
        BCFilesystem filesystem = app.createFilesystem();

        BackupScheduler manager = filesystem.backupManager;
        Context context = manager.context;

        // Create task
        Data.Builder builder = new Data.Builder();

        // A millisecond timestamp serves as the key tying the work input to the cached JSON; a
        // value of 42 would give the cache key "file_copy_executor_data_json42".
        long dataId = System.currentTimeMillis();
        builder
                .putLong("file_copy_data_id", dataId);

        // The file list goes into the cache rather than into Data, whose size WorkManager limits;
        // only the key travels with the request.
        String json = CopyFileItem.toJsonArray(allFiles).toString();
        CacheStore.putString(manager.context, "file_copy_executor_data_json" + dataId, json);

        builder
                .putString("destAbsolutePath", destAbsolutePath)
                .putString("sourceStoragePath", sourceStoragePath)
                .putString("destStoragePath", destStoragePath);

        Data data = builder.build();

        // Retries wait 10 seconds longer on each attempt, under constraints built by
        // BackupScheduler; the tag is what onStart searches for to resume observation.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CopyFileExecutor.class)
                .addTag("com.talmedex.android.backup.run_once_copy_files")
                .setConstraints(BackupScheduler.buildConstraints(null))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build();

        // APPEND_OR_REPLACE queues this copy after any pending one under the same unique name, and
        // starts a new chain if the earlier one failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork("com.talmedex.android.backup.executor.copy_files.single", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
        // Progress is shown right away for the new request.
        observeCopyWork(request.getId());
    }
}
