/*
 * Turns headset events into audio actions: plugging in enables AudioKeyDevice, and unplugging runs
 * the owner's suspendAudio then resumeAudio.
 */
package com.zenlevex.audio;

import app.audio.AudioKeyDevice;

class HeadsetEventHandler implements HeadsetPlugReceiver.HeadsetPlugListener {

	final BluetoothManager2 owner;

	HeadsetEventHandler(BluetoothManager2 bm) {
		owner = bm;
	}

	@Override
	public void onPlugged() {
		AudioKeyDevice.setEnabled(true);
	}

	@Override
	public void onUnplugged() {
		owner.suspendAudio();
		owner.resumeAudio();
	}
}
