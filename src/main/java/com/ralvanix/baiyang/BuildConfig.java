package com.ralvanix.baiyang;

/**
 * Automatic build config for the Gradle build system.
 *
 * Do not modify this file. It is generated on the fly as part of the build process.
 */
public final class BuildConfig {
  // Fields from default config.
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ralvanix.baiyang";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.1";
  public static final int VERSION_CODE = 10011;
}
