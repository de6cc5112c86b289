package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/** Draws the mini month widget: the month grid with a dot on the days that have events. */
public class MinimonthWidgetUpdater {
    /** Months between the shown month and the current one; moved by MiniMonthWidgetButtonReceiver. */
    public static int offset = 0;

    public void update(AppWidgetManager manager, Context context, boolean checkOffset) {
        // without checkOffset the widget goes back to the current month
        if (!checkOffset) offset = 0;
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MinimonthWidget.class)),
                MonthWidgetUpdater.drawMonth(context, MiniMonthWidgetButtonReceiver.class, offset, "_mini", true));
    }
}
