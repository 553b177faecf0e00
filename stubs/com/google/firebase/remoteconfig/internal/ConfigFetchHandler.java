package com.google.firebase.remoteconfig.internal;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Date;
import java.util.HashMap;

/**
 * Stand-in for Firebase Remote Config's fetcher. There is no config server, so a fetch brings an
 * empty set of values; within the minimum fetch interval the last fetch is reused.
 */
public class ConfigFetchHandler {
    public long minimumFetchIntervalInSeconds = 12 * 60 * 60;
    public FetchResponse lastResponse;

    /** What a fetch brought, and when. */
    public static class FetchResponse {
        public final Date fetchTime;
        public final ConfigContainer container;

        public FetchResponse(Date fetchTime, ConfigContainer container) {
            this.fetchTime = fetchTime;
            this.container = container;
        }
    }

    /** Fetches at {@code date} once its inputs are complete; fails when one of them failed. */
    public static Task<FetchResponse> a(ConfigFetchHandler handler, Task<?> first, Task<?> second, Date date, Task<?> both) {
        if (!first.isSuccessful()) {
            return Tasks.forException(first.getException());
        }
        if (!second.isSuccessful()) {
            return Tasks.forException(second.getException());
        }
        FetchResponse last = handler.lastResponse;
        if (last == null || date.getTime() - last.fetchTime.getTime() >= handler.minimumFetchIntervalInSeconds * 1000) {
            handler.lastResponse = new FetchResponse(date, new ConfigContainer(new HashMap<>(), date));
        }
        return Tasks.forResult(handler.lastResponse);
    }
}
