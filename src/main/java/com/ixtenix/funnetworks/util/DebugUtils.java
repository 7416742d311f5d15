package com.ixtenix.funnetworks.util;

/**
 * Development switches. All of them are off in this build.
 */
public class DebugUtils {

    public static boolean useDevelBeConfiguration() {
        return false;
    }
}
