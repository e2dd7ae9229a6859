package org.veltetia.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.veltetia.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "0.3.6";
    public static final boolean SECURE_WINDOW = true;
    public static final String SOURCE_COMMIT = "283dc1f287e62586508c4abefcd442eefd368a35";
}
