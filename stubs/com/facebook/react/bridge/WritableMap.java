// Stand-in for React Native's WritableMap: a map that JS receives, shown by its entries.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableMap {
  private final Map<String, Object> mEntries = new LinkedHashMap<>();

  public void putString(String key, String value) {
    mEntries.put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    mEntries.put(key, value);
  }

  @Override
  public String toString() {
    return mEntries.toString();
  }
}
