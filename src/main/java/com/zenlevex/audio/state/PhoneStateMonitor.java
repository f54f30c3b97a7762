package com.zenlevex.audio.state;

/**
 * Both flags start false; only active can be read back.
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
}
