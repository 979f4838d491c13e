/*
 * Stand-in for Google Sign-In's GoogleSignIn (Google Play services are not on this host). The
 * signed-in account is kept in memory.
 *
 * The sign-in screen (GoogleSignInClient.getSignInIntent) carries the requested scope URIs in the
 * String[] extra "scopes". Its answer is an Intent holding those same extras plus the chosen
 * account: String extras "account_id" and "account_name" (the display name). An answer without
 * "account_id" (or none at all) means the user cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    /** Status code of a sign-in the user cancelled. */
    static final int SIGN_IN_CANCELLED = 12501;

    /** The signed-in account, or null. */
    static volatile GoogleSignInAccount sAccount = null;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Reads the sign-in screen's answer: the chosen account is signed in with the screen's scopes. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("account_id");
        if (id == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        Set<Scope> scopes = new HashSet<>();
        String[] uris = data.getStringArrayExtra("scopes");
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        sAccount = new GoogleSignInAccount(id, data.getStringExtra("account_name"), scopes);
        return Tasks.forResult(sAccount);
    }
}
