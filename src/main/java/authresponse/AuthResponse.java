package authresponse;

import android.content.Intent;

/** The answer a sign-in screen returns to its caller. */
public final class AuthResponse {
    public static final String EXTRA_ERROR = "extra_error";

    private AuthResponse() {
    }

    /** The result data of a sign-in screen that failed with this error. */
    public static Intent createErrorIntent(Exception error) {
        return new Intent().putExtra(EXTRA_ERROR, error);
    }
}
