/*
 * Wraps another TransformationMethod and runs EmojiCompat over its output. getTransformation
 * applies the wrapped method first, if there is one, and then processes the result only when the
 * load state is 1. onFocusChanged is forwarded to the wrapped method alone.
 */
package emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * EmojiCompat Transformation Method implementation; it wraps the original TransformationMethod
 * and processes emojis in the transformed text.
 */
public class EmojiTransformationMethod implements TransformationMethod {
    public final TransformationMethod wrapped;

    public EmojiTransformationMethod(

            TransformationMethod transformationMethod) {
        this.wrapped = transformationMethod;
    }

    @Override
    public CharSequence getTransformation(final CharSequence charSequence, final View view) {
        // In the layout editor the text is returned as given, without even the wrapped
        // transformation.
        if (view.isInEditMode()) {
            return charSequence;
        }
        CharSequence result = charSequence;
        if (wrapped != null) {
            result = wrapped.getTransformation(charSequence, view);
        }
        // A null from the wrapped method is returned as null. Any load state other than 1 returns
        // the wrapped output unprocessed.
        if (result != null && EmojiCompat.get().getLoadState() == 1) {
            result = EmojiCompat.get().process(result);
        }
        return result;
    }

    @Override
    public void onFocusChanged(final View view, final CharSequence sourceText, final boolean focused,
            final int direction, final Rect previouslyFocusedRect) {
        if (this.wrapped != null) {
            this.wrapped
                    .onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}
