/*
 * Forwards a click on a backup row to the row holder's listener, passing the node and the row's
 * current adapter position. For kinds 0 and 1 it first shows the row's progress indicator; every
 * other kind forwards the click without it.
 */
package app.browser.listeners;

import android.view.View;

import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.ui.browser.BackupItemViewHolder;

public final class BrowserItemClickListener implements View.OnClickListener {
    /**
     * Supplies both the progress toggle and the listener that receives the click.
     */
    public final BackupItemViewHolder browser;
    public final int kind;
    public final VNode node;

    /**
     * One listener is created per row and per kind, so the node and kind are fixed when the row is
     * bound.
     */
    public BrowserItemClickListener(BackupItemViewHolder browser, VNode node, int kind) {
        this.kind = kind;
        this.browser = browser;
        this.node = node;
    }

    @Override
    public void onClick(View view) {
        switch(this.kind) {
            case 0:
                this.browser.setProgressVisible(true);
                // The adapter position is read when the click happens rather than when the row is
                // bound, so it reflects rows that moved since binding.
                this.browser.listener.onItemClick(view, this.node, this.browser.getAdapterPosition());
                break;
            case 1:
                this.browser.setProgressVisible(true);
                this.browser.listener.onItemClick(view, this.node, this.browser.getAdapterPosition());
                break;
            case 2:
                this.browser.listener.onItemClick(view, this.node, this.browser.getAdapterPosition());
                break;
            default:
                this.browser.listener.onItemClick(view, this.node, this.browser.getAdapterPosition());
        }

    }
}
