/*
 * Holds a Google sign-in account together with an ID token; GoogleLoginHandler fills it with the
 * account and that account's own ID token.
 */
package com.calbenor.android.third.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class SignInCredential {
    private GoogleSignInAccount account;
    private String idToken;

    public SignInCredential(GoogleSignInAccount account, String idToken) {
        this.account = account;
        this.idToken = idToken;
    }

    public GoogleSignInAccount getAccount() {
        return account;
    }

    public String getIdToken() {
        return idToken;
    }
}
