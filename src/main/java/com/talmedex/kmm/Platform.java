/*
 * Contract that a host platform implements to give shared code its name, file and directory
 * access, a flavor list, and sessions created from a BackupKey; how each is done is left to the
 * implementation. The nested OS enum only enumerates operating-system kinds.
 */
package com.talmedex.kmm;

import backup.BackupKey;
import backup.BackupSettings;

import com.talmedex.backup.base.filesystem.Flavor;

import files.PlatformFile;

import java.util.List;

import session.Session;

import storage.FileSystemAccess;

public interface Platform {

    public String getName();

    PlatformFile openFile(String path);

    public FileSystemAccess getFileSystem();

    public List<Flavor> getFlavors();

    public BackupSettings getRootDirectory();

    public BackupSettings openDirectory(String path);

    Session createSession(BackupKey key);

    public static enum OS {
        WINDOWS,
        LINUX,
        MAC,
        SOLARIS,
        ANDROID,
        IOS,
    }
}
