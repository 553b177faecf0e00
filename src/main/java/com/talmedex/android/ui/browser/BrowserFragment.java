/*
 * Hosts the file browser screen: it builds the list, search header and device chips, keeps the
 * view mode in BrowserViewModel and preferences, and reloads through viewModel.load after changing
 * the path stack. onCreateView wires the adapter and two BrowserObserver instances on the view
 * model's LiveData. onStart and onStop attach and detach the adapter's work observer as a pair.
 * The started flag is set in onStart and cleared in refreshNavigation, so at most one backup is
 * enqueued per start once the load job reports pushes; edit menu and rewarded ad flows go through
 * the host MCPEMainActivity.
 */
package com.talmedex.android.ui.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backup.callbacks.MultiTaskCallback;
import app.callbacks.CallbackDispatcher;
import app.base.BaseFragment;
import app.browser.listeners.BrowserObserver;
import app.browser.listeners.DialogActionClickListener;
import app.browser.listeners.LifecycleStopObserver;
import remote.Listener;
import result.Result;
import app.backup.ui.PreferenceHelper;
import backup.task.BackupResolution;

public class BrowserFragment
extends BaseFragment implements MCPEMainActivity.BackPressHandler, Listener {
    public BrowserViewModel viewModel;
    public BrowserAdapter adapter;
    public RecyclerView recyclerView;
    public View addAllButton;
    public View searchButton, searchCancelButton;
    public EditText searchBox;
    public ViewFlipper headerFlipper;
    public View rootView;

    public TextView emptyView;

    public BrowserViewModel.DisplayMode displayMode;

    /**
     * Most recently shown edit menu, kept so showEditMenu can dismiss it before opening another.
     */
    public BottomEditMenuDialogFragment editMenuDialog;

    /**
     * Index of the first visible row saved by setTarget; it stays unchanged when the layout
     * manager is not a LinearLayoutManager.
     */
    public int firstVisiblePosition;

    /**
     * Static, so the last target set by any instance is shared by all instances and outlives the
     * fragment.
     */
    public static PathHolder selectedTarget;

    public static class PathHolder {
        public String path;

        public PathHolder(String path) {
            this.path = path;
        }
    }

    @Override
    public boolean handleBackPressed() {
        Log.d("BrowserFragment", "Do back");
        BrowserViewModel viewModel = this.viewModel;
        // Pops only while more than one entry remains, so the root entry is never removed. With
        // stack [root, A, B] the call drops B, reloads and returns true; with [root] or an empty
        // stack it returns false so the caller handles back itself.
        if(!viewModel.pathStack.isEmpty() && viewModel.pathStack.size() != 1) {
            //Pop the current folder and reload
            ArrayList<VNode> pathStack = viewModel.pathStack;
            pathStack.remove(pathStack.size() - 1);
            viewModel.load();
            return true;
        }
        return false;
    }

    /**
     * Records the target and saves the scroll position, then switches to myDevice, which clears
     * the path stack and reloads from the root.
     */
    public void setTarget(PathHolder target) {
        selectedTarget = target;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if(layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager layout = (LinearLayoutManager) layoutManager;
            firstVisiblePosition = layout.findFirstVisibleItemPosition();
        }
        setViewMode(ViewMode.myDevice);
    }

    public final void refreshNavigation() {
        // Search mode is closed first, even when the method then returns early for a missing
        // filesystem.
        setSearchMode(false);
        VNode node = viewModel.currentNode();
        ViewMode viewMode = viewModel.viewMode;

        Chip folderChip = rootView.findViewById(R.id.chip_device_folder);

        BCFilesystem filesystem = viewModel.filesystem;
        if(filesystem == null)
            return;

        // A null current node is handled like myDevice mode, with the folder chip hidden.
        if (node == null || viewMode == ViewMode.myDevice) {
            folderChip.setVisibility(View.GONE);
            //Push changes
            BackupResolution backupResolution = viewModel.loadJob;
            boolean hasPushes = backupResolution != null && backupResolution.hasPushes();
            // started is true only between onStart and the first refresh that sees pushes, so a
            // later refresh in the same start does not enqueue again; when there are no pushes the
            // flag stays set for the next refresh.
            if (started && hasPushes) {
                BCFilesystem currentFilesystem = viewModel.filesystem;
                if(currentFilesystem != null) {
                    currentFilesystem.backupManager.enqueueBackup(4, 0L, "from_browser_fragment");
                }
                started = false;
            }
        } else if(viewMode == ViewMode.allDevices) {
            // At the virtual remote root there is no folder to name, so the chip is hidden; below
            // it the chip shows the node's display name, highlighted.
            if (node.getName().equals(filesystem.backupManager.getBackupContext().config.
                    getVirtualRemoteRootFolder())) {
                folderChip.setVisibility(View.GONE);
            } else {
                folderChip.setVisibility(View.VISIBLE);
                String folderName = filesystem.getDisplayName(node);
                folderChip.setText(folderName);
                styleChip(folderChip, true);
            }
            addAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when detached or before the view model exists. Both chip listeners are set
     * again on every call and route back into this method. The mode name is stored under
     * "navigation_view_mode" so onCreateView can restore it with ViewMode.valueOf, and the path
     * stack is cleared so loading starts from the root.
     */
    public final void setViewMode(ViewMode viewMode) {
        Context context = getContext();
        if(context == null)
            return;

        if(viewModel == null)
            return;

        //Handle click events
        Chip allChip = rootView.findViewById(R.id.chip_all_devices);
        allChip.setOnClickListener(v -> setViewMode(ViewMode.allDevices));
        Chip myDeviceChip = rootView.findViewById(R.id.chip_my_device);
        myDeviceChip.setOnClickListener(v -> setViewMode(ViewMode.myDevice));

        viewModel.viewMode = viewMode;
        if (viewMode == ViewMode.allDevices) {
            // styleChip with renderText true resets every chip in the same group and then
            // highlights the chosen one.
            styleChip(allChip, true);
        } else {
            styleChip(myDeviceChip, true);
        }

        //Cache view mode
        PreferenceHelper.putStringPref(context, "navigation_view_mode",
                viewMode.name());

        //Load
        viewModel.pathStack.clear();
        viewModel.load();
    }

    /**
     * Needs a context, all search views and the adapter to be set. Flipper child 1 holds the
     * search box and child 0 holds the normal header.
     */
    public final void setSearchMode(boolean searchMode) {
        searchCancelButton.setVisibility(searchMode ? View.VISIBLE : View.GONE);
        searchButton.setVisibility(searchMode ? View.GONE : View.VISIBLE);

        InputMethodManager imeManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(searchMode) {
            headerFlipper.setDisplayedChild(1);
            //Clear current search results
            adapter.applyFilter(null);
            //Prompt to enter search terms
            searchBox.requestFocus();
            imeManager.showSoftInput(searchBox, 0);
        } else {
            //Clear and hide search box
            searchBox.setText("");
            // The setText call above fires the TextWatcher, so adapter.applyFilter runs with an
            // empty string before the filter field is nulled below.
            headerFlipper.setDisplayedChild(0);
            //Clear current search results
            BrowserAdapter adapter = this.adapter;
            // Notifies the adapter only when a filter was set, so nothing is rebound when no
            // filter was active.
            if(adapter.filter != null) {
                adapter.filter = null;
                adapter.notifyDataSetChanged();
            }
            //Hide keyboard
            searchBox.clearFocus();
            // Uses the search box's window token, right after focus is cleared from the same view.
            imeManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle args) {
        // Order matters here. The view model and its filesystem are fetched before the adapter and
        // listeners that use them, and the view mode is restored before the LiveData observers are
        // attached.
        View fragmentView = inflater.inflate(R.layout.browser_fragment, parent, false);
        rootView = fragmentView;
        viewModel = new ViewModelProvider(this).get(BrowserViewModel.class);
        emptyView = fragmentView.findViewById(R.id.empty_view);

        BCFilesystem filesystem = viewModel.filesystem;

        recyclerView = fragmentView.findViewById(R.id.recyclerView);

        addAllButton = fragmentView.findViewById(R.id.add_all_to_backup_button);
        addAllButton.setVisibility(View.GONE);
        addAllButton.setOnClickListener(new DialogActionClickListener(this, filesystem));

        //Refresh listener
        SwipeRefreshLayout swipeRefreshLayout = fragmentView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new CallbackDispatcher(this,
                swipeRefreshLayout));

        // The adapter and its item click dispatcher share the filesystem taken from the view
        // model.
        adapter = new BrowserAdapter(filesystem);
        adapter.itemClickListener = new CallbackDispatcher(this, filesystem);

        //Load cached view mode or fall back to the default one
        ViewMode defaultViewMode = ViewMode.myDevice;
        Context context = getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf throws IllegalArgumentException if the stored name matches no ViewMode constant.
        String cachedVewMode = pref.getString("navigation_view_mode", null);

        //Set view mode
        setViewMode(cachedVewMode == null ? defaultViewMode :
                ViewMode.valueOf(cachedVewMode));

        //Observe current node feed
        viewModel.nodesData.observe(getViewLifecycleOwner(),
                new BrowserObserver(this, 0));
        // Both observers use the view lifecycle owner, so they stop when the view is destroyed;
        // the second argument tells them apart, 0 for nodesData and 1 for statusData.
        viewModel.statusData.observe(getViewLifecycleOwner(),
                new BrowserObserver(this, 1));

        //Init search views
        searchButton = fragmentView.findViewById(com.google.android.material.R.id.search_button);
        searchButton.setOnClickListener(v -> setSearchMode(true));
        searchCancelButton = fragmentView.findViewById(R.id.search_cancel_button);
        searchCancelButton.setOnClickListener(v -> setSearchMode(false));
        searchBox = fragmentView.findViewById(R.id.search_box_text);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit with the whole current text, not just the changed range.
                adapter.applyFilter(searchBox.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // setSearchMode below needs headerFlipper, searchBox and both search buttons, so it runs
        // only after all of them are looked up.
        headerFlipper = fragmentView.findViewById(
                com.google.android.material.R.id.navigation_header_container);
        //Collapse search box
        setSearchMode(false);

        return fragmentView;
    }

    /**
     * Set in onStart and cleared by refreshNavigation after it enqueues a backup.
     */
    public boolean started = false;

    @Override
    public void onStart() {
        super.onStart();

        started = true;
        // Observing again after onStop; the adapter's constructor observed them at first.
        if (adapter != null && adapter.filesystem != null) {
            // Guarded by the same adapter and filesystem check as onStop, so each observeForever
            // here has a matching removeObserver there.
            adapter.immediateWorkInfo.observeForever(adapter.workObserver);
            adapter.periodicWorkInfo.observeForever(adapter.workObserver);
        }

        //Cache last open fragment
        Context context = getContext();
        if(context != null) {
            PreferenceHelper.putStringPref(context,
                    "last_opened_fragment", getClass().getSimpleName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        BrowserAdapter adapter = this.adapter;
        if(adapter != null) {
            BCFilesystem filesystem = adapter.filesystem;
            if(filesystem != null) {
                //Remove work state observer
                Observer<List<WorkInfo>> observer = adapter.workObserver;
                // observeForever has no lifecycle owner, so without this removal the LiveData
                // would keep calling the adapter's observer after the fragment stops.
                adapter.immediateWorkInfo.removeObserver(observer);
                adapter.periodicWorkInfo.removeObserver(observer);
            }
        }
    }

    /**
     * Collects every child of the target's ChipGroup, each cast to Chip. With renderText false the
     * target joins the set (the HashSet drops the duplicate), so all chips are reset and none is
     * highlighted. With renderText true every group member, the target included, is reset first
     * and the target is then highlighted. Outside a ChipGroup only the target is touched, and
     * nothing happens when detached.
     */
    public final void styleChip(Chip targetChip, boolean renderText) {
        Context context = getContext();
        if(context == null)
            return;

        ViewParent parent = targetChip.getParent();
        Set<Chip> chipSet = new HashSet<>();
        if(parent instanceof ChipGroup) {
            for(int i = 0; i < ((ChipGroup) parent).getChildCount(); i++) {
                chipSet.add((Chip) ((ChipGroup) parent).getChildAt(i));
            }
        }
        if(!renderText) {
            chipSet.add(targetChip);
        }

        //Reset others
        for(Chip chip : chipSet) {
            //Style
            int colorReseted = getResources().getColor(R.color.colorControlDeactivated);
            chip.setChipBackgroundColorResource(R.color.app_theme_window_bg_color);
            chip.setTextColor(colorReseted);

            //Icon
            chip.setChipIconTintResource(R.color.colorControlDeactivated);
        }

        //Style target with highlight
        if(renderText) {
            int colorReseted = getResources().getColor(R.color.colorTextColorDark);
            targetChip.setChipBackgroundColorResource(R.color.colorControlActivated);
            targetChip.setTextColor(colorReseted);

            targetChip.setChipIconTintResource(R.color.colorTextColorDark);
        }
    }

    /**
     * Returns quietly when detached. Only "backup_stage" events act, by showing a rewarded ad
     * whose callback carries the event on; value.message must be non-null.
     */
    @Override
    public void onItem(Result value) {
        MCPEMainActivity activity = (MCPEMainActivity) getActivity();
        if(activity == null)
            return;

        Context context = getContext();
        if(context == null)
            return;

        //Check if we have a backup stage event
        if(value.message.equals("backup_stage")) {
            activity.showRewardedAd(new MultiTaskCallback(this, value, context));
        }
    }

    /**
     * Asks the host activity to show its edit menu, and does nothing when the fragment is
     * detached.
     */
    @Override
    public void onComplete() {
        MCPEMainActivity activity = (MCPEMainActivity) getActivity();
        if(activity == null)
            return;
        activity.showEditMenu();
    }

    public final void showEditMenu(FileNode node, BottomEditMenuDialogFragment.Action action) {
        // Only one edit menu is shown at a time: a visible previous dialog is dismissed before the
        // new one replaces the field.
        if(editMenuDialog != null && editMenuDialog.isVisible()) {
            editMenuDialog.dismiss();
        }

        editMenuDialog = BottomEditMenuDialogFragment.newInstance(
                node, BrowserAdapter.AdapterType.Backups, action);
        editMenuDialog.show(getChildFragmentManager(), "edit_menu");
        // LifecycleStopObserver is registered on the new dialog's lifecycle, with this fragment
        // passed in.
        editMenuDialog.getLifecycle().addObserver(new LifecycleStopObserver(this));
    }

    /**
     * true empties the list and hides the empty view before showing the spinner; false only hides
     * the spinner and leaves the list and empty view to whatever updates them next.
     */
    public final void setLoading(boolean loading) {
        if(loading) {
            emptyView.setVisibility(View.GONE);
            adapter.setNodes(Collections.emptyList(), BrowserAdapter.AdapterType.Backups);
            rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A ViewModelProvider scoped to this fragment returns the instance already created in
        // onCreateView, so the field keeps the same view model.
        viewModel = new ViewModelProvider(this).get(BrowserViewModel.class);
    }
}
