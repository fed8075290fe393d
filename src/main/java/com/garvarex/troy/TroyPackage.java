/*
 * Creates the app's four native modules, each given the same React context; this list decides
 * which module names JS can call, as MainApplicationTest checks.
 */
package com.garvarex.troy;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

public class TroyPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
        new FormulaValidatorModule(reactContext),
        new GarvarexAgentBindingModule(reactContext),
        new OpenEthCfg(reactContext),
        new UsbAccessoryModule(reactContext));
  }
}
