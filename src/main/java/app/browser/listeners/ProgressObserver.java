/*
 * Refreshes the browser list whenever the observed list of WorkManager work infos changes. Each
 * work info causes one refresh. Progress carrying a file_node_id rebinds every visible row with
 * that progress Data as the payload. Any other progress redraws the whole data set. The int
 * constructor argument is not stored.
 */
package app.browser.listeners;

import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.talmedex.android.ui.browser.BrowserAdapter;

import java.util.List;

public final class ProgressObserver implements Observer, BrowserAdapter.FilterState.FilterListener {
    public final BrowserAdapter adapter;

    public ProgressObserver(BrowserAdapter adapter, int i) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged(Object o1) {
        BrowserAdapter adapter = this.adapter;
        List<WorkInfo> list = (List<WorkInfo>) o1;
        for (WorkInfo workInfo : list) {
            Data progress = workInfo.getProgress();
            if (progress.getString("file_node_id") != null) {
                // Passing the progress as the payload lets bound rows apply a partial update,
                // instead of a full rebind.
                adapter.notifyItemRangeChanged(0, adapter.getVisibleNodes().size(), progress);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
