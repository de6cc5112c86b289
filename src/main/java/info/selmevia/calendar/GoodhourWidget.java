/*
 * Redraws the placed good-hour widgets. It stops early when none is placed. When the item is
 * unlocked it draws today's good hours; otherwise it draws the locked text with a tap that opens
 * UpgradeActivity. In both cases the views are pushed through DayWidgetUpdater.update.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;

import com.rili.kankan.R;

/**
 * Today's lucky (yellow-path) double hours. A store item (chinese_goodhour_widget): until it is
 * bought the widget shows that it is locked, and a tap opens the store.
 */
public class GoodhourWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context, true);
    }

    public static void updateWidgets(Context context, boolean dataUpdated) {
        // Returns without drawing when DayWidgetUpdater.placed reports false for this widget
        // class.
        if (!DayWidgetUpdater.placed(context, GoodhourWidget.class)) return;
        // Called only for its effect, since its result is ignored, before the static
        // goodhourWidgetUnlocked is read.
        AppSettings.getInstance(context);
        RemoteViews views;
        if (AppSettings.goodhourWidgetUnlocked) {
            // Uses the current date, with the hour_unit string passed to getGoodHours as the unit.
            String hours = new AlmanacDay(Calendar.getInstance()).getGoodHours(context.getString(R.string.hour_unit));
            views = DayWidgetUpdater.drawDay(context, null, true, context.getString(R.string.good_hour) + ": " + hours);
        } else {
            views = DayWidgetUpdater.drawDay(context, null, true, context.getString(R.string.widget_locked));
            // Only the locked branch attaches a tap intent here; FLAG_UPDATE_CURRENT refreshes any
            // existing intent with request code 0.
            views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0,
                    new Intent(context, UpgradeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        DayWidgetUpdater.update(AppWidgetManager.getInstance(context), context, GoodhourWidget.class, views);
    }
}
