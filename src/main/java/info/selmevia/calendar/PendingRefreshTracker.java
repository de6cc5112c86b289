package info.selmevia.calendar;

/** Count of pending refreshes and the flag CalendarService.resetWidgetFlags raises for them. */
public class PendingRefreshTracker {
    public static int REFRESH_FLAG = 0;
    public static boolean FLAG_REFRESH_ACTION_REFRESH = false;
}
