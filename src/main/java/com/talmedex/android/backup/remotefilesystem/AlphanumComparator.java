/*
 * Orders strings in natural order. Each string is cut into alternating runs of digits and
 * non-digits, and the runs are compared pairwise until one differs. Digit runs are compared as
 * numbers. Other runs use String.compareTo.
 */
package com.talmedex.android.backup.remotefilesystem;

import java.util.Comparator;

public class AlphanumComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        int thisMarker = 0;
        int thatMarker = 0;
        int result = 0;
        // A null on either side counts as equal.
        if (s1 == null || s2 == null) return result;
        int s1Length = s1.length();
        int s2Length = s2.length();

        while (thisMarker < s1Length && thatMarker < s2Length) {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker += thisChunk.length();

            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker += thatChunk.length();

            // If both chunks contain numeric characters, sort them numerically
            if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                int thisChunkLength = thisChunk.length();
                // A longer digit run is the larger number, so "9" vs "12" gives 1 - 2 = -1. Equal
                // lengths fall through to a digit-by-digit comparison.
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < thisChunkLength; i++) {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0) return result;
                    }
                }
            } else {
                result = thisChunk.compareTo(thatChunk);
            }
            if(result != 0) return result;
        }
        // All shared runs were equal, so the shorter string sorts first. "file" vs "file2" gives 4
        // - 5 = -1.
        return s1Length - s2Length;
    }

    /**
     * Returns the longest run starting at marker whose characters all share the first character's
     * kind, digit or not. marker must be below length.
     */
    public final String getChunk(String s, int length, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while ((marker < length) && isDigit(c = s.charAt(marker))) {
                chunk.append(c);
                marker++;
            }
        } else {
            while ((marker < length) && !isDigit(c = s.charAt(marker))) {
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    /**
     * Only ASCII 0-9 count, so other Unicode digits are treated as text.
     */
    public final boolean isDigit(char c) { 
        return c >= '0' && c <= '9'; 
    }
}
