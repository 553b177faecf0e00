/*
 * Handles the three buttons of the reward-or-buy dialog, selected by kind. Kind 0 passes the
 * static RewardOrBuyDialogFragment.offer to the parent fragment's onItem. Kind 1 calls the
 * parent's onComplete. Both then dismiss the dialog. Any other kind dismisses the dialog with
 * dismissAllowingStateLoss and calls nothing.
 */
package app.browser.listeners;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import remote.Listener;

public final class RewardBuyDialogClickListener implements View.OnClickListener {
    public final RewardOrBuyDialogFragment dialog;
    /**
     * RewardOrBuyDialogFragment wires 0 to the reward button, 1 to the buy button and 2 to the
     * cancel button.
     */
    public final int kind;

    public RewardBuyDialogClickListener(RewardOrBuyDialogFragment dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Listener listener;
        Fragment fragment;
        Dialog shownDialog;
        switch(this.kind) {
            case 0:
                fragment = this.dialog.getParentFragment();
                // If the parent fragment is missing or does not implement Listener, no callback
                // runs, but the dialog is still dismissed.
                if (fragment instanceof Listener) {
                    listener = (Listener) fragment;
                } else {
                    listener = null;
                }

                if (listener != null) {
                    listener.onItem(RewardOrBuyDialogFragment.offer);
                }

                shownDialog = this.dialog.getDialog();
                // If the fragment has no dialog, this throws NullPointerException before dismiss
                // is reached.
                Objects.requireNonNull(shownDialog);
                shownDialog.dismiss();
                break;
            case 1:
                fragment = this.dialog.getParentFragment();
                if (fragment instanceof Listener) {
                    listener = (Listener) fragment;
                } else {
                    listener = null;
                }

                if (listener != null) {
                    listener.onComplete();
                }

                shownDialog = this.dialog.getDialog();
                Objects.requireNonNull(shownDialog);
                shownDialog.dismiss();
                break;
            default:
                // Because state loss is allowed, cancel also works after the host has saved its
                // state.
                this.dialog.dismissAllowingStateLoss();
        }

    }
}
