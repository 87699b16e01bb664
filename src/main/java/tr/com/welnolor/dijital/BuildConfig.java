package tr.com.welnolor.dijital;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tr.com.welnolor.dijital";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.6.29";
  public static final int VERSION_CODE = 5006029;
}
