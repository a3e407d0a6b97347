package jp.co.seldalia.KamihimeBrowser;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galratix.games.kamihime";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prd";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "2.8.5";
}
