package tasks;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.ui.browser.SnapshotViewHolder;

/**
 * Fills a snapshot row from its loaded properties, on the UI thread: the world's name as title and
 * its thumbnail as icon.
 */
public class SnapshotPropertiesTask implements Runnable {
    public final SnapshotViewHolder holder;
    public final ItemProperties properties;

    public SnapshotPropertiesTask(SnapshotViewHolder holder, ItemProperties properties) {
        this.holder = holder;
        this.properties = properties;
    }

    @Override
    public void run() {
        if (properties.description != null) {
            holder.title.setText(properties.description);
        }
        if (properties.thumbnail2 != null) {
            holder.icon.setImageBitmap(properties.thumbnail2);
        } else {
            holder.icon.setImageResource(R.drawable.no_world_icon);
        }
    }
}
