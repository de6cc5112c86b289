/*
 * Robolectric tests, run in the Hong Kong Chinese locale unless noted, check the main screen's
 * month grid and its event marks, the eight-day screen and its sun times, the year view and year
 * screen, the week calendar colours, and the week-start and leap-month rules. setUp clears static
 * state left by earlier tests, saves the settings, installs and selects one calendar, and starts
 * the service before each test. Helpers locate a day's cell by its adapter position, render
 * on-screen cells to bitmaps to look for event colours, and tap cells with real touch events. Some
 * work finishes on other threads, so tests poll while idling the main looper.
 */
package info.selmevia.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rili.kankan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK")
public class CalendarViewsTest {
    private long cal;
    private final Context app = TestApp.app();

    @Before
    public void setUp() {
        // a fresh process: no month, festival or selected-day state left by another test
        CalendarState.selectedDay.calendar = null;
        MiniMonthView.clearCaches();
        LunarCalendarHelper.clearCache();
        // Loaded before the saves below, which need the settings instance.
        AppSettings.getInstance(app);
        AppSettings.save("publicHolidayId", 1);
        cal = TestApp.installCalendar();
        // The only calendar ticked in the calendar choice.
        AppSettings.setSelectedCalendarIds(String.valueOf(cal));
        // Started last, after every setting it may read is in place.
        TestApp.startService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 250 rounds of 20 ms, about 5 s. A final idle runs whatever the last round posted. A
     * timeout does not fail here; the next assertion does.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private static long at(int y, int m, int d, int h) {
        // Converts the 1-based month to Calendar's 0-based one: at(2026, 12, 9, 10) builds
        // createCalendar(9, 11, 2026) and sets 10 o'clock.
        Calendar c = AppUtils.createCalendar(d, m - 1, y);
        c.set(Calendar.HOUR_OF_DAY, h);
        return c.getTimeInMillis();
    }

    /** Grid position of day (1-based month) among the month's own days. */
    private static int pos(MiniMonthView mv, int day) {
        // Skips the neighbouring months' days (current is false), so in a Sunday-first February
        // 2015 day 1 sits at 0. Returns -1 when the day is absent.
        for (int i = 0; i < mv.adapter.getCount(); i++) {
            CalendarDay d = (CalendarDay) mv.adapter.getItem(i);
            if (d.current && d.day == day) return i;
        }
        return -1;
    }

    private static CalendarDayBoxBg box(MiniMonthView mv, int day) {
        // Builds a fresh view from the adapter rather than reading the one on screen, so it works
        // without layout.
        return (CalendarDayBoxBg) mv.adapter.getView(pos(mv, day), null, mv.gridView);
    }

    private static TextView cell(MiniMonthView mv, int day) {
        return (TextView) box(mv, day).getChildAt(0);
    }

    /** Whether the day's cell, as drawn in the grid on screen, shows this colour. */
    private static boolean shows(MiniMonthView mv, int day, int color) {
        // GridView children cover only visible positions, hence the offset by the first visible
        // position.
        View c = mv.gridView.getChildAt(pos(mv, day) - mv.gridView.getFirstVisiblePosition());
        Bitmap b = Bitmap.createBitmap(c.getWidth(), c.getHeight(), Bitmap.Config.ARGB_8888);
        // The cell is drawn into an ARGB bitmap and searched for an exact pixel value, so blended
        // edge pixels never match. Real drawing needs the native graphics mode.
        c.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return java.util.Arrays.stream(px).anyMatch(p -> p == color);
    }

    private static int bg(View v) {
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : -1;
    }

    private static void tap(MiniMonthView mv, int day) {
        GridView g = mv.gridView;
        View c = g.getChildAt(pos(mv, day) - g.getFirstVisiblePosition());
        // Taps the cell's centre with a down and an up 10 ms apart, so the grid's own touch
        // handling picks the day.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static MiniMonthView monthView(MainActivity main, int y, int m) {
        // Shows day 1 of the month, then looks the month view up again after the change has run.
        CalendarState.instance.showDate(AppUtils.createCalendar(1, m - 1, y));
        idle();
        return (MiniMonthView) main.findViewById(R.id.monthView);
    }

    /** The texts of the cells of these days, "|"-joined. */
    private static String labels(MiniMonthView mv, int... days) {
        StringBuilder sb = new StringBuilder();
        for (int d : days) sb.append(cell(mv, d).getText()).append('|');
        return sb.toString();
    }

    private static void select(Spinner s, int position) {
        s.setSelection(position);
        idle();
    }

    private static String rowTexts(ListView list, int... ids) {
        // Each row's texts, each followed by a space, with "|" after every row.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int id : ids) sb.append(((TextView) row.findViewById(id)).getText()).append(' ');
            sb.append('|');
        }
        return sb.toString();
    }

