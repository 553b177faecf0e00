/*
 * Binds a local file or folder row in the browser list, with an optional selection checkbox. bind
 * resets the row only when a new node id arrives, then rewires the checkbox to the current item.
 * It then picks one of two layouts: a world row, whose properties are fetched asynchronously
 * through a CallbackDispatcher wrapping this holder, or a plain row showing the local name with a
 * folder or file drawable.
 */
package com.talmedex.android.ui.browser;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.io.File;
import java.util.List;

import app.dispatch.CallbackDispatcher;
import app.dispatch.SwitchChangeHandler;

public class FileViewHolder extends BrowserViewHolder {
    public final ImageView icon;
    public final View cardView;
    public final TextView description;
    public final TextView folderName;
    public final TextView sizeText;
    public final MaterialButton moreButton;
    public MaterialCheckBox selectionBox;

    /**
     * When non-null, the more button's icon is tinted with the primary colour.
     */
    public final BrowserAdapter.SizeSpec selectionCallback;
    public FileNode node;
    public BCFilesystem filesystem;
    public final View itemView;
    public ItemClickListener listener;

    public static final int FLAG_NONE = 0;

    public FileViewHolder(View itemView, BrowserAdapter.SizeSpec selectionCallback,
                          boolean selectable) {
        super(itemView);

        this.itemView = itemView;
        this.selectionCallback = selectionCallback;
        //Init views
        icon = itemView.findViewById(R.id.setup_button_icon);
        cardView = itemView.findViewById(R.id.icon_card_view);
        description = itemView.findViewById(R.id.description);
        folderName = itemView.findViewById(R.id.folder_name);
        sizeText = itemView.findViewById(R.id.item_size_text);
        sizeText.setVisibility(View.GONE);
        TextView typeText = itemView.findViewById(R.id.game_type_text);
        selectionBox = itemView.findViewById(R.id.file_selection);
        // INVISIBLE rather than GONE keeps the checkbox's space, so rows that cannot be selected
        // keep the same layout as those that can.
        selectionBox.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
        moreButton = itemView.findViewById(R.id.more_floating_menu_button);
        if(selectionCallback != null) {
            moreButton.setIconTintResource(R.color.colorPrimary);
        }
    }

    @Override
    public void bind(BCFilesystem filesystem, VNode item, List<Object> payloads,
                     BrowserAdapter.ClickHandler itemClickListener) {
        FileNode node = (FileNode) item;
        // A rebind with the same id keeps the current text and icon; a new node gets the loading
        // text and placeholder icon, and filesystem is updated only here.
        if(this.node == null || !this.node.id.equals(node.id)) {
            this.node = node;
            this.filesystem = filesystem;

            //Set default values
            description.setText(R.string.item_loading);
            icon.setImageResource(R.drawable.world_icon);
        }

        // The new handler is attached before setChecked, so a change event fired by setChecked
        // reaches the handler for this item rather than one left from the previous bind.
        selectionBox.setOnCheckedChangeListener(new SwitchChangeHandler(this, item));
        selectionBox.setChecked(item._isSelected);

        //Worlds are the local folders stored directly under minecraftWorlds
        File file = node.getLocalFile();
        String parent;
        // A world needs an existing local file whose parent path string ends with
        // "minecraftWorlds". For .../minecraftWorlds/abc this holds, while a missing file or one
        // nested a level deeper becomes a plain row.
        boolean isWorld = file != null && file.exists() && (parent = file.getParent()) != null
                && parent.endsWith("minecraftWorlds");
        // World rows show the local name in folderName and do not write description here, so it
        // keeps its current text while the properties load.
        if(isWorld) {
            //Fetch node properties
            this.filesystem.fetchItemProperties(node, true)
                    .addOnSuccessListener(new CallbackDispatcher(this));
            folderName.setText(node.localName);
            sizeText.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.VISIBLE);
            folderName.setVisibility(View.VISIBLE);
            description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            description.setText(node.localName);
            cardView.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            folderName.setVisibility(View.GONE);
            File localFile = node.getLocalFile();
            // A null or missing local file counts as a file, not a directory.
            boolean isDirectory = localFile != null && localFile.exists() ?
                    localFile.isDirectory() : false;
            //Folder or file drawable resource
            description.setCompoundDrawablesWithIntrinsicBounds(
                    isDirectory ? 2131165533 : 2131165527, 0, 0, 0);
        }
    }

    @Override
    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
