package model;

/**
 * A world someone shared, as its link tells it: the Drive file to install and what to show before.
 */
public class SharedFile {
    /** The link it was shared by. */
    public String shareId;
    public String googleFileId;
    /** The shared file's name, e.g. "My World.mcworld". */
    public String name;
    public long size;
    /** Who shared it; null when the link does not say. */
    public String userName;
    /** Drive id of the world's icon; null when it has none. */
    public String thumbnailId;
}
