/*
 * Checks the EntropySensor singleton against Robolectric's shadow SensorManager. startSensor
 * registers it as a listener on the sensors present, the events fed to it become the bytes that
 * getEntropy returns, and stopSensor unregisters it. The first test fixes the byte layout, and the
 * second checks that a returned array is not overwritten by later readings.
 */
package net.belrerix.pki.mkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The mobile key's coarse entropy: the latest accelerometer, gyroscope and magnetometer readings. */
@RunWith(RobolectricTestRunner.class)
public class EntropySensorTest {

    @Test
    public void latestReadingsBecomeTheEntropyAndAMissingSensorGivesZeros() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Only an accelerometer and a gyroscope are added, so there is no magnetometer and its
        // slot in the entropy must stay zero.
        shadowOf(manager).addSensor(acc);
        shadowOf(manager).addSensor(gyro);
        EntropySensor sensor = EntropySensor.getInstance();
        sensor.startSensor(context);
        // startSensor must also have registered on the gyroscope, not just on the first sensor it
        // meets.
        assertTrue(shadowOf(manager).hasListener(sensor, gyro));
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {0.5f, -9.8f, 1.25f}).build());
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[] {0.01f, 0.02f, -0.03f}).build());

        // The 36 bytes are three sensors times three floats times four bytes. ByteBuffer writes
        // them big-endian, the accelerometer first and then the gyroscope, so the last 12 bytes,
        // the magnetometer's, stay zero.
        ByteBuffer expected = ByteBuffer.allocate(36);
        for (float f : new float[] {0.5f, -9.8f, 1.25f, 0.01f, 0.02f, -0.03f}) {
            expected.putFloat(f);
        }
        assertArrayEquals(expected.array(), sensor.getEntropy());
        sensor.stopSensor();
        // Called with no sensor argument, hasListener looks at every sensor, so stopSensor must
        // unregister the listener from all of them.
        assertFalse(shadowOf(manager).hasListener(sensor));
    }

    @Test
    public void entropyHandedOutKeepsItsBytesAfterTheNextCall() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(acc);
        EntropySensor sensor = EntropySensor.getInstance();
        sensor.startSensor(context);
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {1f, 2f, 3f}).build());
        byte[] first = sensor.getEntropy();
        // This copy keeps the bytes as they were, so if the next call overwrote the same array,
        // the first assertion below would fail.
        byte[] firstBytes = first.clone();
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {4f, 5f, 6f}).build());
        byte[] second = sensor.getEntropy();
        sensor.stopSensor();

        assertArrayEquals(firstBytes, first);
        // The readings 4, 5, 6 replace 1, 2, 3, so the second array must differ from the first.
        assertFalse(Arrays.equals(first, second));
    }
}
