package cat.ereza.apm;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
