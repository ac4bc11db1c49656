package com.example.myapplication;

/** Auto-generated — matches Gradle {@code versionCode} / {@code versionName}. */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.example.myapplication";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 18;
    public static final String VERSION_NAME = "1.3.0";
}
