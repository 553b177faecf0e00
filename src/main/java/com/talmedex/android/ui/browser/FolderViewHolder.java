/*
 * Shows a folder row with a fixed folder icon and the filesystem's display name for the node. bind
 * ignores payloads and the click handler. Clicks come only through the cover button, which
 * setListener wires to a DialogActionClickListener built from this holder and the given listener.
 */
package com.talmedex.android.ui.browser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;

import java.util.List;

import app.browser.listeners.DialogActionClickListener;

public class FolderViewHolder extends BrowserViewHolder {
    public ImageView icon;
    public TextView title;
    public final View coverButton;
    /**
     * Replaced on every bind, with no id check.
     */
    public VNode node;

    public FolderViewHolder(View view) {
        super(view);

        //Init views
        icon = view.findViewById(R.id.setup_button_icon);
        title = view.findViewById(R.id.description);
        coverButton = view.findViewById(R.id.folder_cover_button);
    }

    @Override
    public void bind(BCFilesystem filesystem, VNode item, List<Object> payloads,
                     BrowserAdapter.ClickHandler itemClickListener) {
        node = item;

        icon.setImageResource(R.drawable.ic_mcpe_folder);
        title.setText(filesystem.getDisplayName(node));
    }

    @Override
    public void setListener(ItemClickListener listener) {
        // Each call replaces the cover button's previous click listener.
        coverButton.setOnClickListener(new DialogActionClickListener(this, listener));
    }
}
