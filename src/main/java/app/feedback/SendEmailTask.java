package app.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

/**
 * The email dialog's send action: hands the typed subject and notes to an email app of the
 * user's choice, addressed to the dialog's "mailTo", and closes the dialog.
 */
public final class SendEmailTask implements Runnable {
    public final EmailDialogFragment fragment;
    public final EditText subjectText;
    public final EditText notesText;

    public SendEmailTask(EmailDialogFragment fragment, EditText subjectText, EditText notesText) {
        this.fragment = fragment;
        this.subjectText = subjectText;
        this.notesText = notesText;
    }

    @Override
    public void run() {
        FragmentActivity activity = fragment.getActivity();
        Bundle arguments = fragment.getArguments();
        if (activity == null || arguments == null) {
            return;
        }
        String mailTo = arguments.getString("mailTo");
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailTo));
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectText.getText().toString());
        intent.putExtra(Intent.EXTRA_TEXT, notesText.getText().toString());
        activity.startActivity(Intent.createChooser(intent, "Send email"));
        fragment.dismissAllowingStateLoss();
    }
}
