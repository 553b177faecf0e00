package com.google.firebase.remoteconfig.internal;

import java.util.Date;
import java.util.Map;

/** Stand-in for Firebase Remote Config's set of values, with the time they were fetched or set. */
public class ConfigContainer {
    public final Map<String, String> values;
    public final Date fetchTime;

    public ConfigContainer(Map<String, String> values, Date fetchTime) {
        this.values = values;
        this.fetchTime = fetchTime;
    }
}
