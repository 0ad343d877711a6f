package com.ixvoza.v10.system.device;

/** Parameter type of DeviceControl.setRingStateListener, which ignores it. */
public interface RingStateListener {
}
