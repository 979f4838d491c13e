/*
 * Stand-in for Play Games' InvitationBuffer (Google Play services are not on this host): a list of
 * invitations.
 */
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class InvitationBuffer {
    private final List<Invitation> mInvitations;

    public InvitationBuffer(List<Invitation> invitations) {
        mInvitations = new ArrayList<>(invitations);
    }

    public int getCount() {
        return mInvitations.size();
    }
}
