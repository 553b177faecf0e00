package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.Collection;

/**
 * Stand-in for google-api-client-android's OAuth 2 credential, whose tokens come from Google Play
 * services, which cannot run here. Its token comes from the sign-in stand-in instead: each request
 * carries, as its bearer token, the uid of the signed-in user whose email is the selected account's
 * name. With no such user a request fails before it is sent.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context context;
    private final String scope;
    private String accountName;
    private Account selectedAccount;

    private GoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2: " + String.join(" ", scopes));
    }

    /** The token comes from memory, with no service call to retry: the back-off is not used. */
    public GoogleAccountCredential setBackOff(BackOff backOff) {
        return this;
    }

    /** Selects the device's Google account of that name, or none when the device has no such account. */
    public GoogleAccountCredential setSelectedAccountName(String name) {
        selectedAccount = null;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(name)) {
                selectedAccount = account;
            }
        }
        accountName = selectedAccount != null ? name : null;
        return this;
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        accountName = account != null ? account.name : null;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(r -> r.getHeaders().setAuthorization("Bearer " + token()));
    }

    private String token() throws IOException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (accountName == null || user == null || !accountName.equals(user.getEmail())) {
            throw new IOException("No signed-in user for account " + accountName + " (" + scope + ")");
        }
        return user.getUid();
    }
}
