/*
 * One instance per FirebaseApp holds the settings, defaults, fetched and active configs as tasks;
 * fetchAndActivate chains the fetcher with a and c, and getBoolean reads the active values before
 * the defaults.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import org.xmlpull.v1.XmlPullParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for Firebase Remote Config (not served). There is no config server: a fetch brings no
 * values, so once fetched and activated the values read are the in-app defaults, which
 * {@link #setDefaultsAsync} parses from the defaults XML ({@code <defaultsMap><entry><key/><value/>}).
 */
public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final ConfigFetchHandler fetchHandler = new ConfigFetchHandler();
    private Task<ConfigContainer> defaults = Tasks.forResult(new ConfigContainer(new HashMap<>(), new Date(0)));
    private Task<ConfigContainer> fetched = Tasks.forResult(null);
    /**
     * These configs live only in fields of this instance, unlike the library, which keeps its
     * fetched, activated and default configs in files on the device, so a new instance here starts
     * with nothing active and empty defaults.
     */
    private Task<ConfigContainer> active = Tasks.forResult(null);
    private Task<Void> settingsSet = Tasks.forResult(null);

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        fetchHandler.minimumFetchIntervalInSeconds = settings.minimumFetchIntervalInSeconds;
        settingsSet = Tasks.forResult(null);
        return settingsSet;
    }

    /** Parses the defaults XML resource; the task fails if the resource cannot be read. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry") && key != null) {
                        values.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            defaults = Tasks.forException(e);
            return Tasks.forException(e);
        }
        defaults = Tasks.forResult(new ConfigContainer(values, new Date()));
        return defaults.onSuccessTask(FirebaseRemoteConfig::e);
    }

    /** Fetches (once the settings and defaults are set) and activates what was fetched. */
    public Task<Boolean> fetchAndActivate() {
        Task<Void> settings = settingsSet;
        Task<ConfigContainer> inputs = defaults;
        return Tasks.whenAllComplete(settings, inputs)
                .continueWithTask(t -> ConfigFetchHandler.a(fetchHandler, settings, inputs, new Date(), t))
                .onSuccessTask(response -> a((ConfigFetchHandler.FetchResponse) response))
                .onSuccessTask(response -> c(fetchHandler.lastResponse));
    }

    public boolean getBoolean(String key) {
        String value = null;
        ConfigContainer current = active.isSuccessful() ? active.getResult() : null;
        if (current != null) {
            value = current.values.get(key);
        }
        ConfigContainer inApp = defaults.isSuccessful() ? defaults.getResult() : null;
        if (value == null && inApp != null) {
            value = inApp.values.get(key);
        }
        return value != null && TRUE.matcher(value.trim()).matches();
    }

    /** Keeps a fetched config until it is activated. */
    public static Task<Void> a(ConfigFetchHandler.FetchResponse response) {
        FirebaseRemoteConfig config = getInstance();
        config.fetched = Tasks.forResult(response.container);
        return Tasks.forResult(null);
    }

    /** Activates the config a fetch brought; true when it replaced the active one. */
    public static Task<Boolean> c(ConfigFetchHandler.FetchResponse response) {
        FirebaseRemoteConfig config = getInstance();
        Task<ConfigContainer> fetchedTask = config.fetched;
        Task<ConfigContainer> activeTask = config.active;
        return Tasks.whenAllComplete(fetchedTask, activeTask)
                .continueWithTask(t -> g(config, fetchedTask, activeTask, t));
    }

    /** Completes once in-app defaults are stored. */
    public static Task<Void> e(ConfigContainer container) {
        // Stores nothing, unlike the library, which writes the defaults into its on-device cache
        // before this task completes.
        return Tasks.forResult(null);
    }

    /** Makes the fetched config active unless it is missing or already active. */
    public static Task<Boolean> g(FirebaseRemoteConfig config, Task<ConfigContainer> fetchedTask, Task<ConfigContainer> activeTask, Task<?> both) {
        if (!fetchedTask.isSuccessful() || fetchedTask.getResult() == null) {
            return Tasks.forResult(false);
        }
        ConfigContainer fetchedConfig = fetchedTask.getResult();
        ConfigContainer activeConfig = activeTask.isSuccessful() ? activeTask.getResult() : null;
        if (activeConfig != null && !fetchedConfig.fetchTime.after(activeConfig.fetchTime)) {
            return Tasks.forResult(false);
        }
        config.active = Tasks.forResult(fetchedConfig);
        return Tasks.forResult(true);
    }
}
