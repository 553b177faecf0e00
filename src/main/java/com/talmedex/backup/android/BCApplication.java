/*
 * Application object that publishes itself through a static instance, builds the file-system
 * component for the configured flavor on demand, and caches a backup context holder made from that
 * component's backup manager. At startup it registers the backup config class name with the path
 * mapper. It also supplies a WorkManager configuration that logs at debug level.
 */
package com.talmedex.backup.android;

import android.util.Log;

import androidx.work.Configuration;

import com.talmedex.backup.base.BCBackupConfig;
import com.talmedex.backup.base.filesystem.Flavor;

import application.BaseApplication;

import backupcontext.BackupContextHolder;

import filesystem.FileSystem;

import preferences.PathMapper;

import settings.SettingsStore;

public class BCApplication extends BaseApplication implements Configuration.Provider {
    public static BCApplication instance;
    public FileSystem appComponent;
    public BackupContextHolder backupContextHolder;
    public boolean debugLogging = true;
    public boolean notificationsEnabled = true;

    /**
     * Reads the stored descriptor on every call and rebuilds the component only when none exists
     * or its flavor differs from the one now found; the check uses reference comparison (!=).
     */
    public FileSystem getAppComponent() {
        Flavor flavor = FileSystem.findFlavor(this, SettingsStore.read(null));
        // Recreate the component when the configured flavor changed
        if (appComponent == null || appComponent.getFlavor() != flavor) {
            appComponent = new FileSystem(this, flavor);
        }
        return appComponent;
    }

    /**
     * Returns false when no descriptor is stored or when no flavor matches it.
     */
    public boolean isConfigured() {
        String descriptor = SettingsStore.read(null);
        if (descriptor == null) {
            return false;
        }
        Flavor flavor = FileSystem.findFlavor(this, descriptor);
        return flavor != null;
    }

    public BackupContextHolder getBackupContextHolder() {
        // Built once on the first call; a later flavor change rebuilds appComponent but leaves
        // this holder as it is.
        if (backupContextHolder == null) {
            backupContextHolder = new BackupContextHolder(getAppComponent().getBackupManager().createContext());
        }
        return backupContextHolder;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG)
                .build();
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // The static instance is set here and cleared in onTerminate, so code reading
        // BCApplication.instance outside that span gets null.
        instance = this;

        PathMapper.registerConfigClass(BCBackupConfig.class.getName());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        instance = null;
    }
}
