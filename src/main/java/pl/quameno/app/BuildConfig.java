package pl.quameno.app;

public final class BuildConfig {

    public static final String APPLICATION_ID = "pl.quameno.app";

    public static final String BUILD_TYPE = "debug";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final int VERSION_CODE = 1;

    public static final String VERSION_NAME = "1.09";

    public static final String GIT_COMMIT = "e957a0b1";

}
