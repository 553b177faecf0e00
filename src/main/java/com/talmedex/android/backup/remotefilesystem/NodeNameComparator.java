/*
 * Orders FileNodes by their VNode name, ignoring case, and reverses the order when desc is true.
 */
package com.talmedex.android.backup.remotefilesystem;

import java.util.Comparator;

class NodeNameComparator implements Comparator {
    public GFileDirList outer;
    public boolean desc;

    @Override
    public int compare(Object arg0, Object arg1) {
        FileNode el0 = (FileNode) arg0;
        FileNode el1 = (FileNode) arg1;
        // Arguments must be FileNodes, or the casts throw.
        return this.desc ? el1.getName().compareToIgnoreCase(el0.getName()) : el0.getName().compareToIgnoreCase(el1.getName());
    }
}
