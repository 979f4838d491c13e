/*
 * Stand-in for Play Games' Participant (Google Play services are not on this host): a player's
 * place in a match, with their status and result. There are no images here, so no icon URI.
 */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {
    public static final int STATUS_NOT_INVITED_YET = 0;
    public static final int STATUS_INVITED = 1;
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_DECLINED = 3;
    public static final int STATUS_LEFT = 4;
    public static final int STATUS_FINISHED = 5;
    public static final int STATUS_UNRESPONSIVE = 6;

    private final String mParticipantId;
    private final Player mPlayer;
    private final int mStatus;
    private final ParticipantResult mResult;

    public Participant(String participantId, Player player, int status, ParticipantResult result) {
        mParticipantId = participantId;
        mPlayer = player;
        mStatus = status;
        mResult = result;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public String getDisplayName() {
        return mPlayer.getDisplayName();
    }

    public int getStatus() {
        return mStatus;
    }

    /** The result reported for this participant, or null. */
    public ParticipantResult getResult() {
        return mResult;
    }

    public Uri getIconImageUri() {
        return null;
    }
}
