/*
 * Holds one set of backup settings (frequency, direction mask, config class name, Wi-Fi-only flag)
 * and converts them to and from JSON with Gson for WorkManager input and storage. The Builder
 * changes a single instance, and build() saves it under a package-scoped key before returning it.
 * getCurrentOptions reads that key from default shared preferences and throws
 * BackupOptionsNotFoundException when the key is absent.
 */
package com.talmedex.android.backup.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Keep;

import b2.BackupFrequency;
import cache.CacheStore;

import com.talmedex.android.backup.BackupConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@Keep
public final class BackupOptions {


    /**
     * Separate bits, so the two directions can be ORed together: 0x4 | 0x8 gives 0xC.
     */
    public static final int DIRECTION_PUSH = 0x4;
    public static final int DIRECTION_PULL = 0x8;

    @Keep
    private BackupFrequency frequency;

    @Keep
    private int maskedDirection;

    @Keep
    private String configClassName;

    @Keep
    private boolean backupOnWifiOnly;

    /**
     * Instances come only from the Builder or from Gson.
     */
    private BackupOptions() {
    }

    @Keep
    public static class Builder {

        private final Context context;

        @Keep
        private final BackupOptions backupOptions = new BackupOptions();

        @Keep
        public Builder(final Context context,
                       Class<? extends BackupConfig> configClass) {
            // Keeps the application context so that the builder does not hold on to a
            // shorter-lived context.
            this.context = context.getApplicationContext();
            this.setConfigClass(configClass);
        }


        public BackupOptions build() {
            backupOptions.save(context);
            return backupOptions;
        }

        public Builder setBackupOnWifiOnly(boolean backupOnWifiOnly) {
            backupOptions.backupOnWifiOnly = backupOnWifiOnly;
            return this;
        }

        public Builder setConfigClass(Class<? extends BackupConfig> configClass) {
            backupOptions.configClassName = configClass.getName();
            return this;
        }

        public Builder setDirectionMask(final int mask) {
            backupOptions.maskedDirection = mask;
            return this;
        }

        public Builder setFrequency(final BackupFrequency frequency) {
            backupOptions.frequency = frequency;
            return this;
        }

    }

    public static BackupOptions getCurrentOptions(Context context) throws
            BackupOptionsNotFoundException {


        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getKey(context);
        if (defaultSharedPreferences.contains(key)) {
            // The "" default is never used, because contains() has just confirmed that the key
            // exists.
            return fromJSon(defaultSharedPreferences.getString(key, ""));
        } else {
            throw new BackupOptionsNotFoundException();
        }
    }

    public BackupFrequency getFrequency() {
        return frequency;
    }

    public int getMaskedDirection() {
        return maskedDirection;
    }

    public Class<? extends BackupConfig> getConfigClass(Context context) throws ClassNotFoundException {

        // Falls back to the saved class name and stores it in the field, so the preference is read
        // at most once per instance.
        if (configClassName == null) {
            configClassName = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("safe_saved_config_class_definition", null);
        }
        // The cast is unchecked: a class that does not extend BackupConfig passes here and fails
        // only when it is used.
        Class<? extends BackupConfig> configClass = (Class<? extends BackupConfig>) Class.forName(configClassName);
        return configClass;
    }


    public static BackupOptions fromJSon(String json) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, BackupOptions.class);
    }

    private static String getKey(Context context) {
        // A package of "a.b" gives the key "a.b.backup_options".
        return context.getPackageName() + "." + "backup_options";
    }

    private void save(Context context) {
        CacheStore.putString(context, getKey(context), this.toJson());
    }

    public boolean isBackupOnWifiOnly() {
        return backupOnWifiOnly;
    }

    public String toJson() {
        Gson gson = new GsonBuilder().create();
        // Gson writes the enum frequency by its constant name.
        return gson.toJson(this);
    }
}
