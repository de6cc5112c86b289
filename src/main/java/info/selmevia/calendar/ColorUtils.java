package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import java.util.Calendar;

/** Colours of the month, day and year views (from the current theme) and colour arithmetic. */
public class ColorUtils {
    private static int textColor = 0xFF212121, normalColor = 0xFF212121, blankColor = 0xFFBDBDBD;
    private static int sundayColor = 0xFFD32F2F, saturdayColor = 0xFF1976D2, holidayColor = 0xFFD32F2F;
    private static int accentColor = 0xFFFF4081, todayColor = 0xFF3F51B5;
    private static int highlightColor = 0xFFFF6F00, specialColor = 0xFF8E24AA;
    private static int holidayColorA = 0xFFE53935, holidayColorB = 0xFFFB8C00;
    private static int passedColor = 0xFF9E9E9E, futureColor = 0xFF43A047;

    /** Text colours from the theme. */
    public static void initColors(Context context) {
        // blank: a month's own plain days (MiniMonthView), in the full text colour like the days around it
        textColor = normalColor = blankColor = themeColor(context, android.R.attr.textColorPrimary, textColor);
    }

    /** Accent and today colours from the theme. */
    public static void initStyles(Context context) {
        accentColor = themeColor(context, com.rili.kankan.R.attr.colorAccent, accentColor);
        todayColor = themeColor(context, com.rili.kankan.R.attr.colorPrimary, todayColor);
    }

    /** Colours that mark special days; the holiday mark follows the theme's dark/light look. */
    public static void initHighlights(Context context) {
        highlightColor = isDarkTheme(context) ? 0xFFFFB74D : 0xFFFF6F00;
        specialColor = isDarkTheme(context) ? 0xFFCE93D8 : 0xFF8E24AA;
    }

    private static int themeColor(Context context, int attr, int def) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) return def;
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) return tv.data;
        try {
            // with the theme: a colour list that refers to theme attributes is magenta without it
            return context.getResources().getColorStateList(tv.resourceId, context.getTheme()).getDefaultColor();
        } catch (Exception e) {
            return def;
        }
    }

    public static int getTextColor() { return textColor; }
    public static int getNormalColor() { return normalColor; }
    public static int getBlankColor() { return blankColor; }
    public static int getSundayColor() { return sundayColor; }
    public static int getSaturdayColor() { return saturdayColor; }
    public static int getHolidayColor() { return holidayColor; }
    public static int getAccentColor() { return accentColor; }
    public static int getTodayColor() { return todayColor; }
    public static int getHighlightColor() { return highlightColor; }
    public static int getSpecialColor() { return specialColor; }
    public static int getHolidayColorA() { return holidayColorA; }
    public static int getHolidayColorB() { return holidayColorB; }
    public static int getPassedColor() { return passedColor; }
    public static int getFutureColor() { return futureColor; }

    /** The colour with its alpha replaced by alpha (0..255). */
    public static int dimColor(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** The colour with its alpha multiplied by factor. */
    public static int adjustAlpha(int color, double factor) {
        return dimColor(color, (int) Math.round(Color.alpha(color) * factor));
    }

    public static boolean isDarkColor(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) < 128;
    }

    public static boolean isDarkTheme(Context context) {
        return isDarkColor(themeColor(context, android.R.attr.colorBackground, Color.WHITE));
    }

    /** An event / calendar colour as drawn: fully opaque. */
    public static int getColor(int color) {
        return color | 0xFF000000;
    }

    public static int parseBoxColor(int raw) {
        return getColor(raw);
    }

    /** Calendar.SUNDAY or Calendar.MONDAY, from the week start setting. */
    public static int getFirstDayOfWeek() {
        return AppSettings.weekStartDay == 1 ? Calendar.MONDAY : Calendar.SUNDAY;
    }

    /** A calendar colour given as "#rrggbb" / "#aarrggbb" or as a decimal int. */
    public static int parseColor(String code) {
        return code.startsWith("#") ? Color.parseColor(code) : getColor((int) Long.parseLong(code.trim()));
    }
}
