// Stands in for the device calendar provider (CalendarContract, authority "com.android.calendar"),
// which Robolectric lacks: Calendars, Events, Reminders, Colors on SQLite, Instances expanded from
// Events (DTSTART + DTEND or DURATION, RRULE with FREQ/INTERVAL/COUNT/UNTIL/BYDAY, RDATE, EXDATE).
package info.selmevia.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProviderStub extends ContentProvider {
    private static final UriMatcher M = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"Calendars", "Events", "Reminders", "Colors"};
    private static final int WHEN = 8, BY_DAY = 9;
    static {
        for (int i = 0; i < TABLES.length; i++) {
            String p = TABLES[i].toLowerCase(Locale.ROOT);
            M.addURI(CalendarContract.AUTHORITY, p, i * 2);
            M.addURI(CalendarContract.AUTHORITY, p + "/#", i * 2 + 1);
        }
        // Only the when and whenbyday instance paths are matched; the platform also serves
        // instances/search and instances/groupbyday, which throw here as unknown URIs.
        M.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", WHEN);
        M.addURI(CalendarContract.AUTHORITY, "instances/whenbyday/#/#", BY_DAY);
    }
    private static final String JOIN = "SELECT Events._id AS event_id, Events.*, account_name, account_type, ownerAccount,"
            + " calendar_displayName, calendar_color, calendar_access_level, visible, sync_events, maxReminders,"
            + " allowedReminders, IFNULL(eventColor, calendar_color) AS displayColor"
            + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id";

    private SQLiteDatabase db;
    private long seq;

    /** Registers the stand-in with Robolectric's ContentResolver and returns it. */
    public static CalendarProviderStub install() {
        return Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " ownerAccount TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                + " calendar_color_index TEXT, calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1,"
                + " sync_events INTEGER DEFAULT 1, calendar_timezone TEXT, maxReminders INTEGER DEFAULT 5,"
                + " allowedReminders TEXT DEFAULT '0,1,2', isPrimary INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0,"
                + " rrule TEXT, rdate TEXT, exdate TEXT, eventTimezone TEXT, eventColor INTEGER, eventColor_index TEXT,"
                + " accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0,"
                + " eventStatus INTEGER, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
        db.execSQL("CREATE TABLE Colors (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                + " color_type INTEGER, color_index TEXT, color INTEGER)");
        db.execSQL("CREATE TABLE Instances AS " + JOIN + " WHERE 0");
        for (String c : new String[]{"begin", "end", "startDay", "endDay", "startMinute", "endMinute"}) {
            db.execSQL("ALTER TABLE Instances ADD COLUMN " + c + " INTEGER");
        }
        return true;
    }

    private static String where(Uri uri, int match, String selection) {
        if (match % 2 == 0) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int m = M.match(uri);
        if (m == WHEN || m == BY_DAY) return queryInstances(uri, m, projection, selection, args, sortOrder);
        if (m < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        // Events rows carry only their own columns here, while the platform's Events query also
        // returns calendar columns such as displayColor and calendar_displayName.
        return db.query(TABLES[m / 2], projection, where(uri, m, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int m = M.match(uri);
        // Any row goes into any table unchecked, while the platform provider lets only sync
        // adapters add calendars and colours and rejects events missing calendar_id, dtstart or
        // eventTimezone.
        if (m < 0 || m % 2 == 1 || m >= 8) throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues v = fixValues(m, values, -1);
        long id = db.insert(TABLES[m / 2], null, v);
        if (m == 4) updateHasAlarm(v.getAsLong(CalendarContract.Reminders.EVENT_ID));
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int m = M.match(uri);
        if (m < 0 || m >= 8) throw new IllegalArgumentException("Unknown URI " + uri);
        int n = db.update(TABLES[m / 2], fixValues(m, values, m == 3 ? ContentUris.parseId(uri) : -1),
                where(uri, m, selection), args);
        notifyChange(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int m = M.match(uri);
        if (m < 0 || m >= 8) throw new IllegalArgumentException("Unknown URI " + uri);
        String w = where(uri, m, selection);
        List<Long> events = new ArrayList<>();
        if (m == 2 || m == 3 || m == 4 || m == 5) {
            Cursor c = db.query(TABLES[m / 2], new String[]{m < 4 ? "_id" : "event_id"}, w, args, null, null, null);
            while (c.moveToNext()) events.add(c.getLong(0));
            c.close();
        }
        int n = db.delete(TABLES[m / 2], w, args);
        for (long e : events) {
            if (m < 4) db.delete("Reminders", "event_id=?", new String[]{String.valueOf(e)});
            else updateHasAlarm(e);
        }
        notifyChange(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets null, while the platform provider returns MIME types for its events,
        // calendars and other tables.
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private void updateHasAlarm(Long eventId) {
        if (eventId == null) return;
        db.execSQL("UPDATE Events SET hasAlarm = EXISTS (SELECT 1 FROM Reminders WHERE event_id = Events._id)"
                + " WHERE _id = ?", new Object[]{eventId});
    }

    // An event colour key takes its colour from the Colors rows of the event's calendar account.
    private ContentValues fixValues(int m, ContentValues values, long eventId) {
        ContentValues v = new ContentValues(values);
        if (m / 2 != 1 || !v.containsKey(CalendarContract.Events.EVENT_COLOR_KEY)) return v;
        Long calId = v.getAsLong(CalendarContract.Events.CALENDAR_ID);
        if (calId == null) calId = DatabaseUtils.longForQuery(db,
                "SELECT calendar_id FROM Events WHERE _id=?", new String[]{String.valueOf(eventId)});
        Cursor c = db.rawQuery("SELECT color FROM Colors JOIN Calendars USING (account_name, account_type)"
                + " WHERE Calendars._id=? AND color_type=1 AND color_index=?",
                new String[]{String.valueOf(calId), v.getAsString(CalendarContract.Events.EVENT_COLOR_KEY)});
        if (c.moveToFirst()) v.put(CalendarContract.Events.EVENT_COLOR, c.getInt(0));
        c.close();
        return v;
    }

    private Cursor queryInstances(Uri uri, int m, String[] projection, String selection, String[] args, String sort) {
        List<String> seg = uri.getPathSegments();
        long a = Long.parseLong(seg.get(2)), b = Long.parseLong(seg.get(3));
        // By day: expand over the whole days (with a day of margin for time zones), filter on days below.
        long from = m == WHEN ? a : (a - 2440588L - 1) * 86400000L, to = m == WHEN ? b : (b - 2440588L + 2) * 86400000L;
        db.delete("Instances", null, null);
        Cursor c = db.rawQuery(JOIN + " WHERE deleted=0", null);
        ContentValues row = new ContentValues();
        while (c.moveToNext()) {
            row.clear();
            DatabaseUtils.cursorRowToContentValues(c, row);
            boolean allDay = "1".equals(row.getAsString("allDay"));
            TimeZone tz = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
            long start = c.getLong(c.getColumnIndexOrThrow("dtstart"));
            long len = parseDuration(row.getAsString("duration"));
            if (len < 0) len = Math.max(0, c.getLong(c.getColumnIndexOrThrow("dtend")) - start);
            for (long begin : occurrences(row, start, from - len, to, tz)) {
                ContentValues v = new ContentValues(row);
                v.put("_id", ++seq);
                v.put("begin", begin);
                v.put("end", begin + len);
                v.put("startDay", julianDay(begin, tz));
                v.put("endDay", julianDay(len > 0 ? begin + len - (allDay ? 1 : 0) : begin, tz));
                v.put("startMinute", minuteOfDay(begin, tz));
                v.put("endMinute", minuteOfDay(begin + len, tz));
                db.insert("Instances", null, v);
            }
        }
        c.close();
        String range = m == WHEN ? "begin<=" + b + " AND end>=" + a : "startDay<=" + b + " AND endDay>=" + a;
        return db.query("Instances", projection, selection == null ? range : range + " AND (" + selection + ")",
                args, null, null, sort == null ? "begin ASC" : sort);
    }

    static long julianDay(long millis, TimeZone tz) {
        return Math.floorDiv(millis + tz.getOffset(millis), 86400000L) + 2440588L;
    }

    private static int minuteOfDay(long millis, TimeZone tz) {
        return (int) (Math.floorMod(millis + tz.getOffset(millis), 86400000L) / 60000);
    }

    /** RFC 5545 duration such as "P1D", "PT1H", "P90M", "P3600S"; -1 when empty. */
    static long parseDuration(String d) {
        if (d == null || d.trim().isEmpty()) return -1;
        long total = 0;
        Matcher mt = Pattern.compile("(\\d+)([WDHMS])").matcher(d);
        while (mt.find()) {
            total += Long.parseLong(mt.group(1))
                    * new long[]{1000, 60000, 3600000, 86400000, 604800000}["SMHDW".indexOf(mt.group(2))];
        }
        return d.startsWith("-") ? -total : total;
    }

    // DATE (yyyyMMdd, midnight in tz) or DATE-TIME (yyyyMMddTHHmmss, Z = UTC) values, comma separated.
    private static List<Long> parseDates(String list, TimeZone tz) {
        List<Long> out = new ArrayList<>();
        if (list == null) return out;
        for (String s : list.split(",")) {
            s = s.substring(s.indexOf(':') + 1).trim();
            if (s.isEmpty()) continue;
            try {
                SimpleDateFormat f = new SimpleDateFormat(s.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd", Locale.US);
                f.setTimeZone(s.endsWith("Z") ? TimeZone.getTimeZone("UTC") : tz);
                out.add(f.parse(s).getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    private static List<Long> occurrences(ContentValues ev, long start, long from, long to, TimeZone tz) {
        List<Long> out = new ArrayList<>();
        String rrule = ev.getAsString("rrule");
        List<Long> ex = parseDates(ev.getAsString("exdate"), tz);
        if (rrule == null || rrule.trim().isEmpty()) {
            out.add(start);
        } else {
            String freq = "DAILY", byDay = null;
            int interval = 1, count = -1;
            long until = Long.MAX_VALUE;
            for (String part : rrule.split(";")) {
                String[] kv = part.split("=", 2);
                if (kv.length < 2) continue;
                switch (kv[0].trim().toUpperCase(Locale.ROOT)) {
                    case "FREQ": freq = kv[1].trim(); break;
                    case "INTERVAL": interval = Math.max(1, Integer.parseInt(kv[1].trim())); break;
                    case "COUNT": count = Integer.parseInt(kv[1].trim()); break;
                    case "BYDAY": byDay = kv[1]; break;
                    case "UNTIL":
                        List<Long> u = parseDates(kv[1], tz);
                        // a DATE value includes the whole day
                        if (!u.isEmpty()) until = u.get(0) + (kv[1].trim().length() == 8 ? 86399999L : 0);
                        break;
                }
            }
            int field = freq.equals("WEEKLY") ? Calendar.WEEK_OF_YEAR : freq.equals("MONTHLY") ? Calendar.MONTH
                    : freq.equals("YEARLY") ? Calendar.YEAR : Calendar.DAY_OF_YEAR;
            Calendar base = Calendar.getInstance(tz);
            base.setTimeInMillis(start);
            int n = 0;
            for (int k = 0; k < 100000 && n != count; k++) {
                Calendar c = (Calendar) base.clone();
                c.add(field, k * interval);
                List<Long> set = new ArrayList<>();
                // BYDAY counts only with FREQ=WEEKLY; other rules ignore it, and BYMONTHDAY,
                // BYMONTH and WKST are never read, unlike the platform's recurrence expansion.
                if (field == Calendar.WEEK_OF_YEAR && byDay != null) {
                    // the days of this week listed in BYDAY, from the start's weekday on
                    for (int d = 0; d < 7; d++) {
                        Calendar w = (Calendar) c.clone();
                        w.add(Calendar.DAY_OF_YEAR, d);
                        String code = "SUMOTUWETHFRSA".substring((w.get(Calendar.DAY_OF_WEEK) - 1) * 2,
                                w.get(Calendar.DAY_OF_WEEK) * 2);
                        if (byDay.contains(code)) set.add(w.getTimeInMillis());
                    }
                } else {
                    set.add(c.getTimeInMillis());
                }
                boolean past = false;
                for (long t : set) {
                    if (t > until || t > to || n == count) { past = true; break; }
                    n++;
                    if (t >= from) out.add(t);
                }
                if (past) break;
            }
        }
        for (long t : parseDates(ev.getAsString("rdate"), tz)) if (t >= from && t <= to) out.add(t);
        out.removeAll(ex);
        return out;
    }
}
