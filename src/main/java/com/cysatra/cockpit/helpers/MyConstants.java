package com.cysatra.cockpit.helpers;

/**
 * The colours of the current tournament, shared by every screen. They hold the defaults below
 * until the tournament has loaded.
 */
public class MyConstants {

    public static int primaryColor = 0xFF1565C0;
    public static int accentColor = 0xFFFF8F00;
    public static int textColor = 0xFF212121;

    public static void setPrimaryColor(int color) {
        primaryColor = color;
    }

    public static void setAccentColor(int color) {
        accentColor = color;
    }

    public static void setTextColor(int color) {
        textColor = color;
    }
}
