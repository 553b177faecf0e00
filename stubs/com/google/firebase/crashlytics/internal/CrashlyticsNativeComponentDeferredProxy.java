package com.google.firebase.crashlytics.internal;

import com.google.firebase.inject.Provider;

/** Stand-in for Crashlytics' holder of its native crash component, handed over when available. */
public class CrashlyticsNativeComponentDeferredProxy {
    public Provider<?> component;

    public static void a(CrashlyticsNativeComponentDeferredProxy proxy, Provider<?> provider) {
        proxy.component = provider;
    }
}
