// Stand-in for React Native's ReactNativeHost: it only hands React Native the app's packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  /**
   * Drops the application; React Native's keeps it.
   */
  protected ReactNativeHost(Application application) {
  }

  public abstract List<ReactPackage> getPackages();
}
