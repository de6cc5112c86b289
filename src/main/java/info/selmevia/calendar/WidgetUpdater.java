/*
 * Builds one CalendarService.EventItem for every day each loaded event spans, over a window from a
 * week before today's midnight to eight days after it, and replaces CalendarService.events with
 * the whole list in one assignment. Before querying, the calendar list is reloaded and the
 * selected calendar ids are read. start() keeps its context in a static field that stop() clears.
 */
package info.selmevia.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Loads the events of the days the status notification can show (a week either side of today) from
 * the selected calendars into CalendarService.events. Events of the holiday calendars (named in
 * AppSettings.holidayCalendarNames) are marked red and follow AppSettings.holidayCalendarId: -999 all,
 * -998 none, else only that calendar.
 */
public class WidgetUpdater {
    /** The context of the load in progress; stop() releases it. */
    private static Context context;

    public void start(Context parent) {
        // A null parent leaves both the context and CalendarService.events as they were.
        if (parent == null) {
            return;
        }
        context = parent;
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The window starts at local midnight seven days back and ends 15 days later. For example,
        // on the 10th it runs from the 3rd 00:00 to the 18th 00:00.
        start.add(Calendar.DATE, -7);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 15);

        // Called before the selected calendars and CalendarHelper.calendars are read below.
        CalendarHelper.loadCalendars(context, false);
        String[] ids = CalendarHelper.getSelectedCalendars(context).keySet().toArray(new String[0]);
        // One holiday calendar name per line. Each name must equal a calendar's trimmed display
        // name exactly, case included.
        List<String> holidayNames = Arrays.asList(AppSettings.holidayCalendarNames.split("\n"));
        long now = System.currentTimeMillis();
        ArrayList<CalendarService.EventItem> items = new ArrayList<CalendarService.EventItem>();
        for (EventRecord r : CalendarHelper.queryEvents(context.getContentResolver(), context, 0, ids, start, end)) {
            CalendarInfo info = CalendarHelper.calendars.get(String.valueOf(r.calendarId));
            boolean holiday = info != null && info.displayName != null && holidayNames.contains(info.displayName.trim());
            long shown = AppSettings.holidayCalendarId;
            // When shown is -999, all holiday events are kept; -998 drops them all; any other
            // value, e.g. 5, keeps only the holiday events of calendar 5. Events of calendars not
            // named as holiday calendars are never dropped here.
            if (holiday && (shown == -998 || (shown != -999 && shown != r.calendarId))) {
                continue;
            }
            // The Julian days arrive as strings, and the range is inclusive. An event with first
            // 2460000 and last 2460002 yields three items.
            int first = Integer.parseInt(r.startJulianDay);
            int last = Integer.parseInt(r.endJulianDay);
            for (int jd = first; jd <= last; jd++) {
                Calendar day = AppUtils.julianDayToCalendar(jd);
                CalendarService.EventItem item = new CalendarService.EventItem();
                // The key is month/day with no year, padded to two digits: 3 January gives
                // "01/03". Locale.US keeps the digits ASCII.
                item.dateKey = String.format(Locale.US, "%02d/%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
                item.title = r.getDisplayText();
                item.calendarId = r.calendarId;
                item.color = r.color;
                // Set on every day's item of an event spanning more than one Julian day.
                item.isCrossDay = last > first;
                // True only on the event's first day, and so also on the sole item of a one-day
                // event.
                item.isSkipped = jd == first;
                item.isRed = holiday;
                // Compared with the time the load began, so each item of a finished event is gray.
                item.isGray = r.end < now;
                items.add(item);
            }
        }
        // Until this point, readers of CalendarService.events still get the previous list.
        CalendarService.events = items;
    }

    public static void stop() {
        // Only drops the stored context; the loaded events stay in CalendarService.events.
        context = null;
    }
}
