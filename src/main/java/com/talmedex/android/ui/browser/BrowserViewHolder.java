/*
 * Base row holder for the browser list: each subclass fills its views from a VNode in bind, given
 * the filesystem, payloads and a click handler, and receives an ItemClickListener through
 * setListener.
 */
package com.talmedex.android.ui.browser;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.filesystem.BCFilesystem;

import java.util.List;

public abstract class BrowserViewHolder extends RecyclerView.ViewHolder {
    public interface ItemClickListener {
        void onItemClick(View view, VNode item, int callbackType);
    }

    public BrowserViewHolder(View itemView) {
        super(itemView);
    }

    abstract public void bind(BCFilesystem filesystem, VNode node, List<Object> payloads,
                              BrowserAdapter.ClickHandler itemClickListener);
    abstract public void setListener(ItemClickListener listener);
}
