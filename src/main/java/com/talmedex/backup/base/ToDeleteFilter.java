package com.talmedex.backup.base;

import storage.BackupKey;
import storage.ItemFilterBase;

/**
 * Accepts only names with the _bc_rem_x prefix, the same marker that getFilesFilter deletes.
 */
public final class ToDeleteFilter implements ItemFilterBase {
    @Override
    public final boolean accept(BackupKey dir, String name) {
        return (name.startsWith("_bc_rem_x"));
    }
}
