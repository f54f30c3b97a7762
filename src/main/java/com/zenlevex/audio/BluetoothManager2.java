/*
 * Keeps one process-wide manager that listens for wired-headset plug broadcasts and drives the
 * static AudioKeyDevice. Construction registers a HeadsetPlugReceiver on the application context
 * with a HeadsetEventHandler. That handler calls suspendAudio then resumeAudio when a headset is
 * unplugged. releaseAudio and resetAudioUse close the device and restart recording through the
 * stored context, while release undoes the registration and drops the singleton.
 */
package com.zenlevex.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.audio.AudioKeyDevice;
import app.audio.AudioKeyException;
import com.zenlevex.util.Logger;

public class BluetoothManager2 {
	
	private static BluetoothManager2 instance;
	
	private Context context;
	private Context appContext;
	private int audioUseCount = 0;
	private String tag = "AudioKeyApi";
	
	private HeadsetPlugReceiver headsetReceiver;
	private HeadsetPlugReceiver.HeadsetPlugListener listener = new HeadsetEventHandler(this);
	private boolean headsetRegistered = false;
	
	private BluetoothManager2(Context context) {
		this.context = context;
		appContext = context.getApplicationContext();
		registerReceiver();
	}
	
	/**
	 * The first caller's context is kept; contexts passed on later calls are ignored until release
	 * clears the instance.
	 */
	public static synchronized BluetoothManager2 getInstance(Context context) {
		if(instance == null) {
			instance = new BluetoothManager2(context);
		}
		return instance;
	}
	
	private int registerReceiver() {
		// The null check keeps repeated calls from registering a second receiver; release
		// unregisters through the same appContext.
		if (headsetReceiver == null) {
			headsetReceiver = new HeadsetPlugReceiver();
			headsetReceiver.addListener(listener);
			IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			appContext.registerReceiver(headsetReceiver, headsetFilter);
		}
		headsetRegistered = true;
		return 0;
	}

	public void release() {
		if(headsetReceiver!=null){
			headsetReceiver.clearListeners();
			appContext.unregisterReceiver(headsetReceiver);
			headsetReceiver=null;
		}
		// Clearing the singleton means the next getInstance builds a fresh manager and registers a
		// new receiver.
		instance=null;
		headsetRegistered=false;
	}
	public void suspendAudio() {
		AudioKeyDevice.closeDevice();
	}
	
	public void resumeAudio() {
		AudioKeyDevice.stopRecording();
		int[] recordState = new int[1];
		AudioKeyDevice.setRecordState(recordState);
	}
	
	// Decrements the use count; once it reaches zero the device is closed and recording restarted.
	public void releaseAudio() {
		Logger.logVerbose("mAudioUseCount", String.valueOf(audioUseCount));
		// The guard keeps the count from going below zero, so once it is at zero every further
		// call closes the device and restarts recording again.
		if(audioUseCount != 0) {
			audioUseCount --;
		}
		if(audioUseCount == 0) {
			AudioKeyDevice.closeDevice();
			try {
				AudioKeyDevice.startRecording(context);
			} catch (AudioKeyException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void resetAudioUse() {
		audioUseCount = 0;
		AudioKeyDevice.closeDevice();
		try {
			AudioKeyDevice.startRecording(this.context);
		} catch (AudioKeyException e) {
			e.printStackTrace();
		}
	}
	
}
