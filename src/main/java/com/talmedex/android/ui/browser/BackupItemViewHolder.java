/*
 * Binds one backup entry of the browser list to its row views. The constructor looks up every
 * child view once. bind stores the node and filesystem and resets the row to a loading look only
 * when a different node id arrives. It then asks the filesystem for the node's properties on every
 * call and hands the result to a CallbackDispatcher wrapping this holder. showLoadingState reads
 * node and filesystem, so bind must set them first; setStatus and setProgressVisible each flip a
 * pair of views so only one of the pair shows.
 */
package com.talmedex.android.ui.browser;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;

import java.util.List;

import ui.ViewUtils;
import app.dispatch.CallbackDispatcher;

public class BackupItemViewHolder extends BrowserViewHolder {
    public final ImageView icon;
    public final TextView title;
    public final TextView progressText;
    public final TextView statusText;
    public final TextView sizeText;
    public final TextView typeText;
    public final View progress, addButton, removeButton, pullButton, moreButton, actionsContainer,
            sharingIndicator;
    public final ImageButton customButton;
    public final View itemView;

    /**
     * Last bound node; bind compares its id with the incoming node to decide whether the row must
     * be reset.
     */
    public FileNode node;
    public ItemClickListener listener;
    public BrowserAdapter.ClickHandler clickListener;
    public BCFilesystem filesystem;

    public static final int FLAG_NONE = 0;

    /**
     * Needs node and filesystem already set, because it asks the backup context whether the node
     * is foreign. It blanks the title drawables, hides the sharing indicator, type, size and all
     * action buttons, and shows the placeholder icon.
     */
    public final void showLoadingState() {
        title.setText(R.string.item_loading);
        title.setCompoundDrawables(null, null, null, null);
        sharingIndicator.setVisibility(View.GONE);
        typeText.setVisibility(View.GONE);
        sizeText.setVisibility(View.GONE);
        hideActionButtons();
        icon.setImageResource(R.drawable.world_icon);
        String text;
        // A foreign node shows "Remote file" in gray and any other node shows "Determining" until
        // its properties come back.
        if(filesystem.backupManager.getBackupContext().
                isForeignNode(node)) {
            text = "Remote file";
        } else {
            text = "Determining";
        }
        statusText.setText(text);
        statusText.setCompoundDrawables(null, null, null, null);
        statusText.setTextColor(Color.GRAY);
    }

    @Override
    public void bind(BCFilesystem filesystem, VNode item, List<Object> payloads,
                     BrowserAdapter.ClickHandler itemClickListener) {
        FileNode node = (FileNode) item;
        // The click handler is replaced on every bind, even when the node is unchanged.
        this.clickListener = itemClickListener;
        // Rebinding the same id keeps the row as it is, so a recycled row for the same node does
        // not flash back to the loading look; filesystem is updated only on this branch.
        if(this.node == null || !this.node.id.equals(node.id)) {
            this.node = node;
            this.filesystem = filesystem;

            //Set default values
            showLoadingState();
        }

        //Fetch node properties
        this.filesystem.fetchItemProperties(node, true)
                .addOnSuccessListener(new CallbackDispatcher(this));
    }

    public BackupItemViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        icon = itemView.findViewById(R.id.setup_button_icon);
        title = itemView.findViewById(R.id.description);
        progress = itemView.findViewById(R.id.circular_progress);
        progressText = itemView.findViewById(R.id.progress_text);
        statusText = itemView.findViewById(R.id.backup_status_text);
        actionsContainer = itemView.findViewById(R.id.actions_container);
        sharingIndicator = itemView.findViewById(R.id.sharing_indicator_view);
        sizeText = itemView.findViewById(R.id.item_size_text);
        typeText = itemView.findViewById(R.id.game_type_text);
        addButton = itemView.findViewById(R.id.add_to_backup_button);
        removeButton = itemView.findViewById(R.id.remove_from_backup_button);
        pullButton = itemView.findViewById(R.id.pull_button);
        moreButton = itemView.findViewById(R.id.more_floating_menu_button);
        customButton = itemView.findViewById(R.id.custom_action_button);
    }

    @Override
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the five action buttons one by one; actionsContainer itself is left to
     * setProgressVisible.
     */
    public final void hideActionButtons() {
        addButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
        pullButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        customButton.setVisibility(View.GONE);
    }

    /**
     * Any non-null text, including an empty string, takes the progress branch; only null brings
     * statusText back and clears progressText.
     */
    public final void setStatus(String text) {
        if(text != null) {
            progressText.setText(text);
            ViewUtils.show(progressText);
            ViewUtils.hide(statusText);
        } else {
            progressText.setText("");
            ViewUtils.hide(progressText);
            ViewUtils.show(statusText);
        }
    }

    /**
     * true shows the spinner and hides the whole actions container, false does the reverse, so the
     * two never show together.
     */
    public final void setProgressVisible(boolean visibile) {
        actionsContainer.setVisibility(visibile ? View.GONE : View.VISIBLE);
        progress.setVisibility(visibile ? View.VISIBLE : View.GONE);
    }
}
