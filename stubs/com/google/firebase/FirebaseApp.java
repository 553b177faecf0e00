package com.google.firebase;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

/**
 * Stand-in for Firebase's app object (firebase-common): there is no Firebase project here. It only
 * holds the application context that the other Firebase stand-ins work in. The library sets the
 * default app up when the process starts; here {@link #getInstance()} sets it up for the running
 * application when it is not yet. A new application (a new process, or a new Robolectric test) gets
 * a new app, so the services built on it (auth, remote config, ...) start afresh with it. Set up from
 * an activity, it hands that activity's intent to Dynamic Links, which holds the link it was opened
 * with as the link service would.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Returns the default app of the given context's application, making it if needed. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultApp == null || defaultApp.applicationContext != application) {
            defaultApp = new FirebaseApp(application);
        }
        if (context instanceof Activity) {
            FirebaseDynamicLinks.getInstance().opened(((Activity) context).getIntent());
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        Application running = ActivityThread.currentApplication();
        if (running != null && (defaultApp == null || defaultApp.applicationContext != running)) {
            defaultApp = new FirebaseApp(running);
        }
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getName() {
        return "[DEFAULT]";
    }
}
