/*
 * Routes an editor action to one of two targets chosen by the constructor that ran: a Runnable run
 * on the keyboard's send action, or a FeedbackForm whose onDone fires on an Enter key release or
 * the done action. The type field records which constructor was used, and onEditorAction switches
 * on it to cast target back to the matching class.
 */
package app.feedback;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import keyboard.KeyboardHelper;

public final class EditorActionAdapter implements TextView.OnEditorActionListener {
    public final int type;
    public final Object target;

    public EditorActionAdapter(Runnable runnable) {
        this.type = 0;
        this.target = runnable;
    }

    public EditorActionAdapter(KeyboardHelper.FeedbackForm feedbackForm) {
        this.type = 1;
        this.target = feedbackForm;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        switch (this.type) {
            case 0:
                Runnable runnable = (Runnable) target;
                int i = EmailDialogFragment.TYPE_NONE;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    runnable.run();
                    handled = true;
                }
                return handled;
            default:
                KeyboardHelper.FeedbackForm feedbackForm = (KeyboardHelper.FeedbackForm) target;
                // A hardware Enter press sends a key-down and then a key-up, and the key-down is
                // consumed without calling onDone, so onDone runs once, on release.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                } else if (actionId != EditorInfo.IME_ACTION_DONE) {
                    // A missing key event or a non-Enter key only counts when the action is done;
                    // anything else returns false and is left to the system.
                    return false;
                }
                feedbackForm.onDone();
                return true;
        }
    }
}
