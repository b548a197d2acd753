package com.jalviren.array.client.menu;

public class MenuLayout {

    public static final int LOGO_X = 8;
    public static final int LOGO_Y = 25;
    public static final int LOGO_WIDTH = 250;
    public static final int LOGO_HEIGHT = 48;

    /**
     * Fractions of the screen width or height, truncated to ints by reapplyLayout.
     */
    public static final float BUTTON_X_PERCENT = 0.03f;
    public static final float BUTTON_Y_PERCENT = 0.35f;
    public static final float BUTTON_WIDTH_PERCENT = 0.30f;
    public static final int BUTTON_SPACING = 24;
    public static final int BUTTON_HEIGHT = 20;

    public static final int BOTTOM_ROW_GAP = 4;
    public static final int BOTTOM_ROW_SPACING = 8;
    public static final int BOTTOM_ROW_X_OFFSET = 20;

    public static final int COPYRIGHT_X_FROM_RIGHT = 10;
    public static final int COPYRIGHT_Y_FROM_BOTTOM = 14;

    /**
     * Measured from the logo's top-left: with the logo at (8, 25) the splash anchor is (268, 45),
     * just right of the 250-wide logo.
     */
    public static final int SPLASH_X_OFFSET = 260;
    public static final int SPLASH_Y_OFFSET = 20;
    public static final float SPLASH_ROTATION = -20f;
    public static final float SPLASH_SCALE = 1.5f;
    /**
     * Opaque yellow in ARGB.
     */
    public static final int SPLASH_COLOR = 0xFFFFFF00;
}
