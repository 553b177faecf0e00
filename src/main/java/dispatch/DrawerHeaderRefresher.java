package dispatch;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import billing.PlanBadge;
import billing.PlanManager;

import com.talmedex.android.backup.R;

/**
 * Posted when the drawer opens: the header's plan badge is read again, so a plan bought or
 * changed since the drawer was filled shows.
 */
public final class DrawerHeaderRefresher implements Runnable {
    public final DrawerLayout.DrawerListener listener;
    public final View header;
    public final PlanManager planManager;

    public DrawerHeaderRefresher(DrawerLayout.DrawerListener listener, View header, PlanManager planManager) {
        this.listener = listener;
        this.header = header;
        this.planManager = planManager;
    }

    @Override
    public void run() {
        PlanBadge badge = planManager.loadCurrentPlan().badge;
        ((ImageView) header.findViewById(R.id.current_patch_image)).setImageResource(badge.iconRes);
        ((TextView) header.findViewById(R.id.current_patch_description)).setText(badge.nameRes);
        ((TextView) header.findViewById(R.id.drawer_header_user_badge)).setText(badge.nameRes);
    }
}
