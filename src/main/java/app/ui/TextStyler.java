/*
 * Puts a bold span over each non-overlapping occurrence of a word in msg, using msg's indexes as
 * positions in the builder.
 */
package app.ui;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

public class TextStyler {

    public static void boldAllOccurrences(SpannableStringBuilder res, String msg, String word) {
        int start = 0;
        while (start < msg.length()) {
            int foundStartIndex = msg.indexOf(word, start);
            int foundEndIndex = foundStartIndex + word.length();
            if (foundStartIndex == -1 || foundEndIndex > msg.length()) break;
            StyleSpan bsp = new StyleSpan(Typeface.BOLD);
            res.setSpan(bsp, foundStartIndex, foundEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Advancing by at least one keeps an empty word from looping forever. With "aaa" and
            // "aa", the search finds 0, resumes at 2 and stops.
            start = Math.max(foundEndIndex, foundStartIndex + 1);
        }
    }


}
