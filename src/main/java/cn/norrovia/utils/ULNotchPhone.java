package cn.norrovia.utils;

/**
 * Holds the published notch info of this phone.
 */
public class ULNotchPhone {
    private static ULNotchInfo ulNotchInfo;

    public static void setUlNotchInfo(ULNotchInfo info) {
        ulNotchInfo = info;
    }
}
