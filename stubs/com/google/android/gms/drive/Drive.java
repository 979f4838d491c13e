/*
 * Stand-in for the Drive API's Drive (Google Play services are not on this host): only the
 * app-folder scope, which saved games need.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
