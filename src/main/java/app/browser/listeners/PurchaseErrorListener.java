/*
 * Reports a billing error from the upgrade sheet as an alert titled "Purchase problem" with the
 * given message, then dismisses the sheet. The result code and the constructor's kind are both
 * ignored, so the two instances built for each purchase behave the same.
 */
package app.browser.listeners;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.dispatch.DialogChoiceListener;
import billing.BillingManager;

public final class PurchaseErrorListener implements BillingManager.ErrorCallback {
    public final UpgradeDialogFragment fragment;

    @Override
    public void onError(int result, String message) {
        UpgradeDialogFragment dialog = this.fragment;
        Context context = dialog.getContext();

        // Without a context, because the fragment is detached, no alert is shown, but the sheet is
        // still dismissed below.
        if (context != null) {
            new AlertDialog.Builder(context).setTitle("Purchase problem")
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, DialogChoiceListener.SHOW_FOLDER)
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
        dialog.dismiss();
    }

    public PurchaseErrorListener(UpgradeDialogFragment fragment, int kind) {
        this.fragment = fragment;
    }
}
