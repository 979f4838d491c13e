package com.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrelio.blocky_roads.BlockyRoads;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;

/**
 * Launches the game as Android does and waits for work that the helpers hand to the main looper,
 * to their own threads and to the GL thread.
 */
public final class GameTestSupport {
    private GameTestSupport() {
    }

    public static BlockyRoads launch() {
        BlockyRoads activity = Robolectric.buildActivity(BlockyRoads.class).setup().get();
        settle();
        return activity;
    }

    /** Runs what is due on the main looper and on the GL thread. */
    public static void settle() {
        try {
            for (int i = 0; i < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Cocos2dxGLSurfaceView.drainGLThread();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Settles until the condition holds, for work that runs on the helpers' own threads. */
    public static void await(BooleanSupplier condition) {
        // Counted, not timed: Robolectric's clock stands still in instrumented classes.
        for (int i = 0; ; i++) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i > 1000) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
