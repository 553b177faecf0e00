/*
 * Keeps the copy-progress panel in step with a WorkManager copy job by observing its WorkInfo.
 * While the job runs, each progress update sets the "file n of m" title, the bar and a status
 * line, and refreshes the destination browser once per new file, tracked through the fragment's
 * position field. On success or cancel the position is reset and DelayedTaskRunnable is posted to
 * hide the panel; on failure the panel stays up with an error text. Enqueued and blocked states, a
 * null WorkInfo and a null state leave the views unchanged.
 */
package app.browser.listeners;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;

import com.talmedex.android.backup.R;
import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.StorageBrowser;
import com.talmedex.android.ui.browser.StorageFragment;

import editor.MetadataWriter;

import java.io.File;
import java.util.Objects;

public final class CopyProgressObserver implements Observer {

    public final View view;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final StorageFragment fragment;
    public final TextView titleText;

    public CopyProgressObserver(StorageFragment fragment, View view, TextView titleText, ProgressBar progressBar, TextView statusText) {
        this.fragment = fragment;
        this.view = view;
        this.titleText = titleText;
        this.progressBar = progressBar;
        this.statusText = statusText;
    }

    @Override
    public void onChanged(Object obj) {
        WorkInfo workInfo = (WorkInfo) obj;
        StorageFragment fragment = this.fragment;
        View view = this.view;
        TextView titleText = this.titleText;
        ProgressBar progressBar = this.progressBar;
        TextView statusText = this.statusText;
        int pos = StorageBrowser.DEFAULT_POSITION;
        Objects.requireNonNull(fragment);
        if (workInfo != null) {
            WorkInfo.State currentState = workInfo.getState();
            if (currentState != null) {
                switch (currentState) {
                    case RUNNING:
                        Data progressData = workInfo.getProgress();
                        // Progress data without a file path, such as the empty progress seen
                        // before the worker has reported anything, is skipped without touching the
                        // views.
                        String filePath = progressData.getString("file_absolute_path");
                        if (filePath != null) {
                            // Missing progress, current_file or total_files keys default to -1,
                            // which then appears in the title text.
                            int progress = progressData.getInt("progress", -1);
                            File copiedFile = new File(filePath);
                            int countIndex = progressData.getInt("current_file", -1);
                            int totalFiles = progressData.getInt("total_files", -1);

                            // For example, current_file 2 and total_files 5 are passed as the two
                            // format arguments of copying_progress, in that order.
                            String title = fragment.getString(R.string.copying_progress, countIndex, totalFiles);
                            titleText.setText(title);
                            progressBar.setProgress(progress);

                            String targetStorage = progressData.getString("dest_storage_path");
                            // The destination path must match a registered flavor that has a
                            // browser config; otherwise config is null and reading containerId
                            // throws a NullPointerException.
                            BCFilesystem.Flavor flavor = BCFilesystem.Flavor.flavorsByPath.get(targetStorage);
                            StorageFragment.BrowserConfig config = fragment.configs.get(flavor);

                            View browserArea = fragment.rootView.findViewById(config.containerId);
                            StorageBrowser browser = browserArea.findViewById(R.id.storage_browser);

                            String fileName = copiedFile.getName();
                            // Files with an entry in MetadataWriter.displayNames are shown under
                            // that name; any other file shows its own file name.
                            String outputFileName = (String) MetadataWriter.displayNames.get(fileName);
                            if (outputFileName == null) {
                                outputFileName = copiedFile.getName();
                            }
                            String nameText = fragment.getString(R.string.transferring_status, outputFileName, progress);
                            statusText.setText(nameText);
                            // Refresh the destination listing once per newly started file
                            if (fragment.position != countIndex) {
                                browser.refresh();
                                // Storing the index means later updates for the same file, for
                                // example 10% and then 40% of file 2, skip the refresh.
                                fragment.position = countIndex;
                            }
                            return;
                        }
                        return;
                    case SUCCEEDED:
                    case CANCELLED:
                        // Resetting to 0 makes the next job's first progress index differ from the
                        // stored one unless that index is 0, so its first file triggers a refresh.
                        fragment.position = 0;
                        FragmentActivity activity = fragment.getActivity();
                        // Nothing is scheduled if the activity is gone or destroyed, or if the
                        // fragment is detached, removing, hidden or not added; in those cases the
                        // panel is left as it is.
                        if (activity != null && activity.isDestroyed() == false) {
                            if (fragment.isDetached() || fragment.isRemoving() || fragment.isHidden() || fragment.isAdded() == false) {
                                return;
                            }
                            // The panel stays for 1.5 s after the job ends. A cancel also
                            // refreshes the browsers again at 2.5 s, one second later, to show
                            // what the stopped copy left behind.
                            view.postDelayed(new DelayedTaskRunnable(fragment, view, currentState, activity), 1500L);
                            if (currentState == WorkInfo.State.CANCELLED) {
                                view.postDelayed(fragment::resetBrowsers, 2500L);
                            }
                        }
                        return;
                    case FAILED:
                        // A failed job leaves the panel visible with an empty bar and an error
                        // line; this branch neither hides the panel nor refreshes the browsers.
                        progressBar.setProgress(0);
                        statusText.setText("Error copying file");
                        return;
                    case ENQUEUED:
                    case BLOCKED:
                }
            }
        }
    }
}
