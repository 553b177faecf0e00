/*
 * Implements BackupScheduler.BackupMarker with no fields or methods of its own, constructed from a
 * browser fragment.
 */
package app.browser.listeners;

import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.ui.browser.BrowserFragment;

public class BrowserBackupCallback implements BackupScheduler.BackupMarker {

    public BrowserBackupCallback(BrowserFragment browser) {

    }

}
