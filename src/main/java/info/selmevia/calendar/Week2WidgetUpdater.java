package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/** Draws the week 2 widget: two weeks of days with lunar days and event titles. */
public class Week2WidgetUpdater {
    /** Weeks between the first shown week and the current one; moved by Week2WidgetButtonReceiver. */
    public static int weekOffset = 0;

    public void update(AppWidgetManager manager, Context context, boolean keepOffset) {
        if (!keepOffset) weekOffset = 0;
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, Week2Widget.class)),
                MonthWidgetUpdater.drawWeeks(context, Week2WidgetButtonReceiver.class, weekOffset, 2));
    }
}
