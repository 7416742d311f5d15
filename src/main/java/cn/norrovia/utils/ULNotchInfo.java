/*
 * An immutable record of screen and notch facts; every field is final and set once in the
 * constructor.
 */
package cn.norrovia.utils;

/**
 * The phone's screen and notch as the Jinke SDK reports them.
 */
public class ULNotchInfo {
    public final boolean isNotchScreen;
    public final String brand;
    public final int screenWidth;
    public final int screenHeight;
    public final int notchWidth;
    public final int notchHeight;

    public ULNotchInfo() {
        // The no-argument form stands for a phone without a notch: brand "unknown" and every size
        // 0.
        this(false, "unknown", 0, 0, 0, 0);
    }

    public ULNotchInfo(boolean isNotchScreen, String brand, int screenWidth, int screenHeight, int notchWidth, int notchHeight) {
        this.isNotchScreen = isNotchScreen;
        this.brand = brand;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.notchWidth = notchWidth;
        this.notchHeight = notchHeight;
    }
}
