package com.talmedex.android.backup;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only names with the _bc_rem_x prefix, the marker of a folder moved aside to be deleted.
 */
public final class ToDeleteFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return (name.startsWith("_bc_rem_x"));
    }
}
