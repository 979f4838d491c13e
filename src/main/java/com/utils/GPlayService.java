/*
 * Connects a native game layer to Google Play Games Services through one lazily created instance:
 * sign-in, leaderboards, achievements, the settings screen, snapshot-based cloud save and load,
 * and turn-based matches. Calls arrive from the native side and from the host activity, and
 * results go back through native methods that runOnGLThread queues on the GL surface's thread.
 * State shared across these paths includes the sign-in state, a queue of work waiting for sign-in
 * to finish, the cached player name and id, and a list of matches kept up to date by id. init must
 * run first, the host must forward onActivityResult and onResume, and setNativeInit must be called
 * before the sign-in success reaches native code.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.TurnBasedMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/*
 * A class facilitating the interaction with Google Play Game Services.
 *
 * This class allows the user to sign the user in and the display game-related views overlaying the game.
 *
 * As such it requires the client to have an OpenGL surface in order to provide it as an overlay view.
 */
public class GPlayService {

    /**
     * Request codes given to startActivityForResult. onActivityResult acts on SIGN_IN_CODE and the
     * two turn-based codes; results for the leaderboard, achievements and settings codes are
     * ignored. They must not clash with other request codes the host activity uses.
     */
    public static final int SIGN_IN_CODE = 10000;
    public static final int LEADERBOARD_UI_CODE = 10001;
    public static final int ACHIEVEMENTS_UI_CODE = 10002;
    public static final int SETTINGS_UI_CODE = 10003;
    public static final int TURNBASED_SELECT_OPPONENTS_UI_CODE = 10004;
    public static final int TURNBASED_INBOX_UI_CODE = 10005;

    /**
     * Outcome codes shared with the caller. TurnBasedMatchUpdateData compares each byte of its
     * outcomes array against these, and TurnBasedMatchGetPlayerOutcome returns them, so the native
     * side must encode them with these same numbers.
     */
    private static final int TBN_OUTCOME_UNKNOWN = 0;
    private static final int TBN_OUTCOME_WON = 1;
    private static final int TBN_OUTCOME_LOST = 2;
    /**
     * Player status codes returned by TurnBasedMatchGetPlayerStatus after it maps the Play Games
     * participant status.
     */
    private static final int TBN_PLAYER_STATUS_UNKNOWN = 0;
    private static final int TBN_PLAYER_STATUS_INACTIVE = 1;
    private static final int TBN_PLAYER_STATUS_ACTIVE = 2;
    private static final int TBN_PLAYER_STATUS_DONE = 3;
    /**
     * Match status codes returned by TurnBasedMatchGetStatus. Several Play Games statuses collapse
     * into ENDED.
     */
    private static final int TBM_MATCH_STATUS_UNKNOWN = 0;
    private static final int TBM_MATCH_STATUS_ACTIVE = 1;
    private static final int TBM_MATCH_STATUS_ENDED = 2;
    private static final int TBM_MATCH_STATUS_MATCHING = 3;
    /**
     * Modes accepted by TurnBasedMatchUpdateData. A mode outside 0 to 2 matches no branch there,
     * so nothing is sent.
     */
    private static final int TBN_UPDATE_MODE_SAVE = 0;
    private static final int TBN_UPDATE_MODE_END_TURN = 1;
    private static final int TBN_UPDATE_MODE_ENDGAME = 2;
    /**
     * Compile-time switch for _log; while false, every debug message is dropped.
     */
    protected static final boolean mDebugLog = false;

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares the same
     * sign-in state and match list.
     */
    private static GPlayService _instance = null;

    /**
     * Set by init and used both to build every Play Games client and to launch UI intents. It is
     * null until init runs.
     */
    public Activity mActivity = null;
    /**
     * Target of runOnGLThread and the view that Play Games popups are drawn over. While it is
     * null, callbacks to native code are silently dropped.
     */
    private GLSurfaceView mGLSurfaceView;
    /**
     * Loader created in init and used only by TurnBasedMatchGetParticipantIcons, on a worker
     * thread, to turn icon URIs into bitmaps.
     */
    private GPlayServiceImageLoader mImageLoader;
    /**
     * Unknown until the first signIn. It becomes InProgress while a silent or UI sign-in runs,
     * then Failed or Succeeded. cloudLoadData reads it to decide between failing at once and
     * waiting.
     */
    private SigninState mSigninState = SigninState.Unknown;
    /**
     * Work deferred by cloudLoadData until sign-in finishes. callSigninFinishedCallbacks drains it
     * once, whether sign-in succeeded or failed.
     */
    private Vector<Runnable> mRunWhenSigninFinished = new Vector<Runnable>();
    /**
     * An empty string means the player details have not been fetched for the current account.
     * onSignInSucceeded tests this to decide whether to fetch them first.
     */
    private String mPlayerName = "";
    private String mPlayerID = "";
    /**
     * Written by setNativeInit and polled by the background thread started in onSignInSucceeded.
     * Volatile makes the write visible across threads, so the polling loop can end.
     */
    private static volatile boolean sNativeInitialized = false;

    /**
     * Writes to logcat under the "gplay" tag only when mDebugLog is true.
     */
    private static void _log(final String msg) {
        if (GPlayService.mDebugLog) {
            Log.d("gplay", msg);
        }
    }

    public static GPlayService getInstance() {
        if (_instance == null)
            _instance = new GPlayService();
        return _instance;
    }

    // MATCHES -------------------------------------------------------------------------------------------------------------------------
    private ArrayList<TurnBasedMatch> matches = new ArrayList<>();

    /**
     * Chooses who plays after currentParticipantId. Example: with ids [a, b, c] and current b,
     * desiredIndex is 2, so c is returned. With current c, desiredIndex is 3, which equals the
     * size, so it wraps to a when no auto-match slots remain. If slots remain it returns null,
     * which lets the service auto-match a new player. currentParticipantId must be in the list:
     * otherwise desiredIndex stays -1 and get(-1) throws.
     */
    private static String GetNextParticipantId(final String currentParticipantId, final TurnBasedMatch match) {
        final ArrayList<String> participantIds = match.getParticipantIds();
        int desiredIndex = -1;
        for (int i = 0; i < participantIds.size(); i++) {
            if (participantIds.get(i).equals(currentParticipantId)) {
                desiredIndex = i + 1;
            }
        }
        // Any index below the size names an existing participant. This covers every current
        // participant except the last.
        if (desiredIndex < participantIds.size()) {
            return participantIds.get(desiredIndex);
        }
        if (match.getAvailableAutoMatchSlots() <= 0) {
            // you've run out of automatch slots, so we start over.
            return participantIds.get(0);
        } else {
            // you have not yet fully automatched, so null will find a new person.
            return null;
        }
    }

