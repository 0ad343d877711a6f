package com.ixvoza.v10.system.device;

/** Parameter type of DeviceControl.setTelephonyListener, which ignores it. */
public interface TelephonyListener {
}
