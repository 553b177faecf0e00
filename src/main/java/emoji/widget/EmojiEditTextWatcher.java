package emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.d_2;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class EmojiEditTextWatcher implements TextWatcher {

    public final EditText editText;
    public final boolean strictMode;
    public boolean enabled;
    public d_2.e_2 initCallback;

    public EmojiEditTextWatcher(EditText editText, boolean strictMode) {
        this.editText = editText;
        this.strictMode = strictMode;
        this.enabled = true;
    }

    public static void reprocessText(EditText editText, int emojiCompatLoadState) {
        // Only state 1 triggers reprocessing; any other state leaves the text untouched.
        if (emojiCompatLoadState == 1) {
            // The callback's weak reference may already be cleared, so null is allowed; detached
            // views are skipped.
            if (editText != null && editText.isAttachedToWindow()) {
                final Editable editable = editText.getEditableText();
                // Selection is saved around h(editable) and restored after it; an absent bound
                // reads as -1, so only non-negative ends are restored.
                final int selectionStart = Selection.getSelectionStart(editable);
                final int selectionEnd = Selection.getSelectionEnd(editable);
                d_2.a().h(editable);
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    Selection.setSelection(editable, selectionStart, selectionEnd);
                } else if (selectionStart >= 0) {
                    Selection.setSelection(editable, selectionStart);
                } else if (selectionEnd >= 0) {
                    Selection.setSelection(editable, selectionEnd);
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int after) {
        //no-op
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int after) {
        // Layout previews skip all processing.
        if (editText.isInEditMode()) {
            return;
        }
        // Deletions (before > after) and non-Spannable text are never processed; without
        // strictMode, d_2.c() must also hold.
        if (enabled && (strictMode || d_2.c())
                && before <= after
                && charSequence instanceof Spannable) {
            final int emojiCompatLoadState = d_2.a().b();
            switch (emojiCompatLoadState) {
                case 1:
                    final Spannable spannable = (Spannable) charSequence;
                    d_2.a()
                            .i(
                                    spannable,
                                    start,
                                    start + after,
                                    Integer.MAX_VALUE, 0);
                    return;
                case 0:
                case 3:
                    d_2 emojiCompat = d_2.a();
                    // One callback object is created and then reused for every change while the
                    // state is 0 or 3.
                    if (initCallback == null) {
                        initCallback =
                                new EmojiInitCallback(editText);
                    }
                    emojiCompat.j(initCallback);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        //no-op
    }

    /**
     * An EmojiCompat initialization callback to reprocess the EditText's text content.
     */
    public static class EmojiInitCallback extends d_2.e_2 {
        public final Reference<EditText> editTextRef;

        public EmojiInitCallback(EditText editText) {
            // A weak reference, so a pending callback does not keep the EditText alive.
            this.editTextRef = new WeakReference<>(editText);
        }

        @Override
        public void b() {
            // Passes state 1 so reprocessText always runs its body.
            reprocessText(editTextRef.get(), 1);
        }
    }
}
