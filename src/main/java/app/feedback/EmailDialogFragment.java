/*
 * Builds a bottom-sheet dialog where the user types a subject and notes for an email.
 * onCreateDialog attaches a shared show listener to the sheet. onCreateView inflates the layout,
 * fills the label from the "messageType" argument, and gives the cancel button a click listener
 * holding this fragment. It then shares one SendEmailTask between the notes field's keyboard send
 * action and the send button.
 */
package app.feedback;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.browser.listeners.BottomSheetShowListener;
import app.dispatch.RunnableClickListener;
import app.dispatch.ViewClickListener;

import com.talmedex.android.backup.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class EmailDialogFragment extends BottomSheetDialogFragment {
    public static final int TYPE_NONE = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super
                .onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(BottomSheetShowListener.DEFAULT_SHEET);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_email_dialog, parent, false);
        TextView typeText = view.findViewById(R.id.email_type_text);

        Bundle arguments = getArguments();
        // Without arguments, the label keeps whatever text the layout gives it.
        if (arguments != null) {
            typeText.setText(arguments.getString("messageType"));
        }

        view.findViewById(R.id.menu_cancel_button).setOnClickListener(
                new ViewClickListener(EmailDialogFragment.this));

        EditText subjectText = view.findViewById(R.id.subject_text);
        EditText userNotesText = view.findViewById(R.id.user_notes_text);
        // A single task built from both fields, so the send action and the send button read the
        // same views.
        SendEmailTask task = new SendEmailTask(EmailDialogFragment.this, subjectText, userNotesText);

        // The Runnable constructor makes the adapter run the task only on the keyboard's send
        // action.
        userNotesText.setOnEditorActionListener(new EditorActionAdapter(task));

        view.findViewById(R.id.send_button).setOnClickListener(
                new RunnableClickListener(task, 1));

        return view;
    }
}
