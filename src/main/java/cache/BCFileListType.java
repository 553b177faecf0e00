package cache;

import com.google.gson.reflect.TypeToken;
import com.talmedex.android.backup.remotefilesystem.BCFile;

import java.util.ArrayList;

/**
 * The Gson type of the remote listing kept in the list cache.
 */
public class BCFileListType extends TypeToken<ArrayList<BCFile>> {

    public BCFileListType(BackupCache cache) {
    }
}
