package com.velvonex.sdk.mkt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanmera.mubaomubao1005";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1320;
  public static final String VERSION_NAME = "1.32.0";
}
