package com.kwai.allin.ad.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.kwai.allin.ad.base";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20300;
  public static final String VERSION_NAME = "2.3.0";
  public static final String VERSION_BT = "2.7.5.4";
  public static final String VERSION_GDT = "4.110.980";
  public static final String VERSION_KWAI = "2.2.10";
}
