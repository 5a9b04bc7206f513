/*
 * Turns a color code reported for the connected device into one of the theme constants, stores it
 * in MyApplication.color and returns whether the theme changed. getColor parses a hexadecimal
 * string and getColorD takes the number directly; after that both apply the same rules. The device
 * name in MyApplication.bleName comes first: four names force a theme whatever the code, and for
 * unknown codes the name picks the fallback. Theme values and device codes are separate
 * numberings, so a code is never used as a theme directly.
 */
package com.dranoro;

public class ThemeColor {
    public static final int DEFAULT = 0;//黑色
    public static final int GREEN = 1;//绿色
    public static final int PINK = 2;//粉色
    public static final int VIOLET = 3;//紫色
    public static final int BROWN = 4;//棕色
    public static final int LIGHT_PINK = 5;//浅粉色
    public static final int BLUE = 6;//蓝色
    public static final int DEEP_RED = 7;//深红色
    /**
     * There is no theme 8, and DEFAULT is never chosen by either method, so once a device is
     * handled the color never returns to 0 through this class.
     */
    public static final int DEEP_PURPLE = 9;//深紫色
    /**
     * Device codes differ from the theme values above: code 1 gives BROWN, theme 4, and code 6
     * gives PINK, theme 2; only DEEP_RED and DEEP_PURPLE share the same number on both sides.
     */
    private static final int BROWN_CODE = 1;
    private static final int PINK_CODE = 6;
    private static final int VIOLET_CODE = 4;
    private static final int GREEN_CODE = 3;
    private static final int LIGHT_PINK_CODE = 2;
    private static final int BLUE_CODE = 5;
    private static final int DEEP_RED_CODE = 7;
    private static final int DEEP_PURPLE_CODE = 9;

    public static boolean getColor(String code) {
        // Base 16, so "0A" gives 10 and "09" gives 9; text that is not hex, or null, makes
        // parseInt throw NumberFormatException.
        int color = Integer.parseInt(code, 16);
        System.out.println("color=" + color);
        int newColor;
        // bleName must be non-null here; King and Queen map to DEEP_PURPLE and Amour and Jessica
        // to PINK before the code is looked at.
        if (MyApplication.bleName.equals("ZALO-King") || MyApplication.bleName.equals("ZALO-Queen")) {
            newColor = DEEP_PURPLE;
        } else if (MyApplication.bleName.equals("ZALO-Amour") || MyApplication.bleName.equals("ZALO-Jessica")) {
            newColor = PINK;
        } else {
            switch (color) {
                case BROWN_CODE:
                    newColor = BROWN;
                    break;
                case PINK_CODE:
                    newColor = PINK;
                    break;
                case GREEN_CODE:
                    newColor = GREEN;
                    break;
                case VIOLET_CODE:
                    newColor = VIOLET;
                    break;
                case BLUE_CODE:
                    newColor = BLUE;
                    break;
                case LIGHT_PINK_CODE:
                    newColor = LIGHT_PINK;
                    break;
                case DEEP_RED_CODE:
                    newColor = DEEP_RED;
                    break;
                case DEEP_PURPLE_CODE:
                    newColor = DEEP_PURPLE;
                    break;
                // Any code not listed, such as 0, 8 or 10, lands here. Worked: bleName ZALO-Ichigo
                // with code 10 gives GREEN, while a name matched by none of these checks gives
                // LIGHT_PINK.
                default:
                    if (MyApplication.bleName.equals("ZALO-Momoko") || MyApplication.bleName.equals("ZALO-Ichigo") || MyApplication.bleName.equals("ZALO-Baby-star") || MyApplication.bleName.equals("ZALO-Baby-heart")) {
                        newColor = GREEN;
                    } else if (MyApplication.bleName.equals("ZALO-King") || MyApplication.bleName.equals("ZALO-Queen")) {
                        newColor = DEEP_PURPLE;
                    } else if (MyApplication.bleName.equals("ZALO-Amour") || MyApplication.bleName.equals("ZALO-Jessica")) {
                        newColor = PINK;
                    } else {
                        newColor = LIGHT_PINK;
                    }
                    break;
            }
        }
        // Reports a change only: two calls with the same inputs return true the first time if the
        // theme differed, then false, since the first call already stored it.
        if (newColor != MyApplication.color) {
            MyApplication.color = newColor;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same mapping as getColor for a code that is already an int, so getColorD(6) and
     * getColor("6") both choose PINK.
     */
    public static boolean getColorD(int code) {
        int newColor;
        if (MyApplication.bleName.equals("ZALO-King") || MyApplication.bleName.equals("ZALO-Queen")) {
            newColor = DEEP_PURPLE;
        } else if (MyApplication.bleName.equals("ZALO-Amour") || MyApplication.bleName.equals("ZALO-Jessica")) {
            newColor = PINK;
        } else {
            switch (code) {
                case BROWN_CODE:
                    newColor = BROWN;
                    break;
                case PINK_CODE:
                    newColor = PINK;
                    break;
                case GREEN_CODE:
                    newColor = GREEN;
                    break;
                case VIOLET_CODE:
                    newColor = VIOLET;
                    break;
                case BLUE_CODE:
                    newColor = BLUE;
                    break;
                case LIGHT_PINK_CODE:
                    newColor = LIGHT_PINK;
                    break;
                case DEEP_RED_CODE:
                    newColor = DEEP_RED;
                    break;
                case DEEP_PURPLE_CODE:
                    newColor = DEEP_PURPLE;
                    break;
                default:
                    if (MyApplication.bleName.equals("ZALO-Momoko") || MyApplication.bleName.equals("ZALO-Ichigo") || MyApplication.bleName.equals("ZALO-Baby-star") || MyApplication.bleName.equals("ZALO-Baby-heart")) {
                        newColor = GREEN;
                    } else if (MyApplication.bleName.equals("ZALO-King") || MyApplication.bleName.equals("ZALO-Queen")) {
                        newColor = DEEP_PURPLE;
                    } else if (MyApplication.bleName.equals("ZALO-Amour") || MyApplication.bleName.equals("ZALO-Jessica")) {
                        newColor = PINK;
                    } else {
                        newColor = LIGHT_PINK;
                    }
                    break;
            }
        }
        if (newColor != MyApplication.color) {
            MyApplication.color = newColor;
            return true;
        } else {
            return false;
        }
    }

    @interface ColorCode {

    }
}