    /**
     * Converts a participant id into the id the native side uses. The local player's own
     * participant maps to mPlayerID, and every other participant keeps its participant id. So
     * native code can recognise itself by comparing with getLoggedInPlayerID.
     */
    private String GetPlayerID(final TurnBasedMatch match, final String participantId) {
        if (mPlayerID != null && match.getParticipantId(mPlayerID).equals(participantId)) {
            return mPlayerID;
        }
        return participantId;
    }

    /**
     * Linear search of the cached matches by id, done under the list's lock because Play Games
     * callbacks and native calls can reach the list from different threads. Returns null, after a
     * log line, when the id has not been registered.
     */
    private TurnBasedMatch getMatch(String match_id) {
        TurnBasedMatch match = null;
        synchronized (matches) {
            for (int i = 0; i < matches.size(); i++) {
                final TurnBasedMatch m = matches.get(i);
                if (m.getMatchId().equals(match_id)) {
                    match = m;
                    break;
                }
            }
        }
        if (match == null) {
            _log("getMatch error. match not found:" + match_id);
        }
        return match;
    }

    /**
     * Inserts or replaces by match id, under the same lock getMatch uses. Every add is preceded by
     * a search, so each id appears at most once. A newer instance for a known id replaces the
     * stored one, so the getters read the latest data, status and turn.
     */
    private void registerMatch(final TurnBasedMatch match) {
        boolean foundMatch = false;
        synchronized (matches) {
            for (int i = 0; i < matches.size(); i++) {
                final TurnBasedMatch m = matches.get(i);
                if (m.getMatchId().equals(match.getMatchId())) {
                    foundMatch = true;
                    if (match != matches.get(i)) {
                        // replacing match instance with the new one.
                        matches.set(i, match);
                        _log("registerMatch: changed instance for id" + match.getMatchId());
                    }
                    break;
                }
            }

            if (!foundMatch) {
                _log("Registering match with id:" + match.getMatchId());
                matches.add(match);
            }
        }
    }

    // CALLBACKS ----------------------------------------------------------------------------------------
    private static native void onCloudDataLoadedCallback(int nonce, boolean success, byte[] data);

    /**
     * Reports a snapshot commit result for the nonce that cloudSaveData received. It is delivered
     * on the GL thread.
     */
    private static native void onCloudDataSavedCallback(int nonce, boolean success);

    /**
     * Native entry point telling the game that sign-in finished. onSignInSucceeded calls it on the
     * GL thread, and only after setNativeInit.
     */
    public native void onSignedInCallback();

    /**
     * matchIDs lists the matches the game should show, and inviteDataCount is the number of
     * pending invitations. Both are null and 0 when LoadTurnBasedMatchList runs while signed out.
     */
    public native void onTurnBasedMatchListLoaded(String[] matchIDs, final int inviteDataCount);

    /**
     * Tells native code that a match was created, picked from the inbox or joined from an
     * invitation. The match is already registered, so the TurnBasedMatchGet* methods can read it
     * by this id.
     */
    public native void onTurnBasedMatchFound(final String matchID);

    /**
     * Echoes back the delegateID the native side passed in, so it can route the reply to the
     * waiting caller. matchID is null when a rematch failed.
     */
    public native void onTurnBasedMatchDelegateCalled(int delegateID, String matchID);

    /**
     * data holds the raw bitmap pixels, width times height times 4 bytes, in native byte order.
     * playerID follows the GetPlayerID mapping.
     */
    public native void onTurnBasedMatchPlayerIconDownloaded(String matchID, String playerID, byte[] data, int width, int height);

