package com.zenlevex.bluetooth.monitor;

/**
 * Call state seen by the audio channel. Both flags start false; connection-state broadcasts are
 * sent only while the monitor is enabled.
 */
public class PhoneStateMonitor {
	private boolean enabled;
	private boolean inCall;

	public void setInCall(boolean inCall) {
		this.inCall = inCall;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
