package io.cloudx.adapter.mintegral;

/**
 * Compile-time constants used in the SDK.
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.mintegral";
  public static final boolean DEBUG = false;
  public static final String ADAPTER_VERSION_NAME = "17.0.91.0";
  public static final int MINIMUM_SDK_VERSION_CODE = 4_000_000;
  public static final String MINIMUM_SDK_VERSION_NAME = "4.0.0";
  public static final String MINTEGRAL_SDK_VERSION_NAME = "17.0.91";
}
