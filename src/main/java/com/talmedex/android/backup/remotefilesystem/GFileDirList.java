/*
 * Builds a virtual folder tree from a flat list of remote files whose names use "/" as a path
 * separator. Files are keyed by name, and info files with no content counterpart are dropped. The
 * remaining content files are sorted in descending natural order and walked one path segment at a
 * time below the parent of this device's node. In each folder, the first file met for a local name
 * becomes the managed entry and later ones become its versions. Lookups and the per-device list
 * read the managed list and the non-managed list filled through addNonManagedFile.
 */
package com.talmedex.android.backup.remotefilesystem;

import com.talmedex.android.backup.BackupContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds a virtual tree from the remote file names, using the '/' character as separator.
 */
public class GFileDirList {
    private final VNode rootNode;
    private final VNode thiDeviceNode;
    private final BackupContext backupContext;
    /**
     * One entry per parent and local name, in the order files were met.
     */
    private ArrayList<FileNode> managedFileList = new ArrayList<>();
    private final ArrayList<FileNode> nonManagedFileList = new ArrayList<>();
    private final Collection<BCFile> sourceFiles;
    /**
     * Keyed by full remote name. Equal names collapse to the last one put.
     */
    private HashMap<String, BCFile> clearMap;
    private final String thisDeviceFolderName;
    /**
     * "---content", matched as a substring of remote names.
     */
    private final String contentTypeId = FileNode.propertySeparator + RemoteFileType.CONTENT.getDesc();
    private final String infoTypeId = FileNode.propertySeparator + RemoteFileType.INFO.getDesc();

    public GFileDirList(BackupContext backupContext, VNode thiDeviceNode, List<BCFile> fileList) {
        this.backupContext = backupContext;
        this.thisDeviceFolderName = thiDeviceNode.getName();
        List<BCFile> sortedFileList = sortFiles(fileList);

        clearMap = new HashMap<>();
        for(BCFile file: sortedFileList) {
            clearMap.put( file.getName(), file);
        }

        // now remove dangling "info" files
        Iterator<Map.Entry<String, BCFile>> iterator = clearMap.entrySet().iterator();
        while (iterator.hasNext()) {
            String e = iterator.next().getKey();
            // For "a/dev/x---1---2---info" the partner looked for is "a/dev/x---1---2---content".
            // replace swaps every occurrence.
            if(e.contains(infoTypeId)) {
                String name = e.replace(infoTypeId, contentTypeId);
                if(!clearMap.containsKey(name)) iterator.remove();
            }
        }

        // content only files
        ArrayList<BCFile> cf2 = new ArrayList<>();
        for(Map.Entry<String, BCFile> f: clearMap.entrySet()) {
            if(f.getKey().contains(contentTypeId)) cf2.add(f.getValue());
        }
        // Sorted again because HashMap iteration order is arbitrary. Within one second path
        // segment, higher revisions now come first, so the newest revision becomes the managed
        // entry.
        this.sourceFiles = sortFiles(cf2);

        // Paths are resolved from this node, so the first segment of each name is matched against
        // its children.
        rootNode = thiDeviceNode.parentNode;
        this.thiDeviceNode = thiDeviceNode;
        for(BCFile cfile: sourceFiles) {
            String[] name = cfile.getName().split(FileNode.separator);
            buildTree(name, 0, rootNode, cfile);
        }
    }

    /**
     * Managed entries are searched first and the first local-name match wins. Versions are never
     * searched. Returns null when nothing matches.
     */
    public FileNode findNodeByName(String name) {
        for(FileNode node:managedFileList) {
            if(node.localName.equals(name)) return node;
        }
        for(FileNode node:nonManagedFileList) {
            if(node.localName.equals(name)) return node;
        }
        return null;
    }

    public ArrayList<FileNode> getFilesForThisDevice() {
        ArrayList<FileNode> list = new ArrayList<>();
        for(FileNode f: managedFileList) {
            String name = (f.parentNode != null) ? f.parentNode.getName() : null;
            // Keeps only managed files whose direct parent folder has this device's folder name.
            if(name.equals(thisDeviceFolderName)) list.add(f);
        }

        // Add non managed files only if a similar managed file is not present
        for(FileNode f: nonManagedFileList) {
            FileNode found = null;
            // list already holds earlier non-managed additions, so only the first non-managed file
            // with a given local name is added.
            for(FileNode g: list) {
                if(f.localName.equals(g.localName)) {
                    found = g;
                    break;
                }
            }
            if(found == null) list.add(f);
        }

        return list;
    }

    /**
     * Recurses over the path segments, with n as the current index. Folder segments are found or
     * created under node, and a segment equal to this device's folder name reuses the device node.
     * The last segment becomes a FileNode.
     */
    public final void buildTree(String[] arr, int n, VNode node, BCFile cfile) {
        VNode el = node.findChild(arr[n]);
        if(n < arr.length - 1) {
            if (el == null) {
                if(arr[n].equals(thisDeviceFolderName)) {
                    el = thiDeviceNode;
                } else {
                    el = new VNode(node, arr[n], true, 0);
                }
                node.children.add(el);
            }
            buildTree(arr, n + 1, el, cfile);
        } else {
            // The copy counts as local when a file exists in the local backup folder at the full
            // remote name as a relative path.
            File v = new File(backupContext.config.getLocalBackupFolder(), cfile.getName());
            boolean isLocallyStored = v.exists();

            // Marks the node local only when its parent is this device node. Every node built here
            // is managed and has no local File.
            FileNode fileNode = new FileNode(node, cfile.getName(), arr[arr.length - 1], cfile.getId(), cfile.getLength(), true, node.equals(thiDeviceNode), cfile.getCreatedTimeMillis(), backupContext.config, isLocallyStored, null);
            fileNode.infoFile = clearMap.get(cfile.getName().replace(contentTypeId, infoTypeId));

            if(managedFileList == null) managedFileList = new ArrayList<>();
            FileNode father = null;
            for(FileNode f: managedFileList) {
                // A match needs both the same parent and the same local name.
                if (!f.parentNode.equals(fileNode.parentNode)) continue;
                if (!f.localName.equals(fileNode.localName)) continue;

                father = f;
                break;
            }

            if(father == null) {
                managedFileList.add(fileNode); // to find it
                // Only the first node per file goes into the tree. Its versions are reachable only
                // through versions.
                node.children.add(fileNode); // the tree
            } else {
                father.versions.add(fileNode);
            }
        }
    }

    public void addNonManagedFile(FileNode node) {
        // Managed nodes are ignored.
        if(node.isManaged()) return;
        nonManagedFileList.add(node);
    }

    public VNode getRootNode() {
        return rootNode;
    }

    public VNode getThisDeviceNode() {
        return thiDeviceNode;
    }

    public ArrayList<FileNode> getManagedFileList() {
        return managedFileList;
    }

    public final List sortFiles(List fileList) {
        // Sorting is stable, so files with equal keys keep their incoming order.
        return (List) fileList.stream().sorted(new BCFileAlphanumComparator()).collect(Collectors.toList());
    }
}
