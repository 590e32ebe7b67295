package com.altero.pugpig.products.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1505979941;
  public static final String VERSION_NAME = "1.14.1 (17963b40)";

  public static final String KG_VERSION_NAME = "2.7.2";
  public static final String KG_GIT_HASH = "31d4b3ee";
  public static final String PPFM_MAJOR_VERSION = "1.14.1";
  public static final String PPFM_GIT_HASH = "17963b40";

}
