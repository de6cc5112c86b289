/*
 * Exercises the main screen and the screens it opens, end to end under Robolectric. It covers
 * launch and permission flow, calendar types, go-to-date and back handling, theme and settings
 * round trips, menu targets, prompts by launch count, backup restore, shortcuts, the store and
 * debug screens. The tests share static state: CalendarState, CalendarHelper's cache, AppSettings
 * fields and Appi.mainActivity. setUp clears the parts one test could leave for the next. Helpers
 * idle the main looper after each action and run layout passes so spinner selections and posted
 * refreshes take effect before assertions.
 */
package info.selmevia.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.rili.kankan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        // a fresh start: no day, calendar list or flags left by another test
        CalendarState.selectedDay.calendar = null;
        CalendarHelper.clearCache();
        MainActivity.billingReadyFlag = false;
        // Loads the settings from the test application before any screen reads the static
        // AppSettings fields.
        AppSettings.getInstance(TestApp.app());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity main() {
        // Appi.mainActivity holds the newest MainActivity. A screen that rebuilds itself replaces
        // it, which the tests detect with assertNotSame.
        return (MainActivity) Appi.mainActivity;
    }

    /** The launcher starts StartActivity; it finishes in onCreate when it has nothing to show. */
    private static StartActivity launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(TestApp.app(), StartActivity.class);
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, i).create();
        // The lifecycle continues only if StartActivity did not finish in onCreate. The caller
        // then checks whether it stayed on screen.
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        return c.get();
    }

    private static void assertStarted(StartActivity start) {
        Intent service;
        do { // the main screen may have started the service plainly before
            // Skips plain service starts queued earlier until the one StartActivity sent, which
            // carries startbyuser.
            service = shadowOf(TestApp.app()).getNextStartedService();
        } while (!service.hasExtra("startbyuser"));
        assertEquals(CalendarService.class.getName(), service.getComponent().getClassName());
        assertFalse(service.getBooleanExtra("startbyuser", true));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
        // The intent StartActivity sent is used to build the real MainActivity, so the main screen
        // starts with the extras it would get.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        // A view on CalendarState.instance shows the main screen's content was created.
        assertNotNull(CalendarState.instance.getView());
    }

    private static void click(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        idle();
    }

    private static void choose(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the item and then pressing OK matches a single-choice dialog that reads its
        // choice on confirm.
        d.getListView().setItemChecked(item, true);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    /** Title of the dialog on screen, null when none is showing. */
    private static String prompt() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null both when no dialog was shown and when the latest one was dismissed.
        return d == null || !d.isShowing() ? null : shadowOf(d).getTitle().toString();
    }

    private static Spinner typeList(MainActivity m) {
        // The type spinner is nested in the action bar view tree. find returns the first Spinner
        // met.
        return find(m.findViewById(R.id.action_bar), Spinner.class);
    }

    private static <T> T find(View v, Class<T> type) {
        // A depth-first search: the view itself if it matches, otherwise the first match among
        // descendants in child order, otherwise null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks a calendar type in the action-bar list as the user does; returns what the content shows. */
    private static View pickType(MainActivity m, int type) {
        // setSelection alone does not notify the listener. The layout passes let it report and
        // swap the content, whose first child is the view for that type.
        typeList(m).setSelection(type);
        layout(m);
        return ((ViewGroup) m.findViewById(R.id.calendarContent)).getChildAt(0);
    }

    /** A frame: the spinner reports its selection and shows its item on layout. */
    private static void layout(MainActivity m) {
        // Measure, layout and idle run three times, so work posted in one pass is laid out by the
        // next.
        for (int i = 0; i < 3; i++) {
            View decor = m.getWindow().getDecorView();
            // The fixed 480 by 800 size gives the views real bounds, which the adapter views need
            // to produce children.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            idle();
        }
    }

    @Test
    public void launchShowsIntroWithoutPermissionAndStartsAfterGrant() {
        CalendarProviderStub.install();
        StandInBillingService.install(TestApp.app());
        TestApp.installFeeds();
        StartActivity start = launch();
        // Without calendar permission StartActivity stays open on the intro instead of finishing.
        assertFalse(start.isFinishing());
        assertNotNull(start.findViewById(com.github.paolorotolo.appintro.R.id.done));
        start.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        // Request code 9 is the one passed back to onRequestPermissionsResult below. Until then no
        // service has started.
        assertEquals(9, asked.requestCode);
        assertArrayEquals(MainActivity.calendarPermissions, asked.requestedPermissions);
        assertNull(shadowOf(TestApp.app()).getNextStartedService());

        long now = System.currentTimeMillis();
        // An event from now for one hour (3 600 000 ms) is inserted before granting, so the first
        // load after the grant finds it.
        TestApp.insertEvent(TestApp.installCalendar(), "Dentist", now, now + 3600000, null);
        // The grant result is delivered by hand, both permissions granted, because Robolectric
        // does not answer the request itself.
        start.onRequestPermissionsResult(9, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertStarted(start);
        // the first screen shows the events of the calendars found at the first start
        assertEquals("Dentist", CalendarState.instance.listAdapter.getItem(0).getTitle());
        // with the permission the launch goes straight to the main screen
        assertStarted(launch());

        // EmptyActivity only starts the service
        while (shadowOf(TestApp.app()).getNextStartedService() != null) ;
        // Earlier service starts were drained just above, so the next started service read here is
        // the one EmptyActivity sent.
        assertTrue(Robolectric.buildActivity(EmptyActivity.class).create().get().isFinishing());
        assertEquals(CalendarService.class.getName(), shadowOf(TestApp.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mainScreenTypesTodayGotoThemeAndBack() {
        TestApp.installCalendar();
        MainActivity m = TestApp.startMain();
        // Spinner positions 1, 2 and 3 give the merge, event-list and mini-year layouts. Position
        // 0 gives the month grid. The chosen type is saved in settings.
        assertTrue(pickType(m, 1) instanceof MainMergeLayout);
        assertEquals(1, AppSettings.getInstance(m).getCalendarType());
        assertTrue(pickType(m, 2) instanceof MainEventLayout);
        assertTrue(pickType(m, 3) instanceof MiniYearView);
        assertTrue(pickType(m, 0) instanceof ViewGroup);
        assertNotNull(m.findViewById(R.id.monthView));

        // go to date: 17 May 2020 is shown, and named in the type list
        shadowOf(m).clickMenuItem(R.id.action_goto_date);
        idle();
        // The go-to-date picker is fetched as the latest Dialog. Month 4 is zero-based, so the day
        // set is 17 May.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 4, 17);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        layout(m);
        assertEquals(2020, CalendarState.selectedDay.calendar.get(Calendar.YEAR));
        assertEquals(17, CalendarState.selectedDay.calendar.get(Calendar.DAY_OF_MONTH));
        // The spinner's displayed text names the month of the selected day.
        assertEquals("May 2020", ((TextView) find(typeList(m), TextView.class)).getText().toString());

        // today
        shadowOf(m).clickMenuItem(R.id.action_calendar);
        // The today action posts delayed work, so the looper is advanced 20 ms before the selected
        // day is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), CalendarState.selectedDay.calendar.get(Calendar.YEAR));
        assertEquals(now.get(Calendar.DAY_OF_YEAR), CalendarState.selectedDay.calendar.get(Calendar.DAY_OF_YEAR));

        // back: closes the search, leaves the year type, then asks for a second press within 3 s
        shadowOf(m).clickMenuItem(R.id.action_search);
        idle();
        // The search view opens expanded. The first back press only collapses it.
        assertFalse(m.searchView.isIconified());
        m.onBackPressed();
        assertTrue(m.searchView.isIconified());
        pickType(m, 1);
        pickType(m, 3);
        // From the year type, back returns to the type shown before it, here 1, instead of
        // exiting.
        m.onBackPressed();
        layout(m);
        assertEquals(1, CalendarState.calendarType);
        m.onBackPressed();
        // The next press only shows the exit toast. The activity keeps running until a second
        // press comes within 3 s.
        assertEquals(m.getString(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        // a press more than 3 s later starts again
        ReflectionHelpers.setField(m, "lastBackPressed", new Date(System.currentTimeMillis() - 3500));
        // lastBackPressed was moved 3.5 s into the past, so this press counts as a first press
        // again. Only the press after it finishes.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void themeChoiceSavedAndApplied() {
        TestApp.installCalendar();
        MainActivity m = TestApp.startMain();
        shadowOf(m).clickMenuItem(R.id.action_theme);
        // nothing chosen yet: the default entry is preselected
        assertEquals(13, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        // Entry 13 is preselected when no theme is saved. Choosing 1 saves the index and rebuilds
        // the main screen, so main() is a new instance.
        choose(1);
        assertEquals(1, AppSettings.getInstance(m).getThemeIndex());
        assertNotSame(m, main());
        assertNull(prompt()); // the rebuilt screen is no second launch: no rate prompt on the first
        TypedValue shown = new TypedValue(), red = new TypedValue();
        // The rebuilt screen's resolved colorPrimary is compared with AppTheme_Red's, tying index
        // 1 to the red theme.
        main().getTheme().resolveAttribute(R.attr.colorPrimary, shown, true);
        new ContextThemeWrapper(m, R.style.AppTheme_Red).getTheme().resolveAttribute(R.attr.colorPrimary, red, true);
        assertEquals(red.data, shown.data);
    }

    @Test
    public void settingsSavedAndAppliedOnReturnAndPrefPages() {
        TestApp.installCalendar();
        MainActivity m = TestApp.startMain();
        shadowOf(m).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult opened = shadowOf(m).getNextStartedActivityForResult();
        // Settings opens for a result with request code 6. The preference activity is built from
        // that same intent.
        assertEquals(6, opened.requestCode);
        AppPreferenceActivity prefs = Robolectric.buildActivity(AppPreferenceActivity.class, opened.intent).setup().get();
        PreferenceFragment page = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(R.id.prefContent);
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // The showLunar row is found by identity and clicked, toggling the checkbox as a tap
            // would.
            if (list.getItemAtPosition(i) == page.findPreference("showLunar")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        assertFalse(((CheckBoxPreference) page.findPreference("showLunar")).isChecked());
        prefs.finish();
        // Returning the result with code 0 makes the main screen reload settings and rebuild,
        // because showLunar changed.
        shadowOf(m).receiveResult(opened.intent, 0, null);
        idle();
        assertFalse(AppSettings.showLunar);
        assertNotSame(m, main()); // the screen is built again with it

        // a new week start redraws the month grid on return
        m = main();
        // The label in the second header column before the change must move to the first column
        // once the week start is saved.
        String monday = ((TextView) m.findViewById(R.id.txtDW2)).getText().toString();
        shadowOf(m).clickMenuItem(R.id.action_settings);
        opened = shadowOf(m).getNextStartedActivityForResult();
        prefs = Robolectric.buildActivity(AppPreferenceActivity.class, opened.intent).setup().get();
        android.preference.PreferenceManager.getDefaultSharedPreferences(m).edit().putString("weekStartDay", "1").commit();
        prefs.finish();
        shadowOf(m).receiveResult(opened.intent, 0, null);
        idle();
        // A week-start change redraws the grid in the same activity, unlike the showLunar change
        // above.
        assertSame(m, main());
        assertEquals(monday, ((TextView) m.findViewById(R.id.txtDW1)).getText().toString());

        // The type extra picks the fragment BasicPrefActivity shows; null gives the main
        // preference page.
        String[][] pages = {{"dateTime", DateTimeFragment.class.getName()},
                {"worldClock", AppPreferenceActivity.PrefWorldclockFragment.class.getName()},
                {null, AppPreferenceActivity.PrefMainFragment.class.getName()}};
        for (String[] p : pages) {
            BasicPrefActivity a = Robolectric.buildActivity(BasicPrefActivity.class,
                    new Intent(m, BasicPrefActivity.class).putExtra("type", p[0])).setup().get();
            assertEquals(p[1], a.getFragmentManager().findFragmentById(android.R.id.content).getClass().getName());
        }
    }

    @Test
    public void menuOpensTheirScreens() throws Exception {
        // installCalendar returns the calendar id that events are inserted into.
        long calendar = TestApp.installCalendar();
        MainActivity m = TestApp.startMain();
        pickType(m, 1);
        shadowOf(m).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult add = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(AddGCalendarEventActivity.class.getName(), add.intent.getComponent().getClassName());
        // Adding from the merge type opens the add screen for a result with code 3 in add_dayview
        // mode.
        assertEquals(3, add.requestCode);
        assertEquals("add_dayview", add.intent.getStringExtra("mode"));
        // the add screen saves an event and returns: the day list shows it
        int listed = ((ListView) m.findViewById(R.id.lvEvents)).getCount();
        long now = System.currentTimeMillis();
        TestApp.insertEvent(calendar, "Dentist", now, now + 3600000, null);
        shadowOf(m).receiveResult(add.intent, android.app.Activity.RESULT_OK, null);
        // Polls up to 40 times, 50 ms apart (2 s), until the day list grows. Each round lays the
        // screen out so the adapter change shows.
        for (int i = 0; i < 40 && ((ListView) m.findViewById(R.id.lvEvents)).getCount() == listed; i++) {
            Thread.sleep(50); // the refresh is sent from the app's own timer thread
            layout(m);
        }
        assertEquals(listed + 1, ((ListView) m.findViewById(R.id.lvEvents)).getCount());

        // Parallel arrays: the menu item at index i must start the activity at the same index of
        // screens.
        int[] items = {R.id.action_sync_calendar, R.id.action_yearly_calendar_card, R.id.action_tts_setting, R.id.action_store,
                R.id.action_monthly_agenda, R.id.action_eightday};
        Class<?>[] screens = {GCalendarSelectActivity.class, YearActivity.class, TTSSettingActivity.class, UpgradeActivity.class,
                MonthlyAgendaListActivity.class, EightdayActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(m).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
        // The battery item opens a dialog in the main screen, not another activity.
        shadowOf(m).clickMenuItem(R.id.action_battery_optimization);
        assertEquals(m.getString(R.string.battery_optimization_title), prompt());
    }

    @Test
    public void ratePromptFromSecondLaunchAndBatteryPromptFromSeventh() {
        TestApp.installCalendar();
        // A saved count of 5 makes the next startMain the sixth launch.
        AppSettings.save("launchCount", 5); // the rate prompt is on until answered
        TestApp.startMain(); // launch 6: rate, no battery prompt
        assertEquals(TestApp.app().getString(R.string.rate), prompt());
        // Declining turns the rate prompt off, and the dialog is gone.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppSettings.ratePromptEnabled);
        assertNull(prompt());

        TestApp.startMain(); // launch 7: battery prompt only
        assertEquals(TestApp.app().getString(R.string.battery_optimization_title), prompt());
        // The neutral button stops the battery prompt for later launches, as the next start shows.
        click(AlertDialog.BUTTON_NEUTRAL); // never show
        TestApp.startMain();
        assertNull(prompt());

        // a first launch asks for neither
        AppSettings.save("launchCount", 0);
        // The counters and flags go back to a first launch, where both prompts are on but neither
        // shows.
        AppSettings.save("ratePromptEnabled", true);
        AppSettings.save("batteryPromptEnabled", true);
        TestApp.startMain();
        assertNull(prompt());
    }

    @Test
    @Config(qualifiers = "zh-rHK")
    public void publicHolidayPromptOnceAndSaved() {
        TestApp.installCalendar();
        MainActivity m = TestApp.startMain();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.set_public_holiday), prompt());
        // Under zh-rHK the list shows each region's traditional-Chinese name, in the order of
        // publicHolidays.
        assertEquals(LunarCalendarHelper.publicHolidays.get(1).nameTraditional, d.getListView().getAdapter().getItem(1).toString());
        choose(1);
        assertEquals(LunarCalendarHelper.publicHolidays.get(1).id, AppSettings.publicHolidayId);
        TestApp.startMain();
        // The choice was saved, so a later start shows no region prompt.
        assertNotEquals(m.getString(R.string.set_public_holiday), prompt());
    }

    @Test
    public void restoreFromBackupFolderAndMissingFile() throws Exception {
        TestApp.installCalendar();
        // Storage permissions let the import read the external backup folder.
        TestApp.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TestApp.startService();
        MainActivity m = TestApp.startMain();
        importBackup(m);
        // With no backup folder yet, the import reports that the data file is missing.
        assertEquals(m.getString(R.string.datafile_not_found), ShadowToast.getTextOfLatestToast());

        // a backup holding one to-do and one note, made from the app's own databases
        SQLiteDatabase todo = new TodoDbHelper(m).getWritableDatabase();
        // Rows are written through the app's own helpers. The database files are copied into the
        // backup folder and the live ones deleted, so restored rows can only come from the backup.
        todo.execSQL("INSERT INTO todo (content) VALUES (?)", new Object[]{"buy milk"});
        todo.close();
        SQLiteDatabase note = new StickynoteDbHelper(m).getWritableDatabase();
        note.execSQL("INSERT INTO stickynote (idpk, content) VALUES (?, ?)", new Object[]{5, "call home"});
        note.close();
        File folder = new File(Environment.getExternalStorageDirectory(), CalendarService.dataFileName);
        folder.mkdirs();
        Files.copy(m.getDatabasePath("todo").toPath(), new File(folder, "todo").toPath());
        Files.copy(m.getDatabasePath("Stickynote").toPath(), new File(folder, "Stickynote").toPath());
        m.deleteDatabase("todo");
        m.deleteDatabase("Stickynote");

        importBackup(m);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(m.getString(R.string.restore_successfully)));
        // scalar closes the helper's database after reading.
        assertEquals("buy milk", scalar(new TodoDbHelper(m).getReadableDatabase(), "SELECT content FROM todo"));
        StickynoteDbHelper notes = new StickynoteDbHelper(m);
        assertEquals("call home", notes.queryAll().get(0).content);
        notes.close();
    }

    private static String scalar(SQLiteDatabase db, String sql) {
        // Returns the first column of the first row, or null when the query returns nothing. The
        // cursor and the database are closed either way.
        android.database.Cursor c = db.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    /** action_import_export, "import", then OK on the warning. */
    private static void importBackup(MainActivity m) {
        // Opens import/export and picks entry 0, import. The test checks the warning text, then
        // confirms.
        shadowOf(m).clickMenuItem(R.id.action_import_export);
        choose(0);
        assertEquals(m.getString(R.string.import_data_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void shortcutPublishedAndDisabledWithoutPermission() {
        TestApp.installCalendar();
        TestApp.startMain();
        ShortcutManager sm = TestApp.app().getSystemService(ShortcutManager.class);
        // The new-event shortcut is the first dynamic shortcut published on start.
        ShortcutInfo s = sm.getDynamicShortcuts().get(0);
        assertEquals("shortcut_new_event", s.getId());
        assertEquals(ShortcutAddEventActivity.class.getName(), s.getIntent().getComponent().getClassName());
        assertEquals(TestApp.app().getString(R.string.new_event), s.getShortLabel().toString());
        // the user pins it, then takes calendar access away: the next start disables it
        sm.requestPinShortcut(s, null);
        // Calendar permission is denied after pinning, so the next start finds the pinned shortcut
        // and disables it.
        shadowOf(TestApp.app()).denyPermissions(MainActivity.calendarPermissions);
        TestApp.startMain();
        // ShadowShortcutManager keeps disabled pinned shortcuts in a private static map, read here
        // by reflection.
        java.util.Map<?, ?> disabled = ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowShortcutManager.class, "disabledPinnedShortcuts");
        assertTrue(disabled.containsKey("shortcut_new_event"));
    }

    @Test
    public void storeListsUnpaidProductsAndRestoreFindsNoPurchase() {
        TestApp.installCalendar();
        StandInBillingService billing = StandInBillingService.install(TestApp.app());
        // a purchase without a valid signature (no key in this build) is not honoured
        TestApp.installFeeds();
        billing.setPurchase("full_icon", "{\"productId\":\"full_icon\",\"purchaseState\":0}", "c2lnbmF0dXJl");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The flag is set to true by hand. The assertions at the end show it false again after the
        // store loads and finds no purchase it honours.
        AppSettings.save("fullIconUnlocked", true);
        shadowOf(m).clickMenuItem(R.id.action_store);
        UpgradeActivity store = Robolectric.buildActivity(UpgradeActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        idle();
        ListView list = (ListView) store.findViewById(R.id.lvProduct);
        assertEquals(3, list.getAdapter().getCount()); // full_icon, stickynote_config, remove_ad
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertTrue(((TextView) row.findViewById(R.id.tvProductPrice)).getText().toString().startsWith("$"));
        }
        assertFalse(AppSettings.fullIconUnlocked);
        assertFalse(AppSettings.adsRemoved);
    }

    @Test
    public void debugScreensShowTheirData() {
        TestApp.installCalendar();
        // With the loaded calendars cleared the debug screen shows its empty view. After
        // loadCalendars reads the provider, it lists the installed calendar's name and account and
        // hides the empty view.
        CalendarHelper.calendars.clear();
        DebugCalendarActivity d = Robolectric.buildActivity(DebugCalendarActivity.class).setup().get();
        assertEquals(View.VISIBLE, d.findViewById(R.id.emptyView).getVisibility());
        CalendarSyncHelper.loadCalendars(TestApp.app(), TestApp.app().getContentResolver());
        d = Robolectric.buildActivity(DebugCalendarActivity.class).setup().get();
        String shown = ((TextView) d.findViewById(R.id.tvDiagramTitle)).getText().toString();
        assertTrue(shown, shown.contains("Personal") && shown.contains("me@example.com"));
        assertEquals(View.GONE, d.findViewById(R.id.emptyView).getVisibility());
    }
}
