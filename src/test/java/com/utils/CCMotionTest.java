/*
 * Checks that CCMotion reports accelerometer readings sent through Robolectric's sensor manager
 * shadow, and only between starting and stopping updates. The CCMotion and Cocos2dx accelerometer
 * singletons are cleared before each launch, so both are created afresh for this test's activity.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.belrelio.blocky_roads.BlockyRoads;

import org.cocos2dx.lib.Cocos2dxAccelerometer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The accelerometer through CCMotion. */
@RunWith(RobolectricTestRunner.class)
public class CCMotionTest {
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(CCMotion.class, "_instance", null);
        ReflectionHelpers.setStaticField(Cocos2dxAccelerometer.class, "sInstance", null);
        BlockyRoads activity = GameTestSupport.launch();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    private void tilt(Sensor sensor, float... values) {
        // Builds one event with the given x, y and z values and delivers it to every listener
        // registered on the shadow manager.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void readingsArriveBetweenStartAndStop() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is registered with the shadow manager before availability is asked.
        sensors.addSensor(accelerometer);
        CCMotion motion = CCMotion.getInstance();
        assertTrue(motion.isAccelerometerAvailable());

        motion.startAccelerometerUpdate(0.05f);
        tilt(accelerometer, 1.5f, -2f, 9.8f);
        // A reading arrives unchanged, in x, y, z order.
        assertArrayEquals(new float[] {1.5f, -2f, 9.8f}, motion.getAccelerationData(), 0f);
        motion.stopAccelerometerUpdate();
        // After the stop this event doesn't reach CCMotion, so the last reading stays.
        tilt(accelerometer, 7f, 7f, 7f);
        assertArrayEquals(new float[] {1.5f, -2f, 9.8f}, motion.getAccelerationData(), 0f);
    }
}
