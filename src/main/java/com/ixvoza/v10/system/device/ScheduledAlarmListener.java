package com.ixvoza.v10.system.device;

/** Parameter type of DeviceControl.setScheduledAlarmListener, which ignores it. */
public interface ScheduledAlarmListener {
}
