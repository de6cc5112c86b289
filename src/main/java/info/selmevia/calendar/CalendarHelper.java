package info.selmevia.calendar;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Device-calendar queries shared by the screens: the calendars (one store, keyed by id, that the
 * screens read as calendars, calendarMap, calendarCache or calendarList; calendarsByName indexes
 * it by display name), the selected calendars, the occurrences of a range and one occurrence.
 * An instance asks the calendar accounts to sync and names calendars that have no name.
 */
public class CalendarHelper {
    public static final Hashtable<String, CalendarInfo> calendars = new Hashtable<String, CalendarInfo>();
    public static final Hashtable<String, CalendarInfo> calendarMap = calendars;
    public static final Hashtable<String, CalendarInfo> calendarCache = calendars;
    public static final Hashtable<String, CalendarInfo> calendarList = calendars;
    public static final Hashtable<String, CalendarInfo> calendarsByName = new Hashtable<String, CalendarInfo>();

    static Context appContext;
    /** Shown for calendars without a display name (set by update()). */
    static String defaultTitle;

    // Columns the range lists need; ensureLoaded() reads the others.
    private static final String[] LIST_COLUMNS = {
            CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE, CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY, CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.HAS_ALARM,
            CalendarContract.Instances.RRULE, CalendarContract.Instances.RDATE,
            CalendarContract.Instances.DISPLAY_COLOR};

    /** Account to sync; null means every calendar account. */
    public String accountName;
    public int titleResId;
    public String cachedTitle;

    /** Requests a sync of the account's calendars and reloads the store. */
    public void load(Context context) {
        reload(context, true);
        for (CalendarInfo ci : new ArrayList<CalendarInfo>(calendars.values())) {
            if (accountName == null || accountName.equals(ci.accountName)) {
                requestSync(ci, true);
            }
        }
        update(context);
    }

    /** Resolves the title (cachedTitle null forces it) and gives it to calendars with no name. */
    public void update(Context context) {
        if (cachedTitle == null && titleResId != 0) {
            cachedTitle = context.getString(titleResId);
        }
        defaultTitle = cachedTitle;
        for (CalendarInfo ci : calendars.values()) {
            if ((ci.displayName == null || ci.displayName.length() == 0) && cachedTitle != null) {
                ci.displayName = cachedTitle;
                calendarsByName.put(cachedTitle, ci);
            }
        }
    }

