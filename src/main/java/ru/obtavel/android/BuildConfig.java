package ru.obtavel.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.shalpin.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean BETA_NODE4_PROFILE_ENABLED = true;
    public static final String PRODUCT_LINE = "shalpin";
    public static final String PLATFORM_VERSION = "1.1.00-alpha";
    public static final String PRODUCT_NAME = "shalPIN";
    public static final String VERSION_NAME = "1.1.51-alpha";
    public static final int VERSION_CODE = 1151;
}
