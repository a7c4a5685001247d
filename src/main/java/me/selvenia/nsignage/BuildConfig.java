package me.selvenia.nsignage;

// API_BASE_URL and SOCKET_HOST can be pointed elsewhere with the JVM system properties
// nsignage.api_base_url and nsignage.socket_host; the values below are the defaults.
public final class BuildConfig {
  public static final String APPLICATION_ID = "me.selvenia.nsignage";
  public static final String BUILD_TYPE = "RELEASE";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.3.0";
  public static final String API_BASE_URL = System.getProperty("nsignage.api_base_url", "https://api.example");
  public static final String DEPLOYMENT_MODE = "SAAS";
  public static final boolean ENABLE_LOGGING = false;
  public static final String SOCKET_HOST = System.getProperty("nsignage.socket_host", "https://socket.example");
}
