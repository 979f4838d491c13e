/*
 * Stand-in for Play Games' TurnBasedMatch (Google Play services are not on this host): a match as
 * one player saw it when it was loaded. It does not change afterwards; load it again to see later
 * turns. The turn status is that player's.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A concrete class that Parcelable can build in this stub, whereas Play Games declares
 * TurnBasedMatch as an interface backed by its own implementation class.
 */
public class TurnBasedMatch implements Parcelable {
    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_STATUS_EXPIRED = 3;
    public static final int MATCH_STATUS_CANCELED = 4;
    public static final int MATCH_TURN_STATUS_INVITED = 0;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel in) {
            String matchId = in.readString();
            ArrayList<Participant> participants = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--) {
                String participantId = in.readString();
                Player player = new Player(in.readString(), in.readString());
                int status = in.readInt();
                ParticipantResult result = in.readInt() == 0 ? null
                        : new ParticipantResult(participantId, in.readInt(), in.readInt());
                participants.add(new Participant(participantId, player, status, result));
            }
            return new TurnBasedMatch(matchId, participants, in.readInt(), in.readString(), in.readInt(),
                    in.readInt(), in.createByteArray());
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };

    private final String mMatchId;
    private final List<Participant> mParticipants;
    private final int mAvailableAutoMatchSlots;
    private final String mPendingParticipantId;
    private final int mStatus;
    private final int mTurnStatus;
    private final byte[] mData;

    public TurnBasedMatch(String matchId, List<Participant> participants, int availableAutoMatchSlots,
            String pendingParticipantId, int status, int turnStatus, byte[] data) {
        mMatchId = matchId;
        mParticipants = new ArrayList<>(participants);
        mAvailableAutoMatchSlots = availableAutoMatchSlots;
        mPendingParticipantId = pendingParticipantId;
        mStatus = status;
        mTurnStatus = turnStatus;
        mData = data == null ? null : data.clone();
    }

    public String getMatchId() {
        return mMatchId;
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant participant : mParticipants) {
            ids.add(participant.getParticipantId());
        }
        return ids;
    }

    /** The participant id of a player in this match, or null. */
    public String getParticipantId(String playerId) {
        for (Participant participant : mParticipants) {
            if (participant.getPlayer().getPlayerId().equals(playerId)) {
                return participant.getParticipantId();
            }
        }
        return null;
    }

    /** The participant with this id, or null. */
    public Participant getParticipant(String participantId) {
        for (Participant participant : mParticipants) {
            if (participant.getParticipantId().equals(participantId)) {
                return participant;
            }
        }
        // A participant id that is not in the match gives null in this stub, unlike Play Games,
        // which throws IllegalStateException.
        return null;
    }

    public int getAvailableAutoMatchSlots() {
        return mAvailableAutoMatchSlots;
    }

    /** Whose turn it is; null while the turn waits for an auto-matched player. */
    public String getPendingParticipantId() {
        return mPendingParticipantId;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getTurnStatus() {
        return mTurnStatus;
    }

    public byte[] getData() {
        return mData == null ? null : mData.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMatchId);
        dest.writeInt(mParticipants.size());
        for (Participant participant : mParticipants) {
            dest.writeString(participant.getParticipantId());
            dest.writeString(participant.getDisplayName());
            dest.writeString(participant.getPlayer().getPlayerId());
            dest.writeInt(participant.getStatus());
            ParticipantResult result = participant.getResult();
            dest.writeInt(result == null ? 0 : 1);
            if (result != null) {
                dest.writeInt(result.getResult());
                dest.writeInt(result.getPlacing());
            }
        }
        dest.writeInt(mAvailableAutoMatchSlots);
        dest.writeString(mPendingParticipantId);
        dest.writeInt(mStatus);
        dest.writeInt(mTurnStatus);
        dest.writeByteArray(mData);
    }
}
