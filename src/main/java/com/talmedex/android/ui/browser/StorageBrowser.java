/*
 * Composite view for picking files on storage. It combines a spinner of root items, a select-all
 * checkbox, a progress bar and a RecyclerView driven by a BrowserAdapter. setSubFolder records the
 * folder, selects the matching spinner entry and calls refresh, which clears the selection and
 * starts a FolderLoadThread for that folder. Selection lives in each node's _isSelected flag on
 * the adapter's nodes list, which getSelection reads and clearSelection resets. The adapter and
 * filesystem fields are set from outside and must be in place before refresh or clearSelection
 * runs.
 */
package com.talmedex.android.ui.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.backup.BackupContext;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class StorageBrowser extends FrameLayout {

    public static final int DEFAULT_POSITION = 0;

    public static class RootItem {

        @Override
        public String toString() {

            return null;
        }
    }

    /**
     * Its index order matches the spinner positions that setSubFolder selects.
     */
    public ArrayList<RootItem> rootItems = new ArrayList<>();
    public RecyclerView recyclerView;
    public CheckBox selectAllBox;
    public Spinner rootSpinner;
    public ProgressBar progressView;
    /**
     * The root picker, shown only where the fragment's config asks for the extra control.
     */
    public View extraView;

    public BCFilesystem filesystem;
    public BrowserAdapter adapter;

    public String subFolder;
    public BrowserViewHolder.ItemClickListener itemClickListener;
    public DeselectionListener deselectionListener;
    public LoadListener loadListener;
    public RootChangedListener rootChangedListener;
    public SpinnerAdapter spinnerAdapter;

    public static class SpinnerAdapter extends ArrayAdapter<RootItem> {

        public SpinnerAdapter(@NonNull Context context, int resource, @NonNull List<RootItem> objects) {

            super(context, resource, objects);
        }
    }

    public interface LoadListener {
        void onLoad(List<FileNode> nodes);
    }

    public interface DeselectionListener {
        void onSelectionChanged();
    }

    public interface RootChangedListener {
    }

    public StorageBrowser(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a root given, inflate attaches the layout to this frame and returns the frame
        // itself. The lookups below therefore search its new children, and the layout params are
        // set on this view.
        View view = inflater.inflate(R.layout.storage_browser_layout, this);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Rows may draw into the padding area instead of being clipped at it.
        recyclerView.setClipToPadding(false);
        selectAllBox = view.findViewById(R.id.select_all_checkbox);
        rootSpinner = view.findViewById(R.id.root_spinner);
        rootSpinner.setOnItemSelectedListener(new StorageItemSelectedListener(this));
        extraView = rootSpinner;
        progressView = view.findViewById(R.id.progress_view);
    }

    public void clearSelection() {
        BrowserAdapter adapter = this.adapter;
        // Every node in nodes is reset, including rows hidden by a search filter.
        for (Iterator it = adapter.nodes.iterator(); it.hasNext(); ) {
            ((VNode) it.next())._isSelected = false;
        }
        // A full rebind makes each row redraw its cleared state.
        adapter.notifyDataSetChanged();
        selectAllBox.setChecked(false);
        if (this.deselectionListener != null) {
            deselectionListener.onSelectionChanged();
        }
    }

    public void refresh() {
        // Needs filesystem to be set. Nothing happens, not even the progress bar, while storage is
        // unavailable or no folder is chosen.
        if (!getBackupContext().getStorage().isAvailable() || this.subFolder == null) {
            return;
        }
        progressView.setVisibility(VISIBLE);
        // Requires adapter to be set, and drops selections made in the previous listing before the
        // new one loads.
        clearSelection();
        String path = this.subFolder;
        BackupContext backupContext = getBackupContext();
        if (backupContext.getStorage().isAvailable()) {
            new FolderLoadThread(this, backupContext, path).start();
        }
    }

    public BackupContext getBackupContext() {
        return this.filesystem.backupManager.getBackupContext();
    }

    public List<FileNode> getSelection() {

        var selection = new ArrayList<FileNode>();
        // Walks nodes in adapter order, so the selection keeps list order. Every selected node
        // must be a FileNode, or the cast throws.
        for (var item : adapter.nodes) {

            if (item._isSelected)
                selection.add((FileNode) item);
        }
        return selection;
    }

    public void setOnItemClickListener(BrowserViewHolder.ItemClickListener listener) {
        this.itemClickListener = listener;
        // Also stored on this view, but an adapter assigned after this call does not get the
        // listener from this method.
        if (adapter != null) {
            adapter.itemClickListener = listener;
        }
    }

    public BCFilesystem getFilesystem() {
        return filesystem;
    }

    public String getSubFolderPath() {

        return subFolder;
    }

    public void setOnDeselectionListener(DeselectionListener listener) {
        this.deselectionListener = listener;
    }

    public void setOnLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    public void setOnRootChangedListener(RootChangedListener listener) {
        this.rootChangedListener = listener;
    }

    public void setRootItems(ArrayList<RootItem> items) {
        rootItems = items;
        // A new adapter replaces the old one; a standard ArrayAdapter row shows each item's
        // toString text.
        spinnerAdapter = new SpinnerAdapter(getContext(), R.layout.folder_spinner_dropdown_item, items);
        rootSpinner.setAdapter(spinnerAdapter);
    }

    public void setSubFolder(String path) {
        this.subFolder = path;
        int i = 0;
        // i tracks the spinner position of each root item.
        Iterator iterator = rootItems.iterator();

        while (iterator.hasNext()) {

            RootItem item = (RootItem) iterator.next();
            // A null entry throws here instead of being skipped.
            Objects.requireNonNull(item);
            String itemPath = item.toString();
            // Only the last path segment is compared, so path is a folder name: an item whose text
            // is /storage/x/DCIM matches DCIM. Items with null text never match, and when several
            // match, the last one stays selected.
            if (itemPath != null && new File(itemPath).getName().equals(path)) {
                rootSpinner.setSelection(i);
            }
            i++;
        }
        // Refreshes even when no root item matched.
        refresh();
    }
}
