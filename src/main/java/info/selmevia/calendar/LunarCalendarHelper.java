package info.selmevia.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/** The holiday sets to choose from, and the loading of the festival and holiday tables of LunarDate. */
public class LunarCalendarHelper {
    /** The year whose tables LunarDate holds; 0 = none. */
    public static int loadedYear;
    /** Public holiday sets by AppSettings.publicHolidayId: 0 none, 1 Hong Kong, 2 Taiwan. */
    public static ArrayList<PublicHoliday> publicHolidays = new ArrayList<>();

    static {
        add(0, "None", "无", "無", "None");
        add(1, "Hong Kong", "香港", "香港", "Hong Kong");
        add(2, "Taiwan", "台湾", "台灣", "Taiwan");
    }

    private static void add(int id, String name, String simplified, String traditional, String alternative) {
        PublicHoliday ph = new PublicHoliday();
        ph.id = id;
        ph.name = name;
        ph.nameSimplified = simplified;
        ph.nameTraditional = traditional;
        ph.nameAlternative = alternative;
        publicHolidays.add(ph);
    }

    /** Drops the loaded tables and the computed festivals and holidays. */
    public static synchronized void clearCache() {
        LunarDate.westFestivals = null;
        LunarDate.festivalData = null;
        LunarDate.holidayTable = null;
        LunarDate.westCache.clear();
        HolidayLoader.finish();
    }

    /** Rebuilds the public holidays of the loaded year (recomputed when force). */
    public static synchronized void reloadHolidays(boolean force) {
        if (force) {
            HolidayLoader.finish();
        }
        LunarDate.holidayTable = LunarDate.getPublicHolidays(loadedYear);
    }

    /** Rebuilds the festivals of the loaded year (recomputed when force). */
    public static synchronized void reloadFestivals(boolean force) {
        if (force) {
            LunarDate.westCache.remove(loadedYear);
        }
        Hashtable<String, String> west = LunarDate.westTable(loadedYear);
        Hashtable<String, String> all = new Hashtable<>(west);
        // lunar festivals take the day over a western one
        Calendar c = HolidayLoader.date(loadedYear, 1, 1);
        while (c.get(Calendar.YEAR) == loadedYear) {
            int m = c.get(Calendar.MONTH), d = c.get(Calendar.DATE);
            String name = new LunarDate(c).getLunarFestival(loadedYear, m, d);
            if (!name.equals("")) {
                all.put((m + 1) + "/" + d, name);
            }
            c.add(Calendar.DATE, 1);
        }
        LunarDate.westFestivals = west;
        LunarDate.festivalData = all;
    }
}
