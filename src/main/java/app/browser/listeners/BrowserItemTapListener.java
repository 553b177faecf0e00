/*
 * Forwards a tap on a snapshot row to its holder's listener, passing the bound node and the row's
 * adapter position. The two switch branches do the same thing, so the kind does not change the
 * result.
 */
package app.browser.listeners;

import android.view.View;

import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.ui.browser.SnapshotViewHolder;

public final class BrowserItemTapListener implements View.OnClickListener {
    public final VNode node;
    public final int kind;
    public final SnapshotViewHolder holder;

    public BrowserItemTapListener(SnapshotViewHolder holder, VNode node, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.node = node;
    }

    @Override
    public void onClick(View view) {
        SnapshotViewHolder holder;
        switch(this.kind) {
            case 0:
                holder = this.holder;
                // The position comes from getAdapterPosition at tap time, so it follows any
                // reordering since the holder was bound.
                holder.listener.onItemClick(view, this.node, holder.getAdapterPosition());
                break;
            default:
                holder = this.holder;
                holder.listener.onItemClick(view, this.node, holder.getAdapterPosition());
        }
    }
}