    private static void assertStarted(Intent i, Class<?> c, int day, int month, int year) {
        assertEquals(c.getName(), i.getComponent().getClassName());
        // All three are compared in one string, so a failure shows the full date. The month is
        // compared as the intent carries it.
        assertEquals(day + "/" + month + "/" + year, i.getIntExtra("day", 0) + "/" + i.getIntExtra("month", 0) + "/" + i.getIntExtra("year", 0));
    }

    // Job 1: the main screen's month grid (lunar days, terms, festivals, holidays, today, weekends), its events,
    // month steps and a tapped day
    @Test
    public void monthGrid() {
        Calendar today = Calendar.getInstance();
        int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH) + 1, d = today.get(Calendar.DATE);
        TestApp.insertEvent(cal, "Dentist", at(y, m, d, 10), at(y, m, d, 11), null);
        MainActivity main = TestApp.startMain();
        MiniMonthView mv = (MiniMonthView) main.findViewById(R.id.monthView);
        // Today's box uses the view's todayCircle drawable itself, checked by identity.
        assertSame(mv.todayCircle, box(mv, d).getBackground());
        // The day list below the grid starts with today's event.
        assertEquals("Dentist", CalendarState.instance.listAdapter.getItem(0).getTitle());

        mv = monthView(main, 2024, 2);
        // Each cell reads the day, a newline, then the lunar day, solar term or festival of that
        // date.
        assertEquals("20\n十一|4\n立春|24\n元宵節|9\n除夕|10\n農曆年初一|14\n情人節|", labels(mv, 20, 4, 24, 9, 10, 14));
        // 17 February 2024 is a Saturday and 18 a Sunday, each in its weekend colour.
        assertEquals(ColorUtils.getSaturdayColor(), cell(mv, 17).getCurrentTextColor());
        assertEquals(ColorUtils.getSundayColor(), cell(mv, 18).getCurrentTextColor());
        // a plain day in the theme's text colour
        android.util.TypedValue text = new android.util.TypedValue();
        main.getTheme().resolveAttribute(android.R.attr.textColorPrimary, text, true);
        // 22 February 2024, a Thursday with no festival, uses the theme's primary text colour.
        assertEquals(main.getResources().getColorStateList(text.resourceId, main.getTheme()).getDefaultColor(), cell(mv, 22).getCurrentTextColor());

