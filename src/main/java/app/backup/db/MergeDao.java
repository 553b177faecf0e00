/*
 * Abstract storage contract for Merge rows, keyed by file node id.
 */
package app.backup.db;

public abstract class MergeDao {

    public abstract Merge findByFileNodeId(String fileNodeId);

    public abstract long insert(Merge mi);

    public abstract void update(Merge mi);
}
