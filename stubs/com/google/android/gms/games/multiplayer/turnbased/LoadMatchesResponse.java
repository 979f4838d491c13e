/*
 * Stand-in for Play Games' LoadMatchesResponse (Google Play services are not on this host): the
 * local player's invitations and matches, by turn status.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

/**
 * Unlike the Play Games class, this stub has no release() method, so callers cannot free the four
 * buffers through it.
 */
public final class LoadMatchesResponse {
    private final InvitationBuffer mInvitations;
    private final TurnBasedMatchBuffer mMyTurnMatches;
    private final TurnBasedMatchBuffer mTheirTurnMatches;
    private final TurnBasedMatchBuffer mCompletedMatches;

    public LoadMatchesResponse(InvitationBuffer invitations, TurnBasedMatchBuffer myTurnMatches,
            TurnBasedMatchBuffer theirTurnMatches, TurnBasedMatchBuffer completedMatches) {
        mInvitations = invitations;
        mMyTurnMatches = myTurnMatches;
        mTheirTurnMatches = theirTurnMatches;
        mCompletedMatches = completedMatches;
    }

    public InvitationBuffer getInvitations() {
        return mInvitations;
    }

    public TurnBasedMatchBuffer getMyTurnMatches() {
        return mMyTurnMatches;
    }

    public TurnBasedMatchBuffer getTheirTurnMatches() {
        return mTheirTurnMatches;
    }

    public TurnBasedMatchBuffer getCompletedMatches() {
        return mCompletedMatches;
    }
}
