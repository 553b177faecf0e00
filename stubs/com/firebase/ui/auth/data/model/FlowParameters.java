package com.firebase.ui.auth.data.model;

import com.firebase.ui.auth.AuthUI;

import java.util.List;

/** Stand-in for FirebaseUI's description of a sign-in flow: the app, its providers and its look. */
public class FlowParameters {
    public final String appName;
    public final List<AuthUI.IdpConfig> providers;
    public final AuthUI.IdpConfig defaultProvider;
    public final int themeId;
    public final int logoId;
    public final String termsOfServiceUrl;
    public final String privacyPolicyUrl;
    public final boolean enableCredentials;
    public final boolean enableHints;
    public final boolean enableAnonymousUpgrade;
    public final boolean alwaysShowProviderChoice;
    public final boolean lockOrientation;
    public final String emailLink;
    public final Object passwordResetSettings;
    public final Object authMethodPickerLayout;

    public FlowParameters(String appName, List<AuthUI.IdpConfig> providers, AuthUI.IdpConfig defaultProvider,
                          int themeId, int logoId, String termsOfServiceUrl, String privacyPolicyUrl,
                          boolean enableCredentials, boolean enableHints, boolean enableAnonymousUpgrade,
                          boolean alwaysShowProviderChoice, boolean lockOrientation, String emailLink,
                          Object passwordResetSettings, Object authMethodPickerLayout) {
        this.appName = appName;
        this.providers = providers;
        this.defaultProvider = defaultProvider;
        this.themeId = themeId;
        this.logoId = logoId;
        this.termsOfServiceUrl = termsOfServiceUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.enableCredentials = enableCredentials;
        this.enableHints = enableHints;
        this.enableAnonymousUpgrade = enableAnonymousUpgrade;
        this.alwaysShowProviderChoice = alwaysShowProviderChoice;
        this.lockOrientation = lockOrientation;
        this.emailLink = emailLink;
        this.passwordResetSettings = passwordResetSettings;
        this.authMethodPickerLayout = authMethodPickerLayout;
    }
}
