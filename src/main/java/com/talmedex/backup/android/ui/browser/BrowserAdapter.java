/*
 * Supplies a RecyclerView with file-system nodes and an optional search filter. updateItems
 * replaces the item list, sorting it if asked and dropping nodes that any ItemFilter rejects.
 * While a FilterState exists, getItems serves the filter's visible nodes instead of that list.
 * Filtering runs on the FilterState's single worker thread and posts results back through
 * mainHandler, so visibleNodes is replaced only on the main thread. The view type chosen for each
 * position decides which holder layout is inflated, and every holder is bound through bindHolder.
 */
package com.talmedex.backup.android.ui.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.talmedex.android.backup.R;
import com.talmedex.backup.android.work.BackupManager;
import com.talmedex.backup.base.remotefilesystem.VNode;

import j$.util.Collection$_EL;
import j$.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import k2.NotifyRunnable;

import m2.FileSystem;

import u2.AdapterFilterCallback;
import u2.NodeSorter;
import u2.QueryPredicate;
import com.talmedex.backup.android.ui.browser.WorkInfoObserver;

public final class BrowserAdapter extends RecyclerView.Adapter {

  /**
   * May be null; when it is, the constructor registers no work observers.
   */
  public final FileSystem filesystem;

  // Data

  public final ArrayList items;

  // Filters
  public final ArrayList<ItemFilter<? extends VNode>> filters;
  /**
   * Null except while searching; getItems switches to the filter's visible nodes whenever it is
   * set, and the fragment nulls it to leave search.
   */
  public FilterState filterState;

  public static final class FilterState {

    public final ExecutorService executor;

    public final ArrayList allNodes;
    public List<VNode> visibleNodes;

    public FilterState(@NonNull List<VNode> allNodes) {
      // One worker thread, so queued list refreshes and filter tasks run strictly in submission
      // order.
      this.executor = Executors.newFixedThreadPool(1);

      // A copy, so later changes to the adapter's items reach the filter only through updateItems.
      this.allNodes = new ArrayList<>(allNodes);
      this.visibleNodes = new ArrayList<>();
    }

    public String query;

    public FilterTask task;

    public interface FilterCallback {
    }

    public final class FilterTask implements Runnable {

      public String query;
      public FilterCallback callback;

      public FilterTask(String query, FilterCallback callback) {
        this.query = query;
        this.callback = callback;
      }

      @Override
      public void run() {
        final List<VNode> result;
        // A null or empty query yields an empty list, so entering search mode shows nothing until
        // text is typed.
        if (query != null && !query.equals("")) {
          result = (List) Collection$_EL.stream(allNodes)
              .filter(new QueryPredicate(this))
              .collect(Collectors.toList());
        } else {
          result = new ArrayList<>();
        }

        // Refresh the list on the main thread
        BrowserAdapter adapter = (BrowserAdapter) ((AdapterFilterCallback) callback).adapter;
        // This runs on the executor thread, so the new nodes and the adapter refresh are posted to
        // the main looper.
        adapter.mainHandler.post(() -> {
          // Assigned on the main thread, so RecyclerView never reads visibleNodes while the worker
          // is replacing it. With several tasks queued, the last one submitted posts last and its
          // result stays on screen; typing "a" then "ab" ends with the "ab" result.
          visibleNodes = result;
          new NotifyRunnable(adapter, 1).run();
        });
      }
    }
  }


  public final Handler mainHandler;

  public final WorkInfoObserver workObserver;

  public static enum AdapterType {
    Backups,
    Snapshots,
    Storage,
  }

  public AdapterType adapterType;
  public ItemListenerHolder itemListenerHolder;

  public StorageState storageState;
  public boolean storageOption;

  public List<? extends VNode> getItems() {
    List<? extends VNode> items;
    if (filterState != null) {
      items = filterState.visibleNodes;
    } else {
      items = this.items;
    }
    return items;
  }

  public void updateItems(Collection<? extends VNode> newItems, AdapterType newAdapterType,
      boolean sort) {
    adapterType = newAdapterType;

    items.clear();
    // Sorting uses NodeSorter.COMPARATOR on a copy of newItems; with sort false the caller's order
    // is kept.
    items.addAll(sort ? (Collection) Collection$_EL.stream(newItems)
        .sorted(NodeSorter.COMPARATOR)
        .collect(Collectors.toList()) : newItems);
    // Each ItemFilter is applied in turn and a node is removed as soon as one filter rejects it,
    // so only nodes that every filter accepts remain.
    for (ItemFilter filter : filters) {
      Iterator itr = items.iterator();
      while (itr.hasNext()) {
        VNode node = (VNode) itr.next();
        if (!filter.accept(node)) {
          itr.remove();
        }
      }
    }
    if (filterState != null) {
      final FilterState state = filterState;
      // The snapshot is taken now because items may change again before the worker runs the
      // refresh.
      final List<VNode> snapshot = new ArrayList(items);
      state.executor.execute(() -> {
        state.allNodes.clear();
        state.allNodes.addAll(snapshot);
      });
      // Both jobs share the single-thread executor, so the stored task reruns only after allNodes
      // holds the new snapshot, still with the query it was created with.
      if (filterState.query != null) {
        filterState.executor.execute(filterState.task);
      }
    }

    notifyDataSetChanged();
  }

