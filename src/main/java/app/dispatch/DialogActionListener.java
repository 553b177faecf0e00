package app.dispatch;

import android.content.DialogInterface;

import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.talmedex.android.ui.browser.BrowserFragment;

/**
 * Dialog click listeners that take no action of their own.
 *
 * <p>Each mode only reads a static field of the class it belongs to:
 * <ul>
 *   <li><b>Mode 0</b> — no action</li>
 *   <li><b>Mode 1</b> — reads {@code BottomEditMenuDialogFragment.selectedNode}</li>
 *   <li><b>Mode 2</b> and any other mode — reads {@code BrowserFragment.selectedTarget}</li>
 * </ul>
 *
 * <p>Obtainable via static fields:
 * <ul>
 *   <li>{@link #NO_OP} — mode 0</li>
 *   <li>{@link #SHOW_NODE} — mode 1</li>
 *   <li>{@link #OPEN_BROWSER} — mode 2</li>
 * </ul>
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /** Mode 0. */
    public static final DialogActionListener NO_OP = new DialogActionListener(0);

    /** Mode 1. */
    public static final DialogActionListener SHOW_NODE = new DialogActionListener(1);

    /** Mode 2. */
    public static final DialogActionListener OPEN_BROWSER = new DialogActionListener(2);

    /**
     * Fixed at construction and never changed. Only 0 and 1 are matched. Every other value, not
     * just 2, falls to the default branch.
     */
    public final int mode;

    /**
     * Accepts any int. The shared constants cover modes 0 to 2, so separate instances are needed
     * only for other values.
     */
    public DialogActionListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No branch depends on the dialog or on which button was pressed.
        switch (mode) {
            case 0 -> {}
            case 1 -> {
                FileNode fileNode = BottomEditMenuDialogFragment.selectedNode;
            }
            default -> {
                BrowserFragment.PathHolder target = BrowserFragment.selectedTarget;
            }
        }
    }
}
