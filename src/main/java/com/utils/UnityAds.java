/*
 * Keeps the activity and GL surface view in one lazily created instance; init starts the Unity Ads
 * SDK with the given game id.
 */
package com.utils;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * Starts the Unity Ads SDK with the game id.
 */
public class UnityAds {
	private static UnityAds _instance = null;
	private Activity mActivity = null;
	private GLSurfaceView mGLSurfaceView = null;

	public static UnityAds getInstance() {
		if (_instance == null) {
			_instance = new UnityAds();
		}
		return _instance;
	}

	public void init(Activity activity, GLSurfaceView view, String appId) {
		mActivity = activity;
		mGLSurfaceView = view;
		// The final false is the SDK's test-mode flag, so the SDK starts in normal mode.
		com.unity3d.ads.UnityAds.initialize(activity, appId, false);
	}
}
