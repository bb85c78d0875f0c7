package com.cysatra.cockpit;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cysatra.pcsc";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pcsc";
    public static final int VERSION_CODE = 339;
    public static final String VERSION_NAME = "2021.10";
    public static final Integer TOURNAMENT_ID = 315;
    public static final String TOURNAMENT_CODE = "PCSC";
    public static final String REEL_PUSHY_API_KEY = "YOUR_PUSHY_API_KEY";
}
