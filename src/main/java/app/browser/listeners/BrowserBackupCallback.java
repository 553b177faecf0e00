package app.browser.listeners;

import com.talmedex.android.backup.BackupCallbacks;
import com.talmedex.android.ui.browser.BrowserFragment;

/**
 * Adds no members to MarkerCallback, and the constructor keeps no state.
 */
public class BrowserBackupCallback implements BackupCallbacks.MarkerCallback {

    public BrowserBackupCallback(BrowserFragment browser) {

    }

}
