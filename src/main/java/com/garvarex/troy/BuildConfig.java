package com.garvarex.troy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvarex.workforcevideo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "workforceVideo";
  public static final int VERSION_CODE = 7429;
  public static final String VERSION_NAME = "57.1.7429";
}
