/*
 * Expands a BottomSheetDialog's sheet fully as soon as the dialog is shown, so it opens above peek
 * height, and makes it hideable with no collapsed stop. The two shared instances differ only in
 * kind: kind 1 first checks that the design_bottom_sheet frame was found, while any other kind,
 * such as BOTTOM_SHEET, uses the frame directly.
 */
package app.browser.listeners;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.talmedex.android.backup.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetShowListener2 implements DialogInterface.OnShowListener {
    public final int kind;
    public static final BottomSheetShowListener2 BROWSER = new BottomSheetShowListener2(1);
    public static final BottomSheetShowListener2 BOTTOM_SHEET = new BottomSheetShowListener2(0);

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            case 1:
                final FrameLayout bottomSheet = (FrameLayout)((BottomSheetDialog)dialogInterface).findViewById(R.id.design_bottom_sheet);
                // With kind 1, a dialog whose layout has no design_bottom_sheet frame is left
                // exactly as the library configured it.
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    // Skipping collapsed means a downward drag from expanded goes straight to
                    // hidden, which works only because hideable is also set below.
                    BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                    BottomSheetBehavior.from(bottomSheet).setHideable(true);
                }
                return;
            default:
                final BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                final FrameLayout parent = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);

                BottomSheetBehavior.from(parent).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(parent).setSkipCollapsed(true);
                BottomSheetBehavior.from(parent).setHideable(true);
                break;
        }
    }

    public BottomSheetShowListener2(int i) {
        this.kind = i;
    }
}
