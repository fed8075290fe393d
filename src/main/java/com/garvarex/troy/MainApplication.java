/*
 * Gives React Native its packages: the host returns TroyPackage, whose modules
 * JsBridge.createModules collects by name.
 */
package com.garvarex.troy;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public List<ReactPackage> getPackages() {
      // Each getPackages call makes a new TroyPackage.
      return Arrays.<ReactPackage>asList(new TroyPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
