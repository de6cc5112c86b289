package info.selmevia.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Public holidays worked out from their rules: fixed dates, lunar dates, Easter, Ching Ming from the
 * solar terms, and each region's rule for a holiday on a rest day.
 * A name starting with "#" is a listed holiday that is not a day off for everyone; a name ending
 * in SUBSTITUTE is the day given for a holiday that fell on a rest day.
 */
public class HolidayLoader {
    static final String SUBSTITUTE = "補假";

    /** Hong Kong statutory holidays keyed "M/D/YYYY" (month 1-based). */
    public static Hashtable<String, Holiday> holidays;

    private static final Hashtable<String, Hashtable<String, String>> publicCache = new Hashtable<>();

    /** Appends the Hong Kong statutory holidays of year, in date order, to list and returns list. */
    public static ArrayList<Holiday> loadHolidays(Context context, ArrayList<Holiday> list, int year) {
        for (Map.Entry<Integer, String> e : hongKong(year, true).entrySet()) {
            list.add(new Holiday(year, e.getKey() / 100, e.getKey() % 100, e.getValue()));
        }
        return list;
    }

    /** The same holidays put into map under "M/D/YYYY"; returns map. */
    public static Hashtable<String, Holiday> loadYear(Context context, Hashtable<String, Holiday> map, int year) {
        for (Holiday h : loadHolidays(context, new ArrayList<Holiday>(), year)) {
            map.put(h.month + "/" + h.day + "/" + h.year, h);
        }
        return map;
    }

    /** Ends a (re)load: the public-holiday tables computed so far are dropped and worked out again when next asked for. */
    public static void finish() {
        publicCache.clear();
    }

    /** Public holidays of region (1 Hong Kong, 2 Taiwan) as "M/D" (month 1-based) -> name; null for other ids. */
    public static Hashtable<String, String> getPublicHolidays(int region, int year) {
        String cacheKey = region + "/" + year;
        Hashtable<String, String> table = publicCache.get(cacheKey);
        if (table != null || (region != 1 && region != 2)) {
            return table;
        }
        TreeMap<Integer, String> days;
        if (region == 1) {
            days = hongKong(year, false);
            TreeMap<Integer, String> statutory = hongKong(year, true);
            for (Map.Entry<Integer, String> e : days.entrySet()) {
                if (!statutory.containsKey(e.getKey())) {
                    e.setValue("#" + e.getValue());
                }
            }
        } else {
            days = taiwan(year);
        }
        table = new Hashtable<>();
        for (Map.Entry<Integer, String> e : days.entrySet()) {
            table.put(e.getKey() / 100 + "/" + e.getKey() % 100, e.getValue());
        }
        publicCache.put(cacheKey, table);
        return table;
    }

