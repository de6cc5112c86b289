/*
 * Every broadcast first loads the settings and notification channels. A reminder alarm looks up
 * the reminders due at exactly its alarmTime and notifies each, and a snooze re-notifies from the
 * extras it carries. Any other action, such as the provider change, only reschedules. In every
 * case the single pending alarm is replaced by one for the next reminder after the delivered alarm
 * time, or after now.
 */
package info.selmevia.calendar.alerts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.rili.kankan.R;

import java.util.Calendar;

import info.selmevia.calendar.AppSettings;
import info.selmevia.calendar.AppUtils;
import info.selmevia.calendar.CalendarService;
import info.selmevia.calendar.FullscreenAlertActivity;
import info.selmevia.calendar.ViewGCalendarEventActivity;

/**
 * Event reminders: a calendar change (the provider's broadcast, or one simulated) sets the alarm
 * again; when the alarm (or a snooze) fires, the reminder is notified, shown full screen when
 * AppSettings.fullscreenAlertEnabled and spoken when speech is on.
 */
public class AlertReceiver extends BroadcastReceiver {
    /**
     * A snooze intent must carry "title" and the extras showReminder reads: notificationid,
     * eventstart, eventend and allday.
     */
    public static final String ACTION_SNOOZE = "info.selmevia.calendar.SNOOZE";

    /** Sends this receiver the calendar provider's change broadcast, so the reminder alarm is set again. */
    public static void simulateProviderChange(Context context) {
        // setClass makes the broadcast explicit to this receiver. Its action is neither the
        // reminder nor the snooze, so onReceive only reschedules.
        context.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI)
                .setClass(context, AlertReceiver.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Loaded first because showReminder reads AppSettings.fullscreenAlertEnabled and posts on
        // the reminder channel.
        AppSettings.getInstance(context);
        AppUtils.initNotificationChannels(context);
        // The +1 keeps a reminder whose time is exactly now out of the next search, since the
        // query range includes its start.
        long from = System.currentTimeMillis() + 1;
        if (AlertScheduler.ACTION_REMINDER.equals(intent.getAction())) {
            // A missing extra gives 0.
            long time = intent.getLongExtra("alarmTime", 0);
            // With from equal to to, only reminders due at that exact millisecond are shown.
            for (AlertScheduler.Due d : AlertScheduler.query(context, time, time)) {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(d.localBegin);
                Bundle extras = new Bundle();
                extras.putLong("eventID", d.eventId);
                // Taken from localBegin, so an all-day occurrence gets its own date in the local
                // zone. The month is 0-based, as Calendar gives it.
                extras.putInt("day", day.get(Calendar.DAY_OF_MONTH));
                extras.putInt("month", day.get(Calendar.MONTH));
                extras.putInt("year", day.get(Calendar.YEAR));
                extras.putLong("eventstart", d.begin);
                extras.putLong("eventend", d.end);
                extras.putBoolean("allday", d.allDay);
                // The id lies in 100000..199999 for non-negative event ids. Event 123456 gives
                // 100000 + 23456 = 123456.
                extras.putInt("notificationid", 100000 + (int) (d.eventId % 100000));
                showReminder(context, d.title, extras);
            }
            // reminders due while this one was delivered late are set at once
            from = time + 1;
        } else if (ACTION_SNOOZE.equals(intent.getAction())) {
            // The snooze intent's own extras are passed on whole, so the notification rebuilds the
            // same id and date range.
            showReminder(context, intent.getStringExtra("title"), intent.getExtras());
        }
        // Reached on every action, so each broadcast replaces the pending alarm.
        AlertScheduler.scheduleNextAlarm(context, from);
    }

    /** Posts the reminder notification; tapping opens the event, its full-screen intent the alert screen. */
    static void showReminder(Context context, String title, Bundle extras) {
        title = AppUtils.formatTitle(context, CalendarService.formatText(title)); // without the app's marks
        // Also used as the PendingIntent request code, so each notification gets its own intents,
        // and FLAG_UPDATE_CURRENT refreshes the extras of one with the same id.
        int id = extras.getInt("notificationid");
        long begin = extras.getLong("eventstart");
        // An all-day begin is a UTC midnight, so FORMAT_UTC shows its own date with no time. Timed
        // events show date and time in the local zone.
        int flags = extras.getBoolean("allday") ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        Intent view = new Intent(context, ViewGCalendarEventActivity.class).putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppUtils.getReminderChannelId())
                .setSmallIcon(R.drawable.ic_event_stat)
                .setContentTitle(title)
                .setContentText(DateUtils.formatDateRange(context, begin, Math.max(begin, extras.getLong("eventend")), flags))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, view, PendingIntent.FLAG_UPDATE_CURRENT));
        if (AppSettings.fullscreenAlertEnabled) {
            Intent alert = new Intent(context, FullscreenAlertActivity.class).putExtras(extras)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The alert screen's intent names another component, so it stays separate from the
            // content intent despite the shared request code.
            builder.setFullScreenIntent(PendingIntent.getActivity(context, id, alert, PendingIntent.FLAG_UPDATE_CURRENT), true);
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        // Given the cleaned title, the same one the notification shows.
        CalendarService.speakReminder(context, title);
    }
}
