package com.elvinor.braindesktop;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final boolean PLAY = false;

    public static final String UPDATE_URL = "https://updates.example/semver/desktop/version.rc";

    public static final String APPLICATION_ID = "id.elvinor.windesktop";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 1000033;

    public static final String VERSION_NAME = "1.0.33";
}
