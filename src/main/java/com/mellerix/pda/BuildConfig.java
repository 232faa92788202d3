package com.mellerix.pda;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.bhzz.wms.pda";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100008;
  public static final String VERSION_NAME = "1.0.0.8";
}
