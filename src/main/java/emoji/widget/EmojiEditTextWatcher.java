/*
 * Processes emoji in an EditText as text changes. On a change that adds or replaces text, it asks
 * EmojiCompat to process the changed range when the load state is 1. When the state is 0 or 3 it
 * registers one reusable init callback instead. That callback later passes the whole text through
 * reprocessText, which keeps the selection in place. EmojiEditTextHelper shares the enabled flag
 * and initCallback, flipping the flag and unregistering the callback.
 */
package emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class EmojiEditTextWatcher implements TextWatcher {

    public final EditText editText;
    public final boolean strictMode;
    /**
     * Starts true, is read on every change and is switched by EmojiEditTextHelper.setEnabled.
     */
    public boolean enabled;
    /**
     * Created on first need and then reused, so every registration uses the same callback object.
     */
    public EmojiCompat.InitCallback initCallback;

    public EmojiEditTextWatcher(EditText editText, boolean strictMode) {
        this.editText = editText;
        this.strictMode = strictMode;
        this.enabled = true;
    }

    public static void reprocessText(EditText editText, int emojiCompatLoadState) {
        // Any value other than 1 leaves the text untouched. A null view, as a cleared weak
        // reference gives, is skipped, and so is a view not attached to a window.
        if (emojiCompatLoadState == 1) {
            if (editText != null && editText.isAttachedToWindow()) {
                final Editable editable = editText.getEditableText();
                // Selection is saved around process(editable) and restored after it; an absent bound
                // reads as -1, so only non-negative ends are restored.
                final int selectionStart = Selection.getSelectionStart(editable);
                final int selectionEnd = Selection.getSelectionEnd(editable);
                EmojiCompat.get().process(editable);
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
        // Text in the layout editor is never processed.
        if (editText.isInEditMode()) {
            return;
        }
        // Deletions (before > after) and non-Spannable text are never processed; without
        // strictMode, EmojiCompat.isConfigured() must also hold.
        if (enabled && (strictMode || EmojiCompat.isConfigured())
                && before <= after
                && charSequence instanceof Spannable) {
            final int emojiCompatLoadState = EmojiCompat.get().getLoadState();
            switch (emojiCompatLoadState) {
                case 1:
                    final Spannable spannable = (Spannable) charSequence;
                    // Only the range from start to start + after is processed. Typing one
                    // character at index 5 gives start 5 and after 1, so only 5 to 6 is scanned.
                    // The maximum count puts no limit on how many emoji are handled.
                    EmojiCompat.get()
                            .process(
                                    spannable,
                                    start,
                                    start + after,
                                    Integer.MAX_VALUE, 0);
                    return;
                case 0:
                case 3:
                    EmojiCompat emojiCompat = EmojiCompat.get();
                    if (initCallback == null) {
                        initCallback =
                                new EmojiInitCallback(editText);
                    }
                    // Registration repeats on each such change, always with the same callback
                    // instance.
                    emojiCompat.registerInitCallback(initCallback);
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
    public static class EmojiInitCallback extends EmojiCompat.InitCallback {
        public final Reference<EditText> editTextRef;

        public EmojiInitCallback(EditText editText) {
            this.editTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            // The weak reference lets the view be collected while loading is pending.
            // reprocessText then gets null and does nothing.
            reprocessText(editTextRef.get(), 1);
        }
    }
}
