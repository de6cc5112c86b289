/*
 * Reports whether at least one widget of any of the fifteen provider classes in PROVIDERS is
 * placed, by asking AppWidgetManager for the ids bound to each provider in turn.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

/** Whether any of the app's home-screen widgets is placed. */
public class WidgetSupport {
    private static final Class<?>[] PROVIDERS = {MonthWidget.class, DaytimeWidget.class, DayWidget.class,
            ClockdayWidget.class, LuckyWidget.class, DigitalclockWidget.class, WorldclockWidget.class, WeekWidget.class,
            Week2Widget.class, GoodhourWidget.class, MonthbarWidget.class, PointWidget.class, StickynoteWidget.class,
            MinimonthWidget.class, CounterWidget.class};

    public static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : PROVIDERS) {
            // Returns at the first provider with any placed id; a provider class left out of
            // PROVIDERS is never asked, so its widgets alone give false.
            if (manager.getAppWidgetIds(new ComponentName(context, provider)).length > 0) {
                return true;
            }
        }
        return false;
    }
}
