/*
 * Stand-in for Play Games' Player (Google Play services are not on this host): a display name and
 * a player id.
 */
package com.google.android.gms.games;

public class Player {
    private final String mDisplayName;
    private final String mPlayerId;

    public Player(String displayName, String playerId) {
        mDisplayName = displayName;
        mPlayerId = playerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }
}
