package info.selmevia.calendar;

import android.content.Context;

import com.rili.kankan.R;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * One Gregorian day in the Chinese lunar calendar: its lunar date texts, festivals, solar term and
 * cycle names. The static part holds the festival and holiday tables of the loaded year
 * (LunarCalendarHelper.loadedYear). Texts are in traditional Chinese.
 */
public class LunarDate {
    static final String[] MONTH_NAMES = {"正月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月",
            "冬月", "臘月"};
    static final String[] DAY_NAMES = {"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};
    // Japanese six-day labels (rokuyo), by (lunar month + lunar day) % 6
    private static final String[] SIX_YUK = {"大安", "赤口", "先勝", "友引", "先負", "仏滅"};
    private static final String[] CHINESE_FESTIVALS = {"1/1", "春節", "1/15", "元宵節", "5/5", "端午節", "7/7", "七夕",
            "7/15", "中元節", "8/15", "中秋節", "9/9", "重陽節", "12/8", "臘八節", "12/16", "尾牙"};
    private static final String[] TW_WORSHIP = {"1/4", "接神", "1/9", "天公生", "1/15", "上元節", "2/2", "土地公生",
            "3/3", "玄天上帝誕", "3/23", "媽祖生", "7/15", "中元普渡", "10/15", "下元節", "12/16", "尾牙", "12/24", "送神"};
    private static final String[] WEST_DAYS = {"1/1", "2/14", "3/8", "4/1", "5/1", "6/1", "10/31", "12/24", "12/25"};
    /** Names of WEST_DAYS, then of Easter, Mother's Day, Father's Day and Thanksgiving; from R.array.westFestivalArray
     *  (the user's language) once loadStrings has run. */
    static String[] westNames = {"元旦", "情人節", "婦女節", "愚人節", "勞動節", "兒童節", "萬聖節", "平安夜", "聖誕節",
            "復活節", "母親節", "父親節", "感恩節"};

    /** Lunar festivals and Taiwanese worship days, keyed by lunar "M/D". */
    public static Hashtable<String, String> chineseFestNames = table(CHINESE_FESTIVALS), twWorshipNames = table(TW_WORSHIP);
    /** Western festivals of the loaded year, keyed "M/D" (Gregorian, month 1-based). */
    public static Hashtable<String, String> westFestivals;
    /** Every lunar and western festival of the loaded year, keyed "M/D"; null until a year is loaded. */
    public static Hashtable<String, String> festivalData;
    /** Public holidays of the loaded year in the chosen region, keyed "M/D"; null when there are none. */
    public static Hashtable<String, String> holidayTable;
    static final Hashtable<Integer, Hashtable<String, String>> westCache = new Hashtable<>();
    private static final Hashtable<String, String> LUNAR_FESTIVALS = table(CHINESE_FESTIVALS);

    public int lunarYear;
    private final int year, month0, day, lunarMonth, lunarDay;
    private final boolean leap;
    private String festival = "";
    private int festivalType;

    public LunarDate(Calendar c) {
        year = c.get(Calendar.YEAR);
        month0 = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        int[] l = LunarConverter.toLunar(LunarConverter.jdn(year, month0 + 1, day));
        lunarYear = l[0];
        lunarMonth = l[1];
        lunarDay = l[2];
        leap = l[3] == 1;
    }

    /** Sets up the festival and holiday tables of the current year. */
    public static void init(Context context) {
        loadStrings(context);
        loadYear(Calendar.getInstance().get(Calendar.YEAR));
    }

    /** Takes the western festival names in the user's language; the tables built with other names are dropped. */
    public static void loadStrings(Context context) {
        String[] names = context.getResources().getStringArray(R.array.westFestivalArray);
        synchronized (LunarCalendarHelper.class) { // the lock the festival tables are built under
            if (!java.util.Arrays.equals(names, westNames)) {
                westNames = names;
                westCache.clear();
                festivalData = null;
            }
        }
    }

    /** Makes year the loaded year and builds its tables, unless it is loaded already. */
    public static synchronized void loadYear(int year) {
        if (year != LunarCalendarHelper.loadedYear || festivalData == null) {
            LunarCalendarHelper.loadedYear = year;
            LunarCalendarHelper.reloadHolidays(false);
            LunarCalendarHelper.reloadFestivals(false);
        }
    }

    static Hashtable<String, String> table(String[] pairs) {
        Hashtable<String, String> t = new Hashtable<>();
        for (int i = 0; i < pairs.length; i += 2) {
            t.put(pairs[i], pairs[i + 1]);
        }
        return t;
    }

    /** Western festivals of a Gregorian year, the movable ones included, keyed "M/D". */
    static Hashtable<String, String> westTable(int year) {
        synchronized (LunarCalendarHelper.class) {
            Hashtable<String, String> t = westCache.get(year);
            if (t == null) {
                t = new Hashtable<>();
                for (int i = 0; i < WEST_DAYS.length; i++) {
                    t.put(WEST_DAYS[i], westNames[i]);
                }
                Calendar easter = HolidayLoader.easter(year);
                t.put(easter.get(Calendar.MONTH) + 1 + "/" + easter.get(Calendar.DATE), westNames[9]);
                t.put("5/" + nthWeekday(year, 5, Calendar.SUNDAY, 2), westNames[10]);
                t.put("6/" + nthWeekday(year, 6, Calendar.SUNDAY, 3), westNames[11]);
                t.put("11/" + nthWeekday(year, 11, Calendar.THURSDAY, 4), westNames[12]);
                westCache.put(year, t);
            }
            return t;
        }
    }

    /** Day of month of the n-th given weekday of month1. */
    private static int nthWeekday(int year, int month1, int weekday, int n) {
        Calendar c = HolidayLoader.date(year, month1, 1);
        return 1 + (weekday - c.get(Calendar.DAY_OF_WEEK) + 7) % 7 + 7 * (n - 1);
    }

    /** The leap month of the lunar year, 0 when it has none. */
    public static int getLeapMonth(int year) {
        return LunarConverter.leapMonth(year);
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /** The lunar day text (month name on a month's first day) of month0/day in the loaded year. */
    public static String getLunarDayName(int month0, int day) {
        return new LunarDate(HolidayLoader.date(LunarCalendarHelper.loadedYear, month0 + 1, day)).getLunarDayText();
    }

    /** The festival of month0/day in the loaded year; null when there is none. */
    public static String getFestivalText(int month0, int day) {
        return festivalData == null ? null : festivalData.get((month0 + 1) + "/" + day);
    }

    /** Public holidays of the chosen region (AppSettings.publicHolidayId) in year; null for none. */
    public static Hashtable<String, String> getPublicHolidays(int year) {
        return HolidayLoader.getPublicHolidays(AppSettings.publicHolidayId, year);
    }

    public int getLunarMonth() {
        return lunarMonth;
    }

    public int getLunarDay() {
        return lunarDay;
    }

    private String monthName() {
        return (leap ? "閏" : "") + MONTH_NAMES[lunarMonth - 1];
    }

    /** Lunar month and day, e.g. 閏二月初一. */
    public String getLunarDateString() {
        return monthName() + DAY_NAMES[lunarDay - 1];
    }

    /** Year of the cycle, lunar month and day, e.g. 甲辰年正月初一. */
    public String getLunarDateText() {
        GanzhiYear g = GanzhiProvider.getGanzhi(null, lunarYear);
        return g.stem + g.branch + "年" + getLunarDateString();
    }

    /** The day name, or the month name on a month's first day. */
    public String getLunarDayText() {
        return lunarDay == 1 ? monthName() : DAY_NAMES[lunarDay - 1];
    }

    /** The day name only, e.g. 初一. */
    public String getLunarDayLabel() {
        return DAY_NAMES[lunarDay - 1];
    }

    /** Lunar month and day in figures, Japanese style, e.g. 閏2月15. */
    public String getDayLabel() {
        return (leap ? "閏" : "") + lunarMonth + "月" + lunarDay;
    }

    /** The festival found by the last getFestival, else the lunar day text. */
    public String getSimpleLabel() {
        return festival.equals("") ? getLunarDayText() : festival;
    }

    /** Forgets the festival found by getFestival. */
    public void reset() {
        festival = "";
        festivalType = 0;
    }

    /** Of the last getFestival: 0 none, 1 none but first day of a lunar month, 2 lunar, 3 western festival. */
    public int getFestivalType() {
        return festivalType;
    }

    /** The lunar festival of this day, else its western festival; "" when none. */
    public String getFestival(int year, int month0, int day) {
        festival = getLunarFestival(year, month0, day);
        festivalType = 2;
        if (festival.equals("")) {
            festival = getSolarFestival(month0, day);
            festivalType = 3;
        }
        if (festival.equals("")) {
            festivalType = lunarDay == 1 ? 1 : 0;
        }
        return festival;
    }

    /** The lunar festival of this day (year, month0, day), 除夕 for the year's last day; "" when none. */
    public String getLunarFestival(int year, int month0, int day) {
        if (LunarConverter.jdn(year, month0 + 1, day) + 1 == LunarConverter.newYear(lunarYear + 1)) {
            return "除夕";
        }
        String name = leap ? null : LUNAR_FESTIVALS.get(lunarMonth + "/" + lunarDay);
        return name == null ? "" : name;
    }

    /** The western festival of month0/day in this day's year; "" when none. */
    public String getSolarFestival(int month0, int day) {
        String name = westTable(year).get((month0 + 1) + "/" + day);
        return name == null ? "" : name;
    }

    /** The solar term falling on month0/day of this day's year; "" when none. */
    public String getSolarTerm(int month0, int day) {
        int[] terms = SolarTermCalc.termDays(year);
        int j = LunarConverter.jdn(year, month0 + 1, day);
        for (int k = 0; k < 24; k++) {
            if (terms[k] == j) {
                return SolarTermCalc.NAMES[k];
            }
        }
        return "";
    }

    /** Festival and solar term of the day: one of them, or "festival / term". */
    public String getHolidayText(int year, int month0, int day) {
        String fest = getFestival(year, month0, day);
        String term = getSolarTerm(month0, day);
        if (fest.equals("") || term.contains(fest)) {
            return fest.equals("") ? term : fest;
        }
        return term.equals("") ? fest : fest + " / " + term;
    }

    /** Year, month (from the solar terms) and day of the sixty cycle, e.g. 甲辰年丙寅月甲子日. */
    public String getGanZhi(int year, int month0, int day) {
        int j = LunarConverter.jdn(year, month0 + 1, day);
        return GanzhiProvider.name(GanzhiProvider.yearIndex(j)) + "年" + GanzhiProvider.name(GanzhiProvider.monthIndex(j))
                + "月" + GanzhiProvider.name(GanzhiProvider.dayIndex(j)) + "日";
    }

    /** The Japanese six-day label (rokuyo) of the lunar date. */
    public String getSixYukText() {
        return SIX_YUK[(lunarMonth + lunarDay) % 6];
    }
}
