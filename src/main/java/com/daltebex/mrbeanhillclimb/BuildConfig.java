package com.daltebex.mrbeanhillclimb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daltebex.mrbeanhillclimb";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.10.18.46";
  public static final int VERSION_CODE = 336;
}