  public BrowserAdapter(FileSystem filesystem) {
    this.filesystem = filesystem;

    filters = new ArrayList<>();
    items = new ArrayList();
    mainHandler = new Handler(Looper.getMainLooper());
    workObserver = new WorkInfoObserver(this);

    if (filesystem != null) {
      BackupManager manager = filesystem.getBackupManager();
      // The immediate-backup tag and the manager's unique work are both given workObserver here;
      // the fragment's onStop passes the same observer to the same two sources.
      WorkManager.getInstance(manager.context)
          .getWorkInfosByTagLiveData("com.example.backup.android.backup.immediate_backup_worker")
          .g(workObserver);
      WorkManager.getInstance(manager.context)
          .getWorkInfosForUniqueWorkLiveData(manager.uniqueWorkName).g(workObserver);
    }

    // Ids come from each node's hashCode, so a node with the same hashCode after a reload keeps
    // the same id.
    setHasStableIds(true);
  }

  @Override
  public int getItemCount() {
    return getItems().size();
  }

  @Override
  public long getItemId(int position) {
    return getItems().get(position).hashCode();
  }

  @Override
  public int getItemViewType(int position) {
    final int viewType;
    // Backups mode splits folders (1) from files (2), Storage uses 4, and Snapshots or an unset
    // type use 3; onCreateViewHolder maps these numbers back to layouts.
    if (adapterType == AdapterType.Backups) {
      VNode node = (VNode) getItems().get(position);
      viewType = node.isDirectory() ? 1 : 2;
    } else if (adapterType == AdapterType.Storage) {
      viewType = 4;
    } else {
      viewType = 3;
    }
    return viewType;
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    BrowserViewHolder viewHolder;
    Context context = parent.getContext();
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    if (viewType == 3) {
      View view = inflater.inflate(R.layout.item_snapshot_layout, parent, false);
      viewHolder = new SnapshotViewHolder(view);
    } else if (viewType == 1) {
      View view = inflater.inflate(R.layout.item_folder_layout, parent, false);
      viewHolder = new FolderViewHolder(view);
    } else if (viewType == 4) {
      View view = inflater.inflate(R.layout.item_storage_layout, parent, false);
      viewHolder = new StorageViewHolder(view, storageState, storageOption);
    } else {
      // Type 2 and any unknown number fall through to the file layout.
      View view = inflater.inflate(R.layout.item_file_layout, parent, false);
      viewHolder = new FileViewHolder(view);
    }
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
    BrowserViewHolder holder = (BrowserViewHolder) viewHolder;
    bindHolder(holder, position, null);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position,
      @NonNull List<Object> payloads) {
    BrowserViewHolder holder = (BrowserViewHolder) viewHolder;
    bindHolder(holder, position, payloads);
  }

  public void applyFilter(String query) {
    if (filterState == null) {
      // Created on first use from a copy of the current items.
      filterState = new FilterState(this.items);
    }

    AdapterFilterCallback callback = new AdapterFilterCallback(this);
    filterState.query = query;
    // Each call replaces the stored task that updateItems reruns; earlier tasks already queued
    // still run, but this one posts its result after them.
    filterState.task = filterState.new FilterTask(query, callback);
    filterState.executor.execute(filterState.task);
  }

  public void bindHolder(BrowserViewHolder holder, int position, List<Object> payloads) {
    // Nodes are always read through getItems, so binding follows the filtered list while search is
    // active.
    holder.bind(filesystem, (VNode) getItems().get(position), itemListenerHolder);
    if (holderListener != null) {
      holder.setItemClickListener(holderListener);
    }
  }

  public BrowserViewHolder.ItemClickListener holderListener;

  @Override
  public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
    // The casts hold because onCreateViewHolder only creates BrowserViewHolder subclasses.
    super.onViewAttachedToWindow((BrowserViewHolder) viewHolder);
  }

  @Override
  public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder viewHolder) {
    super.onViewDetachedFromWindow((BrowserViewHolder) viewHolder);
  }

  public static final class StorageState {
  }

  public static final class ItemListenerHolder {

    public final ItemListener listener;

    public ItemListenerHolder(ItemListener listener) {
      this.listener = listener;
    }
  }

  public interface ItemListener {
  }

  public static abstract class ItemFilter<T extends VNode> {

    /**
     * Returning false removes the node in updateItems.
     */
    public abstract boolean accept(T node);
  }
}
