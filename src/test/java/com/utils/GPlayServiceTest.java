/*
 * Tests GPlayService by driving it through a launched game activity under Robolectric. The shadow
 * replaces the service's callbacks with recorders that append one string per call to CALLS, so
 * tests can assert the exact order of reports. Each test signs in by answering the sign-in screen
 * the activity starts, calls the service, lets queued work run with settle or await, and then
 * reads results through the service's getters or the Games client classes' static fields. reset
 * runs before every test and makes it start as a fresh, signed-out process, so launch must run
 * before activity or gp is used.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belrelio.blocky_roads.BlockyRoads;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPlayServiceTest.ShadowGPlayService.class)
public class GPlayServiceTest {
    /** The native side: records each callback. */
    @Implements(GPlayService.class)
    public static class ShadowGPlayService {
        /**
         * The list is synchronized because some callbacks are awaited rather than settled, so they
         * can be appended from another thread while the test thread reads the list.
         */
        static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected static void onCloudDataLoadedCallback(int nonce, boolean success, byte[] data) {
            // Arrays.toString(null) gives "null", so a failed load records "loaded 3 false null"
            // and a load of an empty slot records "loaded 1 true []".
            CALLS.add("loaded " + nonce + " " + success + " " + Arrays.toString(data));
        }

        @Implementation
        protected static void onCloudDataSavedCallback(int nonce, boolean success) {
            CALLS.add("saved " + nonce + " " + success);
        }

        @Implementation
        protected void onSignedInCallback() {
            // The first test checks that this is recorded only after setNativeInit, not at
            // sign-in.
            CALLS.add("signedIn");
        }

        @Implementation
        protected void onTurnBasedMatchListLoaded(String[] matchIDs, int inviteDataCount) {
            // Records the ids in Arrays.toString form followed by the invitation count, for
            // example "list [m, n] 1".
            CALLS.add("list " + Arrays.toString(matchIDs) + " " + inviteDataCount);
        }

        @Implementation
        protected void onTurnBasedMatchFound(String matchID) {
            // Tests recover a new match's id by removing the "found " prefix from the last entry.
            CALLS.add("found " + matchID);
        }

        @Implementation
        protected void onTurnBasedMatchDelegateCalled(int delegateID, String matchID) {
            // Rematch reports its new match id here, which the test recovers by removing the
            // "delegate 9 " prefix.
            CALLS.add("delegate " + delegateID + " " + matchID);
        }

        @Implementation
        protected void onTurnBasedMatchPlayerIconDownloaded(String matchID, String playerID, byte[] data, int width, int height) {
            // Only the icon's byte length and its size are kept, so a null data array would throw
            // in the recorder itself.
            CALLS.add("icon " + matchID + " " + playerID + " " + data.length + " " + width + "x" + height);
        }
    }

    private static final List<String> CALLS = ShadowGPlayService.CALLS;
    /**
     * These are the action codes passed as TurnBasedMatchUpdateData's second argument: in the
     * tests, 0 stores data and keeps the turn, 1 passes the turn, and 2 ends the match.
     */
    private static final int SAVE = 0, END_TURN = 1, END_GAME = 2;

    private BlockyRoads activity;
    private GPlayService gp;

    @Before
    public void reset() throws Exception {
        CALLS.clear();
        // Signing out the remembered account makes the next launch show the sign-in screen instead
        // of silently reusing the previous test's player.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        newProcess();
    }

    /** Forgets GPlayService's state, as a new process would. */
    private static void newProcess() {
        // With the singleton cleared, getInstance creates a new service for the next activity.
        ReflectionHelpers.setStaticField(GPlayService.class, "_instance", null);
        // Clearing this flag means signedIn is not reported until setNativeInit is called again.
        ReflectionHelpers.setStaticField(GPlayService.class, "sNativeInitialized", false);
    }

    private void launch() {
        activity = GameTestSupport.launch();
        // gp is read after the launch, so after newProcess it is the newly created service and not
        // the cleared one.
        gp = GPlayService.getInstance();
    }

    /** The screen started last; it must have been started for this request code. */
    private Intent screen(int requestCode) {
        // Settling first lets a screen posted to the main looper actually start; if no screen
        // started, started is null and the next line fails the test.
        GameTestSupport.settle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** First start: the user picks the account on the sign-in screen. */
    private void signInAs(String id, String name) {
        launch();
        Intent screen = screen(GPlayService.SIGN_IN_CODE);
        // The answer copies the sign-in intent and adds the chosen account's id and name, which
        // the service then reports as the logged-in player.
        answer(GPlayService.SIGN_IN_CODE, new Intent(screen).putExtra("account_id", id).putExtra("account_name", name));
    }

    private void answer(int requestCode, Intent data) {
        // A null answer stands for the user backing out and is delivered as RESULT_CANCELED; any
        // intent is delivered as RESULT_OK, and settling then runs the service's reaction.
        activity.onActivityResult(requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        GameTestSupport.settle();
    }

    /** Another player acting on the service. */
    private static TurnBasedMultiplayerClient as(String playerId) {
        // Builds a client for the given account, with that id used as both id and name and with no
        // scopes, so other players can create matches and take turns without going through the
        // service.
        return Games.getTurnBasedMultiplayerClient(null, new GoogleSignInAccount(playerId, playerId, Collections.emptySet()));
    }

    private static TurnBasedMatchConfig config(String invitee, int autoMatchSlots) {
        // Invites one player and sets the auto-match range to exactly autoMatchSlots: with 1 the
        // match keeps an open slot (three participants), and with 0 only the invitee joins.
        return TurnBasedMatchConfig.builder().addInvitedPlayers(new ArrayList<>(List.of(invitee)))
                .setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(autoMatchSlots, autoMatchSlots, 0)).build();
    }

    private void loadList() {
        // Clearing first leaves only this load's list callback for the assertions that follow.
        CALLS.clear();
        gp.LoadTurnBasedMatchList();
        GameTestSupport.settle();
    }

    /**
     * The first sign-in goes through the screen; the signedIn report waits for native init, and a
     * relaunch in a new process signs in again without any screen.
     */
    @Test
    public void firstStartSignsInOnScreenReportsAfterNativeInitAndLaterStartsSignInSilently() throws Exception {
        signInAs("alice", "Alice");
        assertEquals("Alice", gp.getLoggedInPlayerName());
        assertEquals("alice", gp.getLoggedInPlayerID());
        assertFalse(CALLS.contains("signedIn"));
        gp.setNativeInit();
        // await keeps settling and sleeping until the report appears, because one settle does not
        // guarantee it.
        GameTestSupport.await(() -> CALLS.contains("signedIn"));

        newProcess();
        launch();
        // The account remembered from the first run signs in without a screen, so nothing was
        // started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Alice", gp.getLoggedInPlayerName());
    }

    @Test
    public void cancelledSignInFailsCloudLoadAtOnceAndScreensAskForSignInAgain() {
        launch();
        screen(GPlayService.SIGN_IN_CODE);
        // The sign-in screen is answered with a cancel.
        answer(GPlayService.SIGN_IN_CODE, null);
        gp.cloudLoadData("slot", 3);
        GameTestSupport.settle();
        // While signed out, a load is failed at once with null data instead of being held.
        assertEquals(List.of("loaded 3 false null"), CALLS);

        gp.showLeaderboards();
        // Asking for the leaderboard while signed out starts the sign-in screen again.
        screen(GPlayService.SIGN_IN_CODE);
    }

    @Test
    public void signedInScreensOpenAndScoresAndAchievementsReachTheService() {
        signInAs("carol", "Carol");
        gp.showLeaderboards();
        screen(GPlayService.LEADERBOARD_UI_CODE);
        gp.showAchievements();
        screen(GPlayService.ACHIEVEMENTS_UI_CODE);
        gp.showGPlaySettings();
        screen(GPlayService.SETTINGS_UI_CODE);

        gp.setHighScore("board", 50);
        gp.unlockAchievement("first");
        gp.setAchievementCounter("steps", 3);
        // Scores and achievements are keyed by the player id, a slash, and the leaderboard or
        // achievement id, for example "carol/board".
        String player = gp.getLoggedInPlayerID() + "/";
        // what the Play Games stand-in holds for the player
        Map<String, Long> scores = ReflectionHelpers.getStaticField(LeaderboardsClient.class, "sBestScores");
        Set<String> unlocked = ReflectionHelpers.getStaticField(AchievementsClient.class, "sUnlocked");
        Map<String, Integer> steps = ReflectionHelpers.getStaticField(AchievementsClient.class, "sSteps");
        assertEquals(Long.valueOf(50), scores.get(player + "board"));
        assertTrue(unlocked.contains(player + "first"));
        assertEquals(Integer.valueOf(3), steps.get(player + "steps"));
    }

    @Test
    public void loadAskedBeforeSignInEndsIsAnsweredThenSavedBytesLoadBack() {
        launch();
        Intent screen = screen(GPlayService.SIGN_IN_CODE);
        // The load is made while the sign-in screen is still open.
        gp.cloudLoadData("slot", 1);
        GameTestSupport.settle();
        // The load is held, not failed, while sign-in is still in progress.
        assertTrue(CALLS.isEmpty());
        answer(GPlayService.SIGN_IN_CODE, new Intent(screen).putExtra("account_id", "dave"));
        // Once sign-in completes, the held load is answered, with empty bytes because nothing has
        // been saved to the slot yet.
        assertEquals(List.of("loaded 1 true []"), CALLS);

        gp.cloudSaveData("slot", 2, new byte[] {1, 2, 3});
        GameTestSupport.settle();
        gp.cloudLoadData("slot", 3);
        GameTestSupport.settle();
        // The save is answered under nonce 2 and the next load returns its bytes under nonce 3.
        assertEquals(List.of("loaded 1 true []", "saved 2 true", "loaded 3 true [1, 2, 3]"), CALLS);

        // the slot held open elsewhere: the save cannot open it and is answered once
        Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).open("slot", true, 2);
        CALLS.clear();
        gp.cloudSaveData("slot", 4, new byte[] {4});
        GameTestSupport.settle();
        assertEquals(List.of("saved 4 false"), CALLS);
    }

    @Test
    public void newMatchFromSelectOpponentsSavesThenPassesTheTurn() {
        signInAs("erin", "Erin");
        // Asks for a new match and expects the opponent-selection screen to open.
        gp.ShowNewMatchUI(2, 2);
        screen(GPlayService.TURNBASED_SELECT_OPPONENTS_UI_CODE);
        answer(GPlayService.TURNBASED_SELECT_OPPONENTS_UI_CODE,
                new Intent().putStringArrayListExtra("players", new ArrayList<>(List.of("bob"))));
        // The last entry is "found <id>", so removing the prefix yields the new match's id.
        String id = CALLS.get(CALLS.size() - 1).substring("found ".length());
        assertEquals(2, gp.TurnBasedMatchGetParticipantCount(id));
        assertEquals("bob", gp.TurnBasedMatchGetParticipantName(id, 1));
        assertEquals(2, gp.TurnBasedMatchGetPlayerStatus(id, 0)); // active
        assertEquals(1, gp.TurnBasedMatchGetPlayerStatus(id, 1)); // inactive: invited

        // SAVE stores the data but leaves the turn with erin, as the check two lines below shows.
        gp.TurnBasedMatchUpdateData(id, SAVE, new byte[] {5}, null);
        loadList();
        assertEquals("erin", gp.TurnBasedMatchGetCurrentPlayerID(id));
        gp.TurnBasedMatchUpdateData(id, END_TURN, new byte[] {7}, null);
        loadList();
        // Exactly one match with no invitations, which shows the list was reloaded after the turn
        // ended.
        assertEquals(List.of("list [" + id + "] 0"), CALLS);
        // With two participants, ending erin's turn passes it to the other one, whose participant
        // id is p_2.
        assertEquals("p_2", gp.TurnBasedMatchGetCurrentPlayerID(id));
        assertArrayEquals(new byte[] {7}, gp.TurnBasedMatchGetData(id));
    }

    @Test
    public void inboxMatchAndInvitationStartAndEndingTheTurnWrapsOrWaitsForAutoMatch() {
        signInAs("fay", "Fay");
        // The auto match keeps one auto-match slot, while the full match has only the two players.
        String auto = as("bob").createMatch(config("fay", 1)).getResult().getMatchId();
        String full = as("bob").createMatch(config("fay", 0)).getResult().getMatchId();
        // bob passes the turn to p_2 in both matches before fay acts.
        as("bob").takeTurn(auto, null, "p_2");
        as("bob").takeTurn(full, null, "p_2");
        // fay joins the full match directly, while the auto match stays an invitation.
        TurnBasedMatch joined = as("fay").acceptInvitation(full).getResult();
        gp.ShowActiveMatchesUI();
        screen(GPlayService.TURNBASED_INBOX_UI_CODE);
        // The inbox answer carries both a match and an invitation.
        answer(GPlayService.TURNBASED_INBOX_UI_CODE,
                new Intent().putExtra("turn_based_match", joined).putExtra("invitation", new Invitation(auto)));
        // The match is reported first and the accepted invitation second.
        assertEquals(List.of("found " + full, "found " + auto), CALLS.subList(CALLS.size() - 2, CALLS.size()));

        gp.TurnBasedMatchUpdateData(full, END_TURN, new byte[] {1}, null);
        gp.TurnBasedMatchUpdateData(auto, END_TURN, new byte[] {1}, null);
        loadList();
        assertEquals("p_1", gp.TurnBasedMatchGetCurrentPlayerID(full)); // the last wraps to the first
        assertEquals(1, gp.TurnBasedMatchGetStatus(full)); // active
        assertNull(gp.TurnBasedMatchGetCurrentPlayerID(auto)); // left to an auto-matched player
        assertEquals(3, gp.TurnBasedMatchGetParticipantCount(auto)); // two players and the open slot
        assertEquals(3, gp.TurnBasedMatchGetStatus(auto)); // matching
    }

    @Test
    public void endedGameReportsOutcomesIconsAndRematchAndTheListFinishesCompletedMatches() {
        signInAs("gus", "Gus");
        // gus creates this match, so gus holds its first turn.
        String mine = as("gus").createMatch(config("bob", 0)).getResult().getMatchId();
        String lost = as("bob").createMatch(config("gus", 0)).getResult().getMatchId();
        as("gus").acceptInvitation(lost);
        // bob ends the match gus joined, giving a win to participant p_1.
        as("bob").finishMatch(lost, null, List.of(new ParticipantResult("p_1", ParticipantResult.MATCH_RESULT_WIN, -1)));
        // This third match leaves gus with an invitation, which is the 1 counted in both list
        // callbacks.
        as("bob").createMatch(config("gus", 0));
        loadList();
        assertEquals(List.of("list [" + mine + "] 1"), CALLS); // the completed one is finished, not reported

        // The second array is passed as the results argument alongside the final match data.
        gp.TurnBasedMatchUpdateData(mine, END_GAME, new byte[] {9}, new byte[] {1, 2});
        loadList();
        // After END_GAME, mine is listed together with lost, the other ended match.
        assertEquals(List.of("list [" + mine + ", " + lost + "] 1"), CALLS);
        assertEquals(2, gp.TurnBasedMatchGetStatus(mine)); // ended
        assertEquals(1, gp.TurnBasedMatchGetPlayerOutcome(mine, 0)); // won
        assertEquals(2, gp.TurnBasedMatchGetPlayerOutcome(mine, 1)); // lost
        assertEquals(3, gp.TurnBasedMatchGetPlayerStatus(mine, 0)); // done

        CALLS.clear();
        // Asks for participant icons under delegate id 8.
        gp.TurnBasedMatchGetParticipantIcons(mine, 8);
        GameTestSupport.await(() -> CALLS.contains("delegate 8 " + mine));
        // One icon per participant, each 4 bytes at 1x1, comes in participant order, and the
        // delegate call comes last.
        assertEquals(List.of("icon " + mine + " gus 4 1x1", "icon " + mine + " p_2 4 1x1", "delegate 8 " + mine), CALLS);

        CALLS.clear();
        gp.Rematch(mine, 9);
        GameTestSupport.settle();
        // The first entry is "delegate 9 <id>", and the id it carries is the rematch's new match.
        String again = CALLS.get(0).substring("delegate 9 ".length());
        assertNotEquals(mine, again);
        // In the rematch, gus takes the first turn.
        assertEquals("gus", gp.TurnBasedMatchGetCurrentPlayerID(again));
    }
}
