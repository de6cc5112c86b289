/*
 * Robolectric tests that place each home-screen widget provider through the shadow
 * AppWidgetManager, read the TextViews of the rendered widget view, click its buttons and check
 * the text after the redraw. They also follow the activities those clicks start, such as settings
 * screens, the note editor and the upgrade screen. Before every test, setUp installs a calendar
 * holding one one-hour "Dentist" event at today's noon and selects it in AppSettings, after
 * clearing CalendarHelper's cache. Widgets are driven only through the helpers place, click and
 * started. click idles the main looper after each tap, so the update a tap triggers has landed
 * before the next read.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.rili.kankan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * createWidget registers widgets here, so getAppWidgetIds on this manager later finds the ids
     * that place created.
     */
    private final AppWidgetManager manager = AppWidgetManager.getInstance(TestApp.app());
    /**
     * Captured once per test instance; setUp, the week-title arithmetic and the UTC-day
     * computation all derive their dates from it.
     */
    private final Calendar today = Calendar.getInstance();

    @Before
    public void setUp() {
        // Runs before anything is inserted, so each test reads back only the calendar and events
        // it adds itself.
        CalendarHelper.clearCache();
        long cal = TestApp.installCalendar();
        // createCalendar takes day, month (0-based, as Calendar.MONTH) and year in that order; the
        // hour is then set to 12, so the event spans 12:00 to 13:00 (3,600,000 ms), which the
        // daytime row later shows as "12:00 PM".
        Calendar noon = AppUtils.createCalendar(today.get(Calendar.DATE), today.get(Calendar.MONTH), today.get(Calendar.YEAR));
        noon.set(Calendar.HOUR_OF_DAY, 12);
        TestApp.insertEvent(cal, "Dentist", noon.getTimeInMillis(), noon.getTimeInMillis() + 3600000L, null);
        // The returned instance is not kept; the call only obtains the settings object for the app
        // context before the static setter below runs.
        AppSettings.getInstance(TestApp.app());
        // Stored as a string; the daytime test reads it back as CALENDAR_ID, so its extra all-day
        // events land in this same calendar.
        AppSettings.setSelectedCalendarIds(String.valueOf(cal)); // shown, as chosen on an earlier start
    }

    /**
     * The returned View is kept by callers and read again after clicks, so the tests rely on later
     * updates being applied to this same view rather than to a new one.
     */
    private View place(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(manager).getViewFor(shadowOf(manager).createWidget(provider, layout));
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if it is
        // absent from root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // The tap's work is delivered through the main looper; without idling, the assertion after
        // a click would still see the old text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started() {
        // Pops the activity intent started most recently and not yet taken; each call consumes
        // one, and it gives null when none is left.
        return shadowOf(TestApp.app()).getNextStartedActivity();
    }

    /** The grid's cell highlighted as today, or null. */
    private static View todayCell(View widget) {
        ViewGroup grid = widget.findViewById(R.id.grid);
        // Starts at row 1 because row 0 of the grid is the weekday header, which holds no day
        // cells.
        for (int r = 1; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                // Today's cell is recognised only by a ColorDrawable background equal to
                // MonthWidgetUpdater.TODAY_BG; the first match, scanning rows top-down and cells
                // left to right, is returned.
                if (cell.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) cell.getBackground()).getColor() == MonthWidgetUpdater.TODAY_BG) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static String month(int add) {
        Calendar c = Calendar.getInstance();
        // The day is pinned to 1 before months are added; add = 12 gives the current month name
        // with the year one higher, and add = -1 in January gives December of the year before.
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, add);
        // Widget titles are compared with this US-English "MMMM yyyy" text, so the widgets must
        // render their titles in the same form.
        return new SimpleDateFormat("MMMM yyyy", Locale.US).format(c.getTime());
    }

    /** Today's cell shows its lunar day and event mark; next, prev, a tap on the days and reset move and redraw. */
    private static void checkButtons(View w, String mark, int rows, int perRow) {
        ViewGroup grid = w.findViewById(R.id.grid);
        assertEquals(rows + 1, grid.getChildCount()); // weekday header + rows
        // Checks only the first day row (index 1), e.g. 7 cells for the month, week and two-week
        // grids.
        assertEquals(perRow, ((ViewGroup) grid.getChildAt(1)).getChildCount());
        View cell = todayCell(w);
        // Needs the widget to show the current period on entry; otherwise todayCell returns null
        // and this line throws.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), text(cell, R.id.tvDay));
        assertEquals(mark, text(cell, R.id.tvMark));
        assertTrue(text(cell, R.id.tvLunar).length() > 0);
        String title = text(w, R.id.tvTitle);
        // One next, then two prevs, leaves the widget one period before the start, so title, next
        // and prev must be three distinct titles.
        click(w, R.id.btnNext);
        String next = text(w, R.id.tvTitle);
        assertNotEquals(title, next);
        click(w, R.id.btnPrev);
        click(w, R.id.btnPrev);
        String prev = text(w, R.id.tvTitle);
        assertNotEquals(title, prev);
        assertNotEquals(next, prev);
        click(w, R.id.grid); // a tap on the days moves nothing
        assertEquals(prev, text(w, R.id.tvTitle));
        // Reset must restore exactly the starting title and bring today's highlighted cell back.
        click(w, R.id.btnReset);
        assertEquals(title, text(w, R.id.tvTitle));
        assertNotNull(todayCell(w));
    }

    @Test
    public void dayGridWidgetsShowMonthsAndWeeksAndMove() {
        View month = place(MonthWidget.class, R.layout.widget_month);
        assertEquals(month(0), text(month, R.id.tvTitle));
        click(month, R.id.btnNext);
        assertEquals(month(1), text(month, R.id.tvTitle));
        // Reset first, because checkButtons expects the widget to start on the current month.
        click(month, R.id.btnReset);
        checkButtons(month, "Dentist", 6, 7);
        // The mini month marks today's event with a bullet rather than the event's title.
        checkButtons(place(MinimonthWidget.class, R.layout.widget_month), "•", 6, 7);
        View week = place(WeekWidget.class, R.layout.widget_month);
        checkButtons(week, "Dentist", 1, 7);
        Calendar first = (Calendar) today.clone();
        // Walks back from today to the first day of its week as MiniMonthView defines it, then
        // adds 7 for next week. E.g. with Sunday starts and today a Wednesday the 10th: back to
        // the 7th, on to the 14th, and last is the 20th.
        while (first.get(Calendar.DAY_OF_WEEK) != MiniMonthView.getWeekStartDay()) {
            first.add(Calendar.DATE, -1);
        }
        first.add(Calendar.DATE, 7);
        Calendar last = (Calendar) first.clone();
        last.add(Calendar.DATE, 6);
        SimpleDateFormat md = new SimpleDateFormat("MMM d", Locale.US);
        click(week, R.id.btnNext);
        // The week title is "MMM d - MMM d" in US English, spanning the seven days from first to
        // last.
        assertEquals(md.format(first.getTime()) + " - " + md.format(last.getTime()), text(week, R.id.tvTitle));
        click(week, R.id.btnReset);
        checkButtons(place(Week2Widget.class, R.layout.widget_month), "Dentist", 2, 7);

        View bar = place(MonthbarWidget.class, R.layout.widget_month);
        assertEquals(month(0), text(bar, R.id.tvTitle));
        // The month bar has a single day row, index 1 after the header, with one cell per day of
        // the current month, e.g. 30 cells in a 30-day month.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), ((ViewGroup) ((ViewGroup) bar.findViewById(R.id.grid)).getChildAt(1)).getChildCount());
        assertEquals("•", text(todayCell(bar), R.id.tvMark));
        // The bar has no paging: its next button is hidden.
        assertEquals(View.GONE, bar.findViewById(R.id.btnNext).getVisibility());
    }

    @Test
    public void dayWidgetsShowTodayLunarAndTheirLines() throws Exception {
        String weekday = new SimpleDateFormat("EEEE", Locale.US).format(today.getTime());
        View day = place(DayWidget.class, R.layout.widget_day);
        assertTrue(text(day, R.id.tvDate).contains(weekday));
        String lunar = text(day, R.id.tvLunar);
        assertTrue(lunar.length() > 0);
        // The plain day widget hides the time; the clock-day widget further down must show it.
        assertEquals(View.GONE, day.findViewById(R.id.tvTime).getVisibility());

        View daytime = place(DaytimeWidget.class, R.layout.widget_daytime);
        assertEquals(text(day, R.id.tvDate), text(daytime, R.id.tvDate));
        // The daytime widget's lunar line may carry more text after the day widget's, which the
        // clock-day check further down must match exactly.
        assertTrue(text(daytime, R.id.tvLunar).startsWith(lunar));
        // the list's rows, as the host asks the widget's service for them
        DaytimeWidgetRemoteViewsService service = Robolectric.buildService(DaytimeWidgetRemoteViewsService.class).create().get();
        // The factory is obtained as a widget host would ask the service for it, with an intent
        // aimed at the service class.
        RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(new Intent(TestApp.app(), DaytimeWidgetRemoteViewsService.class));
        // all-day events of yesterday and tomorrow (UTC midnights) touch today's range but are not today's
        long utcToday = Math.floorDiv(System.currentTimeMillis() + today.get(Calendar.ZONE_OFFSET) + today.get(Calendar.DST_OFFSET), 86400000L) * 86400000L;
        // Each holiday spans one whole UTC day: yesterday's ends exactly at utcToday, and
        // tomorrow's starts one day after it.
        for (long utcDay : new long[] {utcToday - 86400000L, utcToday + 86400000L}) {
            android.content.ContentValues v = new android.content.ContentValues();
            // The selected id string is used as the calendar id, a single id here because setUp
            // stored one.
            v.put(android.provider.CalendarContract.Events.CALENDAR_ID, AppSettings.getInstance(TestApp.app()).getSelectedCalendarIds());
            v.put(android.provider.CalendarContract.Events.TITLE, "Holiday");
            v.put(android.provider.CalendarContract.Events.ALL_DAY, 1);
            v.put(android.provider.CalendarContract.Events.DTSTART, utcDay);
            v.put(android.provider.CalendarContract.Events.DTEND, utcDay + 86400000L);
            TestApp.app().getContentResolver().insert(android.provider.CalendarContract.Events.CONTENT_URI, v);
        }
        // onCreate comes before onDataSetChanged, as a host calls them, and both come after the
        // inserts, so the query sees the holiday rows; getCount of 1 means only the Dentist event
        // counts as today's.
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        // apply with a null parent inflates the row's RemoteViews into a real view whose text can
        // be read.
        View row = rows.getViewAt(0).apply(TestApp.app(), null);
        assertEquals("Dentist", text(row, R.id.tvTitle));
        assertEquals("12:00 PM", text(row, R.id.tvTime));

        View clockday = place(ClockdayWidget.class, R.layout.widget_day);
        assertEquals(View.VISIBLE, clockday.findViewById(R.id.tvTime).getVisibility());
        assertEquals(lunar, text(clockday, R.id.tvLunar));

        View lucky = place(LuckyWidget.class, R.layout.widget_day);
        assertTrue(text(lucky, R.id.tvLine1).startsWith(TestApp.app().getString(R.string.cando) + ": "));
        assertTrue(text(lucky, R.id.tvLine2).startsWith(TestApp.app().getString(R.string.cannotdo) + ": "));
        assertTrue(text(lucky, R.id.tvLine3).contains(TestApp.app().getString(R.string.conflict_with)));

        View point = place(PointWidget.class, R.layout.widget_day);
        assertTrue(text(point, R.id.tvLine1).contains(TestApp.app().getString(R.string.fook) + ": "));

        // a store item: with the unpaid billing stand-in it stays locked, a tap leads to the store
        StandInBillingService.install(TestApp.app());
        View goodhour = place(GoodhourWidget.class, R.layout.widget_day);
        assertEquals(TestApp.app().getString(R.string.widget_locked), text(goodhour, R.id.tvLine1));
        // Tapping the locked widget's root starts UpgradeActivity, whose intent started returns
        // here.
        click(goodhour, R.id.widgetRoot);
        Intent store = started();
        assertEquals(UpgradeActivity.class.getName(), store.getComponent().getClassName());
        // Running the upgrade screen and idling, then forcing a redraw, must still leave the
        // widget locked, since nothing was bought.
        Robolectric.buildActivity(UpgradeActivity.class, store).setup();
        shadowOf(Looper.getMainLooper()).idle();
        GoodhourWidget.updateWidgets(TestApp.app(), true);
        assertEquals(TestApp.app().getString(R.string.widget_locked), text(goodhour, R.id.tvLine1));
    }

    @Test
    public void clockWidgetsShowTimeAndChosenCities() {
        View clock = place(DigitalclockWidget.class, R.layout.widget_day);
        // Accepts an hour of one or two digits, a colon, two minute digits and any suffix, e.g.
        // "9:05 PM" or "21:05".
        assertTrue(text(clock, R.id.tvTime).matches("\\d{1,2}:\\d\\d.*"));
        assertEquals(View.GONE, clock.findViewById(R.id.tvLunar).getVisibility());

        View world = place(WorldclockWidget.class, R.layout.widget_worldclock);
        // London as city 1 and Sydney as city 4 are the defaults before any choice is made.
        assertEquals("London", text(world, R.id.tvCity1));
        assertEquals("Sydney", text(world, R.id.tvCity4));
        click(world, R.id.widgetRoot);
        ActivityController<WorldclockPreferenceActivity> settings = Robolectric.buildActivity(WorldclockPreferenceActivity.class, started()).setup();
        PreferenceScreen screen = settings.get().getPreferenceScreen();
        // Position 0 on the preference screen is city 1; clicking it opens the list of time zones
        // as an alert dialog.
        screen.onItemClick(null, null, 0, 0); // city 1: the list of zones
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The list position comes from WorldclockPreferenceActivity.indexOfTimezone rather than a
        // fixed number, so the check follows that class's ordering of zones.
        list.clickOnItem(WorldclockPreferenceActivity.indexOfTimezone("Asia/Kathmandu"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the list posts this to a window the host never attaches
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kathmandu", screen.getPreference(0).getTitle());
        // The widget already shows the new city while the settings activity is still open.
        assertEquals("Kathmandu", text(world, R.id.tvCity1)); // redrawn at once
        // Builds ":mm" for the current minute in Kathmandu, e.g. minute 5 gives ":05"; that zone's
        // UTC+5:45 offset puts its minute apart from zones on whole-hour offsets.
        String minute = String.format(Locale.US, ":%02d", ZonedDateTime.now(ZoneId.of("Asia/Kathmandu")).getMinute());
        assertTrue(text(world, R.id.tvTime1).contains(minute));
        // After the activity's lifecycle ends, the zone id must be kept in AppSettings and the
        // widget must still show the city.
        settings.pause().stop().destroy();
        assertEquals("Asia/Kathmandu", AppSettings.getInstance(TestApp.app()).city1TimezoneId);
        assertEquals("Kathmandu", text(world, R.id.tvCity1));
    }

    /** Opens the counter's settings from its button and types value into the count field. */
    private void typeCount(View counter, String value) {
        // The set button opens ConfigCounterPreferenceActivity, which started hands to the
        // controller.
        click(counter, R.id.btnSet);
        ActivityController<ConfigCounterPreferenceActivity> settings = Robolectric.buildActivity(ConfigCounterPreferenceActivity.class, started()).setup();
        PreferenceScreen screen = settings.get().getPreferenceScreen();
        EditTextPreference field = (EditTextPreference) screen.getPreference(0);
        // Before typing, the first preference must show the widget's current count.
        assertEquals(text(counter, R.id.tvCounter), field.getText()); // shows the current count
        // Clicking position 0 opens the field's dialog, which the next lines fill in and confirm.
        screen.onItemClick(null, null, 0, 0);
        field.getEditText().setText(value);
        ((AlertDialog) field.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.pause();
        // Confirming the dialog makes the settings activity finish itself; this is checked after
        // pause.
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void counterAddsSubtractsNotBelowZeroAndTakesTypedValue() {
        View counter = place(CounterWidget.class, R.layout.widget_counter);
        assertEquals("0", text(counter, R.id.tvCounter));
        click(counter, R.id.btnAdd);
        click(counter, R.id.btnAdd);
        assertEquals("2", text(counter, R.id.tvCounter));
        // Three subtractions from 2 must stop at 0 rather than reach -1.
        for (int i = 0; i < 3; i++) {
            click(counter, R.id.btnSubtract);
        }
        assertEquals("0", text(counter, R.id.tvCounter));
        typeCount(counter, "41");
        assertEquals("41", text(counter, R.id.tvCounter));
        click(counter, R.id.btnAdd);
        // Here the check inside typeCount sees 42 (41 plus one add) before it types 42 again.
        typeCount(counter, "42"); // the screen shows the kept count 42
        // An empty entry leaves the count at 42, so the add after it gives 43.
        typeCount(counter, ""); // a bad entry keeps it
        click(counter, R.id.btnAdd);
        assertEquals("43", text(counter, R.id.tvCounter));
    }

    @Test
    public void stickyNoteShowsNoteAndOpensEditor() {
        View note = place(StickynoteWidget.class, R.layout.widget_stickynote);
        assertEquals(TestApp.app().getString(R.string.no_content_notification), text(note, R.id.tvNote));
        click(note, R.id.noteBg);
        Intent open = started();
        assertEquals(StickynoteEditActivity.class.getName(), open.getComponent().getClassName());
        // The editor intent carries the widget id under "id", with -1 as the default; only one
        // sticky note is placed in this test, so index 0 is its id.
        assertEquals(manager.getAppWidgetIds(new android.content.ComponentName(TestApp.app(), StickynoteWidget.class))[0],
                open.getIntExtra("id", -1));
        Activity editor = Robolectric.buildActivity(StickynoteEditActivity.class, open).setup().get();
        ((EditText) editor.findViewById(R.id.etContent)).setText("Buy milk");
        editor.findViewById(R.id.btnSave).performClick();
        // Read without idling: saving must update the widget synchronously within the click.
        assertEquals("Buy milk", text(note, R.id.tvNote));
        // a note not pinned to the status bar gets no notification
        assertTrue(shadowOf((android.app.NotificationManager) TestApp.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    // The note editor's pin shows the note's notification; unpinned, it is removed
    @Test
    public void stickyNotePinnedInEditor() {
        View note = place(StickynoteWidget.class, R.layout.widget_stickynote);
        android.app.NotificationManager notifications = (android.app.NotificationManager) TestApp.app()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // On the first pass the checkbox starts unchecked and the click pins, giving one
        // notification; on the second the editor reopens checked, and the click unpins, leaving
        // none.
        for (boolean pin : new boolean[]{true, false}) {
            click(note, R.id.noteBg);
            Activity editor = Robolectric.buildActivity(StickynoteEditActivity.class, started()).setup().get();
            assertEquals(!pin, ((android.widget.CheckBox) editor.findViewById(R.id.cbPin)).isChecked());
            ((EditText) editor.findViewById(R.id.etContent)).setText("Buy milk");
            editor.findViewById(R.id.cbPin).performClick();
            editor.findViewById(R.id.btnSave).performClick();
            assertEquals(pin ? 1 : 0, shadowOf(notifications).getAllNotifications().size());
        }
    }

    @Test
    public void batteryOptimizationConfigAcceptsWidgetAndPopupOpens() {
        // Only the id is needed; the widget's view is never read in this test.
        int id = shadowOf(manager).createWidget(DigitalclockWidget.class, R.layout.widget_day);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(TestApp.app(), BatteryOptimizationWidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity config = Robolectric.buildActivity(BatteryOptimizationWidgetConfigActivity.class, configure).setup().get();
        // A configure intent carrying a widget id must be accepted at once: result OK, the same id
        // echoed back, and the activity finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
        // without a widget id the placement is cancelled
        Activity none = Robolectric.buildActivity(BatteryOptimizationWidgetConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
        assertNull(shadowOf(none).getResultIntent());

        // battery optimization is on: the configure step opens the popup
        Intent opened = shadowOf(config).getNextStartedActivity();
        assertEquals(BatteryOptimizationWidgetCheckForwarderPopupActivity.class.getName(), opened.getComponent().getClassName());
        Activity popup = Robolectric.buildActivity(BatteryOptimizationWidgetCheckForwarderPopupActivity.class, opened).setup().get();
        assertEquals(popup.getString(R.string.battery_optimization_title), ((Toolbar) popup.findViewById(R.id.toolbar)).getTitle());
        assertEquals(popup.getString(R.string.battery_optimization_desc), text(popup.getWindow().getDecorView(), R.id.tvBatteryOptimzationDesc));
    }

    @Test
    public void refreshAllWidgetsRedrawsEveryPlacedWidget() {
        // The views and probes arrays run in parallel: probes[i] is the text field checked on
        // views[i], e.g. index 9 is GoodhourWidget read through tvDate.
        View[] views = {place(MonthWidget.class, R.layout.widget_month), place(MinimonthWidget.class, R.layout.widget_month),
                place(MonthbarWidget.class, R.layout.widget_month), place(WeekWidget.class, R.layout.widget_month),
                place(Week2Widget.class, R.layout.widget_month), place(DayWidget.class, R.layout.widget_day),
                place(DaytimeWidget.class, R.layout.widget_daytime), place(ClockdayWidget.class, R.layout.widget_day),
                place(LuckyWidget.class, R.layout.widget_day), place(GoodhourWidget.class, R.layout.widget_day),
                place(PointWidget.class, R.layout.widget_day), place(DigitalclockWidget.class, R.layout.widget_day),
                place(WorldclockWidget.class, R.layout.widget_worldclock), place(StickynoteWidget.class, R.layout.widget_stickynote)};
        int[] probes = {R.id.tvTitle, R.id.tvTitle, R.id.tvTitle, R.id.tvTitle, R.id.tvTitle, R.id.tvDate, R.id.tvDate,
                R.id.tvDate, R.id.tvDate, R.id.tvDate, R.id.tvDate, R.id.tvDate, R.id.tvTime1, R.id.tvNote};
        for (int i = 0; i < views.length; i++) {
            ((TextView) views[i].findViewById(probes[i])).setText("stale");
        }
        CalendarService.refreshAllWidgets(TestApp.app());
        for (int i = 0; i < views.length; i++) {
            // The message names the array index, so a failure points at the one widget the refresh
            // skipped.
            assertNotEquals("widget " + i, "stale", text(views[i], probes[i]));
        }
    }

    @Test
    public void offsetRulesAndCounterCeiling() {
        // twelve months on is the same month a year later
        View month = place(MonthWidget.class, R.layout.widget_month);
        View mini = place(MinimonthWidget.class, R.layout.widget_month);
        // Twelve nexts must land on month(12), the same month one year on.
        for (int i = 0; i < 12; i++) {
            click(month, R.id.btnNext);
        }
        assertEquals(month(12), text(month, R.id.tvTitle));
        click(mini, R.id.btnPrev);
        assertEquals(month(-1), text(mini, R.id.tvTitle));
        // the service's refresh keeps the month widget's offset, the mini month goes back to now
        CalendarService.refreshAllWidgets(TestApp.app());
        assertEquals(month(12), text(month, R.id.tvTitle));
        assertEquals(month(0), text(mini, R.id.tvTitle));
        // Reset brings the month widget back to the current month before the counter checks.
        click(month, R.id.btnReset);

        // the counter never wraps past the largest int
        View counter = place(CounterWidget.class, R.layout.widget_counter);
        // The stored value is set directly, with no redraw; the next add reads it and must leave
        // it at Integer.MAX_VALUE rather than wrap to -2147483648.
        AppConfig.getInstance(TestApp.app()).setCounterValue(Integer.MAX_VALUE);
        click(counter, R.id.btnAdd);
        assertEquals(Integer.MAX_VALUE, AppConfig.getInstance(TestApp.app()).counterValue);
    }
}
