/*
 * Checks the manifest: exactly one receiver in this package answers DEVICE_ADMIN_ENABLED,
 * DeviceAdminInfo accepts its declaration, its class is MainDeviceAdminReceiver, and it is guarded
 * by BIND_DEVICE_ADMIN, so only the system can bind it as admin.
 */
package com.garvarex.troy;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainDeviceAdminReceiverTest {
  @Test
  public void isDeclaredAsTheDeviceAdminReceiver() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
        new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
        PackageManager.GET_META_DATA);
    assertEquals(1, receivers.size());
    // Throws if the receiver's device-admin meta-data cannot be parsed.
    DeviceAdminInfo info = new DeviceAdminInfo(app, receivers.get(0));
    assertEquals(MainDeviceAdminReceiver.class.getName(), info.getReceiverName());
    assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, info.getActivityInfo().permission);
  }
}
