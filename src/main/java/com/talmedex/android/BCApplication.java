/*
 * Application object that stores itself in a static field on create and sets up the cache store
 * with the backup config's class name. It lazily builds one PlanManager from the backup context of
 * a filesystem chosen by the stored flavor preference. It also gives WorkManager a configuration
 * with debug logging.
 */
package com.talmedex.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import base.BaseApplication;

import billing.PlanManager;
import cache.CacheStore;

import com.talmedex.android.filesystem.BCFilesystem;

public class BCApplication extends BaseApplication implements Configuration.Provider {
    public static BCApplication instance;
    public PlanManager cache;

    public String getCurrentFlavor(String defaultValue) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns defaultValue when the key was never written, so callers passing null get null
        // for "no choice yet".
        return sharedPreferences.getString("current_minecraft_flavor", defaultValue);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CacheStore.init(this, BCBackupConfig.class.getName());
    }

    public BCFilesystem createFilesystem() {
        // The stored flavor name, or null when none is saved, decides which installed flavor the
        // filesystem uses.
        BCFilesystem.Flavor flavor = BCFilesystem.findInstalledFlavor(this, getCurrentFlavor(null));
        return new BCFilesystem(this, flavor);
    }

    public PlanManager getRepository() {
        // Built on the first call and reused after that; each later call skips building a
        // filesystem.
        if (cache == null) {
            cache = new PlanManager(createFilesystem().getBackupManager().getBackupContext());
        }
        return cache;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.DEBUG)
            .build();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clears the static reference so nothing reads an application that has ended.
        instance = null;
    }
}
