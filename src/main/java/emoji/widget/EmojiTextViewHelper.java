/*
 * Applies emoji processing to a TextView through two hooks, its transformation method and its
 * input filters. When enabled, the implementation wraps the current transformation method and
 * appends one EmojiInputFilter; when disabled, it undoes both. setEnabled stores the flag and then
 * re-applies both hooks to the view. A compat variant delegates to that implementation, but while
 * d_2.c() is false it passes values through unchanged and only records the flag. The constructor
 * picks the compat variant when its flag is false.
 */
package emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.d_2;

import util.Preconditions;

public final class EmojiTextViewHelper {
    /**
     * Set once by the constructor to one of the two subclasses.
     */
    public final EmojiTextViewHelperBase mHelper;

    /**
     * Every base method throws when called, so the behaviour comes from the subclasses.
     */
    public static class EmojiTextViewHelperBase {
        public void updateTransformation(boolean enabled) {
            throw null;
        }

        public boolean isEnabled() {
            throw null;
        }

        public void setEnabled(boolean enabled) {
            throw null;
        }

        public InputFilter[] applyFilters(InputFilter[] filters) {
            throw null;
        }

        public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
            throw null;
        }

    }

    public static class EmojiTextViewHelperImpl extends EmojiTextViewHelperBase {
        public final TextView textView;
        /**
         * Created once per helper. Enabling searches the filters for this exact instance, compared
         * by identity.
         */
        public final EmojiInputFilter emojiInputFilter;
        public boolean enabled;
        public EmojiTextViewHelperImpl(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.emojiInputFilter = new EmojiInputFilter(textView);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The flag is stored before the hooks are re-read because both
            // wrapTransformationMethod and applyFilters branch on it.
            this.enabled = enabled;
            textView.setTransformationMethod(wrapTransformationMethod(textView.getTransformationMethod()));
            textView.setFilters(applyFilters(textView.getFilters()));
        }

        @Override
        public void updateTransformation(boolean enabled) {
            // A true argument re-applies wrapTransformationMethod, which still follows the enabled
            // field. A false argument does nothing.
            if (enabled) {
                textView.setTransformationMethod(wrapTransformationMethod(textView
                        .getTransformationMethod()));
            }
        }

        @Override
        public InputFilter[] applyFilters(InputFilter[] filters) {
            if (!enabled) {
                //remove any emoji input filters while disabled
                final SparseArray<EmojiInputFilter> sparseArray =
                        new SparseArray<>(1);
                // The sparse array records the index of every EmojiInputFilter, whatever instance
                // it is, so the copy loop can skip those positions.
                for (int i = 0; i < filters.length; i++) {
                    if (filters[i] instanceof EmojiInputFilter) {
                        sparseArray.put(i, (EmojiInputFilter) filters[i]);
                    }
                }
                final int sparseSize = sparseArray.size();
                // With no emoji filter present, the same array is returned and nothing is
                // allocated.
                if (sparseSize == 0) {
                    return filters;
                }
                final int length = filters.length;
                // For filters [A, E, B] with E at index 1, sparseSize is 1 and the result is [A,
                // B] of length 2.
                final InputFilter[] newFilters = new InputFilter[length - sparseSize];
                int newFiltersIndex = 0;
                for (int i = 0; i < length; i++) {
                    if (sparseArray.indexOfKey(i) < 0) {
                        newFilters[newFiltersIndex++] = filters[i];
                    }
                }
                return newFilters;

            } else {
                //append the emoji input filter if it is not present yet
                boolean foundEmojiInputFilter = false;
                // The search is by identity, so an EmojiInputFilter from another helper does not
                // count and this helper's own filter is still appended.
                for (InputFilter filter : filters) {
                    if (filter == emojiInputFilter) {
                        foundEmojiInputFilter = true;
                        break;
                    }
                }

                if (!foundEmojiInputFilter) {
                    //create a new filters array with EmojiInputFilter in the last index
                    final InputFilter[] newFilters = new InputFilter[filters.length + 1];
                    // The existing filters keep their order, so [A, B] becomes [A, B,
                    // emojiInputFilter].
                    System.arraycopy(filters, 0, newFilters, 0, filters.length);
                    newFilters[filters.length] = emojiInputFilter;
                    return newFilters;
                }
            }
            return filters;
        }

        @Override
        public TransformationMethod wrapTransformationMethod(
                TransformationMethod transformationMethod) {
            if (enabled) {
                // When enabled, a method that is already an EmojiTransformationMethod or is a
                // PasswordTransformationMethod is returned as is. Anything else, null included, is
                // wrapped.
                return !(transformationMethod instanceof EmojiTransformationMethod)
                        && !(transformationMethod instanceof PasswordTransformationMethod)
                        ? new EmojiTransformationMethod(transformationMethod)
                        : transformationMethod;
            }
            // When disabled, one layer of emoji wrapping is removed, and any other method is
            // returned unchanged.
            return transformationMethod instanceof EmojiTransformationMethod
                    ? ((EmojiTransformationMethod) transformationMethod).wrapped
                    : transformationMethod;
        }
    }

    public static class EmojiTextViewHelperCompat extends EmojiTextViewHelperBase {
        public final EmojiTextViewHelperImpl impl;
        public EmojiTextViewHelperCompat(TextView textView) {
            this.impl = new EmojiTextViewHelperImpl(textView);
        }

        @Override
        public boolean isEnabled() {
            return impl.isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            // While d_2.c() is false, only the flag is recorded and the view is left alone.
            if (isEmojiUnavailable()) {
                impl.enabled = enabled;
            } else {
                impl.setEnabled(enabled);
            }
        }

        @Override
        public void updateTransformation(boolean enabled) {
            if (isEmojiUnavailable()) {
                return;
            }
            impl.updateTransformation(enabled);
        }

        @Override
        public InputFilter[] applyFilters(InputFilter[] filters) {
            return isEmojiUnavailable() ? filters : impl.applyFilters(filters);
        }

        @Override
        public TransformationMethod wrapTransformationMethod(
                TransformationMethod transformationMethod) {
            return isEmojiUnavailable()
                    ? transformationMethod : impl.wrapTransformationMethod(transformationMethod);
        }

        /**
         * Evaluated again on every call; each delegating method checks it first.
         */
        public final boolean isEmojiUnavailable() {
            return !d_2.c();
        }
    }

    public EmojiTextViewHelper(final TextView textView, boolean enabled) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        // Either helper starts enabled, because the implementation sets its flag to true on
        // construction.
        if (!enabled) {
            mHelper = new EmojiTextViewHelperCompat(textView);
        } else {
            mHelper = new EmojiTextViewHelperImpl(textView);
        }
    }

}
