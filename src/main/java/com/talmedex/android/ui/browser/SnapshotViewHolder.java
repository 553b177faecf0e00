/*
 * Shows one snapshot row. bind formats the node's creation time relative to now, wires the
 * download and revert buttons, resets the title to a default name, and asks the filesystem for the
 * item's properties, delivering them to a CallbackDispatcher wrapping this holder. Unlike the
 * other holders it redraws every field on every bind, with no node id check.
 */
package com.talmedex.android.ui.browser;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;

import java.util.List;

import app.browser.listeners.BrowserItemTapListener;
import app.dispatch.CallbackDispatcher;

public class SnapshotViewHolder extends BrowserViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final TextView dateText;
    public final View actionsContainer;
    public final View progress;
    public final View downloadButton;
    public final View revertButton;
    public final View itemView;
    public ItemClickListener listener;

    public static final int FLAG_NONE = 0;

    @Override
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(BCFilesystem filesystem, VNode item, List<Object> payloads,
                     BrowserAdapter.ClickHandler clickHandler) {
        FileNode node = (FileNode) item;
        // createdTimestamp is used as epoch milliseconds, the unit DateUtils expects.
        long dbTimeMillis = node.createdTimestamp;
        Context context = itemView.getContext();

        // With a minimum resolution of one second and the transition at one week, times within the
        // last week read as a relative span plus time of day, and older ones as an absolute date
        // with time.
        CharSequence formatted = DateUtils.getRelativeDateTimeString(context,
                dbTimeMillis, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                0);
        dateText.setText(formatted);
        // The trailing 0 and 1 tell the two BrowserItemTapListener instances apart: 0 for download
        // and 1 for revert.
        downloadButton.setOnClickListener(new BrowserItemTapListener(this, item, 0));
        revertButton.setOnClickListener(new BrowserItemTapListener(this, item, 1));

        //Set default name
        title.setText("Snapshot");

        //Fetch node properties
        filesystem.fetchItemProperties(item, false)
                .addOnSuccessListener(new CallbackDispatcher(this));
    }

    public SnapshotViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        //Init views
        icon = itemView.findViewById(R.id.setup_button_icon);
        title = itemView.findViewById(R.id.description);
        dateText = itemView.findViewById(R.id.snapshot_date);
        progress = itemView.findViewById(R.id.circular_progress);
        downloadButton = itemView.findViewById(R.id.download_a_copy_button);
        revertButton = itemView.findViewById(R.id.revert_button);
        actionsContainer = itemView.findViewById(R.id.actions_container);
    }
}
