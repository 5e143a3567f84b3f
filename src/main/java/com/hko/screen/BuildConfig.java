package com.hko.screen;

/** Build constants of the hko flavor, as the Android build would generate them. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.hko.screen";
    public static final String FLAVOR = "hko";
}
