/*
 * Shows the upgrade offer as a bottom sheet that opens fully expanded, with a cancel button and a
 * buy button. onCreateView binds the views. onStart shows or hides the struck-through full price
 * from the remote-config flag buy_show_previous_price. onResume starts the animation after a
 * delay, and onPause stops it. The host activity must be MCPEMainActivity, since onStart casts it
 * without a check.
 */
package app.browser.listeners;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;
import com.talmedex.android.ui.anim.AnimationFlow;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class UpgradeDialogFragment extends BottomSheetDialogFragment {
    public AnimationFlow animationFlow;
    public TextView fullPriceText;
    public TextView upgradeMessage;
    public View priceDetails;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The shared BOTTOM_SHEET listener (kind 0) expands the sheet and makes it hideable each
        // time the dialog is shown.
        dialog.setOnShowListener(BottomSheetShowListener2.BOTTOM_SHEET);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        View view = inflater.inflate(R.layout.upgrade_plan_showcase_screen_layout, parent, false);

        this.animationFlow = (AnimationFlow) view.findViewById(R.id.animation_flow);
        // The cancel button gets kind 0, which dismisses the sheet, and the buy button gets kind
        // 1, which starts the SKU query.
        view.findViewById(R.id.menu_buy_cancel_button).setOnClickListener(new ButtonClickListener(this, 0));
        view.findViewById(R.id.menu_buy_now_button).setOnClickListener(new ButtonClickListener(this, 1));

        this.fullPriceText = (TextView) view.findViewById(R.id.full_price_text);
        // OR-ing keeps the TextView's existing paint flags and adds the strike-through.
        this.fullPriceText.setPaintFlags(this.fullPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        priceDetails = view.findViewById(R.id.price_in_dollars_details);
        upgradeMessage = view.findViewById(R.id.upgrade_message_priced);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // animationFlow is set in onCreateView, so this relies on the view having been created.
        animationFlow.stopFlow();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs 500 ms later. It skips the start if the fragment was paused, hidden or
        // removed in the meantime, so a quick pause cannot leave the animation running.
        animationFlow.postDelayed(new Runnable() {
            public void run() {
                if ((isAdded()) && (isResumed()) && (isVisible())) {
                    animationFlow.startFlow();
                }
            }
        }, 500L);
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Any other host activity makes this cast throw a ClassCastException.
            MCPEMainActivity main = (MCPEMainActivity)activity;
            boolean isDiscountEnabled = main.remoteConfig.getBoolean("buy_show_previous_price");

            this.fullPriceText.setVisibility(isDiscountEnabled ? View.VISIBLE : View.GONE);

            // Every start hides the price details and resets the message to the generic upgrade
            // text, whatever was there before.
            priceDetails.setVisibility(View.GONE);
            upgradeMessage.setText(R.string.upgrade_to_full_version);
        }
    }
}
