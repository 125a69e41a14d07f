package com.telrara.livelinedemo;

public final class BuildConfig {
    public static final String DEFAULT_CONSOLE = "https://console.example";
    public static final String DIAL_CC = "51";
    public static final String DIAL_CC_LABEL = "+51";

    public static final String FLAVOR = "peru";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.1-" + FLAVOR;
    public static final String APPLICATION_ID = "com.telrara.livelinedemo." + FLAVOR;
    public static final boolean DEBUG = false;
}
