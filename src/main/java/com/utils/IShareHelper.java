package com.utils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Gives ShareInterface the GL context and the size of the surface it draws on.
 */
public interface IShareHelper {
	GL10 getCurrentGL();

	int getGLSurfaceWidth();

	int getGLSurfaceHeight();
}
