/*
 * Composite view that lists the contents of a storage folder, with an optional select-all box and
 * an optional root-folder spinner. The constructor inflates the layout and finds its widgets.
 * initialize must run before any method that touches adapter or filesystem, because both stay null
 * until it builds a FileSystem for the given flavor and a BrowserAdapter over it. Selection is
 * held in each VNode's _isSelected flag among the adapter's items: getSelection reads these flags
 * and clearSelection resets them. setSubFolder records the folder, syncs the spinner and calls
 * loadContents, which hands the listing to a FolderLoadThread.
 */
package com.talmedex.backup.android.ui.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.backup.R;
import com.talmedex.backup.base.BackupContext;
import com.talmedex.backup.base.filesystem.Flavor;
import com.talmedex.backup.base.remotefilesystem.FileNode;
import com.talmedex.backup.base.remotefilesystem.VNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import k2.FolderChangeCallback;

import k4.Storage;

import m2.FileSystem;

import u2.SelectAllListener;

public class StorageBrowserInstall extends FrameLayout {
	public RecyclerView recyclerView;
	public BrowserAdapter adapter;
	public LoadListener loadListener;
	public String subFolderPath;
	public BrowserViewHolder.ItemClickListener itemClickListener;
	public CheckBox selectAllCheckbox;
	public DeselectionListener deselectionListener;
	public Spinner rootSpinner;
	public ProgressBar progressBar;
	/**
	 * The same list is handed to rootAdapter, so a position in this list is also a spinner
	 * position.
	 */
	public ArrayList<RootItem> rootItems = new ArrayList<>();
	public FolderSpinnerAdapter rootAdapter;
	public RootChangedListener rootChangedListener;

	/**
	 * Returns the selected items in adapter order, or an empty list if none are selected. Each
	 * selected item is cast to FileNode, so a selected VNode of another type throws
	 * ClassCastException.
	 */
	public List<FileNode> getSelection() {
		ArrayList<FileNode> localArrayList = new ArrayList<>();
		for (VNode vNode : (ArrayList<VNode>) adapter.items) {
			if (vNode._isSelected) {
				localArrayList.add((FileNode) vNode);
			}
		}
		return localArrayList;
	}

	public StorageBrowserInstall(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout to it and returns it. The lookups
		// below therefore find the new children, and the MATCH_PARENT params apply to the browser
		// itself.
		View contents = inflater.inflate(R.layout.storage_browser_layout, this);
		contents.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		recyclerView = contents.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setClipToPadding(false);
		selectAllCheckbox = contents.findViewById(R.id.select_all_checkbox);
		rootSpinner = contents.findViewById(R.id.root_spinner);
		rootSpinner.setOnItemSelectedListener(new RootSelectionListener(this));
		progressBar = contents.findViewById(R.id.progress_view);
	}

	/**
	 * Redraws the list after resetting the flags, then unticks select-all and tells the
	 * deselection listener, if one is set.
	 */
	public final void clearSelection() {
		BrowserAdapter browserAdapter = adapter;
		Iterator iterator = browserAdapter.items.iterator();
		while (iterator.hasNext()) {
			((VNode) iterator.next())._isSelected = false;
		}
		browserAdapter.notifyDataSetChanged();
		selectAllCheckbox.setChecked(false);
		if (deselectionListener != null) {
			deselectionListener.onDeselect();
		}
	}

	public void setOnDeselectionListener(DeselectionListener deselectionListener) {
		this.deselectionListener = deselectionListener;
	}

	public FileSystem getFilesystem() {
		return filesystem;
	}

	public FileSystem filesystem;

	/**
	 * Each call replaces filesystem and adapter, which drops earlier items and selection. A click
	 * listener set before this call is carried over here.
	 */
	public final void initialize(Flavor flavor, BrowserAdapter.StorageState storageState, boolean selectAll, boolean withBookmark) {
		filesystem = new FileSystem(getContext(), flavor);
		BrowserAdapter browserAdapter = new BrowserAdapter(filesystem);
		browserAdapter.storageState = storageState;
		adapter = browserAdapter;
		browserAdapter.itemClickListener = itemClickListener;
		browserAdapter.folderChangeHandler = new BrowserAdapter.FolderChangeHandler(new FolderChangeCallback(this));
		recyclerView.setAdapter(browserAdapter);
		adapter.selectAllEnabled = selectAll;
		selectAllCheckbox.setOnCheckedChangeListener(new SelectAllListener(this));
		selectAllCheckbox.setVisibility(selectAll ? VISIBLE : GONE);
		rootSpinner.setVisibility(withBookmark ? VISIBLE : GONE);
	}

	public BackupContext getBackupContext() {
		return filesystem.getManager().createContext();
	}

	/**
	 * Can be called before or after initialize: the listener is kept for initialize to pass on,
	 * and is pushed into the adapter if one already exists.
	 */
	public void setOnItemClickListener(BrowserViewHolder.ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
		BrowserAdapter browserAdapter = adapter;
		if (browserAdapter != null) {
			browserAdapter.itemClickListener = itemClickListener;
		}
	}

	public void setOnLoadListener(LoadListener loadListener) {
		this.loadListener = loadListener;
	}

	public void setOnRootChangedListener(RootChangedListener rootChangedListener) {
		this.rootChangedListener = rootChangedListener;
	}

	public void setRootItems(ArrayList<RootItem> arrayList) {
		rootItems = arrayList;
		rootAdapter = new FolderSpinnerAdapter(getContext(), arrayList);
		rootSpinner.setAdapter(rootAdapter);
	}

	public static final class RootItem {
		@Override
		public final String toString() {
			return null;
		}
	}

	public String getSubFolderPath() {
		return subFolderPath;
	}

	/**
	 * Selects every root item whose path's last name segment equals subFolder; if several match,
	 * the last one stays selected. Items whose toString is null are skipped, and a null entry
	 * throws NullPointerException.
	 */
	public void setSubFolder(String subFolder) {
		subFolderPath = subFolder;
		int i = 0;
		Iterator<RootItem> iterator = rootItems.iterator();
		while (iterator.hasNext()) {
			String itemPath = Objects.requireNonNull(iterator.next()).toString();
			if (itemPath != null && new File(itemPath).getName().equals(subFolder)) {
				rootSpinner.setSelection(i);
			}
			i++;
		}
		loadContents();
	}

	/**
	 * Does nothing while storage is unavailable or no subfolder is set. Otherwise it shows the
	 * progress bar, clears the selection and starts the load thread.
	 */
	public final void loadContents() {
		if (!getBackupContext().getStorage().isAvailable()) {
			return;
		}
		if (subFolderPath == null) {
			return;
		}
		progressBar.setVisibility(VISIBLE);
		clearSelection();
		String path = subFolderPath;
		BackupContext backupContext = getBackupContext();
		Storage storage = backupContext.getStorage();
		if (storage.isAvailable()) {
			new FolderLoadThread(this, storage, path, backupContext).start();
		}
	}

	public interface LoadListener {
		void onLoad(List<FileNode> list);
	}

	public interface RootChangedListener {
		void onRootChanged();
	}

	public interface DeselectionListener {
		void onDeselect();
	}

	public static final class FolderSpinnerAdapter extends ArrayAdapter<RootItem> {
		public FolderSpinnerAdapter(Context context, List arrayList) {
			super(context, R.layout.folder_spinner_dropdown_item, arrayList);
		}
	}
}
