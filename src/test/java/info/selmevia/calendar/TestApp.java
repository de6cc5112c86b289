package info.selmevia.calendar;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the Robolectric tests: the calendar provider stand-in holding one calendar, the permissions
 *  a user grants, and the running CalendarService that the screens expect. */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Installs the provider stand-in with one writable calendar, grants calendar access; returns the calendar id. */
    public static long installCalendar() {
        CalendarProviderStub.install();
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        v.put(CalendarContract.Calendars.NAME, "Personal");
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3F51B5);
        Uri uri = app().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Inserts an event into the stand-in; returns its id. */
    public static long insertEvent(long calendarId, String title, long start, long end, String rrule) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        if (rrule == null) {
            v.put(CalendarContract.Events.DTEND, end);
        } else {
            v.put(CalendarContract.Events.DURATION, "P" + ((end - start) / 1000) + "S");
            v.put(CalendarContract.Events.RRULE, rrule);
        }
        v.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
        Uri uri = app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Starts CalendarService as the system does (create + start command) and returns it. */
    public static CalendarService startService() {
        return Robolectric.buildService(CalendarService.class).create().startCommand(0, 1).get();
    }

    private static WeatherFeedServer feeds;

    /** Points the weather feeds at the local stand-in server (started once), as start-up fetches them. */
    public static void installFeeds() {
        try {
            if (feeds == null) feeds = new WeatherFeedServer();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        feeds.install();
    }

    /** Starts the main screen as the launcher does, with the billing and weather stand-ins; idles the looper. */
    public static MainActivity startMain() {
        com.android.vending.billing.StandInBillingService.install(app());
        installFeeds();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }
}
