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
    private final TimeZone zone = TimeZone.getDefault();
    private ServiceController<CalendarService> service;

    @Before
    public void setUp() throws Exception {
        // the statics of a running process still point at the previous test's application
        for (Class<?> c : new Class<?>[]{CalendarService.class, StarterBridgeCalendarService.class}) {
            Field f = c.getDeclaredField("notificationManager");
            f.setAccessible(true);
            f.set(null, null);
        }
        CalendarService.tts = null;
        CalendarService.ttsReady = false;
        CalendarService.today = Calendar.getInstance();
        AppSettings.getInstance(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and starts CalendarService as the system does, and waits for its start-up thread. */
    private CalendarService start(Intent intent) throws InterruptedException {
        service = Robolectric.buildService(CalendarService.class, intent).create().startCommand(0, 1);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CalendarService.StartupThread) t.join();
        }
        idle();
        return service.get();
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private View shown(int id) {
        return posted(id).contentView.apply(app, new FrameLayout(app));
    }

    private TextView cell(View week, String name, int column) {
        return week.findViewById(app.getResources().getIdentifier(name + column, "id", app.getPackageName()));
    }

    private int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    private int bar(View week, int column) {
        ImageView bar = week.findViewById(app.getResources().getIdentifier("bar" + column, "id", app.getPackageName()));
        return shadowOf(bar.getDrawable()).getCreatedFromResId();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    private String started(boolean service) {
        Intent i = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The Sunday (or, with weekStartDay 1, Monday) that starts the row holding today. */
    private static Calendar rowStart(Calendar today) {
        Calendar d = (Calendar) today.clone();
        int first = AppSettings.weekStartDay == 1 ? Calendar.MONDAY : Calendar.SUNDAY;
        d.add(Calendar.DATE, -((d.get(Calendar.DAY_OF_WEEK) - first + 7) % 7));
        return d;
    }

    @Test
    public void serviceStartRoutesRegistersSchedulesAndIsStartedAgain() throws Exception {
        TestApp.installCalendar();
        CalendarService s = start(new Intent(app, CalendarService.class).putExtra("startbyuser", true));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        s.onStartCommand(new Intent(app, CalendarService.class).putExtra("startbywidget", true), 0, 2);
        assertEquals(ShortcutAddEventActivity.class.getName(), started(false));
        // routing rule: the user's start wins over the widget's; the system's restart (no intent) opens nothing
        s.onStartCommand(new Intent().putExtra("startbyuser", true).putExtra("startbywidget", true), 0, 3);
        assertEquals(MainActivity.class.getName(), started(false));
        assertEquals(android.app.Service.START_STICKY, s.onStartCommand(null, 0, 4));
        assertNull(started(false));

        for (String a : new String[]{Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_LOCALE_CHANGED}) {
            assertTrue(a, shadowOf(app).hasReceiverForIntent(new Intent(a)));
        }
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo widgets = jobs.getPendingJob(19099), weather = jobs.getPendingJob(18088);
        assertEquals(UpdateWidgetJobService.class.getName(), widgets.getService().getClassName());
        assertEquals(20 * 60000L, widgets.getIntervalMillis());
        assertEquals(UpdateAllWeatherJobService.class.getName(), weather.getService().getClassName());
        assertEquals(8 * 3600000L, weather.getIntervalMillis());
        assertNotNull(jobs.getPendingJob(ListenCalendarProviderChange4Oreo.JOB_ID));

        // the doze wake-up, two hours on, finds the service gone and starts it through the bridge
        ShadowAlarmManager.ScheduledAlarm doze = alarm(WakeupDozeReceiver.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, doze.type);
        assertEquals(android.os.SystemClock.elapsedRealtime() + 2 * 3600000L, doze.triggerAtTime);
        service.destroy();
        service = null;
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(doze);
        idle();
        assertNotNull(alarm(WakeupDozeReceiver.class));
        Intent bridge = shadowOf(app).getNextStartedService();
        assertEquals(StarterBridgeCalendarService.class.getName(), bridge.getComponent().getClassName());
        ServiceController<StarterBridgeCalendarService> b = Robolectric.buildService(StarterBridgeCalendarService.class, bridge).create();
        assertEquals(70001, shadowOf(b.get()).getLastForegroundNotificationId());
        b.startCommand(0, 1);
        assertEquals(CalendarService.class.getName(), started(true));
        assertTrue(shadowOf(b.get()).isStoppedBySelf());

        // after boot: the bridge again, which hands on the boot's start request
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        bridge = shadowOf(app).getNextStartedService();
        assertEquals(StarterBridgeCalendarService.class.getName(), bridge.getComponent().getClassName());
        Robolectric.buildService(StarterBridgeCalendarService.class, bridge).create().startCommand(0, 1);
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(CalendarService.class.getName(), boot.getComponent().getClassName());
        start(boot);
        assertNull(started(false));
        assertNotNull(posted(10011));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void weekNotificationFollowsSettingsAndTheConfigScreen() throws Exception {
        TestApp.installCalendar();
        AppSettings.save("notificationBgColorIndex", 4);
        AppSettings.save("notifyPriority", 1);
        AppSettings.save("sundayColorIndex", 4);
        AppSettings.save("weekcalTodayColorIndex", 2);
        AppSettings.save("weekStartDay", 0);
        start(new Intent(app, CalendarService.class));
        Notification n = posted(10011);
        assertEquals(NotificationCompat.PRIORITY_HIGH, n.priority);
        Calendar today = Calendar.getInstance();
        assertEquals(drawable("day_" + today.get(Calendar.DATE)), n.getSmallIcon().getResId());
        View week = shown(10011);
        assertEquals(Color.parseColor("#424242"), ((ColorDrawable) week.findViewById(R.id.notifyLayout).getBackground()).getColor());
        int[] names = {R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat};
        Calendar day = rowStart(today);
        ChineseCalendar lunar = new ChineseCalendar();
        for (int c = 1; c <= 7; c++, day.add(Calendar.DATE, 1)) {
            assertEquals(String.valueOf(day.get(Calendar.DATE)), cell(week, "txtW", c).getText().toString());
            assertEquals(app.getString(names[c - 1]), cell(week, "txtDW", c).getText().toString());
            HolidayInfo festival = AppUtils.getFestivalInfo(day.get(Calendar.DATE), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
            lunar.setTimeInMillis(day.getTimeInMillis());
            int d = lunar.get(ChineseCalendar.DAY_OF_MONTH);
            String expected = festival != null ? festival.name : d == 1 ? null : d == 20 ? "二十" : d == 30 ? "三十"
                    : "初十廿".charAt((d - 1) / 10) + "" + "一二三四五六七八九十".charAt((d - 1) % 10);
            String shownLunar = cell(week, "txtH", c).getText().toString();
            assertTrue(shownLunar, expected == null ? shownLunar.endsWith("月") : shownLunar.equals(expected));
            boolean isToday = c == today.get(Calendar.DAY_OF_WEEK);
            assertEquals(drawable(isToday ? "todaybar3" : "notodaybar"), bar(week, c));
        }
        assertEquals(Color.argb(255, 2, 148, 199), cell(week, "txtDW", 1).getCurrentTextColor());

        // the config screen saves its choices and redraws the notification
        NotificationConfigActivity config = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
        Spinner priority = config.findViewById(R.id.spinnerNotificationPrioity);
        priority.getOnItemSelectedListener().onItemSelected(priority, null, 4, 4);
        Spinner icon = config.findViewById(R.id.spinnerNotificationIndex);
        icon.getOnItemSelectedListener().onItemSelected(icon, null, 1, 1);
        assertEquals(4, AppSettings.notifyPriority);
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("notifyPriority", -1));
        n = posted(10011);
        assertEquals(NotificationCompat.PRIORITY_MIN, n.priority);
        int dow = today.get(Calendar.DAY_OF_WEEK);
        assertEquals(drawable("cwday_" + (dow == Calendar.SUNDAY ? 7 : dow - 1)), n.getSmallIcon().getResId());
        // the colours are a purchase: unpaid, the purchase prompt shows
        config.findViewById(R.id.btnSetWeekcalColor).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // turned off, a new start shows no week notification
        AppSettings.save("showStatusNotification", false);
        service.destroy();
        start(new Intent(app, CalendarService.class));
        assertNull(posted(10011));
    }

}
