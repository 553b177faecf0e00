/*
 * Serializable record of one quota entry, keyed by a string, with free and used counts and
 * creation and update times.
 */
package com.talmedex.android.backup.database;

import java.io.Serializable;

public class QuotaItem implements Serializable {
    public long uid;
    
    public String key;

    public int freeAmount;

    public int usedAmount;

    public long createdAt;

    public long updatedAt;
    
    @Override
    public String toString() {
        // Prints every field, unquoted except key.
        return "QuotaItem{" +
                "uid=" + uid +
                ", key='" + key + '\'' +
                ", freeAmount=" + freeAmount +
                ", usedAmount=" + usedAmount +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
