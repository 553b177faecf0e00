/*
 * Holds the outcome of comparing local and remote backup state. It keeps sets of pull, push,
 * untracked and up-to-date revisions, a change-status set and the remote directory listing, plus
 * helpers to test for pushes and render text.
 */
package backup.task;

import com.talmedex.android.backup.remotefilesystem.GFileDirList;
import com.talmedex.android.backup.revision.PullRevision;
import com.talmedex.android.backup.revision.PushRevision;
import com.talmedex.android.backup.revision.UntrackedRevision;
import com.talmedex.android.backup.revision.UpToDateRevision;

import java.util.HashSet;

public class BackupResolution {

    public HashSet<PullRevision> pulls;
    public HashSet<PushRevision> pushes;
    public HashSet<UntrackedRevision> untrackeds;
    public HashSet<UpToDateRevision> upToDates;
    public GFileDirList remoteDirList;

    /** Whether resolution has changes that need to be pushed*/
    public boolean hasPushes() {
        // A null set counts as no pushes, the same as an empty set.
        return pushes != null && (!pushes.isEmpty());
    }

    public HashSet<Object> changeStatus;

    public final String formatSet(HashSet<? extends Object> set){
        StringBuilder str = new StringBuilder();
        // A null set prints as "0 { }". Items are appended with no separator, so two items whose
        // strings are a and b give "2 { ab}".
        str.append(set != null ? set.size(): "0").append(" { ");
        if(set != null) {
            for (Object item : set) {
                str.append(item.toString());
            }
        }
        str.append("}");
        return str.toString();
    }

    @Override
    public String toString() {
        // upToDates and remoteDirList are left out of this text, and the sets print through their
        // own toString rather than formatSet.
        return "Resolution{" +
                "pulls=" + pulls +
                ", pushes=" + pushes +
                ", changeStatus=" + changeStatus +
                ", untrackeds=" + untrackeds +
                '}';
    }
}
