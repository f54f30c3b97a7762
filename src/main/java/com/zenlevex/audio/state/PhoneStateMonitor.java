package com.zenlevex.audio.state;

/**
 * Both flags start false. active is whether a call holds the line; connection-state broadcasts
 * are sent only while the monitor is enabled.
 */
public class PhoneStateMonitor {
	private boolean enabled;
	private boolean active;
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean getActive() {
		return active;
	}
	
	public void setInCall(boolean inCall) {
		this.active = inCall;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