    // -----------------------------------------------------------------------------------------------------
    private void callOnCloudDataLoadedCallback(final int nonce, final boolean success, final byte[] data) {
        // Results are posted to the GL thread so native callbacks run on the renderer thread
        // rather than on a Play Games callback thread. The nonce lets the caller match the reply
        // to its request.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onCloudDataLoadedCallback(nonce, success, data);
            }
        });
    }

    private void callOnCloudDataSavedCallback(final int nonce, final boolean success) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onCloudDataSavedCallback(nonce, success);
            }
        });
    }

    /**
     * Runs in two passes. If player details are missing, it fetches them and calls itself again.
     * With name and id set, it marks success, releases deferred work, routes popups to the GL view
     * and notifies native code. The scope check comes first because an account lacking the
     * app-folder scope is treated as a failed sign-in.
     */
    private void onSignInSucceeded() {
        if (!checkScopes()) {
            _log("onSignInSucceeded but we have no scopes. FAILED");
            onSignInFailed();
            return;
        }

        // The second pass requires both a non-empty name and a non-empty id. If either is empty,
        // the else branch fetches the player again.
        if (mPlayerName != null && mPlayerID != null && !mPlayerName.equals("") && !mPlayerID.equals("")) {
            _log("signed in successfully.");

            // The state is set before the queued work runs. Deferred cloudLoadData calls then find
            // the account signed in and load immediately.
            mSigninState = SigninState.Succeeded;

            callSigninFinishedCallbacks();

            // Makes Play Games popups, such as achievement banners, draw over the game's GL
            // surface.
            Games.getGamesClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                    .setViewForPopups(mGLSurfaceView);

            // Waits on a separate thread, polling every 250 ms with no time limit, until
            // setNativeInit has run. An interrupt or other exception ends the thread silently, and
            // no sign-in callback is sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!sNativeInitialized) {
                            Thread.sleep(250);
                        }
                        // report the sign in success only once the native side is initialized
                        runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                onSignedInCallback();
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }).start();

        } else {
            // First pass: details are missing after a fresh sign-in, because signIn cleared them.
            // The current player is loaded, and the method runs again from the completion
            // listener.
            _log("signed in. getting user infos.");
            // get player info and then proceed with onSignInSucceeded.
            Games.getPlayersClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                    .getCurrentPlayer()
                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                        @Override
                        public void onComplete(Task<Player> task) {
                            // A failed player lookup counts as a failed sign-in. Null fields from
                            // the Player keep their previous empty values.
                            if (task.isSuccessful()) {
                                Player player = task.getResult();
                                if (player.getDisplayName() != null) {
                                    mPlayerName = player.getDisplayName();
                                }
                                if (player.getPlayerId() != null) {
                                    mPlayerID = player.getPlayerId();
                                }
                                _log("Player Name: " + mPlayerName);
                                _log("Player Id: " + mPlayerID);

                                onSignInSucceeded();
                            } else {
                                onSignInFailed();
                            }
                        }
                    });
        }
    }

    /**
     * Releases deferred work on failure as well. A queued cloudLoadData then re-runs, finds the
     * state Failed and no account, and reports false instead of waiting forever.
     */
    private void onSignInFailed() {
        mSigninState = SigninState.Failed;
        callSigninFinishedCallbacks();
    }

    /**
     * The queue is copied and cleared before any runnable runs. Work a runnable queues again lands
     * in the fresh vector for the next sign-in, and the loop never iterates a list that is being
     * changed.
     */
    private void callSigninFinishedCallbacks() {
        Vector<Runnable> queued = (Vector<Runnable>) mRunWhenSigninFinished.clone();
        mRunWhenSigninFinished.clear();

        for (int i = 0; i < queued.size(); i++) {
            Runnable runnable = queued.get(i);
            runnable.run();
        }
    }

    /**
     * Returns false only when an account exists but lacks the app-folder scope. With no account at
     * all it returns true, so callers pair it with isSignedIn.
     */
    private boolean checkScopes() {
        GoogleSignInAccount googleAcc = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (googleAcc != null) {
            if (!googleAcc.getGrantedScopes().contains(Drive.SCOPE_APPFOLDER)) {
                _log("Signed in but we don't have SCOPE_APPFOLDER sign in again");
                return false;
            } else {
                _log("Signed in and we have SCOPE_APPFOLDER scope");
            }
        }
        return true;
    }

    /**
     * Silent sign-in is tried first. useUIIfNeeded decides whether a failure may fall back to the
     * Play Games sign-in screen or to a sign-out and retry, or must instead be reported as Failed
     * at once.
     */
    private void signIn(final boolean useUIIfNeeded) {
        _log("signIn useUIIfNeeded:" + useUIIfNeeded + " state:" + mSigninState);

        // Guards against starting a second flow while one runs. This includes a UI sign-in that
        // stays InProgress until onActivityResult delivers its result.
        if (mSigninState == SigninState.InProgress) {
            // do not start sign in sequence while one is running
            return;
        }

        // A cached account alone counts as signed in here, so the scopes are checked before
        // trusting it.
        if (isSignedIn()) {
            _log("already signed in. checking scopes");

            // we are already signed in according to google but we may not have the necessary scopes. Check
            if (checkScopes()) {
                // if we were already signed in there is nothing to do
                if (mSigninState != SigninState.Succeeded) {
                    // we were not previously signed in but for some reason google thinks we are. maybe going through activity states or so.
                    // tell the user about it
                    onSignInSucceeded();
                }
            } else {
                // we are not signed in actually because we don't have the necessary scopes. try again.
                // if the user does not want UI right now then we don't try to sign in now
                if (useUIIfNeeded) {
                    // signingout first. if we are signed out apparently this call is fast
                    GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // after signing out we call signin again. this will ask for permissions again.
                            signIn(true);
                        }
                    });
                } else {
                    // sign out to indicate that we are not signed in if the user changes his idea in the mean time
                    GoogleSignIn.getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut().addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            _log("sign in finished. success:" + task.isSuccessful());
                        }
                    });
                    // tell that sign in failed
                    onSignInFailed();
                }
            }
        } else {
            _log("signing in...");
            // Name and id are cleared so that onSignInSucceeded fetches fresh details for
            // whichever account signs in, rather than reusing another account's.
            mSigninState = SigninState.InProgress;
            mPlayerName = "";
            mPlayerID = "";

            // Adds the app-folder scope to the default games sign-in. checkScopes demands it
            // later, so both must name the same scope.
            final GoogleSignInOptions signInOption =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();

            // check if we are already signed in. If the scopes are not already granted then we are not signed in
            GoogleSignIn.getClient(mActivity, signInOption).silentSignIn().addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    // if we are already signed in we will end up here.
                    if (task.isSuccessful()) {
                        // The signed in account is stored in the task's result.
                        GoogleSignInAccount account = task.getResult();
                        // The returned account is not used. onSignInSucceeded reads the last
                        // signed-in account itself.
                        onSignInSucceeded();
                    } else {
                        // if the scopes are not already granted we would land here.
                        // if the user is not okay with the popup then end the signing in thing
                        if (useUIIfNeeded) {
                            // Player will need to sign-in using your UI.
                            _log("signing in with UI...");
                            // The result comes back through the host's onActivityResult with
                            // SIGN_IN_CODE. Until it does, the state stays InProgress, so the host
                            // must forward that call.
                            Intent intent = GoogleSignIn.getClient(mActivity, signInOption).getSignInIntent();
                            mActivity.startActivityForResult(intent, SIGN_IN_CODE);
                        } else {
                            onSignInFailed();
                            _log("silent sign in failed and UI signin is not allowed.");
                        }
                    }
                }
            });
        }
    }

    /**
     * True whenever Google Sign-In has a cached account, even one lacking the app-folder scope.
     */
    protected boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(mActivity) != null;
    }

    // ----------------------------------
    // view life cycle
    public void init(Activity activity, GLSurfaceView surfaceView) {
        // Must run before any other call. It stores the activity and the surface the rest of the
        // class depends on, then starts sign-in.
        _log("init...");
        mActivity = activity;
        mGLSurfaceView = surfaceView;
        mImageLoader = new GPlayServiceImageLoader(mActivity);

        // The stored flag is true only on the first init after install, or after the app's data is
        // cleared. So the sign-in screen may appear once, and later launches only try silent
        // sign-in. commit writes synchronously, before signIn starts.
        SharedPreferences settings = mActivity.getSharedPreferences("GPlayService", Context.MODE_PRIVATE);
        boolean first = settings.getBoolean("first_start", true);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("first_start", false);
        editor.commit();

        signIn(first);
    }

    /**
     * Intentionally empty hook kept for the host's lifecycle calls.
     */
    public void onStop() {
    }

    public void onResume() {
        // Silent only. It picks up sign-in changes made while the app was in the background, and
        // it returns early if a UI sign-in is still InProgress.
        signIn(false);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the sign-in result, then always forwards to the turn-based handler, which
        // ignores codes it does not own.
        _log("onActivityResult: " + requestCode + " , " + resultCode);
        switch (requestCode) {
            case SIGN_IN_CODE:
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult with ApiException.class throws that exception when sign-in failed,
                    // so the catch becomes the failure path. The account value itself is not used.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    onSignInSucceeded();
                } catch (ApiException apiException) {
                    // The ApiException status code indicates the detailed failure reason.
                    // Please refer to the GoogleSignInStatusCodes class reference for more information.
                    onSignInFailed();
                    _log("onActivityResult signin failed: " + apiException.getMessage());
                }

                break;
        }

        // Runs for every request code, including SIGN_IN_CODE, which the turn-based handler does
        // not match.
        onActivityResultTurnBasedMultiplayer(requestCode, resultCode, data);
    }

    /**
     * Handles the two turn-based screens. The opponent picker leads to creating a match. The inbox
     * returns either an existing match to open or an invitation to accept. Any result other than
     * RESULT_OK, such as a cancel, does nothing.
     */
    public void onActivityResultTurnBasedMultiplayer(int requestCode, int responseCode, final Intent data) {

        _log("onActivityResultTurnBasedMultiplayer request: " + requestCode + " response: " + responseCode);

        if (requestCode == TURNBASED_SELECT_OPPONENTS_UI_CODE) {
            if (responseCode == Activity.RESULT_OK) {
                // get the invitee list
                final ArrayList<String> invitees = data.getStringArrayListExtra("players");

                // get automatch criteria
                int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
                // A missing extra defaults to 0, and with a minimum of 0 no auto-match criteria
                // are added.
                int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

                // Build a TurnBasedMatchConfig
                TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder()
                        .addInvitedPlayers(invitees);

                if (minAutoMatchPlayers > 0) {
                    // The third argument is the exclusive bit mask; 0 puts no role restriction on
                    // auto-matched players.
                    Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
                    builder.setAutoMatchCriteria(autoMatchCriteria);
                }

                TurnBasedMatchConfig config = builder.build();

                final TurnBasedMultiplayerClient tbmc = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
                // On success the new match is registered before native code hears of it, so its
                // getters work at once. On failure the error is only logged, and native code
                // receives no callback.
                tbmc.createMatch(config).addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                    @Override
                    public void onComplete(Task<TurnBasedMatch> task) {
                        if (task.isSuccessful()) {
                            final TurnBasedMatch result = task.getResult();
                            registerMatch(result);
                            runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    onTurnBasedMatchFound(result.getMatchId());
                                }
                            });
                        } else {
                            final Exception exception = task.getException();
                            int statusCode = 0;
                            if (exception instanceof ApiException) {
                                ApiException apiException = (ApiException) exception;
                                statusCode = apiException.getStatusCode();
                            }
                            _log("failed to create match. status:"+statusCode +"exception:"+ exception);
                        }
                    }
                });
            }
        } else if (requestCode == TURNBASED_INBOX_UI_CODE) {
            if (responseCode == Activity.RESULT_OK) {
                // The inbox result can carry a match to open, an invitation to accept, or both;
                // each is checked independently.
                final TurnBasedMatch match = data.getParcelableExtra("turn_based_match");

                if (match != null) {
                    registerMatch(match);

                    // start game
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            onTurnBasedMatchFound(match.getMatchId());
                        }
                    });
                }

                Invitation inviteObj = data.getParcelableExtra("invitation");
                if (inviteObj != null) {
                    final TurnBasedMultiplayerClient tbmc = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
                    // The invitation is accepted before the game is notified, because only the
                    // accepted match has an id native code can use. A failed accept is ignored.
                    tbmc.acceptInvitation(inviteObj.getInvitationId()).addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                        @Override
                        public void onComplete(Task<TurnBasedMatch> task) {
                            if (task.isSuccessful()) {
                                final TurnBasedMatch result = task.getResult();
                                if (result != null) {
                                    registerMatch(result);

                                    runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTurnBasedMatchFound(result.getMatchId());
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    // ----------------------------------
    // leaderboards
    public void showLeaderboards() {
        // When signed out, this starts a UI sign-in instead of showing the leaderboards. The
        // caller must call again after sign-in to see them.
        try {
            if (!isSignedIn()) {
                signIn(true);
            } else {
                Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                        .getAllLeaderboardsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                mActivity.startActivityForResult(intent, LEADERBOARD_UI_CODE);
                            }
                        });
            }
        } catch (Exception e) {
            _log("showLeaderboards - excp: " + e.toString());
        }
    }

    /**
     * Submits only while signed in. Otherwise the score is dropped, with no queueing or callback.
     */
    public void setHighScore(String leaderboardID, int value) {
        try {
            if (isSignedIn()) {
                Games.getLeaderboardsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                        .submitScore(leaderboardID, value);
            }
        } catch (Exception e) {
            _log("setHighScore - excp: " + e.toString());
        }
    }

    //------------------------------------
    // achievements
    public void showAchievements() {
        // Works like showLeaderboards: when signed out it only starts a UI sign-in.
        try {
            if (!isSignedIn()) {
                signIn(true);
            } else {
                Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                        .getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                mActivity.startActivityForResult(intent, ACHIEVEMENTS_UI_CODE);
                            }
                        });
            }
        } catch (Exception e) {
            _log("showAchievements - excp: " + e.toString());
        }
    }

    /**
     * Unlocks only while signed in; otherwise the call does nothing.
     */
    public void unlockAchievement(String achID) {
        try {
            if (isSignedIn()) {
                Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                        .unlock(achID);
            }
        } catch (Exception e) {
            _log("unlockAchievement - excp: " + e.toString());
        }
    }

    /**
     * setSteps sets the step count of an incremental achievement to value rather than adding to
     * it. It is skipped while signed out.
     */
    public void setAchievementCounter(String achID, int value) {
        _log("setAchievementCounter - " + achID + " " + value);
        try {
            if (isSignedIn()) {
                Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                        .setSteps(achID, value);
            }
        } catch (Exception e) {
            _log("setAchProgress - excp: " + e.toString());
        }
    }

    //----------------------------
    // settings
    public void showGPlaySettings() {
        // Works like showLeaderboards: when signed out it only starts a UI sign-in, and the result
        // code is not acted on later.
        try {
            if (!isSignedIn()) {
                signIn(true);
            } else {
                Games.getGamesClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity))
                        .getSettingsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                mActivity.startActivityForResult(intent, SETTINGS_UI_CODE);
                            }
                        });
            }
        } catch (Exception e) {
            _log("showGPlaySettings - excp: " + e.toString());
        }
    }

    /**
     * Exactly one callback is sent for each nonce that reaches the open call. Example: a call at
     * startup, before sign-in finishes, is queued. After success the queued call re-runs and
     * loads. After failure it re-runs, sees Failed, and reports false. A call made while signed
     * out with state Succeeded, Unknown or InProgress is also queued until the next sign-in
     * finishes.
     */
    public void cloudLoadData(final String name, final int nonce) {
        _log("cloudLoadData name: '" + name + "' id = " + nonce);
        if (!isSignedIn()) {
            if (mSigninState == SigninState.Failed) {
                _log("cloudLoadData singin failed. cloudloaddata failed too.");
                // signin failed. tell this
                callOnCloudDataLoadedCallback(nonce, false, null);
            } else {
                _log("cloudLoadData was called before gplay is initialized. delaying call");
                // signin is not done yet. wait for it...
                mRunWhenSigninFinished.add(new Runnable() {
                    @Override
                    public void run() {
                        cloudLoadData(name, nonce);
                    }
                });
            }
        } else {
            _log("cloudLoadData signIn succeeded");

            // then load the file
            SnapshotsClient client = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
            // true creates the snapshot when the name does not exist yet. The same conflict policy
            // is used in cloudSaveData.
            client.open(name, true, 2/* conflictPolicy */)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            _log("Error while opening Snapshot." + e);
                            // If opening fails, this is the only callback. The continuation then
                            // throws from getResult, and so does the completion listener's
                            // getResult, whose exception is caught and logged before any second
                            // callback is sent.
                            callOnCloudDataLoadedCallback(nonce, false, null);
                        }
                    })
                    .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
                        @Override
                        public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                            Snapshot snapshot = task.getResult().getData();
                            byte[] result = null;
                            // A read error is logged and yields null data while the task still
                            // counts as successful. Either way the snapshot is closed unchanged.
                            try {
                                result = snapshot.getSnapshotContents().readFully();
                            } catch (Exception e) {
                                _log("Error while reading Snapshot." + e);
                            }
                            // A read never changes the snapshot, so its contents are discarded
                            // while the snapshot is closed.
                            client.discardAndClose(snapshot);
                            return result;
                        }
                    }).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                @Override
                public void onComplete(Task<byte[]> task) {
                    try {
                        // task.getResult is evaluated before the call, so a failed task throws
                        // into the catch rather than sending success false with null data.
                        callOnCloudDataLoadedCallback(nonce, task.isSuccessful(), task.getResult());
                    } catch (Exception e) {
                        _log("Error while getting result:" + e);
                    }
                }
            });
        }
    }

    /**
     * While signed out, nothing is saved and no callback is sent, unlike cloudLoadData. Native
     * code must not wait for a reply in that case. Every other path reports success or failure
     * once for the nonce.
     */
    public void cloudSaveData(final String name, final int nonce, final byte[] data) {
        _log("cloudSaveData name: '" + name + "' id = " + nonce);
        if (!isSignedIn()) {
            _log("cloudSave skipped because not logged in");
        } else {
            final SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
            snapshotsClient.open(name, true, 2/* conflict policy */)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            _log("Error while opening Snapshot." + e);
                            callOnCloudDataSavedCallback(nonce, false);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                        @Override
                        public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                            // A failed open has been answered by the failure listener.
                            if (!task.isSuccessful()) return;
                            try {
                                Snapshot snapshot = task.getResult().getData();

                                // Replaces the snapshot contents with data. The commit below is
                                // what uploads them.
                                snapshot.getSnapshotContents().writeBytes(data);
                                _log("cloudSaveData writeBytes");

                                // Commits with no metadata change. The native callback carries the
                                // commit task's success.
                                snapshotsClient.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE)
                                        .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                            @Override
                                            public void onComplete(Task<SnapshotMetadata> task) {
                                                callOnCloudDataSavedCallback(nonce, task.isSuccessful());
                                                _log("cloudSaveData finished success = " + task.isSuccessful());
                                            }
                                        });
                            } catch (Exception e) {
                                // Covers exceptions from getData, writeBytes or commitAndClose, so
                                // the nonce still gets a false reply.
                                _log("Error while getting result:" + e);
                                callOnCloudDataSavedCallback(nonce, false);
                            }
                        }
                    });
        }
    }

    /**
     * To be called by native code once it can take callbacks. It releases the thread that
     * onSignInSucceeded leaves waiting.
     */
    public void setNativeInit() {
        sNativeInitialized = true;
        _log("setNativeInit");
    }

    /**
     * Returns the cached name only while an account is signed in. It can still be empty right
     * after sign-in, until the player lookup finishes.
     */
    public String getLoggedInPlayerName() {
        try {
            _log("getLoggedInPlayerName returns:" + mPlayerName);
            if (isSignedIn()) {
                return mPlayerName;
            }
        } catch (Exception e) {
            _log("getLoggedInPlayerName - excp: " + e.toString());
        }

        return "";
    }

    /**
     * Returns the cached player id only while signed in, otherwise an empty string. GetPlayerID
     * compares participants against this same value.
     */
    public String getLoggedInPlayerID() {
        try {
            if (isSignedIn()) {
                return mPlayerID;
            }
        } catch (Exception e) {
            _log("getLoggedInPlayerID - excp: " + e.toString());
        }
        return "";
    }

    /**
     * The counts passed in include the local player, so 1 is subtracted to get the opponent range.
     * Example: 2 and 4 ask for 1 to 3 opponents. true lets the picker offer auto-match. The chosen
     * players come back in onActivityResultTurnBasedMultiplayer. While signed out nothing happens.
     */
    public void ShowNewMatchUI(final int minPlayers, final int maxPlayers) {

        _log("ShowNewMatchUI minPlayers: " + minPlayers + "maxPlayers: " + maxPlayers);

        try {
            if (isSignedIn()) {
                final TurnBasedMultiplayerClient tbmc = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
                tbmc.getSelectOpponentsIntent(minPlayers - 1, maxPlayers - 1, true).addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, TURNBASED_SELECT_OPPONENTS_UI_CODE);
                    }
                });
            }
        } catch (Exception e) {
            _log("ShowNewMatchUI - excp: " + e.toString());
        }

    }

    /**
     * Opens the match inbox. Its result is handled under TURNBASED_INBOX_UI_CODE in
     * onActivityResultTurnBasedMultiplayer. While signed out nothing happens.
     */
    public void ShowActiveMatchesUI() {
        _log("ShowActiveMatchesUI");

        try {
            if (isSignedIn()) {
                final TurnBasedMultiplayerClient tbmc = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
                tbmc.getInboxIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        mActivity.startActivityForResult(intent, TURNBASED_INBOX_UI_CODE);
                    }
                });
            }
        } catch (Exception e) {
            _log("ShowNewMatchUI - excp: " + e.toString());
        }
    }

    /**
     * Loads matches in four turn states, registers each one, and sends native code a list of ids
     * plus the invitation count. A failed load only logs, and no callback is sent. While signed
     * out, the callback is called directly on the calling thread with null and 0, not through the
     * GL queue.
     */
    public void LoadTurnBasedMatchList() {
        _log("LoadTurnBasedMatchList");

        try {
            if (isSignedIn()) {
                final TurnBasedMultiplayerClient tbmc = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
                tbmc.loadMatchesByStatus(new int[]{TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN,
                                TurnBasedMatch.MATCH_TURN_STATUS_COMPLETE, TurnBasedMatch.MATCH_TURN_STATUS_INVITED})
                        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LoadMatchesResponse>>() {

                            @Override
                            public void onComplete(Task<AnnotatedData<LoadMatchesResponse>> task) {
                                if (task.isSuccessful()) {
                                    _log("LoadTurnBasedMatchList task sucessful");

                                    // get() unwraps the AnnotatedData. Invitations are counted
                                    // below but not registered, because they are not matches yet.
                                    final LoadMatchesResponse result = task.getResult().get();

                                    ArrayList<String> matchIDs = new ArrayList<String>();

                                    TurnBasedMatchBuffer myTurnMatches = result.getMyTurnMatches();
                                    _log("LoadTurnBasedMatchList myTurnMatches count:" + myTurnMatches.getCount());
                                    for (int i = 0; i < myTurnMatches.getCount(); i++) {
                                        TurnBasedMatch myTurnMatch = myTurnMatches.get(i);

                                        _log("LoadTurnBasedMatchList myTurnMatch index:" + i + "turnState +" + myTurnMatch.getTurnStatus());
                                        registerMatch(myTurnMatch);

                                        // A my-turn match whose status is already complete is
                                        // finished here, not listed, so the game never sees it as
                                        // waiting for a move. It is still registered, though.
                                        if (myTurnMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
                                            _log("LoadTurnBasedMatchList finishing match");
                                            tbmc.finishMatch(myTurnMatch.getMatchId());
                                        } else {
                                            matchIDs.add(myTurnMatch.getMatchId());
                                        }
                                    }

                                    TurnBasedMatchBuffer theirTurnMatches = result.getTheirTurnMatches();
                                    _log("LoadTurnBasedMatchList theirTurnMatches count:" + theirTurnMatches.getCount());
                                    for (int i = 0; i < theirTurnMatches.getCount(); i++) {
                                        TurnBasedMatch match = theirTurnMatches.get(i);
                                        _log("LoadTurnBasedMatchList theirTurnMatches index:" + i + "turnState +" + match.getTurnStatus());
                                        registerMatch(match);
                                        matchIDs.add(match.getMatchId());
                                    }

                                    TurnBasedMatchBuffer completedMatches = result.getCompletedMatches();
                                    _log("LoadTurnBasedMatchList getCompletedMatches  count:" + completedMatches.getCount());
                                    for (int i = 0; i < completedMatches.getCount(); i++) {
                                        TurnBasedMatch match = completedMatches.get(i);
                                        registerMatch(match);
                                        matchIDs.add(match.getMatchId());
                                    }

                                    // convert ids.
                                    final String[] matchIDArray = matchIDs.toArray(new String[matchIDs.size()]);
                                    // Invitations are only counted. Native code receives no
                                    // invitation ids, and accepting one goes through the inbox
                                    // screen.
                                    final int invitationCount = result.getInvitations().getCount();
                                    _log("LoadTurnBasedMatchList invitationCount  count:" + invitationCount);

                                    runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTurnBasedMatchListLoaded(matchIDArray, invitationCount);
                                        }
                                    });
                                } else {
                                    _log("LoadTurnBasedMatchList task failed:" + task.getException());
                                }
                            }
                        });
            }
            else
            {
                // resolve the load callback so that if the game comes in a not logged in
                // state the developer gets a callback.
                onTurnBasedMatchListLoaded( null, 0 );
            }
        } catch (Exception e) {
            _log("LoadTurnBasedMatchList - excp: " + e.toString());
        }
    }

    /**
     * Sends the game state for a cached match. ENDGAME finishes the match with per-player
     * outcomes. SAVE keeps the turn with the local player. END_TURN hands it to the next
     * participant. The call returns without waiting for the server, and the cached match is not
     * refreshed, so getters return earlier data until the match is registered again.
     */
    public void TurnBasedMatchUpdateData(final String matchID, final int mode, byte[] data, byte[] outcomes) {
        _log("TurnBasedMatchUpdateData");

        try {
            if (isSignedIn()) {
                final TurnBasedMultiplayerClient tbmc = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
                final TurnBasedMatch match = getMatch(matchID);

                if (match != null) {
                    if(mode == TBN_UPDATE_MODE_ENDGAME) {
                        // The game is over, so we need to compute
                        // the outcomes (MATCH_RESULT_WIN, MATCH_RESULT_LOSS)
                        // for each participant
                        _log("TurnBasedMatchUpdateData finishMatch");
                        ArrayList<ParticipantResult> results = new ArrayList<ParticipantResult>();
                        int idx = 0;
                        // outcomes[i] belongs to the i-th participant id, so the native side must
                        // use the same order that getParticipantIds returns. Example: {1, 2} gives
                        // the first participant a win and the second a loss. Any other byte leaves
                        // the result uninitialized. Pairing stops at the shorter of the two lists.
                        final ArrayList<String> participantIds = match.getParticipantIds();
                        Iterator<String> participants = participantIds.iterator();
                        while (participants.hasNext() && idx < outcomes.length) {
                            String pid = participants.next();
                            int outcome = ParticipantResult.MATCH_RESULT_UNINITIALIZED;
                            if (outcomes[idx] == TBN_OUTCOME_WON) {
                                outcome = ParticipantResult.MATCH_RESULT_WIN;
                            } else if (outcomes[idx] == TBN_OUTCOME_LOST) {
                                outcome = ParticipantResult.MATCH_RESULT_LOSS;
                            }
                            _log("TurnBasedMatchUpdateData pid:" + pid + " outcomes[idx]: " + outcomes[idx] + " outcome:" + outcome);
                            results.add(new ParticipantResult(pid, outcome, ParticipantResult.PLACING_UNINITIALIZED));
                            ++idx;
                        }
                        tbmc.finishMatch(matchID, data,  results);
                    } else if (mode == TBN_UPDATE_MODE_SAVE || mode == TBN_UPDATE_MODE_END_TURN) {
                        // The local player's participant id in this match. Passing it as the next
                        // participant keeps the turn local.
                        final String participant_id = match.getParticipantId(mPlayerID);
                        // when only saving, the turn stays with the local participant
                        String nextParticipantID = participant_id;
                        if (mode == TBN_UPDATE_MODE_END_TURN) {
                            // The turn is being finished
                            if (match.getPendingParticipantId().equals(participant_id)) {
                                _log("TurnBasedMatchUpdateData getting nextParticipantID");
                                nextParticipantID = GetNextParticipantId(participant_id, match);
                            }
                        }

                        _log("takeTurn nextParticipantID:" + nextParticipantID);
                        tbmc.takeTurn(matchID, data, nextParticipantID);
                    }
                }
            }
        } catch (Exception e) {
            _log("TurnBasedMatchUpdateData - excp: " + e.toString());
        }
    }

    /**
     * Counts open auto-match slots as well as known participants. Example: 2 participants and 1
     * open slot give 3. Returns 0 when signed out or when the match is unknown.
     */
    public int TurnBasedMatchGetParticipantCount(String matchID) {
        _log("TurnBasedMatchGetParticipantCount");

        try {
            if (isSignedIn()) {
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null) {
                    return match.getParticipantIds().size() + match.getAvailableAutoMatchSlots();
                }
            }
        } catch (Exception e) {
            _log("TurnBasedMatchGetParticipantCount - excp: " + e.toString());
        }
        return 0;
    }

    /**
     * Out-of-range indexes return an empty string. A negative index makes get throw, and that
     * exception is caught and also returns an empty string.
     */
    public String TurnBasedMatchGetParticipantID(String matchID, int index) {
        _log("TurnBasedMatchGetParticipantID");

        try {
            if (isSignedIn()) {
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null && match.getParticipantIds().size() > index) {
                    return GetPlayerID(match, match.getParticipantIds().get(index));
                }
            }
        } catch (Exception e) {
            _log("TurnBasedMatchGetParticipantID - excp: " + e.toString());
        }
        return "";
    }

    /**
     * Returns the participant's display name for the index, in the same order as
     * TurnBasedMatchGetParticipantID.
     */
    public String TurnBasedMatchGetParticipantName(String matchID, int index) {
        _log("TurnBasedMatchGetParticipantName");

        try {
            if (isSignedIn()) {
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null && match.getParticipantIds().size() > index) {
                    final Participant participant = match.getParticipant(match.getParticipantIds().get(index));
                    return participant.getDisplayName();
                }
            }
        } catch (Exception e) {
            _log("TurnBasedMatchGetParticipantName - excp: " + e.toString());
        }
        return "";
    }

    /**
     * Each icon is downloaded on a worker thread, and its pixels are queued to native code. The
     * delegate fires exactly once per call: from finally after the loop, or directly when signed
     * out, when the match is unknown, or on an exception. Because runOnGLThread queues in order,
     * every icon callback reaches native code before the delegate.
     */
    public void TurnBasedMatchGetParticipantIcons(final String matchID, final int delegateID) {
        // iterate over the participants, download each icon and hand the pixels to the native side
        _log("TurnBasedMatchGetParticipantIcons matchID "+ matchID);
        try {
            if (isSignedIn()) {
                final GPlayServiceImageLoader imageLoader = mImageLoader;
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                _log("TurnBasedMatchGetParticipantIcons participants count = " + match.getParticipantIds().size());
                                for (String pid : match.getParticipantIds()) {
                                    final Participant participant = match.getParticipant(pid);
                                    if (participant != null) {
                                        _log("TurnBasedMatchGetParticipantIcons loading for participant" + participant.getParticipantId());
                                        final Bitmap bmap = imageLoader.loadImage(participant.getIconImageUri());
                                        _log("TurnBasedMatchGetParticipantIcons bitmap " + bmap);
                                        if (bmap != null) {
                                            // Fill the byte array
                                            byte[] buf = new byte[bmap.getWidth() * bmap.getHeight() * 4];
                                            final ByteBuffer buffer = ByteBuffer.wrap(buf);
                                            buffer.order(ByteOrder.nativeOrder());
                                            bmap.copyPixelsToBuffer(buffer);
                                            runOnGLThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The same buffer.array() backing store is passed to
                                                    // native code. A fresh array is allocated for each
                                                    // participant, so later icons do not overwrite it.
                                                    onTurnBasedMatchPlayerIconDownloaded(matchID, GetPlayerID(match, participant.getParticipantId()), buffer.array(), bmap.getWidth(), bmap.getHeight());
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                _log("TurnBasedMatchGetParticipantIcons - excp: " + e.toString());
                            } finally {
                                // Runs even when a download throws, so the native caller is not
                                // left waiting.
                                callTurnBasedMatchDelegate(delegateID, matchID);
                            }

                        }
                    })).start();
                    // Returns so the delegate is not also fired from the synchronous path below;
                    // the worker thread's finally sends it.
                    return;
                }
            }

            callTurnBasedMatchDelegate(delegateID, matchID);
        } catch (Exception e) {
            callTurnBasedMatchDelegate(delegateID, matchID);
            _log("TurnBasedMatchGetParticipantIcons - excp: " + e.toString());
        }
    }

    /**
     * Maps the participant's recorded result to the shared outcome codes. Only a win or a loss is
     * passed through. A missing result, any other result, an unknown match or an out-of-range
     * index gives UNKNOWN.
     */
    public int TurnBasedMatchGetPlayerOutcome(String matchID, int index) {
        try {
            if (isSignedIn()) {
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null && match.getParticipantIds().size() > index) {
                    final Participant player = match.getParticipant(match.getParticipantIds().get(index));
                    if (player.getResult() != null) {
                        final int outcome = player.getResult().getResult();
                        _log("TurnBasedMatchGetPlayerOutcome id:" + matchID + " index: " + index + " outcome: " + outcome);
                        // supposed win?
                        if (outcome == ParticipantResult.MATCH_RESULT_WIN) {
                            return TBN_OUTCOME_WON;
                        }
                        // supposed loss?
                        else if (outcome == ParticipantResult.MATCH_RESULT_LOSS) {
                            return TBN_OUTCOME_LOST;
                        }
                        // all other results equate to TBN_OUTCOME_UNKNOWN
                    }
                }
            }
        } catch (Exception e) {
            _log("TurnBasedMatchGetPlayerOutcome - excp: " + e.toString());
        }
        return TBN_OUTCOME_UNKNOWN;
    }

    /**
     * JOINED maps to ACTIVE. UNRESPONSIVE, INVITED and NOT_INVITED_YET map to INACTIVE. FINISHED
     * maps to DONE. Any other participant status, and any lookup failure, falls through to
     * UNKNOWN.
     */
    public int TurnBasedMatchGetPlayerStatus(String matchID, int index) {
        _log("TurnBasedMatchGetPlayerStatus");

        try {
            if (isSignedIn()) {
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null && match.getParticipantIds().size() > index) {
                    final Participant player = match.getParticipant(match.getParticipantIds().get(index));
                    final int status = player.getStatus();

                    _log("TurnBasedMatchGetPlayerStatus id:" + matchID + " index: " + index + " status: " + status);

                    if (status == Participant.STATUS_JOINED) {
                        // This player is in the match for sure
                        return TBN_PLAYER_STATUS_ACTIVE;
                    }

                    // unresponsive players and players not yet joined count as inactive
                    if (status == Participant.STATUS_UNRESPONSIVE || status == Participant.STATUS_INVITED || status == Participant.STATUS_NOT_INVITED_YET) {
                        return TBN_PLAYER_STATUS_INACTIVE;
                    }

                    if (status == Participant.STATUS_FINISHED) {
                        return TBN_PLAYER_STATUS_DONE;
                    }
                }
            }
        } catch (Exception e) {
            _log("TurnBasedMatchGetPlayerStatus - excp: " + e.toString());
        }
        return TBN_PLAYER_STATUS_UNKNOWN;
    }

    /**
     * Only the match status decides the result; the turn status is logged but not used.
     * Auto-matching is checked before the ended group, and complete, expired or canceled all
     * report ENDED.
     */
    public int TurnBasedMatchGetStatus(String matchID) {
        try {
            if (isSignedIn()) {
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null) {
                    final int gplayStatus = match.getStatus();
                    _log("TurnBasedMatchGetStatus id:" + matchID + "gplay status:" + gplayStatus);
                    final int gplayturnstatus = match.getTurnStatus();
                    _log("TurnBasedMatchGetStatus id:" + matchID + "gplay turn status:" + gplayturnstatus);

                    if (gplayStatus == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
                        _log("TurnBasedMatchGetStatus TBM_MATCH_STATUS_MATCHING id:" + matchID);
                        return TBM_MATCH_STATUS_MATCHING;
                    }

                    if (gplayStatus == TurnBasedMatch.MATCH_STATUS_COMPLETE || gplayStatus == TurnBasedMatch.MATCH_STATUS_EXPIRED || gplayStatus == TurnBasedMatch.MATCH_STATUS_CANCELED) {
                        _log("TurnBasedMatchGetStatus TBM_MATCH_STATUS_ENDED id:" + matchID);
                        return TBM_MATCH_STATUS_ENDED;
                    } else if (gplayStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
                        _log("TurnBasedMatchGetStatus TBM_MATCH_STATUS_ACTIVE id:" + matchID);
                        return TBM_MATCH_STATUS_ACTIVE;
                    } else {
                        _log("TurnBasedMatchGetStatus TBM_MATCH_STATUS_UNKNOWN id:" + matchID);
                        return TBM_MATCH_STATUS_UNKNOWN;
                    }
                }
            }
        } catch (Exception e) {
            _log("TurnBasedMatchGetStatus - excp: " + e.toString());
        }
        return TBM_MATCH_STATUS_UNKNOWN;
    }

    /**
     * Returns the participant whose turn it is, through GetPlayerID, so the local player's turn is
     * reported as mPlayerID.
     */
    public String TurnBasedMatchGetCurrentPlayerID(String matchID) {
        try {
            if (isSignedIn()) {
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null) {
                    _log("match match.getPendingParticipantId():" + match.getPendingParticipantId());
                    return GetPlayerID(match, match.getPendingParticipantId());
                }
            }
        } catch (Exception e) {
            _log("TurnBasedMatchGetCurrentPlayerID - excp: " + e.toString());
        }
        return "";
    }

    /**
     * Returns the cached match data as last registered. It does not include data sent since by
     * TurnBasedMatchUpdateData. It is null when signed out or when the id is unknown.
     */
    public byte[] TurnBasedMatchGetData(String matchID) {
        _log("TurnBasedMatchGetData");
        try {
            if (isSignedIn()) {
                final TurnBasedMatch match = getMatch(matchID);
                if (match != null)
                    return match.getData();
            }
        } catch (Exception e) {
            _log("TurnBasedMatchGetData - excp: " + e.toString());
        }
        return null;
    }

    /**
     * Asks the service for a rematch. The new match is registered, and caller_id receives its id,
     * or null on failure or exception. While signed out, no delegate callback is sent.
     */
    public void Rematch(final String matchID, final int caller_id) {
        _log("Rematch");

        try {
            if (isSignedIn()) {
                final TurnBasedMultiplayerClient tbmc = Games.getTurnBasedMultiplayerClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
                tbmc.rematch(matchID).addOnCompleteListener(new OnCompleteListener<TurnBasedMatch>() {
                    @Override
                    public void onComplete(Task<TurnBasedMatch> task) {
                        if (task.isSuccessful()) {
                            TurnBasedMatch result = task.getResult();
                            registerMatch(result);
                            // then send a callback to let the game know.
                            callTurnBasedMatchDelegate(caller_id, result.getMatchId());
                        } else {
                            // if rematch fails tell that it failed
                            callTurnBasedMatchDelegate(caller_id, null);
                        }
                    }
                });
            }
        } catch (Exception e) {
            _log("Rematch - excp: " + e.toString());
            // tell the game that the rematch didn't work
            callTurnBasedMatchDelegate(caller_id, null);
        }
    }

    /**
     * queueEvent runs runnables on the GL thread in the order they were queued. Before init sets
     * the surface, runnables are dropped silently.
     */
    public void runOnGLThread(Runnable r) {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.queueEvent(r);
        }
    }

    /**
     * Wraps onTurnBasedMatchDelegateCalled so replies to native callers always go through the GL
     * queue.
     */
    public void callTurnBasedMatchDelegate(final int delegateID, final String matchID) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onTurnBasedMatchDelegateCalled(delegateID, matchID);
            }
        });
    }

    /**
     * Sign-in progress kept in mSigninState. isSignedIn, by contrast, asks Google Sign-In
     * directly, so the two can differ for a while, for example after the account changes outside
     * the app.
     */
    protected enum SigninState {
        Unknown,
        InProgress,
        Failed,
        Succeeded,
    }
}
