/*
 * Receives headset plug broadcasts and fans them out to registered listeners: state 0 calls
 * onUnplugged and state 1 calls onPlugged on each listener, in the order added.
 */
package com.zenlevex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HeadsetPlugReceiver extends BroadcastReceiver {
	
	public static interface HeadsetPlugListener {
		public void onPlugged();

		public void onUnplugged();
	}
	
	private List<HeadsetPlugListener> listeners = new ArrayList<HeadsetPlugListener>();

	public void clearListeners() {
		this.listeners.clear();
	}
	
	public void addListener(HeadsetPlugListener listener) {
		// Null and already-registered listeners are skipped, so each listener is notified at most
		// once per broadcast.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without a state extra, or with any state other than 0 or 1, notify no one.
		if (intent.hasExtra("state")) {
			// state 0: headset unplugged, state 1: headset plugged in
			int state = intent.getIntExtra("state", 0);
			if (state == 0) {
				Iterator<HeadsetPlugListener> i = listeners.iterator();
				while (i.hasNext()) {
					(i.next()).onUnplugged();
				}
			} else if (state == 1) {
				Iterator<HeadsetPlugListener> i = listeners.iterator();
				while (i.hasNext()) {
					(i.next()).onPlugged();
				}
			}
		}
	}
}
