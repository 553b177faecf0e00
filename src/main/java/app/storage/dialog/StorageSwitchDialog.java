package app.storage.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.browser.listeners.DialogActionClickListener;
import app.dispatch.ViewClickListener;
import base.BaseDialogFragment;

import com.talmedex.android.backup.R;
import com.talmedex.android.filesystem.BCFilesystem;

/**
 * Picks the worlds folder (backup location) among the two folders of the installed game: the
 * current flavor and its opposite. Each radio button carries its flavor under
 * R.id.flavor_radio_button_tag; confirming a different one asks before the location changes
 * (DialogActionClickListener action 11).
 */
public class StorageSwitchDialog extends BaseDialogFragment {
    public View rootView;
    public RadioGroup radioGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.storage_switch_dialog, container, false);
        radioGroup = rootView.findViewById(R.id.flavor_radio_group);

        BCFilesystem.Flavor current = BCFilesystem.getSelectedFlavor(requireContext());
        if (current != null) {
            for (BCFilesystem.Flavor flavor : new BCFilesystem.Flavor[]{current.legacy, current.legacy.opposite}) {
                RadioButton button = new RadioButton(requireContext());
                button.setId(View.generateViewId());
                button.setText(flavor.name + "\n" + flavor.path);
                button.setTag(R.id.flavor_radio_button_tag, flavor);
                radioGroup.addView(button);
                if (flavor.path.equals(current.path)) {
                    radioGroup.check(button.getId());
                }
            }
            rootView.findViewById(R.id.confirm_button).setOnClickListener(new DialogActionClickListener(this, current));
        }
        rootView.findViewById(R.id.cancel_button).setOnClickListener(new ViewClickListener(this));
        return rootView;
    }
}
