/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView (the engine is not rebuilt here).
 * There is no GL context under Robolectric, so queueEvent runs events in order on a stand-in GL
 * thread, which tests drain with drainGLThread().
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GLThread");
        thread.setDaemon(true);
        return thread;
    });
    private static Cocos2dxGLSurfaceView sInstance = null;

    public Cocos2dxRenderer mCocos2dxRenderer = new Cocos2dxRenderer();

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    @Override
    public void queueEvent(Runnable r) {
        sGLThread.execute(r);
    }

    /** Waits until every event queued so far has run on the GL thread. */
    public static void drainGLThread() throws Exception {
        sGLThread.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCocos2dxRenderer.mScreenWidth = w;
        mCocos2dxRenderer.mScreenHeight = h;
    }
}
