/*
 * Represents one stored file as a leaf in the virtual file tree. The node name is parsed into
 * local name, change hash, revision and remote file type. An id is derived as the MD5 hex of the
 * parent's name, the local name and the type, so every revision of one file under one parent gets
 * the same id. A node found first can collect later revisions of the same file in versions. equals
 * and hashCode compare the parsed fields plus the parent.
 */
package com.talmedex.android.backup.remotefilesystem;

import com.talmedex.android.backup.BackupConfig;
import com.talmedex.android.backup.database.BackupItem;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.stream.Collectors;

public class FileNode extends VNode {
    /**
     * Transient, so Java serialization of this node leaves it out.
     */
    private final transient BackupConfig backupConfig;

    // e.g. 1e4.tro---123456---2---content
    // e.g. 1e4.tro---123456---3---info
    public final static String propertySeparator = "---";
    /**
     * True only when the name contained the separator and was parsed into fields.
     */
    public boolean isValid;
    public int revision;
    public String localName;
    /**
     * Null when the name was not parsed or its fourth field matches no known description.
     */
    public RemoteFileType type;
    public String storageName;
    /**
     * Set by GFileDirList.buildTree to the matching info file, or null when there is none.
     */
    public BCFile infoFile;
    public String remoteFileUid;
    public long changeHash;
    private final boolean managed;
    private boolean isLocallyStored;
    private File localFile;

    /**
     * file tree elements
     */
    public final static String separator = "/";

    @Deprecated
    public BackupItem backupItem;

    public String id; // unique file identifier

    public boolean local;
    public long createdTimestamp;
    private int hashCodeCache;

    /**
     * Other nodes with the same parent and local name, added by GFileDirList.buildTree to the node
     * that was met first.
     */
    public ArrayList<FileNode> versions = new ArrayList<>();

    /**
     * @param parentNode in the tree
     * @param name local file name
     * @param remoteName remote file name
     * @param uid storage UID
     * @param size file size
     * @param c creation time
     * @param backupConfig backup configuration reference
     * @param isLocallyStored true if content (not just info) is here
     * @param local if the file is local
     */
    public FileNode(VNode parentNode, String remoteName, String name, String uid, long size, boolean isManaged, boolean local, long c, BackupConfig backupConfig, boolean isLocallyStored, File localFile) {
        // name is the last path segment and becomes the VNode name. remoteName, the full stored
        // name, goes into storageName.
        super(parentNode, name, false, size);
        this.backupConfig = backupConfig;
        this.local = local;
        this.storageName = remoteName;
        this.remoteFileUid = uid;
        this.parentNode = parentNode;
        this.managed = isManaged;
        this.isLocallyStored = isLocallyStored;
        this.localFile = localFile;
        // Parsing needs at least four fields, with numeric second and third fields, or the parse
        // calls throw. "1e4.tro---123456---2---content" gives localName "1e4.tro", changeHash
        // 123456, revision 2 and type CONTENT.
        if(name.contains(propertySeparator)) {
            this.isValid = true;
            String[] toks = name.split(propertySeparator);
            this.localName = toks[0];
            this.changeHash = Long.parseLong(toks[1]);
            this.revision = Integer.parseInt(toks[2]);
            this.type = RemoteFileType.fromDesc(toks[3]);
        } else {
            this.localName = name;
        }
        this.createdTimestamp = c;

        // Only the parent's name, the local name and the type feed the id, so revision and change
        // hash do not change it. parentNode must be non-null here.
        String rowContent = "{" +
                ", parentNode=" + parentNode.getName() +
                ", localName='" + this.localName + '\'' +
                ", type=" + type +
                '}';
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md.update(rowContent.getBytes());

            byte byteData[] = md.digest();

            // convert the byte to hex format method
            StringBuilder sb = new StringBuilder();
            for (byte b : byteData) {
                // Pads each byte to two hex digits: 0x0a gives "a", then "0a". The 16 digest bytes
                // make 32 characters.
                String hex = Integer.toHexString(0xff & b);
                while(hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }

            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        this.id = md5;
    }

    @Override
    public String toString() {
        return "RemoteFile{" +
                "isValid=" + isValid +
                ", revision=" + revision +
                ", localName='" + localName + '\'' +
                ", type=" + type +
                ", remoteVersionedName='" + storageName + '\'' +
                ", uid='" + remoteFileUid + '\'' +
                ", changeHash=" + changeHash +
                ", infoFile=" + infoFile +
                ", versions= \n " +
                versions.stream().map(e -> e.toString() + "\n").collect(Collectors.joining()) +
                '}';
    }

    public String getBaseStorageName() {
        // Cuts before the first occurrence of the changeHash digits enclosed in separators. For
        // "1e4.tro---123456---2---content", indexOf gives 7, and the
        // result is "1e4.tro". storageName must contain that field.
        return storageName.substring(0, storageName.indexOf(propertySeparator + changeHash + propertySeparator));
    }

    public BackupConfig getBackupConfig() {
        return backupConfig;
    }

    public File getLocalFile() {
        return localFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileNode)) return false;
        // Also requires VNode's own equality to hold.
        if (!super.equals(o)) return false;

        FileNode fileNode = (FileNode) o;

        if (isValid != fileNode.isValid) return false;
        if (revision != fileNode.revision) return false;
        if (changeHash != fileNode.changeHash) return false;
        if (localName != null ? !localName.equals(fileNode.localName) : fileNode.localName != null)
            return false;
        if (type != fileNode.type) return false;
        if (storageName != null ? !storageName.equals(fileNode.storageName) : fileNode.storageName != null)
            return false;
        return parentNode != null ? parentNode.equals(fileNode.parentNode) : fileNode.parentNode == null;
    }

    public boolean isLocallyStored() {
        return isLocallyStored;
    }

    public boolean isManaged() {
        return managed;
    }

    @Override
    public int hashCode() {
        // A computed hash of 0 is recomputed on each call. Once cached, the value is returned even
        // if the fields it came from change later.
        if(hashCodeCache != 0) return hashCodeCache;

        int result = super.hashCode();
        result = 31 * result + (isValid ? 1 : 0);
        result = 31 * result + revision;
        result = 31 * result + (localName != null ? localName.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (storageName != null ? storageName.hashCode() : 0);
        result = 31 * result + (parentNode != null ? parentNode.hashCode() : 0);
        result = 31 * result + (int) (changeHash ^ (changeHash >>> 32));

        hashCodeCache = result;
        return result;
    }
}
