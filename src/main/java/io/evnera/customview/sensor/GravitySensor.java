/*
 * Keeps the latest accelerometer reading in two static fields, in units of standard gravity.
 * initialize registers one shared listener at the fastest rate. Later calls reuse that listener
 * and ignore their context. Both fields stay 0 until the first reading arrives.
 */
package io.evnera.customview.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GravitySensor implements SensorEventListener {

    private static GravitySensor instance;
    public static float gravityX = 0f;
    public static float gravityY = 0f;

    private GravitySensor(Context context) {
        SensorManager sensorManager =
                (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    public static void initialize(Context context) {
        if(instance == null) {
            instance = new GravitySensor(context);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Dividing by 9.8 turns m/s² into g, so a reading of 4.9 on x becomes a gravityX of
            // -0.5; x is negated and y is not.
            gravityX = -event.values[0] / 9.8f;
            gravityY = event.values[1] / 9.8f;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
