/*
 * One checked-change listener whose behaviour depends on which constructor built it. Kind 0 stores
 * the notification-actions preference and starts or stops the snapshot foreground service. Kind 1
 * selects every node in a storage browser or clears the selection. Kind 2 turns periodic backup on
 * or off and plays a day/night transition in the backup fragment. Each constructor sets the kind
 * and the target together, so the cast in each branch matches the object that constructor
 * received.
 */
package app.dispatch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import com.talmedex.android.BCApplication;
import com.talmedex.android.BCBackupConfig;
import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;
import com.talmedex.android.backup.config.BackupOptions;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.quicksnapshot.service.SnapshotForegroundService;
import com.talmedex.android.ui.anim.AnimationFlow;
import com.talmedex.android.ui.browser.BrowserAdapter;
import com.talmedex.android.ui.browser.StorageBrowser;

import app.backup.ui.BackupFragment;
import app.backup.ui.CardFlipListener;
import app.backup.ui.PreferenceHelper;
import b2.BackupFrequency;
import ui.ViewUtils;

import java.util.Iterator;

// CompoundButton.OnCheckedChangeListener
public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Always 0, 1 or 2, set only by the constructors; onCheckedChanged casts target to the type
     * paired with it.
     */
    public final int kind;
    public final Object target;

    public CheckedChangeHandler(MCPEMainActivity activity) {
        kind = 0;
        target = activity;
    }

    public CheckedChangeHandler(StorageBrowser storageBrowser) {
        kind = 1;
        target = storageBrowser;
    }

    public CheckedChangeHandler(BackupFragment fragment) {
        kind = 2;
        target = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch (kind)
        {
            case 0:
            {
                Activity activity = (MCPEMainActivity) target;
                PreferenceHelper.putBooleanPref(activity, "notification_actions_enabled", isChecked);
                SnapshotForegroundService.startOrStopService(activity);
                // Open MIUI's autostart settings on Xiaomi devices
                if (isChecked && "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    activity.startActivity(intent);
                }
                return;
            }
            case 1:
            {
                StorageBrowser browser = (StorageBrowser) target;
                if (isChecked) {
                    BrowserAdapter adapter = browser.adapter;
                    // Marks every node in the adapter as selected directly, then a single
                    // notifyDataSetChanged redraws the whole list.
                    Iterator<VNode> iterator = adapter.nodes.iterator();
                    while (iterator.hasNext()) {
                        iterator.next()._isSelected = true;
                    }
                    adapter.notifyDataSetChanged();
                    StorageBrowser.DeselectionListener listener = browser.deselectionListener;
                    // The listener may be null.
                    if (listener != null) {
                        // Called once after all nodes are marked, not once per node.
                        listener.onSelectionChanged();
                    }
                } else {
                    // Unchecking hands the work to clearSelection instead of unmarking nodes here.
                    browser.clearSelection();
                }
                return;
            }
            default:
            {
                BackupFragment fragment = (BackupFragment) target;
                fragment.autoBackupSwitch.setEnabled(false);
                BackupFrequency frequency = isChecked ? BackupFrequency.PERIODIC : BackupFrequency.OFF;
                Context context = fragment.getContext();
                // Without an attached context the backup schedule is left unchanged, but the
                // status text and animations below still update.
                if (context != null) {
                    // A missing preference defaults to true, so cellular data is allowed and
                    // setBackupOnWifiOnly gets false; a stored false gives wifi-only true.
                    boolean allowCellular = PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("allow_cellular_data", true);
                    BackupOptions options = new BackupOptions.Builder(context, BCBackupConfig.class)
                            .setFrequency(frequency).setConfigClass(BCBackupConfig.class)
                            .setBackupOnWifiOnly(!allowCellular).setDirectionMask(4).build();
                    BCApplication.instance.createFilesystem().backupManager.schedulePeriodicBackup(options);
                }
                fragment.autoBackupStatusText.setText(fragment.getString(
                        isChecked ? R.string.periodic_status_enabled : R.string.periodic_status_disabled));
                if (isChecked) {
                    // Player-walk backgrounds are used while periodic backup is on, mob-walk
                    // backgrounds while it is off.
                    AnimationFlow.currentBackgrounds = AnimationFlow.playerWalkBackgrounds;
                } else {
                    AnimationFlow.currentBackgrounds = AnimationFlow.mobWalkBackgrounds;
                }
                View dayBackground = fragment.rootView.findViewById(R.id.day_bg);
                View nightBackground = fragment.rootView.findViewById(R.id.night_bg);
                View outgoingImage = fragment.rootView.findViewById(R.id.moon_image);
                View incomingImage = fragment.rootView.findViewById(R.id.sun_image);
                // Checked fades to the day background and flips the moon out for the sun.
                // Unchecked fades to night and swaps the two references, so the sun flips out and
                // the moon comes in.
                if (isChecked) {
                    ViewUtils.fadeOut(nightBackground);
                    ViewUtils.fadeIn(dayBackground);
                } else {
                    ViewUtils.fadeOut(dayBackground);
                    ViewUtils.fadeIn(nightBackground);
                    View swap = incomingImage;
                    incomingImage = outgoingImage;
                    outgoingImage = swap;
                }
                // Rotates the outgoing image to 180 degrees about the Y axis; CardFlipListener
                // receives both views to carry the flip on.
                outgoingImage.animate().rotationY(180.0F)
                        .setListener(new CardFlipListener(fragment, incomingImage, outgoingImage));
                return;
            }
        }
    }
}
