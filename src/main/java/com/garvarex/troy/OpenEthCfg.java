/*
 * Lets JavaScript open a system settings screen. Each public method builds an intent for a
 * settings action and hands it to show, which starts the activity only when some installed
 * activity resolves it. Nothing is reported back to JavaScript either way.
 */
package com.garvarex.troy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OpenEthCfg extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public OpenEthCfg(ReactApplicationContext reactContext) {
      super(reactContext);
      this.reactContext = reactContext;
    }

    @Override
    public String getName() {
      return "OpenEthCfg";
    }

    @ReactMethod
    public void showEthernetSettings() {
        PackageManager pm = reactContext.getPackageManager();
        // A vendor-specific action; on devices without a matching activity, show logs a stack
        // trace and opens nothing.
        Intent intent = new Intent("com.samsung.settings.ETHERNET_SETTINGS");
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        show(pm, intent);
    }

    @ReactMethod
    public void showWifiSettings() {
        PackageManager pm = reactContext.getPackageManager();
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        show(pm, intent);
    }

    private void show(PackageManager pm, Intent intent) {
        try {
            ComponentName cn = intent.resolveActivity(pm);
            if (cn != null) {
                reactContext.startActivity(intent);
                return;
            }
            throw new Exception("Freescale ethernet failed to open.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
