/*
 * Callback contract reporting a progress amount together with its unit of measure.
 */
package com.talmedex.backup;

public interface ProgressListener {
    enum Unit {
        Percent,
        Items,
        Bytes
    }

    void onProgress(long value, Unit unit);
}
