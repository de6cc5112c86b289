/*
 * Runs as a short-lived foreground hop that starts the calendar service. startBridge and
 * startBridgeWithIntent launch it, as a foreground service on Android O and later, and the latter
 * first parks an intent in a static field. onCreate posts an ongoing notification and promotes the
 * service to foreground. onStartCommand then starts CalendarService with the parked intent or a
 * plain start, stops itself and cancels the notification. The notification, manager, id and parked
 * intent are static, so every instance in the process shares them.
 */
package info.selmevia.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.rili.kankan.R;

public class StarterBridgeCalendarService extends Service {
    /**
     * Static so the startForeground call after the try can use the notification built inside it.
     */
    private static Notification notification;
    private static NotificationManager notificationManager = null;
    /**
     * Starts as 70001 and is switched to 78888 in onCreate when AppUtils asks for the alternate
     * id; being static, it stays switched for the rest of the process.
     */
    private static int notificationId = 70001;
    /**
     * Holds at most one intent: a second startBridgeWithIntent before onStartCommand runs replaces
     * the first.
     */
    private static Intent pendingCalendarIntent = null;


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.initNotificationChannels(this);
        if (AppUtils.useAlternateNotificationId()) {
            notificationId = 78888;
        }

        try {
            if (this != null) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }

                Intent notificationIntent = new Intent(this, MainActivity.class);
                // A distinct action makes each intent differ under Intent.filterEquals, so
                // getActivity creates a new PendingIntent instead of updating an earlier one.
                notificationIntent.setAction(Long.toString(System.currentTimeMillis())); // this makes solely unique
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                String notifyTitle = getString(R.string.refreshing);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppUtils.getNotificationChannelId());

                // VISIBILITY_SECRET hides the notification on the lock screen.
                builder.setSmallIcon(R.drawable.ic_blank)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setWhen(0)

                        .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setContentTitle(notifyTitle)
                        .setContentIntent(contentIntent);


                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.simple_notification_android_o);
                remoteViews.setTextViewText(R.id.tvContentTitle, notifyTitle);


                // The custom views are applied on Android N and later only; older versions show
                // the standard layout with the title set above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setCustomContentView(remoteViews);
                    builder.setCustomBigContentView(remoteViews);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Together with setWhen(0), this keeps a timestamp off the notification.
                    builder.setShowWhen(false);
                }

                notification = builder.build();
                notificationManager.notify(notificationId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the service was started with startForegroundService, which expects
            // this call; it sits outside the try so it runs even when building or posting threw.
            startForeground(notificationId, notification);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // pendingCalendarIntent is forwarded once and cleared, so a later plain bridge start is a
        // normal calendar service start.
        if (pendingCalendarIntent != null) {
            CalendarService.startServiceIntent(this, pendingCalendarIntent);
            pendingCalendarIntent = null;
        } else {
            CalendarService.startCalendarService(this);
        }

        // stopSelf only schedules the stop; the code below still runs and cancels the notification
        // posted in onCreate.
        stopSelf();

        try {
            if (this != null) {
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }

                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The system won't recreate this bridge after killing it; its work ends once the calendar
        // service has been started.
        return START_NOT_STICKY;
    }


    /**
     * Exceptions from starting the service are printed and swallowed, so callers never see a
     * failure.
     */
    public static void startBridge(Context context) {
        try {
            if (context != null) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(context, StarterBridgeCalendarService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The intent is stored before the start so onStartCommand finds it; unlike startBridge,
     * exceptions from starting the service reach the caller.
     */
    public static void startBridgeWithIntent(Context context, Intent intent) {
        if (context != null) {
            pendingCalendarIntent = intent;

            Intent serviceIntent = new Intent();
            serviceIntent.setClass(context, StarterBridgeCalendarService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
