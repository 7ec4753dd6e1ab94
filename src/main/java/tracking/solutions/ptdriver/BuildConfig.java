package tracking.solutions.ptdriver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tracking.solutions.ptdriver";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.8.1";
  public static final int VERSION_CODE = 54;
}
