/*
 * Wraps the platform DeviceControl. Each getDefaultDeviceControl call builds a new wrapper around
 * the platform default, and the instance methods pass their arguments and results through
 * unchanged. The four static listener setters return at once, and neither keep nor forward the
 * listener.
 */
package com.ixvoza.v10.system.device;

public class DeviceControl {
	
	private com.gcjsp.v10.system.device.DeviceControl dc;
	
	/**
	 * Device ids for getDeviceState, isDeviceActive and setDeviceActive; they are passed to the
	 * platform as they stand.
	 */
	public static final int BATTERY = 1; //Battery
	public static final int FIELD_INTENSITY = 2; //Field intensity
	public static final int KEY_STATE = 3; //Key setting
	public static final int VIBRATION = 4; //Vibration
	public static final int BACK_LIGHT = 5; //Backlight constant light
	public static final int EIGHT_DIRECTIONS = 6; //8 directional LED 

	/** Private constructor, delegates to the default implementation */
	private DeviceControl() {
		dc = com.gcjsp.v10.system.device.DeviceControl.getDefaultDeviceControl();
	}


	/** this method retuns a default DeviceControl object.
	 * @return returns a DeviceControl object.
	 */
	public final static DeviceControl getDefaultDeviceControl() {
		return new DeviceControl();		
	}
	
	public int getDeviceState(int id) {
		return dc.getDeviceState(id);
	}
	
	public boolean isDeviceActive(int id) {
		return dc.isDeviceActive(id);
	}
	
	public boolean setDeviceActive(int id, boolean active) {
		return dc.setDeviceActive(id,active);
	}
	
	public void blink(int on,int off,int t) {
		dc.blink(on,off,t);
	}
	
	public boolean setKeyRepeatState(int id, boolean b) {
		return dc.setKeyRepeatState(id,b);
	}
	
	public boolean getKeyRepeatState(int id) {
		return dc.getKeyRepeatState(id);
	}
	
	/**
	 * Returns at once and drops the listener, as do the three setters below.
	 */
	public static void setMailListener(MailListener listener) {
		return;
	}
	
	public static void setScheduledAlarmListener(ScheduledAlarmListener listener) {
		return;
	}
	
	public static void setTelephonyListener(TelephonyListener listener) {
		return;
	}
	
	public static void setRingStateListener(RingStateListener listener) {
		return;
	}
	
	
}
