/*
 * Stand-in for Play Games' AchievementsClient (Google Play services are not on this host). The
 * service keeps each player's unlocked achievements and steps, in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AchievementsClient {
    /** Unlocked achievements and steps, by player id + "/" + achievement id. */
    private static final Set<String> sUnlocked = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> sSteps = new ConcurrentHashMap<>();

    private final String mPlayerId;

    AchievementsClient(String playerId) {
        mPlayerId = playerId;
    }

    /** The achievements screen. */
    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        sUnlocked.add(mPlayerId + "/" + id);
    }

    /** Sets an incremental achievement to at least this many steps; steps never go down. */
    public void setSteps(String id, int numSteps) {
        sSteps.merge(mPlayerId + "/" + id, numSteps, Math::max);
    }

}
