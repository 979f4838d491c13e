/*
 * Stand-in for Play Games' Games (Google Play services are not on this host). Each client acts
 * for the player of the signed-in account it is made with: the player id is the account id and
 * the display name is the account's (or the id when the account has none). The service's state
 * (scores, achievements, saved games, matches) lives in memory.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {
    /** Display names of the players the service has seen, by player id. */
    private static final Map<String, String> sPlayerNames = new ConcurrentHashMap<>();

    private Games() {
    }

    static Player playerOf(GoogleSignInAccount account) {
        String name = account.getDisplayName() != null ? account.getDisplayName() : account.getId();
        sPlayerNames.put(account.getId(), name);
        return new Player(name, account.getId());
    }

    /** A player as others see them: the known display name, or the id. */
    static Player playerOf(String playerId) {
        String name = sPlayerNames.get(playerId);
        return new Player(name != null ? name : playerId, playerId);
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(playerOf(account));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(playerOf(account).getPlayerId());
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(playerOf(account).getPlayerId());
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(playerOf(account).getPlayerId());
    }

    public static TurnBasedMultiplayerClient getTurnBasedMultiplayerClient(Activity activity, GoogleSignInAccount account) {
        return new TurnBasedMultiplayerClient(playerOf(account).getPlayerId());
    }
}
