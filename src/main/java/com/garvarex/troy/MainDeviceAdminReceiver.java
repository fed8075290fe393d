/*
 * Device admin receiver with no overrides, so every callback keeps DeviceAdminReceiver's default
 * behaviour.
 */
package com.garvarex.troy;

import android.app.admin.DeviceAdminReceiver;

public class MainDeviceAdminReceiver extends DeviceAdminReceiver {
}
