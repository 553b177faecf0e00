/*
 * Adjusts a bottom-sheet dialog as it appears, so it opens fully expanded and skips the collapsed
 * state. Two shared instances cover the two styles: mode 0 also blocks dismissal by an outside tap
 * and clears the sheet's background, while any other mode only expands the sheet.
 */
package app.browser.listeners;

import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.talmedex.android.backup.R;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.ui.browser.BottomEditMenuDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.feedback.EmailDialogFragment;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {

    /**
     * Shared instances with mode as their only field, so one listener can serve any number of
     * dialogs.
     */
    public static final BottomSheetShowListener EXPANDED_SHEET = new BottomSheetShowListener(0);
    public static final BottomSheetShowListener DEFAULT_SHEET = new BottomSheetShowListener(1);

    public final int mode;

    public BottomSheetShowListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        switch (mode) {
            case 0:
                FileNode node = BottomEditMenuDialogFragment.selectedNode;
                BottomSheetDialog sd = (BottomSheetDialog) dialog;
                sd.setCanceledOnTouchOutside(false);
                // The Material sheet container is looked up by its library id; a null result
                // leaves the dialog unchanged apart from the outside-tap setting.
                FrameLayout bottomSheet = sd.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    bottomSheet.setBackgroundColor(Color.TRANSPARENT);
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    // With skipCollapsed and hideable both set, a downward swipe hides the sheet
                    // instead of stopping at a collapsed height.
                    BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                    BottomSheetBehavior.from(bottomSheet).setHideable(true);
                }
                break;
            default:
                int type = EmailDialogFragment.TYPE_NONE;
                BottomSheetDialog sd1 = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet1 = sd1.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet1 != null) {
                    // 3 is the library's STATE_EXPANDED value, so this branch expands the sheet
                    // the same way mode 0 does.
                    BottomSheetBehavior.from(bottomSheet1).setState(3);
                    BottomSheetBehavior.from(bottomSheet1).setSkipCollapsed(true);
                    BottomSheetBehavior.from(bottomSheet1).setHideable(true);
                }
                break;
        }
    }
}
