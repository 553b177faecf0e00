/*
 * Handles a single auth state callback for the fragment's activity. When a user is already signed
 * in, it hands over to an AuthStateHandler. Otherwise it builds a FirebaseUI sign-in flow with one
 * Google provider that asks for email, profile and the scopes in DriveConfig.SCOPES, and starts it
 * with request code 123. The listener removes itself at the end of either branch, or at once if
 * the fragment has no activity, so it acts on one callback only.
 */
package app.signin;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.dispatch.AuthStateHandler;
import app.drive.transfer.DriveConfig;

import com.talmedex.android.MCPEMainActivity;
import com.talmedex.android.backup.R;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.KickoffActivity;
import com.firebase.ui.auth.data.model.FlowParameters;
import com.firebase.ui.auth.ui.HelperActivityBase;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SignInLauncher implements FirebaseAuth.AuthStateListener{

    public final PreparationFragment fragment;

    public SignInLauncher(PreparationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        FragmentActivity activity = fragment.getActivity();

        // The callback can arrive after the fragment has lost its activity. In that case there is
        // nothing to start from, so it removes itself and returns at once.
        if (activity == null) {
            FirebaseAuth.getInstance().removeAuthStateListener(this);
            return;
        }

        // The cast requires the hosting activity to be an MCPEMainActivity; any other host throws
        // ClassCastException.
        MCPEMainActivity mcpeMainActivity = (MCPEMainActivity) activity;

        if (firebaseAuth.getCurrentUser() != null) {
            // The new handler is registered rather than called, so Firebase gives it its own first
            // callback with the current state.
            FirebaseAuth.getInstance().addAuthStateListener(new AuthStateHandler(mcpeMainActivity));
        } else {
            AuthUI authUi = AuthUI.getInstance(FirebaseApp.getInstance());
            List<AuthUI.IdpConfig> idpConfigs = new ArrayList<>();

            // Choose authentication providers
            String[] scopes = DriveConfig.SCOPES;
            // Each scope string is wrapped as a Scope for GoogleSignInOptions.
            List<Scope> scopeList = new ArrayList<>();
            for (String scope : scopes) {
                scopeList.add(new Scope(scope));
            }
            Scope[] scopeObjects = scopeList.toArray(new Scope[0]);

            // requestScopes takes one scope plus varargs, so the first entry goes alone and the
            // rest go as a copy from index 1. With three scopes that is scopeObjects[0] and a
            // two-element array. SCOPES therefore must hold at least one entry.
            final List<AuthUI.IdpConfig> providers = Collections.singletonList(
                    new AuthUI.IdpConfig.GoogleBuilder()
                            .setSignInOptions(
                                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                            .requestEmail()
                                            .requestProfile()
                                            .requestScopes(scopeObjects[0], Arrays.copyOfRange(scopeObjects, 1, scopeObjects.length))
                                            .build())
                            .build());

            // Validate the providers, each may only be set once
            Preconditions.checkNotNull(providers, "idpConfigs cannot be null");
            // A list whose only provider is anonymous is refused with IllegalStateException.
            if (providers.size() == 1 && providers.get(0).providerId.equals("anonymous")) {
                throw new IllegalStateException("Sign in as guest cannot be the only sign in method. In this case, sign the user in anonymously your self; no UI is needed.");
            }
            idpConfigs.clear();
            // Duplicates are found with List.contains, so two equal configs raise
            // IllegalArgumentException.
            for (AuthUI.IdpConfig idpConfig : providers) {
                if (idpConfigs.contains(idpConfig)) {
                    throw new IllegalArgumentException("Each provider can only be set once. " + idpConfig.providerId + " was set twice.");
                }
                idpConfigs.add(idpConfig);
            }
            // An empty provider list falls back to the email provider.
            if (idpConfigs.isEmpty()) {
                idpConfigs.add(new AuthUI.IdpConfig.EmailBuilder().build());
            }

            Context context = authUi.firebaseApp.getApplicationContext();

            // Apart from the app name, the provider list and the theme, every argument is left at
            // null, -1 or false.
            FlowParameters flowParameters = new FlowParameters(
                    authUi.firebaseApp.getName(),
                    idpConfigs,
                    null,
                    R.style.FirebaseUI_DefaultMaterialTheme,
                    -1,
                    null,
                    null,
                    false,
                    false,
                    false,
                    false,
                    false,
                    null,
                    null,
                    null);

            // Start sign-in/registration flow
            mcpeMainActivity.startActivityForResult(HelperActivityBase.createBaseIntent(context, KickoffActivity.class, flowParameters), 123);
        }
        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }
}
