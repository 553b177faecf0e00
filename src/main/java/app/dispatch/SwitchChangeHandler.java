/*
 * Checked-change listener with two modes fixed by its constructor. Kind 0 stores whether cellular
 * data is allowed and reschedules periodic backup with the saved frequency. Kind 1 copies a row's
 * checked state onto its file node and forwards the click to the holder's listener.
 */
package app.dispatch;

import android.widget.CompoundButton;

import com.talmedex.android.BCApplication;
import com.talmedex.android.BCBackupConfig;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.config.BackupOptions;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.ui.browser.FileViewHolder;

import app.backup.ui.PreferenceHelper;
import b2.BackupFrequency;

// CompoundButton.OnCheckedChangeListener
public final class SwitchChangeHandler implements CompoundButton.OnCheckedChangeListener
{
    public final int kind;
    public final Object target;
    /**
     * Holds the scheduler for kind 0 or the file node for kind 1, always paired with target by the
     * same constructor.
     */
    public final Object item;

    public SwitchChangeHandler(MCPEMainActivity activity, BackupScheduler scheduler) {
        kind = 0;
        target = activity;
        item = scheduler;
    }

    public SwitchChangeHandler(FileViewHolder fileViewHolder, VNode node) {
        kind = 1;
        target = fileViewHolder;
        item = node;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch (kind)
        {
            case 0:
            {
                MCPEMainActivity activity = (MCPEMainActivity) target;
                BackupScheduler scheduler = (BackupScheduler) item;
                PreferenceHelper.putBooleanPref(activity, "allow_cellular_data", isChecked);
                // The saved frequency is kept and only the network rule changes: checked gives
                // wifi-only false, unchecked gives wifi-only true.
                BackupFrequency frequency = scheduler.loadFrequency();
                BackupOptions options = new BackupOptions.Builder(activity, BCBackupConfig.class)
                        .setFrequency(frequency).setConfigClass(BCBackupConfig.class)
                        .setBackupOnWifiOnly(!isChecked).setDirectionMask(4).build();
                BCApplication.instance.createFilesystem().backupManager.schedulePeriodicBackup(options);
                return;
            }
            default:
            {
                FileViewHolder holder = (FileViewHolder) target;
                VNode node = (VNode) item;
                // The node is updated before the listener runs, so the listener receives a node
                // that already holds the new selection state.
                node._isSelected = isChecked;
                holder.listener.onItemClick(buttonView, node, holder.getAdapterPosition());
                return;
            }
        }
    }
}
