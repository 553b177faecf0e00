package app.dispatch;

import android.view.View;

import app.browser.listeners.BrowserItemClickListener;

import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.ui.browser.BackupItemViewHolder;

/**
 * Static binder that attaches a {@code BrowserItemClickListener}
 * as an {@code OnClickListener} to a view of a
 * {@link BackupItemViewHolder}.
 */
public final class ClickListenerBinder {

    /**
     * Installs a {@link BrowserItemClickListener} for the given holder,
     * node and position on the supplied view.
     *
     * @param holder    the backup-item view holder that owns the view
     * @param node      the node associated with <em>holder</em>
     * @param position  the adapter position of the item
     * @param childView the view to install the click listener on
     */
    public static void bindClickListener(BackupItemViewHolder holder,
            VNode node, int position, View childView) {
        // Replaces any click listener already on the view. The node and position are fixed at bind
        // time, so the view has to be rebound when its item changes.
        childView.setOnClickListener(
                new BrowserItemClickListener(holder, node, position));
    }
}
