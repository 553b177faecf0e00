/*
 * Hooks emoji processing into an EditText. The constructor checks the view for null and builds the
 * implementation, which registers an EmojiEditTextWatcher on the text and installs one shared
 * EmojiEditableFactory. Its other methods wrap the view's key listener and input connection in
 * emoji-aware versions. They also toggle the watcher's enabled flag and reprocess the text when it
 * is turned back on.
 */
package emoji.widget;

import android.text.method.KeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.emoji2.text.d_2;

import util.Preconditions;

public final class EmojiEditTextHelper {
    /**
     * Always an EmojiInputHelperImpl, set by the constructor.
     */
    public final EmojiInputHelperBase helper;

    /**
     * Every base method throws when called, so the behaviour comes from EmojiInputHelperImpl.
     */
    public static class EmojiInputHelperBase {

        public boolean isEnabled() {
            throw null;
        }

        public void setEnabled(boolean enabled) {
            throw null;
        }

        public KeyListener filterKeyListener(KeyListener listener) {
            throw null;
        }

        public InputConnection onCreateInputConnection(InputConnection inputConnection,
                EditorInfo outAttrs) {
            throw null;
        }
    }

    public static class EmojiInputHelperImpl extends EmojiInputHelperBase {

        public final EditText editText;
        public final EmojiEditTextWatcher watcher;

        public EmojiInputHelperImpl(EditText editText, boolean strictMode) {
            this.editText = editText;
            this.watcher = new EmojiEditTextWatcher(editText, strictMode);
            editText.addTextChangedListener(watcher);
            // Lazily create the shared editable factory
            if (EmojiEditableFactory.instance == null) {
                // The second null check inside instanceLock keeps a thread that waited on the lock
                // from replacing a factory that another thread has just created.
                synchronized (EmojiEditableFactory.instanceLock) {
                    if (EmojiEditableFactory.instance == null) {
                        EmojiEditableFactory.instance = new EmojiEditableFactory();
                    }
                }
            }
            editText.setEditableFactory(EmojiEditableFactory.instance);
        }

        @Override
        public boolean isEnabled() {
            return watcher.enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Nothing happens when the flag already has the requested value, so repeated calls do
            // not reprocess the text.
            if (watcher.enabled != enabled) {
                if (watcher.initCallback != null) {
                    // Unregister the pending initialization callback
                    d_2 emojiCompat = d_2.a();
                    d_2.e_2 callback = watcher.initCallback;
                    Preconditions.checkNotNull(callback, "initCallback cannot be null");
                    // The callback is removed from emojiCompat.b while the write lock of
                    // emojiCompat.a is held, and finally releases the lock even if remove throws.
                    emojiCompat.a.writeLock().lock();
                    try {
                        emojiCompat.b.remove(callback);
                    } finally {
                        emojiCompat.a.writeLock().unlock();
                    }
                }
                watcher.enabled = enabled;
                if (enabled) {
                    // reprocessText acts only when the value it receives equals 1 and the view is
                    // attached to a window.
                    EmojiEditTextWatcher.reprocessText(watcher.editText, d_2.a().b());
                }
            }
        }

        @Override
        public KeyListener filterKeyListener(KeyListener listener) {
            // A listener that is already an EmojiKeyListener is returned as is, so repeated calls
            // do not stack wrappers. Null stays null.
            if (listener instanceof EmojiKeyListener) {
                return listener;
            } else {
                return listener == null ? null : new EmojiKeyListener(listener);
            }
        }

        @Override
        public InputConnection onCreateInputConnection(InputConnection inputConnection,
                EditorInfo outAttrs) {
            // An existing EmojiInputConnection is returned unchanged instead of being wrapped a
            // second time.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            } else {
                return new EmojiInputConnection(editText, inputConnection,
                        outAttrs);
            }
        }
    }

    public EmojiEditTextHelper(EditText editText, boolean strictMode) {
        Preconditions.checkNotNull(editText, "editText cannot be null");
        helper = new EmojiInputHelperImpl(editText, strictMode);
    }
}
