/*
 * Robolectric tests that drive CalendarService end to end. They start it with various intents and
 * check which activity or bridge service it launches, which receivers, jobs and alarms it
 * registers, and what notifications it posts and redraws after settings, clicks, alarms and
 * broadcasts. setUp clears the static notification and speech fields so each test works against
 * its own application. start() builds the service, joins its start-up thread and drains the main
 * looper, so it must run before a test reads any notification. The remaining helpers inflate a
 * notification's RemoteViews and find week-row cells by name plus column number, so each day can
 * be checked against java.util.Calendar and ICU's ChineseCalendar.
 */
package info.selmevia.calendar;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.icu.util.ChineseCalendar;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rili.kankan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = TestApp.app();
    /**
     * Captured before any test calls TimeZone.setDefault, so shifted zones are built from the real
     * offset.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Holds the controller from the latest start() so tearDown can destroy it; a test that
     * destroys it itself sets this to null first so it is not destroyed twice.
     */
    private ServiceController<CalendarService> service;

    @Before
    public void setUp() throws Exception {
        // the statics of a running process still point at the previous test's application
        for (Class<?> c : new Class<?>[]{CalendarService.class, StarterBridgeCalendarService.class}) {
            // getDeclaredField throws NoSuchFieldException if the field is absent, which fails
            // setUp rather than leaving a stale manager behind.
            Field f = c.getDeclaredField("notificationManager");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Cleared so the speech test sees the engine created by its own service start and can
        // report it ready itself.
        CalendarService.tts = null;
        CalendarService.ttsReady = false;
        AppSettings.getInstance(app);
        // the alarm shadow sets the zone it first saw back after each test: let it see the real one
        ShadowAlarmManager.reset();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // A test that restarts the service overwrites this field, so only the latest
            // controller is destroyed here.
            service.destroy();
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, so broadcasts, posted redraws and click
        // handlers finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and starts CalendarService as the system does, and waits for its start-up thread. */
    private CalendarService start(Intent intent) throws InterruptedException {
        // Mirrors the system's order: onCreate, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(CalendarService.class, intent).create().startCommand(0, 1);
        // Joins every live StartupThread, so start-up work done off the main thread has finished;
        // a thread that already ended is simply not in the map.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CalendarService.StartupThread) t.join();
        }
        // Idles after the join so any main-looper work queued during start-up also runs.
        idle();
        return service.get();
    }

    private Notification posted(int id) {
        // Returns null when no notification with that id is posted, which the tests use to check
        // that one was removed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private View shown(int id) {
        // Inflates the notification's content RemoteViews into a throwaway parent so texts,
        // colours and images can be read like normal views.
        return posted(id).contentView.apply(app, new FrameLayout(app));
    }

    private TextView cell(View week, String name, int column) {
        // Ids are built from name and column, e.g. "txtW" and 3 gives txtW3; a name with no
        // resource yields id 0 and a null view.
        return week.findViewById(app.getResources().getIdentifier(name + column, "id", app.getPackageName()));
    }

    private int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    private int bar(View week, int column) {
        ImageView bar = week.findViewById(app.getResources().getIdentifier("bar" + column, "id", app.getPackageName()));
        // Returns the resource id the bar image was created from, compared against
        // drawable("todaybar1") and similar.
        return shadowOf(bar.getDrawable()).getCreatedFromResId();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Returns the first scheduled alarm whose PendingIntent targets the given receiver
            // class, or null when none does.
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    private String started(boolean service) {
        // Each call pops one intent from the shadow's queue, so consecutive calls see successive
        // starts and null once the queue is empty.
        Intent i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The Sunday (or, with weekStartDay 1, Monday) that starts the row holding today. */
    private static Calendar rowStart(Calendar today) {
        // Cloned so the caller's today is not moved.
        Calendar d = (Calendar) today.clone();
        int first = AppSettings.weekStartDay == 1 ? Calendar.MONDAY : Calendar.SUNDAY;
        // Steps back to the row's first day; e.g. Wednesday (4) with Sunday first gives (4-1+7)%7
        // = 3 days back, and Sunday (1) with Monday first gives (1-2+7)%7 = 6 days back. The +7
        // keeps the remainder non-negative.
        d.add(Calendar.DATE, -((d.get(Calendar.DAY_OF_WEEK) - first + 7) % 7));
        return d;
    }

    @Test
    public void serviceStartRoutesRegistersSchedulesAndIsStartedAgain() throws Exception {
        TestApp.installCalendar();
        CalendarService s = start(new Intent(app, CalendarService.class).putExtra("startbyuser", true));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK, so its
        // presence is asserted.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A widget start on the running service opens the add-event shortcut screen instead of the
        // main screen.
        s.onStartCommand(new Intent(app, CalendarService.class).putExtra("startbywidget", true), 0, 2);
        assertEquals(ShortcutAddEventActivity.class.getName(), started(false));
        // routing rule: the user's start wins over the widget's; the system's restart (no intent) opens nothing
        s.onStartCommand(new Intent().putExtra("startbyuser", true).putExtra("startbywidget", true), 0, 3);
        assertEquals(MainActivity.class.getName(), started(false));
        // A null intent stands for the system restarting a sticky service, so START_STICKY comes
        // back and no activity opens.
        assertEquals(android.app.Service.START_STICKY, s.onStartCommand(null, 0, 4));
        assertNull(started(false));

        for (String a : new String[]{Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_LOCALE_CHANGED}) {
            // Asserts that start-up registered a receiver for each of these six broadcasts.
            assertTrue(a, shadowOf(app).hasReceiverForIntent(new Intent(a)));
        }
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo widgets = jobs.getPendingJob(19099), weather = jobs.getPendingJob(18088);
        assertEquals(UpdateWidgetJobService.class.getName(), widgets.getService().getClassName());
        // The widget job repeats every 20 × 60000 = 1,200,000 ms (20 minutes); the weather job
        // below every 8 hours.
        assertEquals(20 * 60000L, widgets.getIntervalMillis());
        assertEquals(UpdateAllWeatherJobService.class.getName(), weather.getService().getClassName());
        assertEquals(8 * 3600000L, weather.getIntervalMillis());
        assertNotNull(jobs.getPendingJob(ListenCalendarProviderChange4Oreo.JOB_ID));

        // the doze wake-up, two hours on, finds the service gone and starts it through the bridge
        ShadowAlarmManager.ScheduledAlarm doze = alarm(WakeupDozeReceiver.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, doze.type);
        // Expected trigger is now in elapsed time plus 2 × 3,600,000 = 7,200,000 ms.
        assertEquals(android.os.SystemClock.elapsedRealtime() + 2 * 3600000L, doze.triggerAtTime);
        service.destroy();
        // Nulled so tearDown does not destroy an already destroyed controller.
        service = null;
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(doze);
        idle();
        // The alarm is scheduled again after it fires, so the wake-up keeps repeating.
        assertNotNull(alarm(WakeupDozeReceiver.class));
        Intent bridge = shadowOf(app).getNextStartedService();
        assertEquals(StarterBridgeCalendarService.class.getName(), bridge.getComponent().getClassName());
        ServiceController<StarterBridgeCalendarService> b = Robolectric.buildService(StarterBridgeCalendarService.class, bridge).create();
        // Only create() has run here, so the foreground notification 70001 is raised before any
        // start command arrives.
        assertEquals(70001, shadowOf(b.get()).getLastForegroundNotificationId());
        b.startCommand(0, 1);
        assertEquals(CalendarService.class.getName(), started(true));
        // After forwarding the start to CalendarService, the bridge stops itself.
        assertTrue(shadowOf(b.get()).isStoppedBySelf());

        // after boot: the bridge again, which hands on the boot's start request
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the boot receiver run so its bridge start is queued.
        idle();
        bridge = shadowOf(app).getNextStartedService();
        assertEquals(StarterBridgeCalendarService.class.getName(), bridge.getComponent().getClassName());
        Robolectric.buildService(StarterBridgeCalendarService.class, bridge).create().startCommand(0, 1);
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(CalendarService.class.getName(), boot.getComponent().getClassName());
        start(boot);
        // A boot start opens no activity but still posts the week notification 10011.
        assertNull(started(false));
        assertNotNull(posted(10011));

        // a later plain bridge start no longer hands on the boot's request
        shadowOf(app).clearStartedServices();
        // Started services were cleared just above, so the next one read is this plain bridge
        // start.
        StarterBridgeCalendarService.startBridge(app);
        Robolectric.buildService(StarterBridgeCalendarService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The forwarded start lacks the startbyuser extra, so nothing from the earlier boot
        // request remains.
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("startbyuser"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void weekNotificationFollowsSettingsAndTheConfigScreen() throws Exception {
        TestApp.installCalendar();
        // Settings are saved before start() because the notification is built from them when the
        // service starts.
        AppSettings.save("notificationBgColorIndex", 4);
        AppSettings.save("notifyPriority", 1);
        AppSettings.save("sundayColorIndex", 4);
        AppSettings.save("weekcalTodayColorIndex", 2);
        AppSettings.save("weekStartDay", 0);
        start(new Intent(app, CalendarService.class));
        Notification n = posted(10011);
        // Priority index 1 is expected to give PRIORITY_HIGH; index 4 later gives PRIORITY_MIN.
        assertEquals(NotificationCompat.PRIORITY_HIGH, n.priority);
        Calendar today = Calendar.getInstance();
        // The small icon shows today's date of month, e.g. the 17th gives drawable day_17.
        assertEquals(drawable("day_" + today.get(Calendar.DATE)), n.getSmallIcon().getResId());
        View week = shown(10011);
        // Background index 4 is expected to paint the layout #424242.
        assertEquals(Color.parseColor("#424242"), ((ColorDrawable) week.findViewById(R.id.notifyLayout).getBackground()).getColor());
        Calendar day = rowStart(today);
        ChineseCalendar lunar = new ChineseCalendar();
        // With weekStartDay 0 column 1 is Sunday, so each column number equals that day's
        // DAY_OF_WEEK value.
        for (int c = 1; c <= 7; c++, day.add(Calendar.DATE, 1)) {
            assertEquals(String.valueOf(day.get(Calendar.DATE)), cell(week, "txtW", c).getText().toString());
            assertEquals("日一二三四五六".charAt(c - 1) + "", cell(week, "txtDW", c).getText().toString());
            HolidayInfo festival = AppUtils.getFestivalInfo(day.get(Calendar.DATE), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
            lunar.setTimeInMillis(day.getTimeInMillis());
            int d = lunar.get(ChineseCalendar.DAY_OF_MONTH);
            // A festival name wins; a lunar first day expects the month's name ending in 月; days
            // 20 and 30 have fixed forms; any other day joins a tens prefix and a digit, e.g. 15
            // gives index 14/10 = 1 and 14%10 = 4, "十五", while 10 gives "初十" and 23 gives "廿三".
            String expected = festival != null ? festival.name : d == 1 ? null : d == 20 ? "二十" : d == 30 ? "三十"
                    : "初十廿".charAt((d - 1) / 10) + "" + "一二三四五六七八九十".charAt((d - 1) % 10);
            String shownLunar = cell(week, "txtH", c).getText().toString();
            assertTrue(shownLunar, expected == null ? shownLunar.endsWith("月") : shownLunar.equals(expected));
            // Valid only because the row starts on Sunday, as set above.
            boolean isToday = c == today.get(Calendar.DAY_OF_WEEK);
            // Today's column carries todaybar3 with weekcalTodayColorIndex 2 saved; every other
            // column carries notodaybar.
            assertEquals(drawable(isToday ? "todaybar3" : "notodaybar"), bar(week, c));
        }
        // The Sunday header in column 1 takes the colour chosen by sundayColorIndex 4.
        assertEquals(Color.argb(255, 2, 148, 199), cell(week, "txtDW", 1).getCurrentTextColor());

        // the config screen saves its choices and redraws the notification
        NotificationConfigActivity config = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
        ((Spinner) config.findViewById(R.id.spinnerNotificationPrioity)).setSelection(4);
        ((Spinner) config.findViewById(R.id.spinnerNotificationIndex)).setSelection(1);
        // Lets the spinners' selection listeners run, which save the values and redraw
        // notification 10011.
        idle();
        assertEquals(4, AppSettings.notifyPriority);
        // The choice reaches both the static field and the default shared preferences.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("notifyPriority", -1));
        n = posted(10011);
        assertEquals(NotificationCompat.PRIORITY_MIN, n.priority);
        int dow = today.get(Calendar.DAY_OF_WEEK);
        // Index 1 switches the icon to the weekday, Monday 1 to Sunday 7; e.g. Sunday (1) gives
        // cwday_7 and Wednesday (4) gives cwday_3.
        assertEquals(drawable("cwday_" + (dow == Calendar.SUNDAY ? 7 : dow - 1)), n.getSmallIcon().getResId());
        // the colours are a purchase: unpaid, the purchase prompt shows
        config.findViewById(R.id.btnSetWeekcalColor).performClick();
        // Without a purchase, the colour button shows a dialog instead of a colour picker.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // turned off, a new start shows no week notification
        AppSettings.save("showStatusNotification", false);
        // The field is not nulled here because start() below overwrites it.
        service.destroy();
        start(new Intent(app, CalendarService.class));
        assertNull(posted(10011));
    }


    @Test
    public void pinnedStickyNoteShowsClosesAndOpensTheEditor() throws Exception {
        // The widget id doubles as the note's key, used in the UPDATE below and in the
        // notification id 10012 + id.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(StickynoteWidget.class, R.layout.widget_stickynote);
        StickynoteDbHelper db = new StickynoteDbHelper(app);
        // The padding spaces show that the notification trims the text while the editor keeps it
        // as stored.
        db.getWritableDatabase().execSQL("UPDATE stickynote SET content = ' Buy milk ', notifyFlag = '1' WHERE idpk = ?", new Object[]{id});
        start(new Intent(app, CalendarService.class));
        assertEquals("Buy milk", ((TextView) shown(10012 + id).findViewById(R.id.tvText)).getText().toString());

        // a tap opens the note's editor, which saves the new text into the note and its notification
        Intent open = shadowOf(posted(10012 + id).contentIntent).getSavedIntent();
        StickynoteEditActivity edit = Robolectric.buildActivity(StickynoteEditActivity.class, open).setup().get();
        EditText text = edit.findViewById(R.id.etContent);
        assertEquals(" Buy milk ", text.getText().toString());
        text.setText("Buy bread");
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());
        // Saving writes the new text into the database row and redraws the pinned notification.
        assertEquals("Buy bread", db.queryAll().get(0).content);
        View note = shown(10012 + id);
        assertEquals("Buy bread", ((TextView) note.findViewById(R.id.tvText)).getText().toString());

        // the close button unpins the note and removes its notification
        note.findViewById(R.id.ivClose).performClick();
        // Lets the close handler run before checking the notification and the stored flag.
        idle();
        assertNull(posted(10012 + id));
        // notifyFlag goes back to "0", so the note is no longer pinned.
        assertEquals("0", db.queryAll().get(0).notifyFlag);
        db.close();
    }

    @Test
    public void eventReminderAlarmNotificationFullScreenAlertAndSpeech() throws Exception {
        long calendar = TestApp.installCalendar();
        // Both features are switched on before start(), so the service creates a speech engine and
        // the reminder carries a full-screen intent.
        AppSettings.save("fullscreenAlertEnabled", true);
        AppSettings.save("ttsEnabled", true);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Tomorrow's date from AppUtils.createCalendar plus 10 × 3,600,000 ms; the weekly rule
        // makes the event repeat.
        long begin = AppUtils.createCalendar(tomorrow.get(Calendar.DATE), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.YEAR)).getTimeInMillis() + 10 * 3600000L;
        long event = TestApp.insertEvent(calendar, "Dentist", begin, begin + 3600000L, "FREQ=WEEKLY");
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.EVENT_LOCATION, "1 Main Street");
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event), v, null, null);
        v = new ContentValues();
        v.put(CalendarContract.Reminders.EVENT_ID, event);
        v.put(CalendarContract.Reminders.MINUTES, 10);
        v.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // A ten-minute alert reminder, so the alarm is expected 600,000 ms before begin.
        app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, v);
        start(new Intent(app, CalendarService.class));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(info.selmevia.calendar.alerts.AlertReceiver.class);
        assertEquals(begin - 600000L, reminder.triggerAtTime);
        // Wall-clock wake-up alarm, unlike the elapsed-time doze alarm.
        assertEquals(AlarmManager.RTC_WAKEUP, reminder.type);

        // the speech engine reports ready as the system would, then the alarm fires
        shadowOf(CalendarService.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        alarms.fireAlarm(reminder);
        idle();
        // The notification id keeps the event id's last five digits, e.g. event 250007 gives
        // 100000 + 50007 = 150007.
        int id = 100000 + (int) (event % 100000);
        Notification n = posted(id);
        assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
        // Speech only happens because onInit reported SUCCESS before the alarm fired.
        assertEquals("Dentist", shadowOf(CalendarService.tts).getLastSpokenText());

        // The full-screen intent is replayed to build the alert activity.
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        FullscreenAlertActivity alert = Robolectric.buildActivity(FullscreenAlertActivity.class, full).setup().get();
        assertEquals("Dentist", ((TextView) alert.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(CalendarService.fullDateFormat.format(begin) + ", " + CalendarService.timeOfDayFormat.format(begin) + " - "
                + CalendarService.timeOfDayFormat.format(begin + 3600000L), ((TextView) alert.findViewById(R.id.tvSummary1)).getText().toString());
        // A weekly event shows its rule and how far away it is, here one day.
        assertEquals("Weekly (" + app.getString(R.string.x_later, "1" + app.getString(R.string.day_unit_short)) + ")",
                ((TextView) alert.findViewById(R.id.tvSummary2)).getText().toString());
        assertEquals("1 Main Street", ((TextView) alert.findViewById(R.id.tvAddress)).getText().toString());
        assertTrue(((TextView) alert.findViewById(R.id.tvLunar)).getText().toString().startsWith(app.getString(R.string.lunar_calendar)));

        // snooze: the reminder goes and comes back five minutes later
        long clicked = System.currentTimeMillis();
        alert.findViewById(R.id.btnSnooze).performClick();
        assertTrue(alert.isFinishing());
        assertNull(posted(id));
        ShadowAlarmManager.ScheduledAlarm snooze = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // The snooze alarm is the one whose intent carries ACTION_SNOOZE; the last match wins.
            if (info.selmevia.calendar.alerts.AlertReceiver.ACTION_SNOOZE.equals(shadowOf(a.operation).getSavedIntent().getAction())) snooze = a;
        }
        // The snooze lands five minutes (300,000 ms) after the click, somewhere between the click
        // time and now.
        assertTrue(snooze.triggerAtTime >= clicked + 5 * 60000L && snooze.triggerAtTime <= System.currentTimeMillis() + 5 * 60000L);
        alarms.fireAlarm(snooze);
        idle();
        // Firing the snooze reposts the same notification id.
        assertEquals("Dentist", posted(id).extras.getString(Notification.EXTRA_TITLE));

        // A fresh alert is built from the same saved intent, since the first one finished on
        // snooze.
        alert = Robolectric.buildActivity(FullscreenAlertActivity.class, full).setup().get();
        alert.findViewById(R.id.btnDismiss).performClick();
        assertTrue(alert.isFinishing());
        // Dismiss finishes the activity and removes the notification.
        assertNull(posted(id));
    }

    @Test
    public void alertForAOneTimeEventTomorrowSaysHowSoon() throws Exception {
        long calendar = TestApp.installCalendar();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        long begin = AppUtils.createCalendar(tomorrow.get(Calendar.DATE), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.YEAR)).getTimeInMillis() + 10 * 3600000L;
        // A null rule makes this a one-time event.
        long event = TestApp.insertEvent(calendar, "Dentist", begin, begin + 3600000L, null);
        // The alert is opened directly with the event id and the day, month and year extras the
        // activity reads.
        Intent full = new Intent(app, FullscreenAlertActivity.class).putExtra("eventID", event).putExtra("day", tomorrow.get(Calendar.DATE))
                .putExtra("month", tomorrow.get(Calendar.MONTH)).putExtra("year", tomorrow.get(Calendar.YEAR));
        TextView when = Robolectric.buildActivity(FullscreenAlertActivity.class, full).setup().get().findViewById(R.id.tvSummary2);
        // With no repeat rule only the "(1 day later)" part remains, and the field stays visible.
        assertEquals("(" + app.getString(R.string.x_later, "1" + app.getString(R.string.day_unit_short)) + ")", when.getText().toString());
        assertEquals(View.VISIBLE, when.getVisibility());
    }

    @Test
    public void timeZoneAndLocaleChangesRefreshNotificationAndWidgets() throws Exception {
        long calendar = TestApp.installCalendar();
        // Restricts the shown events to the installed calendar, so the event inserted below
        // counts.
        AppSettings.setSelectedCalendarIds(String.valueOf(calendar));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        View day = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(DayWidget.class, R.layout.widget_day));
        start(new Intent(app, CalendarService.class));
        Calendar today = Calendar.getInstance();
        // The column is taken as DAY_OF_WEEK, matching a Sunday-first row.
        int column = today.get(Calendar.DAY_OF_WEEK);
        long noon = AppUtils.createCalendar(today.get(Calendar.DATE), today.get(Calendar.MONTH), today.get(Calendar.YEAR)).getTimeInMillis() + 12 * 3600000L;
        // Inserted after start(), so it can only appear once a broadcast refreshes the
        // notification.
        TestApp.insertEvent(calendar, "Dentist", noon, noon + 3600000L, null);

        ((TextView) day.findViewById(R.id.tvDate)).setText("stale");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        // After the time change, today's header cell shows the event title in place of the
        // weekday.
        assertEquals("Dentist", cell(shown(10011), "txtDW", column).getText().toString());
        assertNotEquals("stale", ((TextView) day.findViewById(R.id.tvDate)).getText().toString());

        // a zone a day ahead: today's bar moves on to tomorrow
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + 86400000, "Ahead"));
        // Read after the zone change, so it holds the new local date.
        Calendar tomorrow = Calendar.getInstance();
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        View week = shown(10011);
        int next = tomorrow.get(Calendar.DAY_OF_WEEK);
        assertEquals(String.valueOf(tomorrow.get(Calendar.DATE)), cell(week, "txtW", next).getText().toString());
        // Today's bar follows the new date; no colour index is saved here, so todaybar1 is
        // expected.
        assertEquals(drawable("todaybar1"), bar(week, next));

        ((TextView) day.findViewById(R.id.tvDate)).setText("stale");
        // Switches the locale before the broadcast so the redraw uses Chinese resources.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        // Column 1's header must match the localised Sunday string after the locale change.
        assertEquals(app.getString(R.string.sun), cell(shown(10011), "txtDW", 1).getText().toString());
        assertNotEquals("stale", ((TextView) day.findViewById(R.id.tvDate)).getText().toString());
    }

    @Test
    public void weekRowAcrossAMonthEnd() throws Exception {
        // the clock cannot be set here: a zone days away makes today the last day of this or the previous month
        Calendar now = Calendar.getInstance();
        // Days left until the month ends, e.g. the 20th of a 31-day month gives 11.
        int ahead = now.getActualMaximum(Calendar.DATE) - now.get(Calendar.DATE);
        // Close to the end it shifts forward to the last day; otherwise back by today's date to
        // the previous month's last day, e.g. the 10th gives -10. The magnitude stays at most 15,
        // so shift * 86400000 does not overflow int.
        int shift = ahead <= 15 ? ahead : -now.get(Calendar.DATE);
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(now.getTimeInMillis()) + shift * 86400000, "Shifted"));
        Calendar today = Calendar.getInstance();
        // Checks that the shifted zone really made today the last day of its month.
        assertEquals(today.getActualMaximum(Calendar.DATE), today.get(Calendar.DATE));
        // a row that runs on into the next month
        AppSettings.save("weekStartDay", today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? 1 : 0);
        start(new Intent(app, CalendarService.class));
        View week = shown(10011);
        Calendar day = rowStart(today);
        // Later days are expected dimmed to half alpha: red for Sundays and festivals, gray for
        // others.
        int dimmedPrimary = ColorUtils.adjustAlpha(Color.RED, 0.5);
        for (int c = 1; c <= 7; c++, day.add(Calendar.DATE, 1)) {
            assertEquals(String.valueOf(day.get(Calendar.DATE)), cell(week, "txtW", c).getText().toString());
            assertEquals(drawable(day.equals(today) ? "todaybar1" : "notodaybar"), bar(week, c));
            // Only days after today are checked, leaving Saturdays out.
            if (day.after(today) && day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
                boolean marked = day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                        || AppUtils.getFestivalInfo(day.get(Calendar.DATE), day.get(Calendar.MONTH), day.get(Calendar.YEAR)) != null;
                assertEquals("column " + c, marked ? dimmedPrimary : ColorUtils.adjustAlpha(Color.GRAY, 0.5),
                        cell(week, "txtW", c).getCurrentTextColor());
            }
        }
    }
}

