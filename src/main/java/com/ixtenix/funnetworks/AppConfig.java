package com.ixtenix.funnetworks;

/**
 * Build settings of the app.
 */
public class AppConfig {

    /**
     * Build types 0 and below are development builds; 1 is a release build.
     */
    public static final int O7_BUILD_TYPE_RELEASE = 1;

    public static int getO7BuildType() {
        return O7_BUILD_TYPE_RELEASE;
    }
}
