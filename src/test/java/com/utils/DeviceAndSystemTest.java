/*
 * Tests DeviceAndSystem and FileHelper against Robolectric shadows of connectivity, telephony,
 * vibrator, power, alarm and notification services and the app's own directories. setUp clears the
 * DeviceAndSystem singleton and FileHelper's assets field. Most tests call launch themselves,
 * because some set Build values first. setOnline is package-visible, so AppRaterTest reuses it to
 * switch the network.
 */
package com.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.belrelio.blocky_roads.BlockyRoads;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Saved data, device info, open URL, vibration, wake lock, local notifications. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndSystemTest {
    private BlockyRoads activity;
    private DeviceAndSystem das;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(DeviceAndSystem.class, "instance", null);
        // FileHelper is a singleton that outlives the test, so its assets field is cleared before
        // the getAssets check compares it with this test's activity.
        ReflectionHelpers.setField(FileHelper.getInstance(), "assets", null);
    }

    private void launch() {
        activity = GameTestSupport.launch();
        das = DeviceAndSystem.getInstance();
    }

    static void setOnline(Context context, boolean online) {
        // Online is a connected Wi-Fi NetworkInfo. Offline leaves no active network at all, which
        // isActiveNetworkConnection must treat as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED)
                : null);
    }

    @Test
    public void savedDataIsWrittenReadBackAndErasedInTheAppsDirs() throws Exception {
        launch();
        FileHelper files = FileHelper.getInstance();
        assertTrue(files.writePersistentData("save.dat", new byte[] {1, 2, 3}));
        // A second write replaces the file instead of appending, so only the two bytes are read
        // back.
        assertTrue(files.writePersistentData("save.dat", new byte[] {9, 8}));
        assertArrayEquals(new byte[] {9, 8}, files.readPersistentData("save.dat"));
        files.erasePersistentData("save.dat");
        // Reading an erased or never-written file gives an empty array, not null.
        assertArrayEquals(new byte[0], files.readPersistentData("save.dat"));
        assertArrayEquals(new byte[0], files.readPersistentData("never-written.dat"));
        // Paths are compared in canonical form.
        assertEquals(activity.getFilesDir().getCanonicalPath(), files.getSaveDir());
        assertEquals(activity.getCacheDir().getCanonicalPath(), files.getCacheDir());
        assertSame(activity.getAssets(), files.getAssets());
    }

    @Test
    public void deviceInfoAnswersForTheDevice() {
        ShadowBuild.setDevice("gen");
        ShadowBuild.setModel("Pad 7");
        launch();
        // The device type is the device and model joined by one space.
        assertEquals("gen Pad 7", das.GetDeviceType());
        assertEquals("android", das.GetOSName());
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("de", "AT"));
        try {
            // The country code comes from the default locale: AT for de_AT.
            assertEquals("AT", das.getCountryCode());
        } finally {
            Locale.setDefault(saved);
        }
        setOnline(activity, true);
        assertTrue(das.isActiveNetworkConnection());
        setOnline(activity, false);
        assertFalse(das.isActiveNetworkConnection());
    }

    @Test
    public void deviceIdFallsBackFromPhoneIdToSerialToInvalidAndIsLowerCased() {
        launch();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("AB12");
        setSerial("XY9");
        // The id is prefixed with its source, "imei" for the phone id, and lower-cased: AB12
        // becomes imeiab12.
        assertEquals("imeiab12", das.GetDeviceID());
        // A null, empty or all-zero phone id counts as missing, so the serial is used with prefix
        // "ser": XY9 becomes serxy9.
        for (String none : new String[] {null, "", "0", "000000000000000"}) {
            phone.setDeviceId(none);
            assertEquals("serxy9", das.GetDeviceID());
        }
        phone.setDeviceId("AB12");
        // Without the read-phone-state permission the phone id is skipped even when it is set.
        phone.setReadPhoneStatePermission(false);
        assertEquals("serxy9", das.GetDeviceID());
        // An empty, "0", all-zero or "unknown" serial counts as missing too, which leaves the
        // literal "invalid id".
        for (String none : new String[] {"", "0", "000000000000000", "unknown"}) {
            setSerial(none);
            assertEquals("invalid id", das.GetDeviceID());
        }
    }

    private static void setSerial(String serial) {
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
    }

    @Test
    public void openUrlStartsAViewIntentOnlineAndShowsTheToastOffline() {
        launch();
        setOnline(activity, true);
        // Online, OpenURL starts an ACTION_VIEW intent for the URL and answers true.
        assertTrue(das.OpenURL("https://example.org/news"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news"), view.getData());

        setOnline(activity, false);
        // Offline it answers false and starts nothing; the toast appears only after the looper
        // settles.
        assertFalse(das.OpenURL("https://example.org/news"));
        GameTestSupport.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unfortunately, the requested url is not available."));
    }

    @Test
    public void vibrateRunsTheVibratorFor250msAndHasVibratorAsksTheDevice() {
        launch();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        vibrator.setHasVibrator(false);
        assertFalse(das.HasVibrator());
        vibrator.setHasVibrator(true);
        assertTrue(das.HasVibrator());
        das.Vibrate();
        assertTrue(vibrator.isVibrating());
        // One vibration lasts 250 ms.
        assertEquals(250, vibrator.getMilliseconds());
    }

    @Test
    public void wakeLockIsHeldWhilePowerSaveIsOffAndPairsWithStopAndStart() {
        // Built through the controller, not launch, so the test can drive stop, restart and
        // resume.
        ActivityController<BlockyRoads> game = Robolectric.buildActivity(BlockyRoads.class).setup();
        GameTestSupport.settle();
        das = DeviceAndSystem.getInstance();
        // With power save off the wake lock is held; stopping releases it and restarting takes it
        // again.
        das.SetAutoPowerSave(false);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        game.pause().stop();
        assertFalse(lock.isHeld());
        game.restart().resume();
        assertTrue(lock.isHeld());

        das.SetAutoPowerSave(true);
        // With power save on again, the lock is released 15 seconds later on the main looper:
        // still held at 14.9 s, released at 15.0 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(14_900));
        assertTrue(lock.isHeld());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(lock.isHeld());
        // Once it is released under power save, a stop and a restart don't take it back.
        game.pause().stop().restart().resume();
        assertFalse(lock.isHeld());
    }

    @Test
    public void notificationIsScheduledExactlyPostedWhenDueAndCancelledById() {
        launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The trigger time comes from the wall clock inside the call, so it is bounded by readings
        // taken just before and after.
        long before = new Date().getTime(); // wall clock, as Calendar reads it
        das.addLocalNotification("daily", 3600, "Come back", "The roads await");
        long after = new Date().getTime();
        das.addLocalNotification("weekly", 7200, "Weekly", "A week went by");
        // Cancelling by id removes only "weekly", so the "daily" alarm is left.
        das.cancelLocalNotifications("weekly");

        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(1, left.size());
        ShadowAlarmManager.ScheduledAlarm alarm = left.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // An exact RTC_WAKEUP alarm, due 3600 s, so 3,600,000 ms, after the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 3_600_000 && alarm.getTriggerAtMs() <= after + 3_600_000);

        // Firing the alarm posts the notification with the title and text given to
        // addLocalNotification.
        alarms.fireAlarm(alarm);
        GameTestSupport.settle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Bundle shown = posted.get(0).extras;
        assertEquals("Come back", shown.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The roads await", shown.getCharSequence(Notification.EXTRA_TEXT).toString());

        // a second one that comes due is posted beside the first, not over it
        das.addLocalNotification("weekly", 7200, "Weekly", "A week went by");
        // The "weekly" notification is scheduled again and fired; the count of two shows it was
        // posted beside the first.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        GameTestSupport.settle();
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }
}
