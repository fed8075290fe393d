// Stand-in for React Native's NativeModule.
package com.facebook.react.bridge;

public interface NativeModule {
  /** The name that JS calls the module by. */
  String getName();
}
