package cc.hk2026.glasswing;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cc.hk2026.glasswing";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.0.13";
    public static final String API_BASE = "https://gateway.example";
}
