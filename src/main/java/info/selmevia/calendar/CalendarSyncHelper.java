/*
 * Queries every row of CalendarContract.Calendars, turns each into a CalendarInfo with read, and
 * stores them in CalendarHelper.calendars keyed by id text and in calendarsByName keyed by display
 * name. It also records the application context in CalendarHelper.appContext. The string and
 * number helpers turn missing or null columns into "" and 0, so only a missing _ID column stops a
 * row from being read.
 */
package info.selmevia.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

/** Reads the device calendars (CalendarContract.Calendars) into CalendarHelper's store. */
public class CalendarSyncHelper {

    public static void loadCalendars(Context context, ContentResolver cr) {
        // The application context is kept so the store does not hold on to an activity.
        CalendarHelper.appContext = context.getApplicationContext();
        Cursor c = null;
        try {
            // No projection and no selection: all columns of all calendars.
            c = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
            // filled aside and then swapped in, so screens reading the store meanwhile never find it empty
            java.util.Hashtable<String, CalendarInfo> byId = new java.util.Hashtable<String, CalendarInfo>(), byName = new java.util.Hashtable<String, CalendarInfo>();
            // A null cursor leaves both maps empty, and the swap below then empties the store.
            while (c != null && c.moveToNext()) {
                CalendarInfo ci = read(c);
                byId.put(String.valueOf(ci.id), ci);
                // Calendars sharing a display name keep only the last row read in byName, while
                // byId keeps every row.
                byName.put(ci.displayName, ci);
            }
            // New entries go in before stale keys are removed, and an exception before this point
            // leaves the previous store untouched.
            CalendarHelper.calendars.putAll(byId);
            CalendarHelper.calendars.keySet().retainAll(byId.keySet());
            CalendarHelper.calendarsByName.putAll(byName);
            CalendarHelper.calendarsByName.keySet().retainAll(byName.keySet());
        } catch (Exception e) {
            // no calendar permission or provider: the store stays empty
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static CalendarInfo read(Cursor c) {
        CalendarInfo ci = new CalendarInfo();
        // _ID is the one column read with getColumnIndexOrThrow; if it is missing, the exception
        // is caught in loadCalendars.
        ci.id = ci.calendarId = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Calendars._ID));
        ci.name = string(c, CalendarContract.Calendars.NAME);
        ci.displayName = string(c, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        // An empty display name takes CalendarHelper.defaultTitle when that is set.
        if (ci.displayName.length() == 0 && CalendarHelper.defaultTitle != null) {
            ci.displayName = CalendarHelper.defaultTitle;
        }
        ci.accountName = ci.colorAccount = string(c, CalendarContract.Calendars.ACCOUNT_NAME);
        ci.accountType = string(c, CalendarContract.Calendars.ACCOUNT_TYPE);
        ci.ownerAccount = string(c, CalendarContract.Calendars.OWNER_ACCOUNT);
        ci.color = number(c, CalendarContract.Calendars.CALENDAR_COLOR);
        // %X prints an int as unsigned hex, so an opaque colour keeps its alpha byte: 0xFF3F51B5
        // gives "#FF3F51B5".
        ci.colorCode = String.format("#%08X", ci.color);
        ci.colorKey = number(c, CalendarContract.Calendars.CALENDAR_COLOR_KEY);
        ci.accessLevel = number(c, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
        return ci;
    }

    private static String string(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A missing column (index -1) or a null value both read as "".
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }

    private static int number(Cursor c, String column) {
        try {
            // Goes through the text form, so an empty, missing or non-numeric value gives 0, while
            // a signed value such as "-12627531" parses as it is.
            return Integer.parseInt(string(c, column).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
