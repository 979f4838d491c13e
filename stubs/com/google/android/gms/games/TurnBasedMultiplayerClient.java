/*
 * Stand-in for Play Games' TurnBasedMultiplayerClient (Google Play services are not on this host).
 * The matches live in memory, shared by every client; a client acts for its account's player (the
 * local player). A match's participants are "p_1", "p_2", ... in the order they were seated: the
 * creator first, then the invited players. An invitation's id is its match's id.
 *
 * The select-opponents screen answers with the extras "players" (String ArrayList of player ids),
 * "min_automatch_players" and "max_automatch_players"; the inbox answers with "turn_based_match"
 * (a TurnBasedMatch) and/or "invitation" (an Invitation).
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TurnBasedMultiplayerClient {
    /** Every match, by id, as the service keeps it. Guarded by itself. */
    private static final Map<String, Match> sMatches = new LinkedHashMap<>();
    private static int sMatchCount = 0;

    private final String mPlayerId;

    TurnBasedMultiplayerClient(String playerId) {
        mPlayerId = playerId;
    }

    /** A player's seat in a match. */
    private static final class Seat {
        final String playerId;
        int status;
        ParticipantResult result = null;

        Seat(String playerId, int status) {
            this.playerId = playerId;
            this.status = status;
        }
    }

    /** A match as the service keeps it. */
    private static final class Match {
        final String id;
        final List<Seat> seats = new ArrayList<>();
        final int slots;
        /** Whose turn it is; null while an auto-match slot has it or the match is complete. */
        String pending = "p_1";
        boolean complete = false;
        byte[] data = null;

        Match(String id, int slots) {
            this.id = id;
            this.slots = slots;
        }

        /** The participant id of the player's seat, or null. */
        String participantOf(String playerId) {
            for (int i = 0; i < seats.size(); i++) {
                if (seats.get(i).playerId.equals(playerId)) {
                    return "p_" + (i + 1);
                }
            }
            return null;
        }

        Seat seat(String participantId) {
            for (int i = 0; i < seats.size(); i++) {
                if (participantId.equals("p_" + (i + 1))) {
                    return seats.get(i);
                }
            }
            return null;
        }

        /** The match as the player sees it now. */
        TurnBasedMatch viewFor(String playerId) {
            ArrayList<Participant> participants = new ArrayList<>();
            for (int i = 0; i < seats.size(); i++) {
                Seat seat = seats.get(i);
                participants.add(new Participant("p_" + (i + 1), Games.playerOf(seat.playerId), seat.status, seat.result));
            }
            String mine = participantOf(playerId);
            int myStatus = seat(mine).status;
            int turnStatus;
            if (myStatus == Participant.STATUS_INVITED) {
                turnStatus = TurnBasedMatch.MATCH_TURN_STATUS_INVITED;
            } else if (complete) {
                // The others' results are in; a player who has not finished yet still has to.
                turnStatus = myStatus == Participant.STATUS_FINISHED
                        ? TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE : TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN;
            } else {
                turnStatus = mine.equals(pending)
                        ? TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN : TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN;
            }
            int status = complete ? TurnBasedMatch.MATCH_STATUS_COMPLETE
                    : slots > 0 ? TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING : TurnBasedMatch.MATCH_STATUS_ACTIVE;
            return new TurnBasedMatch(id, participants, slots, pending, status, turnStatus, data);
        }
    }

    private static <T> Task<T> failed(String message) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, message)));
    }

    /** The local player's match with this id, or null. */
    private Match myMatch(String matchId) {
        Match match = sMatches.get(matchId);
        return match != null && match.participantOf(mPlayerId) != null ? match : null;
    }

    private Match seatPlayers(List<String> invitedPlayerIds, int slots) {
        Match match = new Match("match_" + (++sMatchCount), slots);
        match.seats.add(new Seat(mPlayerId, Participant.STATUS_JOINED));
        for (String playerId : invitedPlayerIds) {
            match.seats.add(new Seat(playerId, Participant.STATUS_INVITED));
        }
        sMatches.put(match.id, match);
        return match;
    }

    /** A match of the local player and the invited players, with the auto-match slots; the local player starts. */
    public Task<TurnBasedMatch> createMatch(TurnBasedMatchConfig config) {
        Bundle criteria = config.getAutoMatchCriteria();
        synchronized (sMatches) {
            Match match = seatPlayers(Arrays.asList(config.getInvitedPlayerIds()),
                    criteria == null ? 0 : criteria.getInt("max_automatch_players"));
            return Tasks.forResult(match.viewFor(mPlayerId));
        }
    }

    /** Stores the data and passes the turn: to a participant, or with null to an auto-match slot. */
    public Task<TurnBasedMatch> takeTurn(String matchId, byte[] matchData, String pendingParticipantId) {
        synchronized (sMatches) {
            Match match = myMatch(matchId);
            if (match == null || match.complete || !match.participantOf(mPlayerId).equals(match.pending)) {
                return failed("not your turn in " + matchId);
            }
            if (pendingParticipantId == null ? match.slots == 0 : match.seat(pendingParticipantId) == null) {
                return failed("no such participant: " + pendingParticipantId);
            }
            match.data = matchData == null ? null : matchData.clone();
            match.pending = pendingParticipantId;
            return Tasks.forResult(match.viewFor(mPlayerId));
        }
    }

    /** Completes the match with these results; the local player has finished it. */
    public Task<TurnBasedMatch> finishMatch(String matchId, byte[] matchData, List<ParticipantResult> results) {
        synchronized (sMatches) {
            Match match = myMatch(matchId);
            if (match == null || !match.complete && !match.participantOf(mPlayerId).equals(match.pending)) {
                return failed("cannot finish " + matchId);
            }
            if (matchData != null) {
                match.data = matchData.clone();
            }
            if (results != null) {
                for (ParticipantResult result : results) {
                    Seat seat = match.seat(result.getParticipantId());
                    if (seat != null) {
                        seat.result = result;
                    }
                }
            }
            match.seat(match.participantOf(mPlayerId)).status = Participant.STATUS_FINISHED;
            match.complete = true;
            match.pending = null;
            return Tasks.forResult(match.viewFor(mPlayerId));
        }
    }

    /** Finishes the match for the local player, keeping its data and results. */
    public Task<TurnBasedMatch> finishMatch(String matchId) {
        return finishMatch(matchId, null, null);
    }

    /** The local player's matches and invitations whose turn status is one of those asked for. */
    public Task<AnnotatedData<LoadMatchesResponse>> loadMatchesByStatus(int[] matchTurnStatuses) {
        List<Invitation> invitations = new ArrayList<>();
        List<List<TurnBasedMatch>> byTurnStatus = new ArrayList<>();
        for (int i = 0; i <= TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE; i++) {
            byTurnStatus.add(new ArrayList<TurnBasedMatch>());
        }
        synchronized (sMatches) {
            for (Match match : sMatches.values()) {
                if (match.participantOf(mPlayerId) == null) {
                    continue;
                }
                TurnBasedMatch view = match.viewFor(mPlayerId);
                for (int asked : matchTurnStatuses) {
                    if (asked == view.getTurnStatus()) {
                        byTurnStatus.get(asked).add(view);
                        if (asked == TurnBasedMatch.MATCH_TURN_STATUS_INVITED) {
                            invitations.add(new Invitation(match.id));
                        }
                    }
                }
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new LoadMatchesResponse(new InvitationBuffer(invitations),
                new TurnBasedMatchBuffer(byTurnStatus.get(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)),
                new TurnBasedMatchBuffer(byTurnStatus.get(TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN)),
                new TurnBasedMatchBuffer(byTurnStatus.get(TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE)))));
    }

    /** A new match of the same participants, the local player first and starting. */
    public Task<TurnBasedMatch> rematch(String matchId) {
        synchronized (sMatches) {
            Match match = myMatch(matchId);
            if (match == null || !match.complete) {
                return failed("cannot rematch " + matchId);
            }
            List<String> others = new ArrayList<>();
            for (Seat seat : match.seats) {
                if (!seat.playerId.equals(mPlayerId)) {
                    others.add(seat.playerId);
                }
            }
            return Tasks.forResult(seatPlayers(others, 0).viewFor(mPlayerId));
        }
    }

    /** Joins the match the local player was invited to. */
    public Task<TurnBasedMatch> acceptInvitation(String invitationId) {
        synchronized (sMatches) {
            Match match = myMatch(invitationId);
            Seat seat = match == null ? null : match.seat(match.participantOf(mPlayerId));
            if (seat == null || seat.status != Participant.STATUS_INVITED) {
                return failed("no invitation " + invitationId);
            }
            seat.status = Participant.STATUS_JOINED;
            return Tasks.forResult(match.viewFor(mPlayerId));
        }
    }

    /** The select-opponents screen: between min and max opponents. */
    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SELECT_OPPONENTS")
                .putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers)
                .putExtra("allow_automatch", allowAutomatch));
    }

    /** The inbox of matches and invitations. */
    public Task<Intent> getInboxIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_INBOX"));
    }
}
