/*
 * Sorts BCFile objects in descending natural order of a key derived from each file name. It uses
 * the same digit-run algorithm as AlphanumComparator. Because the key of f2 is compared against
 * that of f1, the result is reversed.
 */
package com.talmedex.android.backup.remotefilesystem;

import java.util.Comparator;

public class BCFileAlphanumComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        BCFile f1 = (BCFile) o1;
        BCFile f2 = (BCFile) o2;
        int thisMarker = 0;
        int thatMarker = 0;
        int result = 0;
        // A null on either side counts as equal.
        if (f2 == null || f1 == null) return result;
        // Swapping the files here makes the order descending. With key "dev1-2" for f1 and
        // "dev1-10" for f2, the runs "10" and "2" give 2 - 1 = 1, so f2 sorts first.
        String s1 = getSortKey(f2);
        String s2 = getSortKey(f1);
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
                // A longer digit run is the larger number, and equal lengths go to a
                // digit-by-digit comparison.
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
        // All shared runs were equal, so the difference in key length decides.
        return s1Length - s2Length;
    }

    /**
     * Returns the longest run starting at marker whose characters share the first character's
     * kind. marker must be below length.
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
     * A name with both "/" and "---" and at least three path segments gives its second segment
     * plus "-" plus the third "---" field of the third segment. For
     * "root/dev1/1e4.tro---123456---2---content" the key is "dev1-2". Other names are used
     * unchanged. The third segment must hold at least two separators.
     */
    public final String getSortKey(BCFile f) {
        if (!f.getName().contains("/") || !f.getName().contains("---")) return f.getName();
        String[] tokens = f.getName().split("/");
        if (tokens.length < 3) return f.getName();
        String[] tokens2 = tokens[2].split("---");
        return tokens[1] + "-" + tokens2[2];
    }

    public final boolean isDigit(char c) { 
        return c >= '0' && c <= '9'; 
    }
}
