package uk.co.jalsabex.driver;

/** Build identity stamped by Gradle. */
public final class BuildConfig {
  /** Marks debug builds; release builds keep this disabled. */
  public static final boolean DEBUG = false;
  /** Application identifier used by Android and Gradle. */
  public static final String APPLICATION_ID = "uk.co.example.driver";
  /** Android build variant produced for this build. */
  public static final String BUILD_TYPE = "release";
  /** App version name. */
  public static final String VERSION_NAME = "1.15";
  /** Android build number. */
  public static final int VERSION_CODE = 17;
  /** Website origin of the driver service. */
  public static final String DRIVER_ORIGIN = "${driver.origin}";
}
