package com.ixvoza.v10.system.device;

/** Parameter type of DeviceControl.setMailListener, which ignores it. */
public interface MailListener {
}
