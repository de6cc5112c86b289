/*
 * Robolectric tests drive whole screens against a calendar that TestApp installs before each test.
 * That calendar gets a "Dentist" event starting at the test's creation time and is saved as the
 * only selected calendar. The tests cover unticking that calendar, which empties the main list;
 * the twelve-month agenda; search with its recent suggestion; quick add from the month widget and
 * from the launcher shortcut; the add-account prompt when no calendar is writable; the map pick;
 * and the video view's start callback. Work that finishes on other threads is awaited by polling
 * while idling the main looper.
 */
package info.selmevia.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarChoiceTest {
    /**
     * Taken once per test instance, so the Dentist event and the quick-add time check share this
     * instant.
     */
    private final long now = System.currentTimeMillis();
    private final ContentResolver resolver = TestApp.app().getContentResolver();
    private long cal;

    @Before
    public void setUp() {
        CalendarHelper.clearCache(); // the static store outlives a test
        // Its id is kept for checking which calendar new events land in.
        cal = TestApp.installCalendar();
        TestApp.insertEvent(cal, "Dentist", now, now + 3600000L, null);
        AppSettings.getInstance(TestApp.app());
        AppSettings.setSelectedCalendarIds(String.valueOf(cal)); // shown, as chosen on an earlier start
    }

    /**
     * Runs every task queued on the main looper up to now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (work handed to other threads), at most about 2 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 20 ms. A timeout ends quietly, so the assertion after the call is
        // what fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static int count(Activity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    /**
     * Queries the recent-suggestions provider's standard query path with the typed text as the
     * selection argument. Returns the first row's text, or null when nothing matches.
     */
    private String suggestion(String typed) {
        Uri uri = Uri.parse("content://" + GCalendarSearchRecentSuggestionsProvider.authority + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        try (Cursor c = resolver.query(uri, null, null, new String[]{typed}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) : null;
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chooseCalendarsChangesMonthView() throws Exception {
        // The service starts before the main screen, so its event list already holds the Dentist
        // event.
        TestApp.startService();
        MainActivity main = TestApp.startMain();
        assertEquals(1, count(main, R.id.lvEvents));
        shadowOf(main).clickMenuItem(R.id.action_sync_calendar);
        // Kept so that receiveResult below can answer this very request.
        Intent open = shadowOf(main).getNextStartedActivity();
        GCalendarSelectActivity select = Robolectric.buildActivity(GCalendarSelectActivity.class, open).setup().get();
        ListView list = (ListView) select.findViewById(R.id.lvGCal);
        // Row 0 is built straight from the adapter, without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        CheckBox box = (CheckBox) row.findViewById(R.id.cbCalendar);
        assertEquals("Personal", box.getText().toString());
        // The stored colour is shown through AppUtils.toDisplayColor, not as stored.
        assertEquals(AppUtils.toDisplayColor(0xFF3F51B5),
                ((ColorDrawable) row.findViewById(R.id.calendarColor).getBackground()).getColor());
        // Ticked because setUp saved this calendar as selected; the click unticks it.
        assertTrue(box.isChecked());
        box.performClick();
        shadowOf(select).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // With no calendar ticked, the saved selection is the empty string.
        assertEquals("", AppSettings.getInstance(main).getSelectedCalendarIds());
        // Delivers the save result to the main screen as if the chooser had returned.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        await(() -> count(main, R.id.lvEvents) == 0); // the refresh broadcast comes from an executor
        assertEquals(0, count(main, R.id.lvEvents));
    }

    @Test
    public void monthlyAgendaShowsTwelveMonthsFromSixBack() {
        Calendar back = Calendar.getInstance();
        back.add(Calendar.MONTH, -6);
        // Adds an hour-long event six months back, so the agenda's first month has content.
        TestApp.insertEvent(cal, "Checkup", back.getTimeInMillis(), back.getTimeInMillis() + 3600000L, null);
        MonthlyAgendaListActivity agenda = Robolectric.buildActivity(MonthlyAgendaListActivity.class).setup().get();
        ListView list = (ListView) agenda.findViewById(R.id.lvMonthagenda);
        // Twelve months: row 0 is six months back, row 6 the current month (with Dentist), and row
        // 11 five months ahead, which has no events.
        assertEquals(12, list.getAdapter().getCount());
        // Only the end is checked, so any text before the title does not matter.
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.tvEvents).endsWith("Checkup"));
        assertTrue(text(list.getAdapter().getView(6, null, list), R.id.tvEvents).endsWith("Dentist"));
        assertEquals(agenda.getString(R.string.no_events), text(list.getAdapter().getView(11, null, list), R.id.tvEvents));
    }

    @Test
    public void searchListsMatchesAndKeepsSuggestion() throws Exception {
        TestApp.startService();
        MainActivity main = TestApp.startMain();
        // Submitting the query makes the main screen start the search intent read next.
        main.searchView.setQuery("dent", true);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        ListView found = (ListView) Robolectric.buildActivity(SearchActivity.class, search).setup().get()
                .findViewById(R.id.lvEvents);
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(found.getAdapter().getItem(0).toString().endsWith("Dentist"));
        await(() -> suggestion("de") != null); // written on a background thread
        // The typed prefix "de" finds the saved query "dent".
        assertEquals("dent", suggestion("de"));
        // The same intent is reused with a query no event matches, to check the empty view.
        search.putExtra(SearchManager.QUERY, "plumber");
        SearchActivity none = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        assertEquals(0, count(none, R.id.lvEvents));
        assertEquals(View.VISIBLE, none.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void quickAddFromWidgetAndShortcut() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(TestApp.app());
        // Places a month widget and lays out its views, so the add button can be clicked.
        int id = shadowOf(widgets).createWidget(MonthWidget.class, R.layout.widget_month);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.btnAdd).performClick();
        // The widget starts the activity from the application, so it is read from the
        // application's shadow.
        Intent fromWidget = shadowOf(TestApp.app()).getNextStartedActivity();
        Activity host = Robolectric.buildActivity(MonthWidgetQuickAddActivity.class, fromWidget).setup().get();
        // Lets the host post and show its quick-add dialog.
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etTitle)).setText("Call mum");
        // Saving the title inserts the event and finishes the host.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(host.isFinishing());
        try (Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, null, "title=?", new String[]{"Call mum"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(cal, c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.CALENDAR_ID)));
            long start = c.getLong(c.getColumnIndexOrThrow(CalendarContract.Events.DTSTART));
            // The new event starts between the test's creation time and now, i.e. at the moment of
            // adding.
            assertTrue(start >= now && start <= System.currentTimeMillis());
        }
        // the launcher shortcut the main screen publishes opens the same dialog
        TestApp.startService();
        MainActivity main = TestApp.startMain();
        // The first dynamic shortcut that the started main screen has published.
        Intent shortcut = main.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        ShortcutAddEventActivity add = Robolectric.buildActivity(ShortcutAddEventActivity.class, shortcut).setup().get();
        idle();
        assertNotNull(add.getSupportFragmentManager().findFragmentByTag("addquick_dialog"));
    }

    @Test
    public void noCalendarOffersToAddAccount() {
        ContentValues readOnly = new ContentValues(); // the only calendar takes no events
        readOnly.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
        // With no selection, the update applies to every calendar row, here only the installed
        // one.
        resolver.update(CalendarContract.Calendars.CONTENT_URI, readOnly, null, null);
        // Dropped so the new access level is read when the activity starts.
        CalendarHelper.clearCache();
        ShortcutAddEventActivity add = Robolectric.buildActivity(ShortcutAddEventActivity.class,
                ShortcutAddEventActivity.createIntent(TestApp.app())).setup().get();
        // This prompt is the framework AlertDialog, unlike the quick-add dialog from the support
        // library.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.no_syncable_calendars), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming opens the system screen for adding an account and finishes the activity.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(add).getNextStartedActivity().getAction());
        assertTrue(add.isFinishing());
    }

    @Test
    public void mapPickReturnsPlace() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The map screen asks for location permission with request code 11 as soon as it is
        // created.
        assertEquals(11, shadowOf(map).getLastRequestedPermission().requestCode);
        TestApp.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The test grants the permission and delivers the result itself.
        map.onRequestPermissionsResult(11, MainActivity.locationPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Play services would now hand over the map; then the first network fix becomes the place
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Hands the activity the map built by MapStandIn.create().
        map.onMapReady(MapStandIn.create());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.28);
        fix.setLongitude(114.16);
        // Delivered through the enabled network provider; idle() then runs the update posted to
        // the main thread.
        shadowOf(locations).simulateLocation(fix);
        idle();
        shadowOf(map).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent place = shadowOf(map).getResultIntent();
        assertEquals(22.28, place.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(114.16, place.getDoubleExtra("longitude", 0), 1e-9);
        // The place's name is the latitude and longitude joined by a space.
        assertEquals("22.28 114.16", place.getStringExtra("name"));
    }

    @Test
    public void videoViewReportsPlaybackStart() {
        // An array, so the lambda can record the call.
        final boolean[] started = {false};
        VoiceVideoView video = new VoiceVideoView(TestApp.app());
        video.setPlaybackListener(() -> started[0] = true);
        video.start();
        // The listener has been called by the time start() returns.
        assertTrue(started[0]);
    }
}