    private static void requestSync(CalendarInfo ci, boolean on) {
        if (ci.accountName == null || ci.accountName.length() == 0
                || CalendarContract.ACCOUNT_TYPE_LOCAL.equals(ci.accountType)) {
            return;
        }
        Account account = new Account(ci.accountName, ci.accountType);
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, on);
        if (on) {
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras);
        }
    }

    /** Turns automatic sync of every calendar account on or off (on also syncs now). */
    public static void setCalendarSync(Context context, boolean on) {
        reload(context, false);
        for (CalendarInfo ci : new ArrayList<CalendarInfo>(calendars.values())) {
            requestSync(ci, on);
        }
    }

    /** Loads the calendars when forced or when none are loaded. */
    public static void reload(Context context, boolean force) {
        if (context != null && (force || calendars.isEmpty())) {
            CalendarSyncHelper.loadCalendars(context, context.getContentResolver());
        }
    }

    public static void loadCalendars(Context context, boolean force) {
        reload(context, force);
    }

    public static void reloadCalendarCache(Context context, boolean force) {
        reload(context, force);
    }

    public static void refillCache(Context context, boolean force) {
        reload(context, force);
    }

    public static void refreshCalendars(Context context) {
        reload(context, true);
    }

    public static void clearCache() {
        calendars.clear();
        calendarsByName.clear();
    }

    /** Loads the calendars if this one is not known yet. */
    public static void ensureCalendar(long calendarId) {
        if (!calendars.containsKey(String.valueOf(calendarId))) {
            reload(appContext, true);
        }
    }

    public static void addCalendar(Context context, long calendarId) {
        appContext = context.getApplicationContext();
        ensureCalendar(calendarId);
    }

    public static CalendarInfo getCalendarInfo(long calendarId) {
        ensureCalendar(calendarId);
        return calendars.get(String.valueOf(calendarId));
    }

    public static CalendarInfo getCalendar(long calendarId) {
        return getCalendarInfo(calendarId);
    }

    /** Events can be written in calendars where the user is at least a contributor. */
    public static boolean isWritable(long calendarId) {
        CalendarInfo ci = getCalendarInfo(calendarId);
        return ci != null && ci.accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
    }

    public static boolean isSyncedCalendar(long calendarId) {
        return isWritable(calendarId);
    }

    /** The calendars chosen for display, keyed by id (as stored by AppSettings). */
    public static Hashtable<String, Boolean> getSelectedCalendars(Context context) {
        Hashtable<String, Boolean> result = new Hashtable<String, Boolean>();
        String ids = AppSettings.getInstance(context).getSelectedCalendarIds();
        if (ids != null) {
            for (String id : ids.split(";")) {
                if (id.trim().length() > 0) {
                    result.put(id.trim(), true);
                }
            }
        }
        return result;
    }

    public static Hashtable<String, Boolean> getEnabledIds(Context context) {
        return getSelectedCalendars(context);
    }

    public static Hashtable<String, Boolean> getSelectedCalendarHash(Context context) {
        return getSelectedCalendars(context);
    }

    /** On the first start every calendar is shown, unless a choice was already stored. */
    public static void onFirstLaunch(Context context) {
        reload(context, true);
        if (getSelectedCalendars(context).isEmpty() && !calendars.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (Enumeration<String> e = calendars.keys(); e.hasMoreElements(); ) {
                ids.append(ids.length() > 0 ? ";" : "").append(e.nextElement());
            }
            AppSettings.getInstance(context);
            AppSettings.setSelectedCalendarIds(ids.toString());
            if (CalendarState.instance != null && CalendarState.instance.getView() != null) {
                CalendarState.instance.refresh(context); // the calendar was drawn before: show their events
            }
        }
    }

    /**
     * The occurrence of the event within the given Julian days (the first one), with every
     * column read, or null.
     */
    public static EventRecord loadEvent(ContentResolver cr, Context context, long eventId, int startJulianDay,
                                        int endJulianDay) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (cr == null) {
            cr = appContext.getContentResolver();
        }
        Uri.Builder b = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(b, startJulianDay);
        ContentUris.appendId(b, endJulianDay);
        ArrayList<EventRecord> list = query(cr, b.build(), null, CalendarContract.Instances.EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)});
        if (list.isEmpty()) {
            return null;
        }
        list.get(0).loaded = true;
        return list.get(0);
    }

    public static EventRecord findEventRecord(ContentResolver cr, Context context, long eventId, int startJulianDay,
                                              int endJulianDay) {
        return loadEvent(cr, context, eventId, startJulianDay, endJulianDay);
    }

    /**
     * Occurrences from start to end, sorted by start: of the calendars in calendarIds when it is
     * given, else of the calendar calendarId.
     */
    public static ArrayList<EventRecord> queryEvents(ContentResolver cr, Context context, int calendarId,
                                                     String[] calendarIds, Calendar start, Calendar end) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        ArrayList<String> ids = new ArrayList<String>();
        if (calendarIds != null) {
            for (String id : calendarIds) {
                if (id != null && id.trim().matches("-?\\d+")) {
                    ids.add(id.trim());
                }
            }
        } else {
            ids.add(String.valueOf(calendarId));
        }
        if (ids.isEmpty()) {
            return new ArrayList<EventRecord>();
        }
        StringBuilder where = new StringBuilder(CalendarContract.Instances.CALENDAR_ID + " IN (");
        for (int i = 0; i < ids.size(); i++) {
            where.append(i == 0 ? "?" : ",?");
        }
        // only the days of the range: the provider also gives events that just touch its ends (all-day ones at UTC midnight)
        where.append(") AND " + CalendarContract.Instances.START_DAY + "<=? AND " + CalendarContract.Instances.END_DAY + ">=?");
        Calendar last = (Calendar) end.clone();
        last.add(Calendar.MILLISECOND, -1);
        ids.add(String.valueOf(AppUtils.toJulianDay(last.get(Calendar.DATE), last.get(Calendar.MONTH), last.get(Calendar.YEAR))));
        ids.add(String.valueOf(AppUtils.toJulianDay(start.get(Calendar.DATE), start.get(Calendar.MONTH), start.get(Calendar.YEAR))));
        Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(b, start.getTimeInMillis());
        ContentUris.appendId(b, end.getTimeInMillis());
        return query(cr, b.build(), LIST_COLUMNS, where.toString(), ids.toArray(new String[0]));
    }

    private static ArrayList<EventRecord> query(ContentResolver cr, Uri uri, String[] projection, String where,
                                                String[] args) {
        ArrayList<EventRecord> result = new ArrayList<EventRecord>();
        Cursor c = null;
        try {
            c = cr.query(uri, projection, where, args, CalendarContract.Instances.BEGIN + " ASC");
            while (c != null && c.moveToNext()) {
                EventRecord r = new EventRecord();
                r.read(c);
                result.add(r);
            }
        } catch (Exception e) {
            // no calendar permission or provider
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
}
