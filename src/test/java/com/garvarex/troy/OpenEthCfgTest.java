/*
 * Checks that OpenEthCfg starts the Wi-Fi and Ethernet settings screens only when the device has
 * an activity for their actions, and starts them with exactly FLAG_ACTIVITY_NEW_TASK.
 */
package com.garvarex.troy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenEthCfgTest {
  @Test
  public void opensTheSettingsScreensThatTheDeviceHas() {
    Application app = RuntimeEnvironment.getApplication();
    OpenEthCfg module = (OpenEthCfg) JsBridge.createModules(new ReactApplicationContext(app)).get("OpenEthCfg");
    module.showWifiSettings();
    module.showEthernetSettings();
    // With neither screen installed, the test expects both calls to start nothing and not throw.
    assertNull(shadowOf(app).getNextStartedActivity());

    JsBridge.installSettings(app, "android.settings.WIFI_SETTINGS");
    JsBridge.installSettings(app, "com.samsung.settings.ETHERNET_SETTINGS");
    module.showWifiSettings();
    assertStarted(app, "android.settings.WIFI_SETTINGS");
    module.showEthernetSettings();
    assertStarted(app, "com.samsung.settings.ETHERNET_SETTINGS");
  }

  private static void assertStarted(Application app, String action) {
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(action, started.getAction());
    // Exact equality: any flag besides NEW_TASK fails; NEW_TASK is required to start an activity
    // from a context that is not an Activity.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
  }
}
