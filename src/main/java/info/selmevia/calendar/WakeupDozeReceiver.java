/*
 * Keeps a wake-up chain going: each broadcast first schedules the next one two hours ahead, then
 * calls AlertReceiver.simulateProviderChange. When shouldStartBridgeService agrees and no
 * CalendarService instance exists, it also starts the bridge service. Scheduling happens only on
 * Android O and later.
 */
package info.selmevia.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import info.selmevia.calendar.alerts.AlertReceiver;

public class WakeupDozeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        // Rescheduling comes first, so an exception later in this method does not stop the next
        // alarm.
        scheduleDozeWakeup(context);
        AlertReceiver.simulateProviderChange(context);

        try
        {
            // Errors from the service start are only logged.
            if (AppUtils.shouldStartBridgeService())
            {
                AppUtils.prepareServiceStart(context);

                if (CalendarService.instance == null) {
                    StarterBridgeCalendarService.startBridge(context);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scheduleDozeWakeup(Context context) {
        try {
            // setAndAllowWhileIdle needs API 23, and the O check covers that. Earlier versions
            // schedule nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context != null) {
                PendingIntent pendingIntent;
                Intent calendarBroadcastReceiverIntent;
                AlarmManager alarmManager;

                {
                    // The fixed request code and Intent, with FLAG_UPDATE_CURRENT, give a matching
                    // PendingIntent on every call, so each new alarm replaces the pending one
                    // instead of adding another.
                    int requestCode = 11011;
                    calendarBroadcastReceiverIntent = new Intent(context, WakeupDozeReceiver.class);
                    pendingIntent = PendingIntent.getBroadcast(
                            context,
                            requestCode,
                            calendarBroadcastReceiverIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                }

                if (alarmManager != null) {
                    // 1000 × 60 × 60 = 3,600,000 ms per hour, and times 2 that is 7,200,000 ms,
                    // which fits in an int before widening to long.
                    long testIntervalCycle = (1000 * 60 * 60) * 2;
                    // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the
                    // device. The AllowWhileIdle variant lets the alarm fire during Doze.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + testIntervalCycle, pendingIntent);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
