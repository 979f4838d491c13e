/*
 * Stand-in for the cocos2d-x engine's Cocos2dxAccelerometer (the engine is not rebuilt here),
 * backed by SensorManager's accelerometer: it keeps the last reading.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps only the latest accelerometer reading, copied under a lock, for polling with
 * getAccelerationData, where the engine's class passes each reading on to native code; getInstance
 * needs Cocos2dxActivity created first.
 */
public class Cocos2dxAccelerometer implements SensorEventListener {
    private static Cocos2dxAccelerometer sInstance = null;

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private final float[] mData = new float[3];

    private Cocos2dxAccelerometer(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static Cocos2dxAccelerometer getInstance() {
        if (sInstance == null) {
            sInstance = new Cocos2dxAccelerometer(Cocos2dxActivity.getActivity());
        }
        return sInstance;
    }

    public boolean isAccelerometerAvailable() {
        return mAccelerometer != null;
    }

    /** Registers for readings every interval seconds; the engine's interval is in seconds. */
    public void setInterval(float interval) {
        mSensorManager.unregisterListener(this);
        mSensorManager.registerListener(this, mAccelerometer, (int) (interval * 1000000));
    }

    public void disable() {
        mSensorManager.unregisterListener(this);
    }

    public float[] getAccelerationData() {
        synchronized (mData) {
            return mData.clone();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (mData) {
            System.arraycopy(event.values, 0, mData, 0, 3);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
