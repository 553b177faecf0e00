package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication's user: the account signed in through a credential. Its uid
 * is derived from the account's email, so the same account keeps its uid; there is no profile
 * photo.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(FirebaseAuth auth, AuthCredential credential) {
        this.auth = auth;
        this.email = credential.email;
        this.uid = UUID.nameUUIDFromBytes(credential.email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        this.displayName = credential.displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    /** Links another credential to this user; one of another account collides. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (!email.equals(credential.email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account.", credential));
        }
        return Tasks.forResult(new AuthResult(this));
    }
}
