/*
 * Stand-in for Play Games' LeaderboardsClient (Google Play services are not on this host). The
 * service keeps each player's best score on each board, in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    /** Best scores by player id + "/" + leaderboard id. */
    private static final Map<String, Long> sBestScores = new ConcurrentHashMap<>();

    private final String mPlayerId;

    LeaderboardsClient(String playerId) {
        mPlayerId = playerId;
    }

    /** The screen listing every leaderboard. */
    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    /** Keeps the score when it beats the player's best on that board. */
    public void submitScore(String leaderboardId, long score) {
        sBestScores.merge(mPlayerId + "/" + leaderboardId, score, Math::max);
    }

}
