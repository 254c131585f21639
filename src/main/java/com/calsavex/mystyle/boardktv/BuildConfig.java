package com.calsavex.mystyle.boardktv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calsavex.mystyle.boxktv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "com";
    public static final int VERSION_CODE = 99008;
    public static final String VERSION_NAME = "1.1.3";
}
