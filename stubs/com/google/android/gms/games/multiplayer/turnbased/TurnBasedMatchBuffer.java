/*
 * Stand-in for Play Games' TurnBasedMatchBuffer (Google Play services are not on this host): a
 * list of matches.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.List;

public class TurnBasedMatchBuffer {
    private final List<TurnBasedMatch> mMatches;

    public TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
        mMatches = new ArrayList<>(matches);
    }

    public int getCount() {
        return mMatches.size();
    }

    public TurnBasedMatch get(int position) {
        return mMatches.get(position);
    }
}
