package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/** Draws the week widget: one week of days with lunar days and event titles. */
public class WeekWidgetUpdater {
    /** Weeks between the shown week and the current one; moved by WeekWidgetButtonReceiver. */
    public static int weekOffset = 0;

    public void update(AppWidgetManager manager, Context context, boolean keepOffset) {
        if (!keepOffset) weekOffset = 0;
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WeekWidget.class)),
                MonthWidgetUpdater.drawWeeks(context, WeekWidgetButtonReceiver.class, weekOffset, 1));
    }
}
