/*
 * Turns accelerometer readings into shake callbacks. Each reading is converted to g-force, and a
 * reading above 2.7 g calls the listener unless the last accepted shake was under 500 ms ago. With
 * no listener set, readings are ignored.
 */
package com.torrevex.cashewnut.activities;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class ShakeDetector implements SensorEventListener {
    ShakeListener listener;
    private long lastShakeTime;
    private int shakeCount;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Ignore
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (listener != null) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // At rest the magnitude is about 1 g; a reading of (20, 20, 9.81) gives about 3.05 g
            // and counts as a shake.
            float gforce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
            if (gforce > 2.7f) {
                final long now = System.currentTimeMillis();
                if (lastShakeTime + 500L > now) {
                    return;
                }
                // A gap of more than 3000 ms since the last accepted shake restarts the count at
                // zero.
                if (lastShakeTime + 3000L < now) {
                    shakeCount = 0;
                }
                lastShakeTime = now;
                shakeCount += 1;
                listener.onShake();
            }
        }
    }

    public interface ShakeListener {
        void onShake();
    }
}
