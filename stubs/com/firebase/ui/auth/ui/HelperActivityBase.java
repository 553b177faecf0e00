package com.firebase.ui.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.data.model.FlowParameters;

import java.util.ArrayList;

/**
 * Stand-in for FirebaseUI's base of its sign-in screens: a screen is started with the flow's theme
 * and the ids of its providers, and ends with a result.
 */
public class HelperActivityBase extends Activity {
    protected static final String EXTRA_THEME = "extra_theme";
    protected static final String EXTRA_PROVIDERS = "extra_providers";

    public static Intent createBaseIntent(Context context, Class<? extends Activity> target, FlowParameters flowParams) {
        ArrayList<String> providers = new ArrayList<>();
        for (AuthUI.IdpConfig provider : flowParams.providers) {
            providers.add(provider.providerId);
        }
        return new Intent(context, target)
                .putExtra(EXTRA_THEME, flowParams.themeId)
                .putStringArrayListExtra(EXTRA_PROVIDERS, providers);
    }

    /** Ends the screen with a result. */
    public void r(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
