package info.selmevia.calendar;

import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One occurrence of a device-calendar event (a CalendarContract.Instances row). The screens read
 * the same values under several names; read() fills them all:
 * id = eventId; begin = startMillis = startTime; end = endTime; dtStart = offsetMillis;
 * dtEnd = endMillis (0 for repeating events, which have a duration); startDay = startJulian =
 * startJulianDay and endDay = endJulian = endJulianDay (Julian day numbers as text);
 * rrule = rRules = rule; location = address; color = displayColor.
 * The year view also uses records for its festivals (festId < 0, label, isLunar, lunarDateCode).
 */
public class EventRecord {
    private static final Pattern ICON = Pattern.compile("\\s*\\[i(\\d+)\\]\\s*$");
    private static final Pattern MARK = Pattern.compile("\\s*\\[(!/C|!|C)\\]\\s*$");

    public long id, eventId, calendarId;
    public String title, description;
    public String location, address;
    public long begin, startMillis, startTime, end, endTime;
    public long dtStart, offsetMillis, dtEnd, endMillis;
    public String startDay, startJulian, startJulianDay, endDay, endJulian, endJulianDay;
    public int allDay, hasAlarm;
    public String rrule, rRules, rule, rDates, exDates, duration, timeZone;
    public int color, displayColor, colorKey;
    public int accessLevel, availability;
    public int maxReminders;
    /** The calendar's allowed reminder methods, e.g. "0,1,2". */
    public String reminderType;
    /** Repeat frequency as the repeat tab's position: 0 daily .. 3 yearly, -1 when not repeating. */
    public int recurrenceIndex = -1;
    /** Icon number saved as "[iN]" at the end of the location, -1 when none. */
    public int eventType = -1;
    public long festId;
    public String label, lunarDateCode;
    public int isLunar;
    /** false while only the list columns were read; ensureLoaded() reads the rest. */
    boolean loaded;

    /** Copies the columns present in the cursor's current row. */
    void read(Cursor c) {
        for (int i = 0; i < c.getColumnCount(); i++) {
            String n = c.getColumnName(i);
            switch (n) {
                case CalendarContract.Instances.EVENT_ID: id = eventId = c.getLong(i); break;
                case CalendarContract.Events.CALENDAR_ID: calendarId = c.getLong(i); break;
                case CalendarContract.Events.TITLE: title = c.getString(i); break;
                case CalendarContract.Events.DESCRIPTION: description = c.getString(i); break;
                case CalendarContract.Events.EVENT_LOCATION: setLocation(c.getString(i)); break;
                case CalendarContract.Instances.BEGIN: begin = startMillis = startTime = c.getLong(i); break;
                case CalendarContract.Instances.END: end = endTime = c.getLong(i); break;
                case CalendarContract.Events.DTSTART: dtStart = offsetMillis = c.getLong(i); break;
                case CalendarContract.Events.DTEND: dtEnd = endMillis = c.getLong(i); break;
                case CalendarContract.Instances.START_DAY: startDay = startJulian = startJulianDay = c.getString(i); break;
                case CalendarContract.Instances.END_DAY: endDay = endJulian = endJulianDay = c.getString(i); break;
                case CalendarContract.Events.ALL_DAY: allDay = c.getInt(i); break;
                case CalendarContract.Events.HAS_ALARM: hasAlarm = c.getInt(i); break;
                case CalendarContract.Events.RRULE:
                    rrule = rRules = rule = c.getString(i);
                    RecurrenceRule r = new RecurrenceRule();
                    r.parse(rrule);
                    recurrenceIndex = rrule != null && rrule.trim().length() > 0 && r.freq >= 4 ? r.freq - 4 : -1;
                    break;
                case CalendarContract.Events.RDATE: rDates = c.getString(i); break;
                case CalendarContract.Events.EXDATE: exDates = c.getString(i); break;
                case CalendarContract.Events.DURATION: duration = c.getString(i); break;
                case CalendarContract.Events.EVENT_TIMEZONE: timeZone = c.getString(i); break;
                case CalendarContract.Events.DISPLAY_COLOR: color = displayColor = c.getInt(i); break;
                case CalendarContract.Events.EVENT_COLOR_KEY: colorKey = parseInt(c.getString(i)); break;
                case CalendarContract.Events.ACCESS_LEVEL: accessLevel = c.getInt(i); break;
                case CalendarContract.Events.AVAILABILITY: availability = c.getInt(i); break;
                case CalendarContract.Calendars.MAX_REMINDERS: maxReminders = c.getInt(i); break;
                case CalendarContract.Calendars.ALLOWED_REMINDERS: reminderType = c.getString(i); break;
                default: break;
            }
        }
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // The add screen appends the icon as "\n[iN]" to the location; it is kept apart here.
    private void setLocation(String text) {
        location = text == null ? "" : text;
        Matcher m = ICON.matcher(location);
        if (m.find()) {
            eventType = Integer.parseInt(m.group(1));
            location = location.substring(0, m.start());
        }
        address = location;
    }

    /** Reads the columns the range lists leave out (description, duration, times, ...). */
    public void ensureLoaded() {
        if (loaded) {
            return;
        }
        EventRecord full = CalendarHelper.loadEvent(null, null, id, Integer.parseInt(startDay), Integer.parseInt(startDay));
        if (full != null) {
            description = full.description;
            duration = full.duration;
            dtStart = offsetMillis = full.dtStart;
            dtEnd = endMillis = full.dtEnd;
            rDates = full.rDates;
            exDates = full.exDates;
            timeZone = full.timeZone;
            accessLevel = full.accessLevel;
            availability = full.availability;
            maxReminders = full.maxReminders;
            reminderType = full.reminderType;
            colorKey = full.colorKey;
            loaded = true;
        }
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    /** The title without the important / cancelled mark (" [!]", " [C]", " [!/C]"). */
    public String getDisplayText() {
        return MARK.matcher(getTitle()).replaceFirst("");
    }

    public int getColorId() {
        return color;
    }

    public int getIconId() {
        return eventType;
    }

    public boolean isAllDay() {
        return allDay == 1;
    }

    public boolean isRecurring() {
        return (rrule != null && rrule.trim().length() > 0) || (rDates != null && rDates.trim().length() > 0);
    }

    public boolean isRepeating() {
        return isRecurring();
    }

    public boolean isMultiDay() {
        try {
            return Integer.parseInt(endDay) > Integer.parseInt(startDay);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True when this occurrence began before the given day (month 0-based) and runs into it. */
    public boolean spansDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        long dayStart = c.getTimeInMillis();
        return begin < dayStart && end > dayStart;
    }
}
