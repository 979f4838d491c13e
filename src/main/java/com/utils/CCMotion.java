/*
 * Lazily creates one shared instance that wraps the Cocos2d-x accelerometer. It forwards
 * availability checks, interval changes, disabling and reads of the acceleration values to that
 * accelerometer. Failures while setting the interval or disabling are caught and logged; the
 * availability check and the data read are not guarded.
 */
package com.utils;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxAccelerometer;

public class CCMotion {
	
	/**
	 * Starts true, so each isAccelerometerAvailable call logs its result.
	 */
	private boolean mDebugMode = true;
	private static CCMotion _instance = null;
	private Cocos2dxAccelerometer mAccelerometer = null;

	public static CCMotion getInstance() {
		if (_instance == null) {
			_instance = new CCMotion();
			_instance.mAccelerometer = Cocos2dxAccelerometer.getInstance();
		}
	    return _instance;
	}
	
	private void _log(String log) {
		if (mDebugMode)
			Log.i("game", "CCMotion - " + log);
	}
	
	public boolean isAccelerometerAvailable() {
		_log("isAccelerometerAvailable() - " + mAccelerometer.isAccelerometerAvailable());
		return mAccelerometer.isAccelerometerAvailable();
	}
	
	public void startAccelerometerUpdate(float interval) {
		try
		{
			mAccelerometer.setInterval(interval);
		}
		catch (Exception e)
		{
			Log.i("game", "startAccelerometerUpdate - exception - " + e.toString());
		}
	}
	
	public void stopAccelerometerUpdate() {
		try
		{
			mAccelerometer.disable();
		}
		catch (Exception e)
		{
			Log.i("game", "stopAccelerometerUpdate - exception - " + e.toString());
		}
	}
	
	public float[] getAccelerationData() {
		return mAccelerometer.getAccelerationData();
	} 
}
