package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.AuthUI;

import java.util.List;

/**
 * Stand-in for FirebaseUI's description of a sign-in flow. Of what the app gives, it keeps what is
 * read: the providers, the theme, and the terms and privacy links.
 */
public class FlowParameters {
    public final List<AuthUI.IdpConfig> providers;
    public final int themeId;
    public final String termsOfServiceUrl;
    public final String privacyPolicyUrl;

    public FlowParameters(String appName, List<AuthUI.IdpConfig> providers, AuthUI.IdpConfig defaultProvider,
                          int themeId, int logoId, String termsOfServiceUrl, String privacyPolicyUrl,
                          boolean enableCredentials, boolean enableHints, boolean enableAnonymousUpgrade,
                          boolean alwaysShowProviderChoice, boolean lockOrientation, String emailLink,
                          Object passwordResetSettings, Object authMethodPickerLayout) {
        this.providers = providers;
        this.themeId = themeId;
        this.termsOfServiceUrl = termsOfServiceUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }
}