        main.findViewById(R.id.btnNextMonth).performClick();
        idle();
        // One step forward from February 2024 titles March.
        assertEquals("2024年3月", ((TextView) main.findViewById(R.id.tvMonth)).getText().toString());
        main.findViewById(R.id.btnPrevMonth).performClick();
        main.findViewById(R.id.btnPrevMonth).performClick();
        // Two steps back from March reach January 2024, where 15 is tapped.
        idle();
        mv = (MiniMonthView) main.findViewById(R.id.monthView);
        tap(mv, 15);
        // Calendar months are 0-based, so January shows as 0.
        assertEquals("2024-0-15", CalendarState.selectedDay.calendar.get(Calendar.YEAR) + "-" + CalendarState.selectedDay.calendar.get(Calendar.MONTH)
                + "-" + CalendarState.selectedDay.calendar.get(Calendar.DATE));
        assertEquals(mv.selectedBg.getColor(), bg(box(mv, 15)));
        // a holiday's name without its "not a day off for everyone" marker; no lunar days with "Show lunar dates" off
        assertEquals("26\n聖誕節後第一個周日|", labels(monthView(main, 2026, 12), 26));
        assertEquals(MiniMonthView.highlightColor, bg(box(monthView(main, 2026, 4), 7))); // 清明節補假
        // With the lunar setting off, a plain day shows only its number.
        AppSettings.save("showLunar", false);
        assertEquals("20|", labels(monthView(main, 2026, 11), 20));
    }

    // The grid marks the days with events of the ticked calendars in their colours
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void monthGridEventMarks() {
        // A second calendar, "Work", in pink, is added but never ticked.
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        v.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFFE91E63);
        long work = Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v).getLastPathSegment());
        // Dentist on 9 December is in the ticked calendar; Meeting on 18 December is in Work.
        TestApp.insertEvent(cal, "Dentist", at(2026, 12, 9, 10), at(2026, 12, 9, 11), null);
        TestApp.insertEvent(work, "Meeting", at(2026, 12, 18, 10), at(2026, 12, 18, 11), null);
        v = new ContentValues(); // an all-day event (UTC midnights) seen west of UTC
        v.put(CalendarContract.Events.CALENDAR_ID, cal);
        v.put(CalendarContract.Events.ALL_DAY, 1);
        v.put(CalendarContract.Events.DTSTART, 1798416000000L); // 28 Dec 2026
        v.put(CalendarContract.Events.DTEND, 1798502400000L);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        // The zone changes after the data is written and before the screen loads, and finally
        // restores it for later tests.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            MiniMonthView mv = monthView(TestApp.startMain(), 2026, 12);
            // 0xFF3F51B5 is the mark expected for the ticked calendar's events; the day before
            // shows no mark.
            assertTrue(shows(mv, 9, 0xFF3F51B5));
            assertFalse(shows(mv, 8, 0xFF3F51B5));
            assertFalse(shows(mv, 18, 0xFFE91E63)); // not ticked in the calendar choice
            // The all-day event's UTC midnight falls on the evening of the 27th in New York, yet
            // the 28th is marked and the 27th is not.
            assertTrue(shows(mv, 28, 0xFF3F51B5));
            assertFalse(shows(mv, 27, 0xFF3F51B5));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    // Jobs 4 and 2: the eight-day screen shows today's tile and panel; the location lookup (maps, a network fix)
    // then gives the sun times
    @Test
    public void eightDayScreenAndDayPanel() {
        // Permission and the network provider are set before any screen starts; the main screen is
        // started before the eight-day screen.
        TestApp.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TestApp.startMain();
        EightdayActivity a = Robolectric.buildActivity(EightdayActivity.class).setup().get();
        idle();
        Calendar today = Calendar.getInstance();
        assertEquals(String.valueOf(today.get(Calendar.DATE)), text(a, R.id.tvDay));
        assertEquals(CalendarService.yearMonthFormat.format(today.getTime()), text(a, R.id.tvMonth));
        assertEquals(new LunarDate(today).getLunarDateText(), text(a, R.id.tvMoonPhase));
        assertTrue(text(a, R.id.tvGoodHour).startsWith(app.getString(R.string.good_hour)));
        // No place is saved yet, so the sunrise field asks for one.
        assertEquals(app.getString(R.string.require_location_info), text(a, R.id.tvSunrise));

        a.findViewById(R.id.tvSunrise).performClick();
        // Tapping the sunrise field without a place opens the location lookup dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.lookup_location_title), shadowOf(d).getTitle().toString());
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "com.google.android.maps.MapsActivity";
        // Registers a maps app for ACTION_VIEW in its package, so the dialog's positive button has
        // something to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setPackage(maps.activityInfo.packageName), maps);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + maps.activityInfo.packageName, started.getAction() + " " + started.getPackage());

        // A second lookup dialog stays open until a fix arrives.
        a.findViewById(R.id.tvSunrise).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        Location hk = new Location(LocationManager.NETWORK_PROVIDER);
        hk.setLatitude(22.302);
        hk.setLongitude(114.174);
        hk.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(hk);
        idle();
        // The network fix closes the dialog and its coordinates become AppConfig.latitude and
        // AppConfig.longitude.
        assertFalse(d.isShowing());
        assertEquals("22.302,114.174", AppConfig.latitude + "," + AppConfig.longitude);
        // The next day's panel shows that day's lunar date and the sunset computed for the new
        // place.
        a.findViewById(R.id.btnNext).performClick();
        Calendar next = AppUtils.createCalendar(today.get(Calendar.DATE) + 1, today.get(Calendar.MONTH), today.get(Calendar.YEAR));
        assertEquals(new LunarDate(next).getLunarDateText(), text(a, R.id.tvMoonPhase));
        assertEquals(CalendarService.timeOfDayFormat.format(AppUtils.getSunsetTimes(app, "", next).time.getTime()), text(a, R.id.tvSunset));
    }

    // With a place, the day panel's sun times open the map; the place picked there gives the sun times
    @Test
    public void mapPickedPlaceGivesTheSunTimes() {
        TestApp.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Saved before the screen starts, so the sunrise shown first comes from Hong Kong.
        AppUtils.saveLocation(app, "22.302", "114.174");
        EightdayActivity a = Robolectric.buildActivity(EightdayActivity.class).setup().get();
        idle();
        String before = text(a, R.id.tvSunrise);
        // With a place known, tapping the sunset opens MapActivity for a result instead of the
        // lookup dialog.
        a.findViewById(R.id.tvSunset).performClick();
        ShadowActivity.IntentForResult map = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MapActivity.class.getName(), map.intent.getComponent().getClassName());
        // The picked London coordinates are saved as the place, and today's sunrise for it
        // replaces the Hong Kong one.
        shadowOf(a).receiveResult(map.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("name", "London").putExtra("latitude", 51.5).putExtra("longitude", -0.12));
        assertEquals("51.5,-0.12", AppSettings.s("latitude", "") + "," + AppSettings.s("longitude", ""));
        String after = CalendarService.timeOfDayFormat.format(AppUtils.getSunriseTimes(app, "", Calendar.getInstance()).time.getTime());
        assertEquals(after, text(a, R.id.tvSunrise));
        assertNotEquals(before, after);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Job 3: the main screen's year view: 12 months, feeds and their markers, month summary and its rows, the
    // nine-star grid, year steps; the title names the leap month
    @Test
    public void yearView() throws Exception {
        // Keeps the inserted event's id, to check the intent that opens it.
        long event = TestApp.insertEvent(cal, "Dentist", at(2023, 3, 31, 10), at(2023, 3, 31, 11), null);
        MainActivity main = TestApp.startMain();
        CalendarState.instance.showDate(AppUtils.createCalendar(1, 0, 2023));
        // Navigation item 3 shows the year view.
        main.getSupportActionBar().setSelectedNavigationItem(3);
        idle();
        MiniYearView yv = CalendarState.instance.miniYearView;
        // The year view fills in asynchronously, so the test waits for initialized.
        waitFor(() -> yv.initialized);
        // The title names leap month 2, the leap month of lunar year 2023.
        assertTrue(((TextView) yv.findViewById(R.id.tvYear)).getText().toString().contains(app.getString(R.string.leap_month, 2)));
        MiniMonthView[] months = {yv.miniMonth1, yv.miniMonth2, yv.miniMonth3, yv.miniMonth4, yv.miniMonth5, yv.miniMonth6,
                yv.miniMonth7, yv.miniMonth8, yv.miniMonth9, yv.miniMonth10, yv.miniMonth11, yv.miniMonth12};
        for (int i = 0; i < 12; i++) {
            assertEquals((i + 1) + "/2023", months[i].selectedMonth + "/" + months[i].selectedYear);
            int last = AppUtils.createCalendar(1, i, 2023).getActualMaximum(Calendar.DATE);
            // Each mini month shows its own month of 2023, with its days in consecutive positions:
            // the last day sits days-1 past day 1.
            assertEquals(pos(months[i], 1) + last - 1, pos(months[i], last));
        }
        Spinner feeds = (Spinner) yv.findViewById(R.id.spinnerFestSelect);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < feeds.getCount(); i++) sb.append(((FestEvent) feeds.getItemAtPosition(i)).title).append(',');
        assertEquals(app.getString(R.string.holiday) + "," + app.getString(R.string.year_common_western_fest) + "," + app.getString(R.string.year_chinese_fest)
                + "," + app.getString(R.string.year_solar_term_fest) + "," + app.getString(R.string.stat_holiday_hk) + ",Personal,", sb.toString());
        // Feed 1 colours 25 December, feed 2 colours 29 September, and feed 5, the calendar,
        // colours 31 March with its event colour.
        select(feeds, 1);
        assertEquals(YearActivity.generalFestColor, bg(box(yv.miniMonth12, 25)));
        select(feeds, 2);
        assertEquals(YearActivity.chineseFestColor, bg(box(yv.miniMonth9, 29)));
        select(feeds, 5);
        assertEquals(0xFF3F51B5, bg(box(yv.miniMonth3, 31)));

        tap(yv.miniMonth3, 31);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = (ListView) d.findViewById(R.id.lvMain);
        // Tapping 31 March lists that month's solar terms, festival and event in date order, each
        // as month/day and title.
        assertEquals("3/6 驚蟄 |3/8 婦女節 |3/21 春分 |3/31 Dentist |", rowTexts(rows, R.id.tvEventDate, R.id.tvEventTitle));
        // Row 3, the event, opens it for a result with request code 8 and the event's id.
        rows.performItemClick(null, 3, 3);
        ShadowActivity.IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8, view.requestCode);
        assertEquals(event, view.intent.getLongExtra("eventID", 0));
        rows.performItemClick(null, 0, 0);
        // Row 0, a solar term, opens the lunar date check for 6 March 2023, with the month carried
        // as 3.
        assertStarted(shadowOf(main).getNextStartedActivity(), LunarDateCheckActivity.class, 6, 3, 2023);
        yv.findViewById(R.id.ivYearMore).performClick();
        Intent nine = shadowOf(main).getNextStartedActivity();
        // The more button opens the nine-star screen for the year on view.
        assertEquals(Lunar9SqYearActivity.class.getName() + " 2023", nine.getComponent().getClassName() + " " + nine.getIntExtra("year", 0));

        yv.findViewById(R.id.btnNextYear).performClick();
        // Year steps finish asynchronously, so the test waits for the view's year to change.
        waitFor(() -> yv.year == 2024);
        assertEquals("2024", yv.miniMonth1.selectedYear + "");
        yv.findViewById(R.id.btnPrevYear).performClick();
        waitFor(() -> yv.year == 2023);
        assertEquals(2023, yv.miniMonth12.selectedYear);
    }

    // Year view and year screen show the calendar chosen for the year, not another one ticked only in the calendar choice
    @Test
    public void yearViewShowsTheChosenCalendar() throws Exception {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        // Work has no colour and is ticked alongside the calendar, but only the calendar is saved
        // for the year feeds.
        long work = Long.parseLong(app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v).getLastPathSegment());
        AppSettings.setSelectedCalendarIds(cal + ";" + work);
        AppSettings.save("selectedFestIds", String.valueOf(cal));
        // Refreshed so both calendars are known before the screens start.
        CalendarHelper.refreshCalendars(app);
        MainActivity main = TestApp.startMain();
        main.getSupportActionBar().setSelectedNavigationItem(3);
        MiniYearView yv = CalendarState.instance.miniYearView;
        // Waits until the year view has chosen a calendar, then checks that it chose the saved
        // one.
        waitFor(() -> yv.initialized && yv.selectedEventId != -999);
        assertEquals(cal, yv.selectedEventId);
        YearActivity ya = Robolectric.buildActivity(YearActivity.class).setup().get();
        waitFor(() -> ya.mainMiniYearView.initialized);
        // The year screen's action-bar spinner selects the same calendar.
        assertEquals(cal, ((FestEvent) ((Spinner) ya.getSupportActionBar().getCustomView()).getSelectedItem()).eventId);
    }

    // The month summary dates an all-day event (UTC midnights) by its own day west of UTC too
    @Test
    public void yearSummaryAllDayEvent() throws Exception {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, cal);
        v.put(CalendarContract.Events.TITLE, "Trip");
        v.put(CalendarContract.Events.ALL_DAY, 1);
        v.put(CalendarContract.Events.DTSTART, 1680220800000L); // 31 Mar 2023
        v.put(CalendarContract.Events.DTEND, 1680307200000L);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
        // Makes the calendar the year view's feed, so its event appears in the month summary.
        AppSettings.save("selectedFestIds", String.valueOf(cal));
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            MainActivity main = TestApp.startMain();
            CalendarState.instance.showDate(AppUtils.createCalendar(1, 0, 2023));
            main.getSupportActionBar().setSelectedNavigationItem(3);
            MiniYearView yv = CalendarState.instance.miniYearView;
            // Waits until the view is built and shows the calendar's events, before tapping.
            waitFor(() -> yv.initialized && yv.selectedEventId == cal);
            tap(yv.miniMonth3, 31);
            ListView rows = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvMain);
            // Only "Trip", dated 31 March, although its UTC midnight is the evening of 30 March in
            // New York.
            assertEquals("3/31 Trip |", rowTexts(rows, R.id.tvEventDate, R.id.tvEventTitle));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    // Job 3: the year screen from the main menu: the feed selector fills the drawer, a drawer row opens the day
    @Test
    public void yearScreen() throws Exception {
        MainActivity main = TestApp.startMain();
        shadowOf(main).clickMenuItem(R.id.action_yearly_calendar_card);
        YearActivity ya = Robolectric.buildActivity(YearActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> ya.mainMiniYearView.initialized);
        // Once built, the loading overlay is hidden.
        assertEquals(View.GONE, ya.findViewById(R.id.loadingFrameLayout).getVisibility());
        StringBuilder sb = new StringBuilder();
        for (FestEvent f : ya.festList) sb.append(f.eventId).append(',');
        // Five built-in feeds, with fixed negative ids, come before the calendar's own id.
        assertEquals("-995,-999,-998,-997,-994," + cal + ",", sb.toString());
        Spinner feeds = (Spinner) ya.getSupportActionBar().getCustomView();
        select(feeds, 1);
        // The western feed fills the drawer with its festivals, Christmas among them.
        assertTrue(drawer(ya).contains("聖誕節"));
        select(feeds, 2);
        String chinese = drawer(ya);
        // The drawer's ListView shows every entry of drawerList.
        assertEquals(ya.drawerList.size(), ((ListView) ya.findViewById(R.id.leftDrawer)).getCount());
        for (String f : new String[]{"春節", "元宵節", "清明", "端午節", "七夕", "中秋節", "重陽節", "冬至"}) assertTrue(chinese, chinese.contains(f));
        ((ListView) ya.findViewById(R.id.leftDrawer)).performItemClick(null, 0, 0);
        DayEvent row = ya.drawerList.get(0);
        assertStarted(shadowOf(ya).getNextStartedActivity(), LunarDateCheckActivity.class, row.day, row.month, ya.mainMiniYearView.year);
    }

    private static String drawer(YearActivity ya) {
        StringBuilder sb = new StringBuilder();
        for (DayEvent e : ya.drawerList) sb.append(e.description).append(',');
        return sb.toString();
    }

    // Restored alone after the process died (no service, no main screen): back through the start screen
    @Test
    public void yearScreenWithoutService() {
        // Clears the markers of a running service and main screen, as after the process died.
        CalendarService.running = false;
        Appi.mainActivity = null;
        // Only create() runs; the screen finishes at once and starts StartActivity.
        YearActivity ya = Robolectric.buildActivity(YearActivity.class).create().get();
        assertTrue(ya.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(ya).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 5: each week-calendar colour choice is saved and used by the week notification
    @Test
    public void weekCalendarColours() {
        WeekcalColorActivity a = Robolectric.buildActivity(WeekcalColorActivity.class).setup().get();
        // Choosing a spinner item saves its index at once.
        select((Spinner) a.findViewById(R.id.spinnerNotificationBgColorIndex), 2);
        select((Spinner) a.findViewById(R.id.spinnerSundayColorIndex), 4);
        assertEquals(2, AppSettings.notificationBgColorIndex);
        assertEquals(4, AppSettings.sundayColorIndex);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 10011 is the one whose content view shows the chosen colours; its views are
        // applied to inspect them.
        View v = shadowOf(nm).getNotification(10011).contentView.apply(app, null);
        // The background is entry 2 of the colour array, parsed from its string.
        assertEquals(Color.parseColor(app.getResources().getStringArray(R.array.notificationBgColorArray)[2]), bg(v.findViewById(R.id.notifyLayout)));
        // The first weekday header is Sunday under the default week start, and shows Sunday colour
        // choice 4 as this RGB.
        assertEquals(Color.argb(255, 2, 148, 199), ((TextView) v.findViewById(R.id.txtDW1)).getCurrentTextColor());
    }

    // Rules: a Sunday-first month of four rows, the leap month's first day, a Monday-first month of six rows
    @Test
    public void weekStartRowsAndLeapMonth() {
        MainActivity main = TestApp.startMain();
        MiniMonthView mv = monthView(main, 2015, 2);
        // February 2015 starts on a Sunday and has 28 days, so four full rows and day 1 at
        // position 0.
        assertEquals(28, mv.adapter.getCount());
        assertEquals(0, pos(mv, 1));
        // 22 March 2023 begins the leap second lunar month, and its cell names that month.
        assertEquals("22\n閏二月|", labels(monthView(main, 2023, 3), 22));
        // Week start 1 makes Monday the first column, as the header check below shows; the cached
        // grids are dropped so it takes effect.
        AppSettings.save("weekStartDay", 1);
        MiniMonthView.clearCaches();
        mv = monthView(main, 2024, 9);
        // 1 September 2024 is a Sunday, so Monday-first puts it at position 6 after 26–31 August,
        // and its 30 days fill six rows of 42 cells.
        assertEquals(42, mv.adapter.getCount());
        CalendarDay first = (CalendarDay) mv.adapter.getItem(0);
        assertEquals("26/8", first.day + "/" + first.month);
        assertEquals(6, pos(mv, 1));
        // A Sunday keeps the Sunday colour when it moves to the last column.
        assertEquals(ColorUtils.getSundayColor(), cell(mv, 1).getCurrentTextColor());
        assertEquals(app.getString(R.string.mon), ((TextView) main.findViewById(R.id.txtDW1)).getText().toString());
    }

    // Western festivals are named in the user's language
    @Test
    @Config(qualifiers = "en")
    public void englishFestivalNames() {
        MiniMonthView mv = monthView(TestApp.startMain(), 2024, 2);
        // In English the western festival is translated and a plain day shows no lunar text.
        assertEquals("14\nValentine's Day|20|", labels(mv, 14, 20));
        AppSettings.save("lunarDateEnabled", true); // "Lunar date menu"
        // With the lunar date setting on, lunar days and Chinese festivals appear, in Chinese.
        assertEquals("10\n農曆年初一|20\n十一|", labels(mv, 10, 20));
    }
}
