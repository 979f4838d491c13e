/*
 * Stand-in for Play Games' TurnBasedMatchConfig (Google Play services are not on this host): the
 * invited players and the auto-match criteria of a new match.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public final class TurnBasedMatchConfig {
    private final ArrayList<String> mInvitedPlayerIds;
    private final Bundle mAutoMatchCriteria;

    private TurnBasedMatchConfig(Builder builder) {
        mInvitedPlayerIds = new ArrayList<>(builder.mInvitedPlayerIds);
        mAutoMatchCriteria = builder.mAutoMatchCriteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String[] getInvitedPlayerIds() {
        return mInvitedPlayerIds.toArray(new String[0]);
    }

    /** The criteria from RoomConfig.createAutoMatchCriteria, or null without auto-match. */
    public Bundle getAutoMatchCriteria() {
        return mAutoMatchCriteria;
    }

    public static final class Builder {
        private final ArrayList<String> mInvitedPlayerIds = new ArrayList<>();
        private Bundle mAutoMatchCriteria = null;

        private Builder() {
        }

        public Builder addInvitedPlayers(ArrayList<String> playerIds) {
            mInvitedPlayerIds.addAll(playerIds);
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            mAutoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public TurnBasedMatchConfig build() {
            return new TurnBasedMatchConfig(this);
        }
    }
}
