package info.selmevia.calendar;

/** Count of pending refreshes and the refresh-now flag CalendarService.resetWidgetFlags raises for them. */
public class AppWidgetSupport {
    public static int REFRESH_FLAG = 0;
    public static boolean FLAG_REFRESH_ACTION_REFRESH_NOW = false;
}
