/*
 * Robolectric tests for the game activity and its application. Launching must make the window
 * fullscreen and bind the helper singletons to the activity. Destroying must shut down their
 * schedulers. Pause, resume and window focus drive audio focus through AudioHelper. The
 * application's crash handler wraps each uncaught throwable before handing it on. The singletons
 * are static and outlive a test, so a test that uses one up resets its _instance field through
 * reflection afterwards.
 */
package com.belrelio.blocky_roads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.utils.AppRater;
import com.utils.AudioHelper;
import com.utils.DeviceAndSystem;
import com.utils.DropboxInterface;
import com.utils.FileHelper;
import com.utils.GameControllerInput;
import com.utils.GameTestSupport;
import com.utils.InappPurchase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BlockyRoadsTest {
    @Test
    public void startGoesFullscreenAndInitsTheHelpers() throws Exception {
        BlockyRoads activity = GameTestSupport.launch();

        // Bitmask checks, since other window and system UI flags may be set alongside these two.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertSame(activity, DeviceAndSystem.activity);
        assertSame(activity, AppRater.getInstance().activity);
        // The helpers expose no getters for these values, so the private fields are read by
        // reflection; the authority is the string resource that ShareInterface.Init reads.
        assertEquals("Blocky Roads", ReflectionHelpers.getField(AppRater.getInstance(), "APP_TITLE"));
        assertEquals("com.belrelio.blocky_roads", ReflectionHelpers.getField(InappPurchase.getInstance(), "mPackageName"));
        assertEquals("com.belrelio.blocky_roads.fileprovider",
                ReflectionHelpers.getField(com.utils.ShareInterface.getInstance(), "mFileProviderAuthority"));
        // A save through FileHelper must land in the activity's private files, which openFileInput
        // reads back here.
        assertTrue(FileHelper.getInstance().writePersistentData("save", new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, activity.openFileInput("save").readAllBytes());
    }

    @Test
    public void destroyStopsTheHelpersPolling() {
        ActivityController<BlockyRoads> controller = Robolectric.buildActivity(BlockyRoads.class).setup();
        try {
            controller.destroy();

            // The schedulers must be shut down, not just idle, so these instances can't run tasks
            // again; hence the reset below.
            assertTrue(((ExecutorService) ReflectionHelpers.getField(GameControllerInput.getInstance(), "mScheduler")).isShutdown());
            assertTrue(((ExecutorService) ReflectionHelpers.getField(DropboxInterface.getInstance(), "mScheduler")).isShutdown());
        } finally {
            // both singletons are spent: later tests get fresh ones
            ReflectionHelpers.setStaticField(GameControllerInput.class, "_instance", null);
            ReflectionHelpers.setStaticField(DropboxInterface.class, "_instance", null);
        }
    }

    @Test
    public void audioFollowsPauseResumeAndWindowFocus() {
        ActivityController<BlockyRoads> controller = Robolectric.buildActivity(BlockyRoads.class).setup();
        // Robolectric's audio manager shadow records the last focus request and the last listener
        // whose focus was abandoned.
        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));

        controller.pause();
        // onPause hands AudioHelper itself to abandonAudioFocus as the listener.
        assertSame(AudioHelper.getInstance(), audio.getLastAbandonedAudioFocusListener());

        // Requests are compared by identity: a new object means requestAudioFocus ran again.
        Object before = audio.getLastAudioFocusRequest();
        controller.resume();
        Object withFocus = audio.getLastAudioFocusRequest();
        assertNotSame(before, withFocus);
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);

        // without focus the resume waits for the window's focus, then happens once
        controller.pause().windowFocusChanged(false).resume();
        // A resume while the window lacks focus makes no request, so the earlier request is still
        // the latest.
        assertSame(withFocus, audio.getLastAudioFocusRequest());
        controller.windowFocusChanged(true);
        Object deferred = audio.getLastAudioFocusRequest();
        assertNotSame(withFocus, deferred);
        // Losing and regaining focus again with no pause in between makes no further request,
        // because the deferred resume has already happened.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(deferred, audio.getLastAudioFocusRequest());
    }

    @Test
    public void uncaughtThrowableReachesThePreviousHandlerWithTheFingerprint() {
        // The default handler is process-wide, so the finally block restores it and later tests
        // are unaffected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> reported = new AtomicReference<>();
        try {
            // This lambda is the previous handler, which the test expects the application's
            // onCreate to capture and chain to.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> reported.set(error));
            ((BlockyRoadsApplication) RuntimeEnvironment.getApplication()).onCreate();
            RuntimeException crash = new RuntimeException("crash");

            // Calls the installed handler directly, so no real thread has to die.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            // The handler passes on a new Error, not the exception itself. Its message is the
            // build fingerprint and its cause is the original crash, with the stack trace kept.
            assertTrue(reported.get() instanceof Error);
            assertEquals("Fingerprint: " + Build.FINGERPRINT, reported.get().getMessage());
            assertSame(crash, reported.get().getCause());
            assertNotEquals(0, reported.get().getCause().getStackTrace().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

}
