/*
 * Shows a dialog offering a reward or a purchase, and routes its three buttons to
 * RewardBuyDialogClickListener. The offer is handed over through a static field, not through the
 * arguments bundle.
 */
package app.browser.listeners;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmedex.android.backup.R;

import base.BaseDialogFragment;
import result.Result;

public class RewardOrBuyDialogFragment extends BaseDialogFragment {
    /**
     * This is static, so only one offer is held at a time. A later showDialog call replaces the
     * value that an already open dialog would report.
     */
    public static Result offer;

    /**
     * The public no-argument constructor lets the framework recreate the fragment.
     */
    public RewardOrBuyDialogFragment() {
    }

    public static RewardOrBuyDialogFragment showDialog(Result offer, FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.anim_fragment_in, R.anim.anim_fragment_out);
        // The arguments bundle is left empty, and the offer travels only through the static field.
        Bundle args = new Bundle();
        RewardOrBuyDialogFragment.offer = offer;
        RewardOrBuyDialogFragment dialog = new RewardOrBuyDialogFragment();
        dialog.setArguments(args);
        // The dialog is shown through the prepared transaction, so the custom enter and exit
        // animations apply. The tag is "reward_buy_menu".
        dialog.show(ft, "reward_buy_menu");
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reward_or_buy_dialog, container, false);
        view.findViewById(R.id.reward_button)
                .setOnClickListener(new RewardBuyDialogClickListener(this, 0));

        view.findViewById(R.id.buy_button)
                .setOnClickListener(new RewardBuyDialogClickListener(this, 1));

        view.findViewById(R.id.cancel_button)
                .setOnClickListener(new RewardBuyDialogClickListener(this, 2));


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A color value of 0 is fully transparent, so the window's default background is
                // removed.
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }

    }
}
