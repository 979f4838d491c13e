/*
 * Drives AppRater through counted appLaunched calls and a Robolectric system clock moved forward
 * in whole days. The prompt's buttons are found by label in the latest dialog. Each test clears
 * the AppRater singleton and launches a fresh activity, so no counts carry over from another test.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.belrelio.blocky_roads.BlockyRoads;
import com.belrelio.blocky_roads.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The rate prompt after 3 launches and 3 days, its three buttons, and rateNow. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * Passed to appLaunched as the store link; the rate button and rateNow must open a view intent
     * with exactly this URI.
     */
    private static final String LINK = "market://details?id=com.belrelio.blocky_roads";
    private static final String NO = "No, thanks";
    private static final String LATER = "Remind me later";
    private BlockyRoads activity;
    private AppRater rater;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(AppRater.class, "_instance", null);
        activity = GameTestSupport.launch();
        rater = AppRater.getInstance();
    }

    /**
     * Each call counts one launch. Settling afterwards lets a prompt raised by the last call show
     * before the test looks.
     */
    private void launches(int count) {
        for (int i = 0; i < count; i++) {
            rater.appLaunched(LINK);
        }
        GameTestSupport.settle();
    }

    private static void days(int count) {
        ShadowSystemClock.advanceBy(Duration.ofDays(count));
    }

    private String rate() {
        // The rate button's label is built from the app name resource, so it follows whatever that
        // string holds.
        return "Rate " + activity.getString(R.string.app_name);
    }

    /** The button of the showing rate dialog with that label, or null when no dialog shows. */
    private static Button button(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // Only a dialog still showing counts, so a dismissed dialog from an earlier step yields
        // null.
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        }
        for (View view : found) {
            // findViewsWithText can also match the message text, so only a Button is returned.
            if (view instanceof Button) {
                return (Button) view;
            }
        }
        return null;
    }

    private void assertStoreOpened() {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(LINK), view.getData());
    }

    @Test
    public void promptShowsAfterThreeLaunchesAndThreeDaysAndRateOpensTheStore() {
        // Three launches in under three days don't prompt, because both counts must be reached.
        launches(3);
        assertNull(button(LATER));
        days(3);
        // Once three days have passed, eventRaise alone shows the prompt, with no further launch.
        rater.eventRaise();
        GameTestSupport.settle();
        button(rate()).performClick();
        assertStoreOpened();
        assertNull(button(LATER));

        // After rating, two days and one launch bring no prompt; a third day and a second launch
        // bring it back.
        days(2);
        launches(1);
        assertNull(button(LATER));
        days(1);
        launches(1);
        assertTrue(button(NO) != null && button(LATER) != null && button(rate()) != null);
    }

    @Test
    public void remindLaterRestartsBothCountsAndNoThanksStopsForGood() {
        launches(1);
        days(3);
        launches(2);
        // The third launch, after three days, shows the prompt.
        button(LATER).performClick();

        days(3);
        launches(2);
        // Three days have passed since the reminder, but two launches aren't enough and the third
        // prompts, so the launch count restarted from zero.
        assertNull(button(LATER));
        launches(1);
        button(NO).performClick();

        // After "No, thanks", thirty days, five launches and an event bring no dialog and start no
        // store activity.
        days(30);
        launches(5);
        rater.eventRaise();
        GameTestSupport.settle();
        assertNull(button(LATER));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateNowOpensTheStoreOnlineAndAnswersFalseOffline() {
        rater.appLaunched(LINK);
        DeviceAndSystemTest.setOnline(activity, false);
        // Offline, rateNow answers false at once and starts nothing, even after the looper
        // settles.
        assertFalse(rater.rateNow());
        GameTestSupport.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        DeviceAndSystemTest.setOnline(activity, true);
        assertTrue(rater.rateNow());
        GameTestSupport.settle();
        assertStoreOpened();
    }
}
