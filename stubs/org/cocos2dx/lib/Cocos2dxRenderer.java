/*
 * Stand-in for the cocos2d-x engine's Cocos2dxRenderer (the engine is not rebuilt here): it keeps
 * the surface size; no GL context exists under Robolectric.
 */
package org.cocos2dx.lib;

import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer {
    public int mScreenWidth;
    public int mScreenHeight;

    public static GL10 getCurrentGL() {
        return null;
    }
}
