/*
 * Builds one RemoteViews for every placed counter widget: the text shows AppConfig.counterValue,
 * and each of the three buttons gets a broadcast PendingIntent to CounterWidget carrying its own
 * action string, so the provider can tell which button was pressed. The finished views go out
 * through DayWidgetUpdater.update.
 */
package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.rili.kankan.R;

/** Draws the counter widget: the stored count and its -, settings and + buttons. */
public class CounterWidgetUpdater {

    public void updateWidgets(AppWidgetManager manager, Context context, boolean writeNow) {
        AppConfig.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_counter);
        views.setTextViewText(R.id.tvCounter, String.valueOf(AppConfig.counterValue));
        views.setOnClickPendingIntent(R.id.btnAdd, action(context, "ACTION_ADD"));
        views.setOnClickPendingIntent(R.id.btnSubtract, action(context, "ACTION_SUBSTRACT"));
        views.setOnClickPendingIntent(R.id.btnSet, action(context, "ACTION_SET"));
        DayWidgetUpdater.update(manager, context, CounterWidget.class, views);
    }

    /**
     * All three intents use request code 0 but stay separate PendingIntents because their actions
     * differ. FLAG_UPDATE_CURRENT refreshes an existing one in place.
     */
    private static PendingIntent action(Context context, String action) {
        Intent intent = new Intent(context, CounterWidget.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
