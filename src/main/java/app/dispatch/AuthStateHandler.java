/*
 * On each authentication state change, tags crash reports with the signed-in user's id when there
 * is one, then tells the activity to refresh.
 */
package app.dispatch;

import com.talmedex.android.MCPEMainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

// FirebaseAuth.AuthStateListener
public final class AuthStateHandler implements FirebaseAuth.AuthStateListener
{
    public final MCPEMainActivity activity;

    public AuthStateHandler(MCPEMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAuthStateChanged(FirebaseAuth auth) {
        FirebaseUser currentUser = auth.getCurrentUser();
        // When signed out, the crash-report user id is left as it was, but onAuthStateUpdated
        // still runs.
        if (currentUser != null) {
            FirebaseCrashlytics.getInstance().setUserId(currentUser.getUid());
        }
        activity.onAuthStateUpdated();
    }
}
