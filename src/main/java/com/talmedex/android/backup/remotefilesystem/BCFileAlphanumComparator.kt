/*
 * Orders BCFile objects in descending natural order of their names, so that runs of digits compare
 * by numeric value. compare reduces both names with normalizeName, then walks them in parallel,
 * taking one chunk at a time from each through nextChunk and using isDigit to choose how each pair
 * of chunks is compared.
 */
package com.talmedex.android.backup.Remotefilesystem

import com.talmedex.backup.base.remotefilesystem.BCFile

class BCFileAlphanumComparator : Comparator<BCFile> {
    // Names holding "/" and "---" are reduced to the second path segment plus the
    // third "---"-separated part of the third path segment.
    fun normalizeName(f: BCFile): String {
        return if (f.name.contains("/") && f.name.contains("---")) {
            val dates = f.name.split("/")
            if (dates.size < 3) f.name
            else {
                var period: String = dates[1]
                val dir = dates[2].split("---")
                period += "-" + dir[2]
                period
            }
        } else {
            f.name
        }
    }

    /**
     * Returns the longest run starting at pos whose characters are all digits or all non-digits,
     * matching the character at pos; pos must be below strLength. For "ab12c", pos 0 gives "ab"
     * and pos 2 gives "12".
     */
    fun nextChunk(
        str: String, strLength: Int,
        pos: Int
    ): String {
        var c: Char
        var i = pos
        val chunk = StringBuilder()
        val first: Char = str[i]
        chunk.append(first)
        i++
        if ((isDigit(first))) {
            while (i < strLength) {
                c = str[i]
                if ((isDigit(c.toChar())))
                    chunk.append(c.toChar())
                else break
                i++
            }
        } else {
            while (i < strLength) {
                c = str[i]
                if ((!isDigit(c.toChar())))
                    chunk.append(c.toChar())
                else break
                i++
            }
        }
        return chunk.toString()
    }

    fun isDigit(c: Char): Boolean {
        return c in '0'..'9'
    }

    // The second argument is compared against the first, giving a descending order.
    override
    fun compare(f1: BCFile?, f2: BCFile?): Int {
        var diff = 0
        f1?.let {
            f2?.let {
                val sF1 = normalizeName(f2)
                val sF2 = normalizeName(f1)
                val sF1Length = sF1.length
                val sF2Length = sF2.length
                var n1 = 0
                var n2 = 0
                while (n1 < sF1Length && n2 < sF2Length) {
                    val part1: String = nextChunk(sF1, sF1Length, n1)
                    n1 += part1.length
                    val part2: String = nextChunk(sF2, sF2Length, n2)
                    n2 += part2.length
                    // Digit runs compare by length first and then digit by digit, so "10" beats
                    // "9" on length alone; leading zeros count, so "007" ranks above "7".
                    if ((isDigit(part1[0])) && isDigit(part2[0])) {
                        diff = part1.length - part2.length
                        if (diff != 0) break
                        for (k in 0 until part1.length) {
                            diff = (part1[k] - part2[k]).toInt()
                            if (diff != 0) break
                        }
                    } else {
                        diff = part1.compareTo(part2)
                    }
                    if (diff != 0) break
                }
                // When every chunk matched, the longer name sorts higher; if either argument is
                // null, diff stays 0.
                if (diff == 0)
                    diff = sF1Length - sF2Length
            }
        }
        return diff
    }
}
