package info.selmevia.calendar;

import java.util.Calendar;
import java.util.Hashtable;

/** Lunar date texts of single days for the weather pages, cached by date. */
public class LunarCalendar {
    private static final Hashtable<String, DayCacheEntry> cache = new Hashtable<>();

    /** The lunar month and day of day, month (0-based), year, in entry.text. */
    public static DayCacheEntry getLunarDate(int day, int month, int year) {
        String key = year + "/" + (month + 1) + "/" + day;
        DayCacheEntry entry = cache.get(key);
        if (entry == null) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month, day);
            entry = new DayCacheEntry();
            entry.text = new LunarDate(c).getLunarDateString();
            cache.put(key, entry);
        }
        return entry;
    }

    public static void clearCache() {
        cache.clear();
    }
}
