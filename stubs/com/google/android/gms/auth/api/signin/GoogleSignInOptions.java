/*
 * Stand-in for Google Sign-In's GoogleSignInOptions (Google Play services are not on this host):
 * the scopes a sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /** Play Games sign-in: the games scope only. */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton(new Scope("https://www.googleapis.com/auth/games_lite")));

    final Set<Scope> mScopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        mScopes = Collections.unmodifiableSet(new HashSet<>(scopes));
    }

    public static final class Builder {
        private final Set<Scope> mScopes;

        public Builder(GoogleSignInOptions options) {
            mScopes = new HashSet<>(options.mScopes);
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            Collections.addAll(mScopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes);
        }
    }
}
