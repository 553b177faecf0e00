package app.drive.transfer;

import com.google.api.services.drive.DriveScopes;

import java.util.Collections;
import java.util.List;

/**
 * Drive settings shared by the sign-in request and the Drive client: the OAuth scopes the app asks
 * for, and the parents every backup file is created under.
 */
public final class DriveConfig {

    /**
     * App data for the backups, files the app creates for sharing, and read access to open a world
     * that someone else shared by its file id.
     */
    public static final String[] SCOPES = {
            DriveScopes.DRIVE_APPDATA,
            DriveScopes.DRIVE_FILE,
            DriveScopes.DRIVE_READONLY};

    /** Backups live in the hidden app data folder, which the listing searches. */
    public static final List<String> parentIds = Collections.singletonList("appDataFolder");

    private DriveConfig() {
    }
}
