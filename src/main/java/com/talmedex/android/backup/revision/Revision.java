/*
 * Base of the revision kinds: a revision number plus a path that setPath can replace. Because the
 * class is Serializable, any field a subclass adds must also be serializable for an instance to be
 * written.
 */
package com.talmedex.android.backup.revision;

import java.io.Serializable;

public class Revision implements Serializable {

    public int revision;
    public String path;

    public Revision(final int revision, final String path) {
        this.revision = revision;
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setPath(final String path) {
        this.path = path;
    }

    public final int getRevision() {
        return this.revision;
    }
}
