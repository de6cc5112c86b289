package info.selmevia.calendar;

import java.util.Calendar;

/** Loads the lunar, holiday and festival data of the current year once (again after loadedYear is reset). */
public class DataLoader {
    public static void load() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        if (LunarCalendarHelper.loadedYear != year) {
            LunarDate.loadYear(year);
            LunarCalendarHelper.reloadHolidays(false);
            LunarCalendarHelper.reloadFestivals(false);
        }
    }
}
