package com.talmedex.android.backup;

import android.content.Context;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import app.drive.transfer.DriveHelper;

/**
 * What the Drive server holds, as another device or an earlier run left it, and what it holds now.
 */
public final class RemoteFiles {

    private RemoteFiles() {
    }

    /** Stores a file in the app-data folder; returns its id. */
    public static String store(Context context, String name, byte[] content) throws Exception {
        File metadata = new File().setName(name).setParents(Collections.singletonList("appDataFolder"));
        Drive.Files.Create create = new DriveHelper(context).createService().files()
                .create(metadata, new ByteArrayContent("application/zip", content)).setFields("id");
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        return create.execute().getId();
    }

    /** The names of all stored files that contain the given text. */
    public static Set<String> names(Context context, String contained) throws Exception {
        Set<String> names = new TreeSet<>();
        for (File file : new DriveHelper(context).searchFiles(contained)) {
            names.add(file.getName());
        }
        return names;
    }
}
