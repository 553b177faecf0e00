package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

/**
 * Stand-in for Firebase Dynamic Links (not served): a link is resolved from the intent. The intent's
 * data is the dynamic link; the deep link it carries is its {@code link} query parameter, or the data
 * itself when it has none. In place of the link service, the stand-in holds the link that the app was
 * opened with ({@link FirebaseApp#initializeApp} hands it the launched activity's intent) and hands it
 * over once when the intent no longer carries a link. With neither, the task completes with null, as
 * the library's does. A new app (a new process, or a new Robolectric test) holds no link.
 */
public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    private final FirebaseApp app;
    private Uri openedWith;

    private FirebaseDynamicLinks(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDynamicLinks(app);
        }
        return instance;
    }

    /** Holds the link of the intent that opened the app, if it carries one. */
    public synchronized void opened(Intent intent) {
        if (intent != null && intent.getData() != null) {
            openedWith = intent.getData();
        }
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            data = openedWith;
            openedWith = null;
        }
        if (data == null) {
            return Tasks.forResult(null);
        }
        String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(new PendingDynamicLinkData(link != null ? Uri.parse(link) : data));
    }
}
