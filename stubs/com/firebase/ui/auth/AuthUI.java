package com.firebase.ui.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;

import java.util.Objects;

/**
 * Stand-in for FirebaseUI's entry point (its library needs firebase-auth, which is not served): the
 * app it signs in to, and the sign-in providers ({@link IdpConfig}) a flow offers. The flow itself
 * runs in {@link KickoffActivity}.
 */
public class AuthUI {
    public final FirebaseApp firebaseApp;

    private AuthUI(FirebaseApp firebaseApp) {
        this.firebaseApp = firebaseApp;
    }

    public static AuthUI getInstance(FirebaseApp app) {
        return new AuthUI(app);
    }

    /**
     * A sign-in provider, by its id. The Google sign-in options (account, scopes) are not kept: the
     * sign-in screen signs in the device's account without asking for them.
     */
    public static class IdpConfig {
        public final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof IdpConfig && providerId.equals(((IdpConfig) other).providerId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(providerId);
        }

        public static class GoogleBuilder {
            public GoogleBuilder setSignInOptions(GoogleSignInOptions options) {
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }
    }
}
