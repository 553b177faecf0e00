/*
 * Turns a world's merge status into display text: the switch picks one string resource per known
 * status, and the context resolves it in the current locale.
 */
package labels;

import android.content.Context;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.MergeStatus;

/**
 * The text shown for a world's merge status in the browser rows and the edit menu header.
 */
public final class MergeStatusLabels {

    private MergeStatusLabels() {
    }

    public static String getText(Context context, MergeStatus status) {
        int res;
        // A null status throws NullPointerException here, because a Java switch on an enum reads
        // its ordinal.
        switch (status) {
            case PushAdd:
                res = R.string.merge_status_push_add;
                break;
            case UpToDate:
                res = R.string.merge_status_up_to_date;
                break;
            case Conflict:
                res = R.string.merge_status_conflict;
                break;
            case Pull:
                res = R.string.backup_status_pull;
                break;
            case PushUpdate:
                res = R.string.merge_status_push_update;
                break;
            // Any status the cases above do not name falls back to the unknown label.
            default:
                res = R.string.merge_status_unknown;
        }
        return context.getString(res);
    }
}
