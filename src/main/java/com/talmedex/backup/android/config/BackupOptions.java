/*
 * Backup settings object made through its nested Builder, which fills the frequency, config class
 * name, direction bit mask and Wi-Fi flag on a private instance. On build, Gson serializes the
 * instance into shared preferences under the package name plus ".backup_options". fromJSon turns
 * such a string back into an instance. getConfigClass resolves the stored class name and falls
 * back to a name kept by the path mapper when none was set.
 */
package com.talmedex.backup.android.config;

import android.content.Context;

import androidx.annotation.Keep;

import com.talmedex.backup.base.BCBackupConfig;
import com.talmedex.backup.base.BackupConfig;
import com.google.gson.GsonBuilder;

import preferences.BackupFrequency;
import preferences.PathMapper;

/**
 * Class to hold backup options
 */
@Keep
public final class BackupOptions {
    /**
     * The directions are separate bits (4 and 8), so both fit in one mask: DIRECTION_PUSH |
     * DIRECTION_PULL gives 12.
     */
    public static final int DIRECTION_PUSH = 1 << 2;
    public static final int DIRECTION_PULL = 1 << 3;
    public static final Companion Companion = new Companion();

    @Keep
    private BackupFrequency frequency;
    @Keep
    private String configClassName;
    @Keep
    private int maskedDirection;
    @Keep
    private boolean isBackupOnWifiOnly;

    /**
     * Private, so instances come only from the Builder or from Gson deserialization.
     */
    private BackupOptions() {
    }

    public final BackupFrequency getFrequency() {
        return this.frequency;
    }

    public final int getMaskedDirection() {
        return this.maskedDirection;
    }

    public final boolean isBackupOnWifiOnly() {
        return this.isBackupOnWifiOnly;
    }

    /**
     * The fallback name is written back into configClassName, so later calls and toJson reuse it.
     * Class.forName throws ClassNotFoundException when the name does not resolve.
     */
    public final Class<? extends BCBackupConfig> getConfigClass() throws ClassNotFoundException {
        if (this.configClassName == null) {
            // Try load the last known configuration
            this.configClassName = PathMapper.configReader.readString("safe_saved_config_class_definition");
        }

        return (Class<? extends BCBackupConfig>) Class.forName(this.configClassName);
    }

    private final void save(Context context) {
        String packageName = context.getPackageName();
        String prefsKey = packageName + ".backup_options";
        String json = this.toJson();
        PathMapper.preferences.putString(prefsKey, json);
    }

    public final String toJson() {
        // Gson skips static fields by default, so the Companion is left out and only the four
        // instance fields appear in the JSON.
        String json = (new GsonBuilder()).create().toJson(this);
        return json;
    }

    public static final BackupOptions fromJSon(String json) {
        return (new GsonBuilder()).create().fromJson(json, BackupOptions.class);
    }

    public static final class Companion {
    }

    @Keep
    public static final class Builder {
        @Keep
        private final BackupOptions backupOptions;
        private final Context context;

        @Keep
        public Builder(Context context, Class<? extends BackupConfig> configClass) {
            // Each Builder owns one fresh BackupOptions, so every setter changes that same
            // instance and build returns it.
            backupOptions = new BackupOptions();
            // The application context is kept rather than the one passed in, so the builder does
            // not hold on to a shorter-lived context.
            Context applicationContext = context.getApplicationContext();
            this.context = applicationContext;
            // The config class is set at construction, so a built object carries a class name from
            // the start.
            this.setConfigClass(configClass);
        }

        public final Builder setFrequency(BackupFrequency frequency) {
            backupOptions.frequency = frequency;
            return this;
        }

        public final Builder setConfigClass(Class<? extends BackupConfig> configClass) {
            backupOptions.configClassName = configClass.getName();
            return this;
        }

        public final Builder setDirectionMask(int maskedDirection) {
            backupOptions.maskedDirection = maskedDirection;
            return this;
        }

        public final Builder setBackupOnWifiOnly(boolean isBackupOnWifiOnly) {
            backupOptions.isBackupOnWifiOnly = isBackupOnWifiOnly;
            return this;
        }

        /**
         * Saves before returning, so every build call overwrites the options stored earlier under
         * the same key.
         */
        public final BackupOptions build() {
            backupOptions.save(context);
            return backupOptions;
        }
    }
}
