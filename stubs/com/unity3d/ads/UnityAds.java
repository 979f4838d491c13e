/*
 * Stand-in for the Unity Ads SDK (ad services are not rebuilt here): it is initialized once given
 * a non-empty game id.
 */
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
    private static String sGameId = null;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, boolean testMode) {
        if (gameId != null && !gameId.isEmpty()) {
            sGameId = gameId;
        }
    }

    public static boolean isInitialized() {
        return sGameId != null;
    }
}
