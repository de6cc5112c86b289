package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.rili.kankan.R;

/** Draws the world clock widget: the name and the time of the four cities chosen in WorldclockPreferenceActivity. */
public class WorldclockWidgetUpdater {
    /** Pattern of the cities' times, 24 or 12 hours as the device is set. */
    public static String timeFormat = "HH:mm";

    private static final int[] CITIES = {R.id.tvCity1, R.id.tvCity2, R.id.tvCity3, R.id.tvCity4};
    private static final int[] TIMES = {R.id.tvTime1, R.id.tvTime2, R.id.tvTime3, R.id.tvTime4};

    public void update(AppWidgetManager manager, Context context, boolean dataUpdated) {
        // dataUpdated: the cities may have changed, read them again
        if (dataUpdated) AppSettings.getInstance(context);
        timeFormat = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        WorldclockPreferenceActivity.loadTimezones(context);
        String[] zones = {AppSettings.city1TimezoneId, AppSettings.city2TimezoneId, AppSettings.city3TimezoneId,
                AppSettings.city4TimezoneId};
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_worldclock);
        Date now = new Date();
        for (int i = 0; i < 4; i++) {
            SimpleDateFormat format = new SimpleDateFormat(timeFormat, Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone(zones[i]));
            views.setTextViewText(CITIES[i], WorldclockPreferenceActivity.timezoneNames[
                    WorldclockPreferenceActivity.indexOfTimezone(zones[i])]);
            views.setTextViewText(TIMES[i], format.format(now));
        }
        // a tap opens the choice of cities
        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0,
                new Intent(context, WorldclockPreferenceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WorldclockWidget.class)), views);
    }
}
