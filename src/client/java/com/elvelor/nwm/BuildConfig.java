package com.elvelor.nwm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvelor.nwm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.0.25";
  public static final String API_BASE_URL = "https://staff-portal.example/api/";
  public static final String APP_MODE = "CLIENT";
}
