/*
 * Stand-in for Play Games' PlayersClient (Google Play services are not on this host).
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Player mPlayer;

    PlayersClient(Player player) {
        mPlayer = player;
    }

    /** The player of the client's account. */
    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(mPlayer);
    }
}
