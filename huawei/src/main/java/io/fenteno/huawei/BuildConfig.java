package io.fenteno.huawei;

@SuppressWarnings("ALL")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.fenteno.huawei";
  public static final String BUILD_TYPE = "release";
  public static final String HUAWEI_VERSION_CODE = "610000";
  public static final String HUAWEI_VERSION_NAME = "6.1.0";
}