    /** General holidays, or with statutory the Employment Ordinance holidays (extended 2022-2030). */
    static TreeMap<Integer, String> hongKong(int year, boolean statutory) {
        TreeMap<Integer, String> m = new TreeMap<>();
        put(m, date(year, 1, 1), "一月一日");
        Calendar lny = lunarToSolar(year, 1, 1);
        put(m, lny, "農曆年初一");
        put(m, plus(lny, 1), "農曆年初二");
        put(m, plus(lny, 2), "農曆年初三");
        put(m, solarTerm(year, 6), "清明節");
        Calendar easter = easter(year);
        if (!statutory || year >= 2026) put(m, plus(easter, -2), "耶穌受難節");
        if (!statutory || year >= 2028) put(m, plus(easter, -1), "耶穌受難節翌日");
        if (!statutory || year >= 2024) put(m, plus(easter, 1), "復活節星期一");
        put(m, date(year, 5, 1), "勞動節");
        if (!statutory || year >= 2022) put(m, lunarToSolar(year, 4, 8), "佛誕");
        put(m, lunarToSolar(year, 5, 5), "端午節");
        put(m, date(year, 7, 1), "香港特別行政區成立紀念日");
        put(m, plus(lunarToSolar(year, 8, 15), 1), "中秋節翌日");
        put(m, lunarToSolar(year, 9, 9), "重陽節");
        put(m, date(year, 10, 1), "國慶日");
        // the statutory day is the winter solstice or Christmas, as the employer chooses
        put(m, date(year, 12, 25), statutory ? "聖誕節 (或冬節)" : "聖誕節");
        if (!statutory || year >= 2030) put(m, date(year, 12, 26), "聖誕節後第一個周日");

        // a holiday on a Sunday gives the next day that is not already a holiday
        for (Integer key : new ArrayList<>(m.keySet())) {
            Calendar c = date(year, key / 100, key % 100);
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                do {
                    c.add(Calendar.DATE, 1);
                } while (m.containsKey(key(c)));
                put(m, c, m.get(key) + SUBSTITUTE);
            }
        }
        return m;
    }

    /** Taiwan national holidays, with the 2025 additions. */
    static TreeMap<Integer, String> taiwan(int year) {
        TreeMap<Integer, String> m = new TreeMap<>();
        put(m, date(year, 1, 1), "中華民國開國紀念日");

        // Spring Festival: each of its days on a Saturday or Sunday is made up on the weekdays after it
        Calendar lny = lunarToSolar(year, 1, 1);
        Calendar c = plus(lny, year >= 2025 ? -2 : -1);
        int makeUp = 0;
        while (!c.after(plus(lny, 2))) {
            int offset = (int) Math.round((c.getTimeInMillis() - lny.getTimeInMillis()) / 86400000.0);
            put(m, c, offset == -2 ? "小年夜" : offset == -1 ? "農曆除夕" : "春節");
            if (isWeekend(c)) makeUp++;
            c.add(Calendar.DATE, 1);
        }
        for (; makeUp > 0; c.add(Calendar.DATE, 1)) {
            if (!isWeekend(c)) {
                put(m, c, "春節" + SUBSTITUTE);
                makeUp--;
            }
        }

        TreeMap<Integer, String> other = new TreeMap<>();
        put(other, date(year, 2, 28), "和平紀念日");
        Calendar children = date(year, 4, 4);
        Calendar tombSweeping = solarTerm(year, 6);
        if (key(children) == key(tombSweeping)) {
            // on the same day Children's Day moves to the day before, or the day after on a Thursday
            children = plus(children, children.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY ? 1 : -1);
        }
        put(other, children, "兒童節");
        put(other, tombSweeping, "民族掃墓節");
        put(other, date(year, 5, 1), year >= 2025 ? "勞動節" : "#勞動節");
        put(other, lunarToSolar(year, 5, 5), "端午節");
        put(other, lunarToSolar(year, 8, 15), "中秋節");
        if (year >= 2025) put(other, date(year, 9, 28), "孔子誕辰紀念日");
        put(other, date(year, 10, 10), "國慶日");
        if (year >= 2025) {
            put(other, date(year, 10, 25), "臺灣光復暨金門古寧頭大捷紀念日");
            put(other, date(year, 12, 25), "行憲紀念日");
        }
        // a holiday on a Saturday is also taken the Friday before, one on a Sunday the Monday after
        for (Map.Entry<Integer, String> e : other.entrySet()) {
            put(m, date(year, e.getKey() / 100, e.getKey() % 100), e.getValue());
            if (e.getValue().startsWith("#")) continue;
            Calendar d = date(year, e.getKey() / 100, e.getKey() % 100);
            int dow = d.get(Calendar.DAY_OF_WEEK);
            if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
                put(m, plus(d, dow == Calendar.SATURDAY ? -1 : 1), e.getValue() + SUBSTITUTE);
            }
        }
        return m;
    }

    /** The Gregorian date of lunar month/day (not leap) of the lunar year starting in Gregorian year. */
    static Calendar lunarToSolar(int year, int month, int day) {
        int jdn = LunarConverter.newYear(year) + day - 1;
        for (int m = 1; m < month; m++) {
            jdn += LunarConverter.monthDays(year, m, false)
                    + (LunarConverter.leapMonth(year) == m ? LunarConverter.monthDays(year, m, true) : 0);
        }
        return fromJdn(jdn);
    }

    /** The date of solar term k of year (0 = Minor Cold ... 6 = Clear and Bright ... 23 = Winter Solstice). */
    static Calendar solarTerm(int year, int k) {
        return fromJdn(SolarTermCalc.termDays(year)[k]);
    }

    static Calendar fromJdn(int jdn) {
        int[] ymd = LunarConverter.fromJdn(jdn);
        return date(ymd[0], ymd[1], ymd[2]);
    }

    /** Easter Sunday (Gregorian computus). */
    static Calendar easter(int y) {
        int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7, n = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * n + 114) / 31, day = (h + l - 7 * n + 114) % 31 + 1;
        return date(y, month, day);
    }

    static Calendar date(int year, int month1, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month1 - 1, day);
        return c;
    }

    private static Calendar plus(Calendar c, int days) {
        Calendar r = (Calendar) c.clone();
        r.add(Calendar.DATE, days);
        return r;
    }

    private static boolean isWeekend(Calendar c) {
        int dow = c.get(Calendar.DAY_OF_WEEK);
        return dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
    }

    private static int key(Calendar c) {
        return (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
    }

    /** Adds name for the day unless the day already has a holiday of that year. */
    private static void put(TreeMap<Integer, String> m, Calendar c, String name) {
        if (!m.containsKey(key(c))) {
            m.put(key(c), name);
        }
    }
}
