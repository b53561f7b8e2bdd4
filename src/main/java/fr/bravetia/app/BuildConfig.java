package fr.bravetia.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fr.bravetia.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.2.10-beta";
  public static final String GRAPHHOPPER_API_KEY = "YOUR_GRAPHHOPPER_API_KEY";
}
