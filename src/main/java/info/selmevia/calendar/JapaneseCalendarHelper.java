package info.selmevia.calendar;

import java.util.Calendar;

/** Japanese calendar texts: era years (Meiji .. Reiwa), old month names, and the old (lunar) calendar of a day. */
public class JapaneseCalendarHelper {
    private static final String[] ERA_NAMES = {"明治", "大正", "昭和", "平成", "令和"};
    // first day of each era as yyyymmdd; Meiji counted from 1868-01-01
    private static final int[] ERA_STARTS = {18680101, 19120730, 19261225, 19890108, 20190501};
    private static final String[] MONTH_NAMES = {"睦月", "如月", "弥生", "卯月", "皐月", "水無月", "文月", "葉月", "長月",
            "神無月", "霜月", "師走"};

    private final LunarDate lunar;
    public int lunarYear;

    public JapaneseCalendarHelper(Calendar date) {
        lunar = new LunarDate(date);
        lunarYear = lunar.lunarYear;
    }

    /** The six-day label (rokuyo) of the day. */
    public String getSixYukText() {
        return lunar.getSixYukText();
    }

    /** The old-calendar month and day in figures, e.g. 1月5. */
    public String getLunarDay() {
        return lunar.getDayLabel();
    }

    /** Era and year, e.g. 令和6年; 元年 for an era's first year. */
    private static String eraYear(int year, int month1, int day) {
        int date = year * 10000 + month1 * 100 + day, i = ERA_STARTS.length - 1;
        while (i > 0 && date < ERA_STARTS[i]) {
            i--;
        }
        int n = year - ERA_STARTS[i] / 10000 + 1;
        return ERA_NAMES[i] + (n == 1 ? "元" : String.valueOf(n)) + "年";
    }

    /** The era year of a Gregorian year, as at its last day. */
    public static String getYearName(int year) {
        return eraYear(year, 12, 31);
    }

    /** The old Japanese name of a month (1-based) with the day, e.g. 睦月5日. */
    public static String formatMonthDay(int month1, int day) {
        return MONTH_NAMES[month1 - 1] + day + "日";
    }

    /** A date in the Japanese era calendar, e.g. 令和元年5月1日 (month 0-based). */
    public static String formatDate(int year, int month0, int day) {
        return eraYear(year, month0 + 1, day) + (month0 + 1) + "月" + day + "日";
    }
}
