package app.dispatch;

import android.view.View;

import com.talmedex.android.MCPEMainActivity;

/**
 * Unified click dispatcher implementing {@code View.OnClickListener}
 * with five modes for navigation and UI actions.
 *
 * <p>Each mode triggers a different action on the activity:
 * <ul>
 *   <li><b>Mode 0</b> — {@code showSetupFragment()}</li>
 *   <li><b>Mode 1</b> — {@code showBackupsFragment()}</li>
 *   <li><b>Mode 2</b> — {@code showStorageFragment()}</li>
 *   <li><b>Mode 3</b> — {@code showEditMenu()}</li>
 *   <li><b>Mode 4</b> and any other mode — {@code setTipBalloonVisible(false)}</li>
 * </ul>
 *
 * <p>Dispatched from {@link MCPEMainActivity}.
 */
public final class MainActivityClickListener implements View.OnClickListener {

    /**
     * Only 0 to 3 have their own actions. Every other value, negative ones included, hides the tip
     * balloon.
     */
    public final int mode;
    public final MCPEMainActivity activity;

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0 -> activity.showSetupFragment();
            case 1 -> activity.showBackupsFragment();
            case 2 -> activity.showStorageFragment();
            case 3 -> activity.showEditMenu();
            default -> activity.setTipBalloonVisible(false);
        }
    }

    /**
     * The activity must be non-null, since every branch calls into it.
     */
    public MainActivityClickListener(MCPEMainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
