package cn.norrovia.utils;

/**
 * Whether payments may be verified; a channel module that verifies its own turns it off.
 */
public class ULVerifyPayStatus {
    public static boolean isCanVerify = true;
}
