/*
 * Stand-in for Google Sign-In's GoogleSignInClient (Google Play services are not on this host).
 * It works on the account GoogleSignIn keeps; see GoogleSignIn for the sign-in screen's extras.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(GoogleSignInOptions options) {
        mOptions = options;
    }

    /** Succeeds only for an account already signed in with every scope of the options. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.sAccount;
        if (account != null && account.getGrantedScopes().containsAll(mOptions.mScopes)) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    /** The sign-in screen, asking for the options' scopes. */
    public Intent getSignInIntent() {
        String[] uris = new String[mOptions.mScopes.size()];
        int i = 0;
        for (Scope scope : mOptions.mScopes) {
            uris[i++] = scope.getScopeUri();
        }
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("scopes", uris);
    }

    public Task<Void> signOut() {
        GoogleSignIn.sAccount = null;
        return Tasks.forResult(null);
    }
}
