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
 *   <li><b>Mode 2</b> — no action</li>
 *   <li><b>Mode 3</b> and any other mode — reads {@code BrowserFragment.selectedTarget}</li>
 * </ul>
 *
 * <p>Obtainable via static fields:
 * <ul>
 *   <li>{@link #NO_OP} — mode 0</li>
 *   <li>{@link #SHOW_NODE} — mode 1</li>
 *   <li>{@link #SHOW_FOLDER} — mode 2</li>
 *   <li>{@link #SHOW_BROWSER} — mode 3</li>
 * </ul>
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    /** Mode 0. */
    public static final DialogChoiceListener NO_OP = new DialogChoiceListener(0);

    /** Mode 1. */
    public static final DialogChoiceListener SHOW_NODE = new DialogChoiceListener(1);

    /** Mode 2. */
    public static final DialogChoiceListener SHOW_FOLDER = new DialogChoiceListener(2);

    /** Mode 3. */
    public static final DialogChoiceListener SHOW_BROWSER = new DialogChoiceListener(3);

    /**
     * Fixed at construction and never changed. Only 0, 1 and 2 are matched. Every other value, not
     * just 3, falls to the default branch.
     */
    public final int mode;

    /**
     * Accepts any int. The shared constants cover modes 0 to 3, so separate instances are needed
     * only for other values.
     */
    public DialogChoiceListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Modes 0 and 2 both do nothing. No branch depends on the dialog or on which button was
        // pressed.
        switch (mode) {
            case 0 -> {}
            case 1 -> {
                FileNode fileNode = BottomEditMenuDialogFragment.selectedNode;
            }
            case 2 -> {}
            default -> {
                BrowserFragment.PathHolder target = BrowserFragment.selectedTarget;
            }
        }
    }
}
