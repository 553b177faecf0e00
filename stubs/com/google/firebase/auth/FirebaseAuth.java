package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Authentication (not served): it keeps the signed-in user of the running
 * application in memory. As in the library, a listener is called on the main thread when it is
 * added, with the state of that moment, and again on every sign-in and sign-out. Users sign in
 * through the sign-in screen stand-in ({@code com.firebase.ui.auth.KickoffActivity}), which hands
 * the Google account of the device to {@link #signInWithCredential}.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    /** The auth of the default app; a new app starts signed out. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        notifyLater(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Signs in the account the credential names; fails for a credential without an account. */
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        if (credential.email == null || credential.email.isEmpty()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The credential names no account."));
        }
        FirebaseUser user = new FirebaseUser(this, credential);
        currentUser = user;
        notifyAllLater();
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        currentUser = null;
        notifyAllLater();
    }

    private void notifyAllLater() {
        for (AuthStateListener listener : listeners) {
            notifyLater(listener);
        }
    }

    private void notifyLater(AuthStateListener listener) {
        mainThread.post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
