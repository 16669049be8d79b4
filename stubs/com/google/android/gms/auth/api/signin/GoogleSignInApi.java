package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

/**
 * Stand-in for Play services' Google sign-in API. The sign-in intent already carries its answer:
 * the first Google account on the device (else a stand-in address) and, as the options ask, its
 * email, a fresh ID token and a fresh server auth code; the result is read back from the intent
 * the activity result returns.
 */
public class GoogleSignInApi {
    static final String STAND_IN_ACCOUNT = "user@example.com";

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
        String name = accounts.length > 0 ? accounts[0].name : STAND_IN_ACCOUNT;
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.putExtra("account", name);
        if (options.requestEmail) {
            intent.putExtra("email", name);
        }
        if (options.idTokenClientId != null) {
            intent.putExtra("idToken", UUID.randomUUID().toString());
        }
        if (options.serverAuthCodeClientId != null) {
            intent.putExtra("serverAuthCode", UUID.randomUUID().toString());
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra("account")) {
            return new GoogleSignInResult(null, new Status("sign-in cancelled: no account returned"));
        }
        String name = data.getStringExtra("account");
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("email"),
                name.split("@")[0], data.getStringExtra("idToken"), data.getStringExtra("serverAuthCode")), new Status(null));
    }
}
