package dispatch;

import android.view.View;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;

/**
 * Posted by the activity after the purchases were read: mode 1 (a plan was bought) refreshes the
 * drawer with the new plan; mode 0 (a plan's purchase is not acknowledged yet) shows the upgrade
 * button again.
 */
public final class RefreshPlanRunnable implements Runnable {
    public final MCPEMainActivity activity;
    public final int mode;

    public RefreshPlanRunnable(MCPEMainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1) {
            activity.updateNavigationMenu();
        } else {
            activity.planBottomContainer.findViewById(R.id.upgrade_plan_button).setVisibility(View.VISIBLE);
        }
    }
}
