/*
 * Feeds a RecyclerView with VNode rows that can be narrowed twice: setNodes drops nodes rejected
 * by the NodeFilters, and applyFilter runs a text search over a snapshot of that list on a single
 * worker thread. The worker hands each result back through mainHandler, so filtered and
 * notifyDataSetChanged change together on the main thread, where nodes, filter and all row lookups
 * are read. Once a FilterState exists, every row count, id, view type and bind reads
 * filter.filtered instead of nodes. When built with a filesystem, the adapter also observes two
 * WorkManager tags through workObserver.
 */
package com.talmedex.android.ui.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;

import app.browser.listeners.ProgressObserver;
import app.browser.listeners.SearchFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class BrowserAdapter extends RecyclerView.Adapter<BrowserViewHolder> {

    public static class SizeSpec {

        public SizeSpec(int width, int height) {
        }
    }

    public BrowserViewHolder.ItemClickListener itemClickListener;

    public enum AdapterType {
        Backups, Snapshots, Storage
    }

    public final BCFilesystem filesystem;

    /**
     * compact and spanSize are read only when a storage holder is created, so changing them later
     * affects only holders created afterwards.
     */
    public boolean compact;
    public SizeSpec spanSize;
    public ClickHandler clickHandler;
    public AdapterType adapterType;
    public FilterState filter;
    /**
     * Applied in list order by setNodes; a node is kept only if every filter accepts it.
     */
    public final ArrayList<NodeFilter<? extends VNode>> nodeFilters = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The two work queries observed, kept so the fragment removes the observer from them. */
    public LiveData<List<WorkInfo>> immediateWorkInfo, periodicWorkInfo;

    public BrowserAdapter(BCFilesystem filesystem) {

        this.filesystem = filesystem;
        // Without a filesystem no work queries are made, and both LiveData fields stay null.
        if (filesystem != null) {

            // workObserver is set by a field initializer, so it already exists here although it is
            // declared further down. observeForever needs no lifecycle owner and must be called on
            // the main thread, so the adapter must be constructed there.
            immediateWorkInfo = WorkManager.getInstance(filesystem.backupManager.context)
                    .getWorkInfosByTagLiveData("immediate_backup_worker");
            immediateWorkInfo.observeForever(workObserver);
            periodicWorkInfo = WorkManager.getInstance(filesystem.backupManager.context)
                    .getWorkInfosByTagLiveData("com.talmedex.android.backup.periodic_backup_worker");
            periodicWorkInfo.observeForever(workObserver);
        }

        // Stable ids let RecyclerView match rows across notifyDataSetChanged, using the
        // hashCode-based ids from getItemId.
        setHasStableIds(true);
    }

    public final List<? extends VNode> getVisibleNodes() {

        // A non-null filter makes the search result the whole visible list, even before the first
        // result arrives, while filtered is still the empty list it starts with.
        return filter != null ? filter.filtered : nodes;
    }

    public void applyFilter(String query) {

        // The snapshot is taken once, on first use; after that, node changes reach it only through
        // setNodes.
        if (filter == null)
            filter = new FilterState(nodes);

        FilterState state = filter;
        // The listener carries this adapter to the worker, which casts it back to ProgressObserver
        // to reach mainHandler.
        ProgressObserver listener = new ProgressObserver(this, 1);
        state.query = query;
        // A fresh task captures the query. The single-thread executor runs tasks in submission
        // order, so the result for the last query is posted last.
        state.task = state.new FilterTask(query, listener);
        state.executor.execute(state.task);
    }

    /**
     * filtered is filled on the worker thread and set on the main thread, where rows are counted
     * and bound.
     */
    public static class FilterState {

        public List<VNode> filtered = new ArrayList<>();
        public final List<VNode> source; // Snapshot of master list
        public String query;       // Current query
        public FilterTask task;
        /**
         * One thread, so source updates and search runs never overlap and run in queue order.
         */
        public final ExecutorService executor = Executors.newFixedThreadPool(1);

        public FilterState(List<VNode> nodes) {

            // Copied so the worker never reads the adapter's live nodes list.
            source = new ArrayList<>(nodes);
        }

        public class FilterTask implements Runnable {

            /**
             * Shadows FilterState.query; a rerun started from setNodes searches with this captured
             * value.
             */
            public String query;
            public FilterListener listener;

            public FilterTask(String query, FilterListener listener) {

                this.query = query;
                this.listener = listener;
            }

            @Override
            public void run() {

                List<VNode> result;
                // A null or empty query yields no rows rather than every node, so applyFilter("")
                // shows an empty list.
                if (query == null || query.equals("")) {

                    result = new ArrayList<>();
                }
                else {
                    // SearchFilter receives this task and decides for each node; source is read
                    // only on this thread.
                    result = source.stream().filter(new SearchFilter(this)).collect(Collectors.toList());
                }

                // refresh the list on the main thread
                BrowserAdapter adapter = ((ProgressObserver) listener).adapter;
                // The rows are read on the main thread, so the worker posts the new list and
                // notifyDataSetChanged together through the main-looper handler.
                adapter.mainHandler.post(() -> {
                    filtered = result;
                    adapter.notifyDataSetChanged();
                });
            }
        }

        public interface FilterListener {
        }
    }

    /**
     * Replaces the contents in place, so nodes stays the same object that StorageBrowser's
     * getSelection and clearSelection read.
     */
    public void setNodes(Collection<? extends VNode> newNodes, AdapterType adapterType) {

        // Stored before notifyDataSetChanged so that getItemViewType picks layouts for the new
        // kind of list.
        this.adapterType = adapterType;

        nodes.clear();
        nodes.addAll(newNodes);

        if (!nodeFilters.isEmpty()) {

            // Each filter removes its rejects before the next one runs. For example, with nodes a,
            // b, c and one filter rejecting b, nodes becomes a, c.
            for (NodeFilter<? extends VNode> nodeFilter : nodeFilters) {

                Iterator<VNode> iterator = nodes.iterator();
                while (iterator.hasNext()) {

                    // The raw cast skips the generic check, so each filter's node type must fit
                    // every node still in the list, or its accept call fails with a
                    // ClassCastException.
                    if (!((NodeFilter) nodeFilter).accept(iterator.next())) {

                        iterator.remove();
                    }
                }
            }
        }

        if (filter != null) {
            // The worker thread reads source, so it is replaced there, ahead of the rerun.
            FilterState state = filter;
            // Copied on the main thread so the worker gets a fixed list that later setNodes calls
            // cannot change.
            List<VNode> snapshot = new ArrayList<>(nodes);
            state.executor.execute(() -> {
                state.source.clear();
                state.source.addAll(snapshot);
            });
            // Queued after the source update, so the rerun searches the new nodes with the task's
            // own query.
            if (filter.query != null)
                filter.executor.execute(filter.task);
        }

        // Redraws the unfiltered case at once; a filtered list redraws again when the rerun posts
        // its result.
        notifyDataSetChanged();
    }

    public final List<VNode> nodes = new ArrayList<>();

    @Override
    public int getItemCount() {

        return filter != null ? filter.filtered.size() : nodes.size();
    }

    @Override
    public long getItemId(int position) {
        return getVisibleNodes().get(position).hashCode();
    }

    static final int VT_DIR = 1;
    public static final int VT_FILE = 2;
    static final int VT_SNAPSHOT = 3;
    static final int VT_STORAGE = 4;

    @Override
    public int getItemViewType(int position) {

        // Only Backups lists split into folder and file rows; Snapshots and a null adapterType
        // both fall through to VT_SNAPSHOT.
        if (adapterType == AdapterType.Backups) {

            return getVisibleNodes().get(position).isDirectory ? VT_DIR : VT_FILE;
        }
        else if (adapterType == AdapterType.Storage) {

            return VT_STORAGE;
        }
        else {

            return VT_SNAPSHOT;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BrowserViewHolder holder, int position) {

        // holder.bind receives null here and a list from the payload overload.
        bindItem(holder, position, null);
    }

    @NonNull
    @Override
    public BrowserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        BrowserViewHolder retValue;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // VT_FILE and any unknown type get the backup file row.
        if (viewType == VT_SNAPSHOT) {

            View view = inflater.inflate(R.layout.item_snapshot_layout, parent, false);
            retValue = new SnapshotViewHolder(view);
        }
        else if (viewType == VT_DIR) {

            View view = inflater.inflate(R.layout.item_folder_layout, parent, false);
            retValue = new FolderViewHolder(view);
        }
        else if (viewType == VT_STORAGE) {

            View view = inflater.inflate(R.layout.item_storage_layout, parent, false);
            retValue = new FileViewHolder(view, spanSize, compact);
        }
        else {

            View view = inflater.inflate(R.layout.item_file_layout, parent, false);
            retValue = new BackupItemViewHolder(view);
        }
        return retValue;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull BrowserViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BrowserViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onBindViewHolder(@NonNull BrowserViewHolder holder, int position, @NonNull List<Object> payloads) {
        bindItem(holder, position, payloads);
    }

    public final void bindItem(@NonNull BrowserViewHolder holder, int position, List<Object> payloads) {

        holder.bind(filesystem, getVisibleNodes().get(position), payloads, clickHandler);
        // Skipped while no listener is set, so holders bound before a listener is assigned get one
        // only when they are rebound.
        if (itemClickListener != null)
            holder.setListener(itemClickListener);
    }

    /**
     * Registered with both work queries in the constructor; applyFilter builds its own
     * ProgressObserver instances with 1 instead of 0.
     */
    public final Observer<List<WorkInfo>> workObserver = new ProgressObserver(this, 0);

    public static class ClickHandler {

        public final ClickListener listener;

        public ClickHandler(int mode, ClickListener listener) {

            this.listener = listener;
        }
    }

    public interface ClickListener {
    }

    public static abstract class NodeFilter<T extends VNode> {
        /**
         * Returning true keeps the node in setNodes.
         */
        public abstract boolean accept(T node);
    }
}
