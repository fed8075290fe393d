/*
 * Connects JavaScript to a foreground service in the com.garvarex.agent package over a bound
 * service connection, then forwards string payloads to it. bindToAgent keeps at most one pending
 * promise, settled at once when a binder is already held or later by onServiceConnected.
 * sendStringPayloadToAgent uses the binder that onServiceConnected stores and
 * onServiceDisconnected clears.
 */
package com.garvarex.troy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.garvarex.shared.IForegroundServiceV1;

class GarvarexAgentBindingModule extends ReactContextBaseJavaModule implements ServiceConnection {

  private String TAG = "SAM.Binding";

  IForegroundServiceV1 foregroundService = null;
  /**
   * Promise of the bindToAgent call still waiting for a connection; null when none is waiting.
   */
  private Promise bindPromise = null;

  public GarvarexAgentBindingModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void bindToAgent(Promise promise) {
    // Only the newest caller is kept: an earlier pending promise is rejected before being
    // replaced.
    if (bindPromise != null) {
      bindPromise.reject(new IllegalStateException("a later bindToAgent call replaced this one"));
    }
    bindPromise = promise;
    if (foregroundService == null) {
      Intent intent = new Intent();
      intent.setComponent(
          new ComponentName("com.garvarex.agent", "com.garvarex.agent.ForegroundService"));
      // BIND_AUTO_CREATE starts the service if needed; a false return rejects the promise at once
      // instead of leaving it for onServiceConnected.
      if (!getReactApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE)) {
        bindPromise.reject(new IllegalStateException("could not bind to the Garvarex agent"));
        bindPromise = null;
      }
    } else {
      bindPromise.resolve(null);
      bindPromise = null;
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    foregroundService = IForegroundServiceV1.Stub.asInterface(service);
    if (bindPromise != null) {
      bindPromise.resolve(null);
      bindPromise = null;
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    foregroundService = null;
  }

  @ReactMethod
  public void sendStringPayloadToAgent(String body) {
    // With no binder held the payload is dropped silently, and failures in the remote call are
    // only logged.
    if (foregroundService != null) {
      try {
        foregroundService.receiveStringPayload(body);
      } catch (Exception e) {
        Log.e(TAG, "failed to send string to service: " + e.getMessage());
      }
    }
  }

  @Override
  public String getName() {
    return "GarvarexAgentBinding";
  }
}
