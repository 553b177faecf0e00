package com.firebase.ui.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.firebase.ui.auth.ui.HelperActivityBase;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

/**
 * Stand-in for FirebaseUI's sign-in screen. There is no Google sign-in service here: the screen
 * signs in, through the FirebaseAuth stand-in, the Google account that the device holds (its
 * {@code com.google} account in the AccountManager; its display name is the part of its name before
 * the {@code @}) and returns RESULT_OK. Without such an account, or when the flow offers no Google
 * provider, it returns RESULT_CANCELED, as when the user backs out.
 */
public class KickoffActivity extends HelperActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        List<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (providers == null || !providers.contains("google.com") || accounts.length == 0) {
            r(RESULT_CANCELED, null);
            return;
        }
        String name = accounts[0].name;
        String displayName = name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        FirebaseAuth.getInstance()
                .signInWithCredential(new AuthCredential("google.com", name, displayName))
                .addOnCompleteListener(this, task -> r(task.isSuccessful() ? RESULT_OK : RESULT_CANCELED, null));
    }
}
