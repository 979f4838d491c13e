/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (Google Play services are not on this host):
 * an account id, its display name and the scopes granted to the app.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String mId;
    private final String mDisplayName;
    private final Set<Scope> mGrantedScopes;

    public GoogleSignInAccount(String id, String displayName, Set<Scope> grantedScopes) {
        mId = id;
        mDisplayName = displayName;
        mGrantedScopes = Collections.unmodifiableSet(new HashSet<>(grantedScopes));
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Set<Scope> getGrantedScopes() {
        return mGrantedScopes;
    }
}
