package com.gcjsp.v10.system.device;

import java.util.Hashtable;

/**
 * Stand-in for the phone's own device API (a device): device states and key repeat are kept per
 * id and read back; there is no light to blink.
 */
public class DeviceControl {

	private static DeviceControl control = new DeviceControl();
	private Hashtable active = new Hashtable(), keyRepeat = new Hashtable();

	public static DeviceControl getDefaultDeviceControl() {
		return control;
	}

	public int getDeviceState(int id) {
		return isDeviceActive(id) ? 1 : 0;
	}

	public boolean isDeviceActive(int id) {
		return active.get(new Integer(id)) == Boolean.TRUE;
	}

	public boolean setDeviceActive(int id, boolean on) {
		active.put(new Integer(id), on ? Boolean.TRUE : Boolean.FALSE);
		return true;
	}

	public void blink(int on, int off, int times) {
	}

	public boolean setKeyRepeatState(int id, boolean on) {
		keyRepeat.put(new Integer(id), on ? Boolean.TRUE : Boolean.FALSE);
		return true;
	}

	public boolean getKeyRepeatState(int id) {
		return keyRepeat.get(new Integer(id)) == Boolean.TRUE;
	}
}
