// Stand-in for the Garvarex agent app's ForegroundService, another program on the device:
// it logs each payload it receives.
package com.garvarex.agent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garvarex.shared.IForegroundServiceV1;

public class ForegroundService extends Service {
  public static final String TAG = "GarvarexAgent";

  private final IForegroundServiceV1.Stub mBinder = new IForegroundServiceV1.Stub() {
    @Override
    public void receiveStringPayload(String body) {
      Log.i(TAG, body);
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
}
