/*
 * Tests that GameControllerInput finds controllers by polling Robolectric's InputManager, forwards
 * their keys and stick axes to its native methods, and stops the poll when the activity is
 * destroyed. The shadow replaces those native methods with recorders that append to CALLS, so each
 * test compares the exact ordered sequence of calls. setUp destroys and clears any earlier
 * singleton so that each test gets a fresh instance and poll; tearDown destroys the instance the
 * test used. Devices are added to or removed from the InputManager, and events go either through
 * the activity or straight to the input object.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belrelio.blocky_roads.BlockyRoads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Game controllers seen by the poll, their keys and axes forwarded to native. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameControllerInputTest.ShadowGamepadNatives.class)
public class GameControllerInputTest {
    /**
     * A copy-on-write list is used because the scheduled poll can append connection reports from
     * its own thread while the test reads the list.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();
    private static final int A = KeyEvent.KEYCODE_BUTTON_A;
    private BlockyRoads activity;

    /** The native side of the controllers. */
    @Implements(GameControllerInput.class)
    public static class ShadowGamepadNatives {
        @Implementation
        protected static void nativeGamepadAxisValueChanged(int id, int type, int axis, float value) {
            // The value is a float, so it is printed as "0.5", "-1.0" or "0.0".
            CALLS.add("axis " + id + " " + type + " " + axis + " " + value);
        }

        @Implementation
        protected static void nativeGamepadButtonUp(int id, int type, int keyCode) {
            CALLS.add("up " + id + " " + type + " " + keyCode);
        }

        @Implementation
        protected static void nativeGamepadButtonDown(int id, int type, int keyCode) {
            CALLS.add("down " + id + " " + type + " " + keyCode);
        }

        @Implementation
        protected static void nativeGamepadConnected(int id, int type) {
            CALLS.add("connected " + id + " " + type);
        }

        @Implementation
        protected static void nativeGamepadDisconnected(int id, int type) {
            CALLS.add("disconnected " + id + " " + type);
        }
    }

    @Before
    public void setUp() {
        // An instance left by an earlier test is destroyed before it is cleared, so that its poll
        // cannot keep appending to CALLS.
        GameControllerInput old = ReflectionHelpers.getStaticField(GameControllerInput.class, "_instance");
        if (old != null) {
            old.destroy();
        }
        ReflectionHelpers.setStaticField(GameControllerInput.class, "_instance", null);
        CALLS.clear();
    }

    @After
    public void tearDown() {
        GameControllerInput.getInstance().destroy();
    }

    private void plug(int id, String name, int sources) {
        // Each device gets joystick X and Y ranges from -1 to 1 with a flat of 0.1; the second
        // test sends an X of 0.05, inside that flat, and expects 0.0.
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setSources(sources)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f).build();
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(device);
    }

    private void unplug(int id) {
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(id);
    }

    private static KeyEvent key(int action, int device, int keyCode) {
        // A key event from the given device id, marked with the gamepad source.
        return new KeyEvent(0, 0, action, keyCode, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private static MotionEvent stick(int device, float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        // A single-pointer move that carries X and Y from the given device, marked with the
        // joystick source.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(InputDevice.getDevice(device)); // Robolectric's getDevice answers only this
        return event;
    }

    @Test
    public void controllerSeenByThePollReachesNativeUntilDestroy() {
        // The controller is kept so the test can later pause, stop and destroy the activity.
        ActivityController<BlockyRoads> game = Robolectric.buildActivity(BlockyRoads.class).setup();
        activity = game.get();
        GameTestSupport.settle();
        plug(5, "Sony PLAYSTATION(R)3 Controller", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // The connection comes from the poll, not from this thread, so the test waits for it.
        GameTestSupport.await(() -> CALLS.contains("connected 5 1"));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 5, A));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, 5, A));
        activity.dispatchGenericMotionEvent(stick(5, 0.5f, -1f));
        GameTestSupport.settle();
        // Key down and key up are forwarded in order, and one stick event becomes two axis calls,
        // X as axis 0 and Y as axis 1.
        assertEquals(List.of("connected 5 1", "down 5 1 " + A, "up 5 1 " + A, "axis 5 1 0 0.5", "axis 5 1 1 -1.0"), CALLS);

        game.pause().stop().destroy();
        ExecutorService poll = ReflectionHelpers.getField(GameControllerInput.getInstance(), "mScheduler");
        // Destroying the activity shuts down the executor behind the poll.
        assertTrue(poll.isShutdown());
    }

    @Test
    public void pollSortsJoysticksDropsOthersAndReportsRemovals() {
        activity = GameTestSupport.launch();
        GameControllerInput input = GameControllerInput.getInstance();
        // With the scheduled poll stopped, the updateDevices calls below are the only polls.
        input.destroy(); // the polls below are run by hand
        plug(5, "PLAYSTATION(R)3 Controller", InputDevice.SOURCE_JOYSTICK);
        plug(6, "Generic Pad", InputDevice.SOURCE_JOYSTICK);
        plug(7, "Keyboard", InputDevice.SOURCE_KEYBOARD);
        input.updateDevices();
        // The second poll finds the same devices, and the expected list shows each connection
        // reported only once.
        input.updateDevices();
        activity.dispatchGenericMotionEvent(stick(6, 0.05f, 0.8f));
        // Device 9 was never plugged in, and none of its axes appear in the expected list.
        activity.dispatchGenericMotionEvent(stick(9, 0.5f, 0.5f));
        // Device 7 has only the keyboard source, and it is neither connected nor forwarded.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 7, A));
        // The expected list contains no button calls, so this HOME key is not forwarded.
        input.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, 6, KeyEvent.KEYCODE_HOME));
        unplug(5);
        unplug(6);
        input.updateDevices();
        // The removals are reported once each, even though the poll runs twice.
        input.updateDevices();
        GameTestSupport.settle();
        assertEquals(List.of("connected 5 1", "connected 6 6", "axis 6 6 0 0.0", "axis 6 6 1 0.8",
                "disconnected 5 1", "disconnected 6 6"), CALLS);
    }
}
