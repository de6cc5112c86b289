package info.selmevia.calendar.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Reads the pop-up reminders (method default, alert or alarm) of the calendar provider's event
 * occurrences and keeps one exact alarm, to AlertReceiver, set for the earliest one still to come.
 */
public class AlertScheduler {
    static final String ACTION_REMINDER = "info.selmevia.calendar.EVENT_REMINDER";
    /** How far ahead alarms are looked for, and how long before an occurrence a reminder may be. */
    public static final long LOOKAHEAD = 7 * 24 * 3600000L, MAX_LEAD = 28 * 24 * 3600000L;

    /** One reminder of one occurrence; an all-day occurrence counts from local midnight (localBegin). */
    public static class Due {
        public long eventId, begin, end, localBegin, alarmTime;
        public boolean allDay;
        public String title;
    }

    /** The reminders whose alarm time lies in [from, to] (also listed by ReminderViewerActivity). */
    public static ArrayList<Due> query(Context context, long from, long to) {
        ArrayList<Due> result = new ArrayList<Due>();
        ContentResolver cr = context.getContentResolver();
        Uri.Builder b = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(b, from);
        ContentUris.appendId(b, to + MAX_LEAD);
        Cursor c = null;
        try {
            c = cr.query(b.build(), new String[]{Instances.EVENT_ID, Instances.TITLE, Instances.BEGIN, Instances.END,
                    Instances.ALL_DAY}, null, null, Instances.BEGIN);
            while (c != null && c.moveToNext()) {
                long begin = c.getLong(2);
                boolean allDay = c.getInt(4) == 1;
                // an all-day event's UTC midnight as local midnight, with the offset in force then
                long localBegin = allDay ? begin - TimeZone.getDefault().getOffset(begin - TimeZone.getDefault().getOffset(begin)) : begin;
                for (int minutes : reminderMinutes(cr, c.getLong(0))) {
                    long time = localBegin - minutes * 60000L;
                    if (time >= from && time <= to) {
                        Due d = new Due();
                        d.eventId = c.getLong(0);
                        d.title = c.getString(1);
                        d.begin = begin;
                        d.end = c.getLong(3);
                        d.allDay = allDay;
                        d.localBegin = localBegin;
                        d.alarmTime = time;
                        result.add(d);
                    }
                }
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

    private static ArrayList<Integer> reminderMinutes(ContentResolver cr, long eventId) {
        ArrayList<Integer> minutes = new ArrayList<Integer>();
        Cursor c = cr.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES},
                Reminders.EVENT_ID + "=? AND " + Reminders.METHOD + " IN (?,?,?)",
                new String[]{String.valueOf(eventId), String.valueOf(Reminders.METHOD_DEFAULT),
                        String.valueOf(Reminders.METHOD_ALERT), String.valueOf(Reminders.METHOD_ALARM)}, null);
        while (c != null && c.moveToNext()) {
            minutes.add(c.getInt(0));
        }
        if (c != null) {
            c.close();
        }
        return minutes;
    }

    /** Sets the alarm for the earliest reminder from the time from on, or, when none is due within LOOKAHEAD, to look again then. */
    public static void scheduleNextAlarm(Context context, long from) {
        long next = from + LOOKAHEAD;
        for (Due d : query(context, from, from + LOOKAHEAD)) {
            next = Math.min(next, d.alarmTime);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_REMINDER).setClass(context, AlertReceiver.class);
        intent.putExtra("alarmTime", next);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, next, pendingIntent);
        }
    }
}
