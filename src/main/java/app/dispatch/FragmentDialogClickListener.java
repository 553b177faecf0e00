package app.dispatch;

import android.app.Activity;
import android.content.DialogInterface;

import app.signin.PreparationFragment;

import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.storage.StorageLocation;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;

/**
 * Unified callback dispatcher implementing {@code DialogInterface.OnClickListener}
 * for fragment-hosted {@code AlertDialog} instances.
 *
 * <p>Each mode binds a different callback target and action:
 * <ul>
 *   <li><b>Mode 0</b> — reports {@code false} to the storage location callback
 *       via {@code onResult(false)}</li>
 *   <li><b>Mode 1</b> — starts a pull of the current file node via
 *       {@code getFilesystem().enqueueDownload()}</li>
 *   <li><b>Mode 2</b> — restarts the calling activity via
 *       {@code recreate()}</li>
 * </ul>
 *
 * <p>The mode is chosen by the constructor used:
 * <ul>
 *   <li>{@code StorageLocation.StorageLocationCallback} — mode 0</li>
 *   <li>{@link BottomEditMenuDialogFragment} — mode 1</li>
 *   <li>{@link PreparationFragment} — mode 2</li>
 * </ul>
 */
public final class FragmentDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Set only by the constructors, together with target. Each cast in onClick depends on this
     * pairing.
     */
    public final int mode;
    public final Object target;

    public FragmentDialogClickListener(StorageLocation.StorageLocationCallback callback) {
        this.mode = 0;
        this.target = callback;
    }

    public FragmentDialogClickListener(BottomEditMenuDialogFragment fragment) {
        this.mode = 1;
        this.target = fragment;
    }

    public FragmentDialogClickListener(PreparationFragment fragment) {
        this.mode = 2;
        this.target = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0 -> {
                StorageLocation.StorageLocationCallback callback =
                        (StorageLocation.StorageLocationCallback) target;
                // Passes false to the callback whichever button was pressed.
                callback.onResult(false);
            }
            case 1 -> {
                BottomEditMenuDialogFragment frag = (BottomEditMenuDialogFragment) target;
                // The node is read from the fragment at click time, not when the listener was
                // built.
                FileNode node = frag.currentFileNode;
                // The returned download operation is handed back to the fragment to observe under
                // the PULL operation.
                frag.observeOperation(frag.getFilesystem().enqueueDownload(node, null),
                        BottomEditMenuDialogFragment.Operation.PULL);
            }
            case 2 -> {
                PreparationFragment frag = (PreparationFragment) target;
                // The fragment may be detached by the time the button is pressed. There is then no
                // activity, and nothing is recreated.
                Activity origin = frag.getActivity();
                if (origin != null) {
                    origin.recreate();
                }
            }
        }
    }
}
