/*
 * Hands out one shared Sensors per process, built on the application context, and reports whether
 * the accelerometer, gyroscope and magnetic-field sensors are all present.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Tells which of the motion sensors that activity recognition relies on the device has.
 */
public class Sensors {
    private static Sensors instance = null;

    private final SensorManager sensorManager;

    /**
     * Creates the instance lazily under the class lock; the context passed on later calls is
     * ignored.
     */
    public static synchronized Sensors getInstance(Context context) {
        if (instance == null) {
            instance = new Sensors(context.getApplicationContext());
        }
        return instance;
    }

    private Sensors(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * False when the system gives no SensorManager or when any one of the three default sensors is
     * missing.
     */
    public boolean hasAllActivityRecognitionSensors() {
        return sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }

    /** Outer string step of the package's decoder pairs: hands the text on unchanged. */
    static String decode(String text) {
        return text;
    }
}
