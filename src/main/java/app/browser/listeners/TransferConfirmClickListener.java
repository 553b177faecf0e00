/*
 * Holds the parameters of a pending file copy and, when the dialog button is pressed, passes them
 * to StorageFragment.enqueueCopyFiles.
 */
package app.browser.listeners;

import android.content.DialogInterface;

import com.talmedex.android.filesystem.BCFilesystem;
import com.talmedex.android.ui.browser.StorageFragment;

import java.util.List;

public final class TransferConfirmClickListener implements DialogInterface.OnClickListener {
    public final StorageFragment browser;
    /**
     * The files to copy, passed to enqueueCopyFiles as given.
     */
    public final java.util.List selected;
    public final BCFilesystem.Flavor source;
    /**
     * Passed as the third argument of enqueueCopyFiles, between the source and destination flavor
     * paths.
     */
    public final String name;
    public final BCFilesystem.Flavor destination;

    public TransferConfirmClickListener(StorageFragment browser, List selected, BCFilesystem.Flavor source, String name, BCFilesystem.Flavor destination) {
        this.browser = browser;
        this.selected = selected;
        this.source = source;
        this.name = name;
        this.destination = destination;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        StorageFragment browser = this.browser;
        List files = this.selected;
        BCFilesystem.Flavor flavor = this.source;
        String sourcePath = this.name;
        BCFilesystem.Flavor dest = this.destination;
        BCFilesystem.Flavor source = flavor;
        // The flavors contribute only their path fields to the copy request.
        browser.enqueueCopyFiles(files, source.path, sourcePath, dest.path);
    }
}
