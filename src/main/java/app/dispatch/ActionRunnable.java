/*
 * Runs one of several follow-up UI actions on the main activity, picked by the integer code fixed
 * at construction. Codes 0 and 1 hide the loading bar and show a donation or purchase confirmation
 * dialog, code 2 continues past a warning, and any other code shows a warning tip balloon.
 */
package app.dispatch;

import android.preference.PreferenceManager;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;

// Runnable
public final class ActionRunnable implements Runnable
{
    /**
     * Selects the branch in run; every value other than 0, 1 and 2 falls to the tip-balloon
     * branch.
     */
    public final int action;
    public final MCPEMainActivity activity;

    public ActionRunnable(MCPEMainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        switch (action)
        {
            case 0:
                activity.hideLoadingBar();
                activity.showDialog(activity.getString(R.string.donation_alert_title),
                        activity.getString(R.string.donation_confirmation_message),
                        activity.getString(R.string.donation_done_button), R.drawable.ic_donate_white_48, false,
                        new MenuDialogClickListener(activity, 3));
                return;
            case 1:
                activity.hideLoadingBar();
                // The purchase dialog is skipped once the did_show_successful_purchase flag is
                // true; a missing flag reads as false, so the dialog is shown.
                if (!PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext())
                        .getBoolean("did_show_successful_purchase", false)) {
                    activity.showDialog(activity.getString(R.string.purchase_alert_title),
                            activity.getString(R.string.purchase_confirmation_message),
                            activity.getString(R.string.purchase_done_button), R.drawable.ic_chest_white, false,
                            new MenuDialogClickListener(activity, 2));
                }
                return;
            case 2:
                activity.continueAfterWarning(false);
                return;
            default:
                // Dismissing the balloon runs a new instance with code 2, which calls
                // continueAfterWarning(false).
                activity.showTipBalloon(activity.getString(R.string.important),
                        activity.getString(R.string.warning_close_minecraft_shorter_message),
                        activity.getString(R.string.action_button_got_it), new ActionRunnable(activity, 2));
        }
    }

}
