package dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Shows dialog fragments only while their host can still take a fragment transaction.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * Shows the dialog under the tag, unless the activity is finishing or destroyed or the
     * manager's state is already saved (a commit then would throw).
     */
    public static void showFragment(FragmentActivity activity, FragmentManager fragmentManager, DialogFragment dialog, String tag) {
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return;
        }
        if (fragmentManager.isStateSaved()) {
            return;
        }
        dialog.show(fragmentManager, tag);
    }
}
