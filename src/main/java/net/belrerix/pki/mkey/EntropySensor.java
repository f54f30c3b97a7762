/*
 * Snapshots the latest accelerometer, gyroscope and magnetometer readings as bytes, through one
 * shared instance. startSensor registers that instance as listener for each default sensor the
 * device has. onSensorChanged keeps only the newest x, y and z of each sensor in three arrays.
 * getEntropy waits 100 ms and packs those nine floats into a 36-byte array. Until startSensor has
 * run, or for a sensor that never reports, the matching bytes stay zero; stopSensor unregisters
 * whatever startSensor registered.
 */
package net.belrerix.pki.mkey;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 粗熵随机数采集
 */

public class EntropySensor implements SensorEventListener {

    private SensorManager mSensorManager;
    private Sensor mGyroSensor;
    private Sensor mAccSensor;
    private Sensor mMagSensor;
    private float[] mGyroXyz = { 0.0f, 0.0f, 0.0f };
    private float[] mAccXyz = { 0.0f, 0.0f, 0.0f };
    private float[] mMagXyz = { 0.0f, 0.0f, 0.0f };
    /**
     * Nine 4-byte floats, three per sensor, fill exactly these 36 bytes.
     */
    private ByteBuffer mDataBuf = ByteBuffer.allocate(12 * 3);

    private static EntropySensor instance;

    private EntropySensor() {

    }

    /**
     * Creates the instance on the first call only; synchronized so concurrent first calls still
     * share one object.
     */
    public static synchronized EntropySensor getInstance() {
        if (instance == null) {
            instance = new EntropySensor();
        }
        return instance;
    }

    public byte[] getEntropy() {

        try {
            // Gives the listeners time to deliver fresh readings; an interruption is only printed
            // and the snapshot is still taken.
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((Buffer) mDataBuf).clear();
        // Order is accelerometer, gyroscope, magnetometer at bytes 0-11, 12-23 and 24-35, each
        // float big-endian by ByteBuffer's default.
        for (float f : mAccXyz) {
            mDataBuf.putFloat(f);
        }

        for (float f : mGyroXyz) {
            mDataBuf.putFloat(f);
        }

        for (float f : mMagXyz) {
            mDataBuf.putFloat(f);
        }

        // A copy of the shared buffer's backing array, so the next call does not change bytes
        // already handed out.
        return mDataBuf.array().clone();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int paramInt) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] dst = null;// 目标
        float[] src = null;// 源数据
        // Compares by identity with the sensors chosen in startSensor; events from any other
        // sensor are dropped.
        if (event.sensor == mAccSensor) {
            src = event.values;
            dst = mAccXyz;
        } else if (event.sensor == mGyroSensor) {
            src = event.values;
            dst = mGyroXyz;
        } else if (event.sensor == mMagSensor) {
            src = event.values;
            dst = mMagXyz;
        } else {
            return;
        }
        // Only the first three values of the event are kept.
        System.arraycopy(src, 0, dst, 0, 3);
    }

    public void startSensor(Context ctx) {
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);// 陀螺仪
        mAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 加速度
        mMagSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);// 磁场

        // 注册监听器
        if (mAccSensor != null) {
            mSensorManager.registerListener(this, mAccSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (mGyroSensor != null) {
            mSensorManager.registerListener(this, mGyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        if (mMagSensor != null) {
            mSensorManager.registerListener(this, mMagSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void stopSensor() {
        if (mSensorManager != null) {
            if (mAccSensor != null) {
                mSensorManager.unregisterListener(this, mAccSensor);
            }
            if (mGyroSensor != null) {
                mSensorManager.unregisterListener(this, mGyroSensor);
            }
            if (mMagSensor != null) {
                mSensorManager.unregisterListener(this, mMagSensor);
            }
        }
    }
}
