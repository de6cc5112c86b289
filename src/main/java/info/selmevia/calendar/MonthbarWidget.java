/*
 * Home screen provider for the month bar widget. The system's onUpdate and the static
 * updateWidgets both look up the placed MonthbarWidget ids. If any exist, a fresh
 * MonthbarWidgetUpdater redraws them with the given checkOffset, which is true when onUpdate
 * calls. A null context does nothing, and exceptions are printed rather than passed to the caller.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class MonthbarWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgets(context, true);
    }

    public static void updateWidgets(Context context, boolean checkOffset) {
        if (context != null) {
            try {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                if (appWidgetManager != null) {
                    int [ ] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MonthbarWidget.class));

                    if (ids != null && ids.length > 0) {
                        MonthbarWidgetUpdater updater = new MonthbarWidgetUpdater();

                        updater.update(appWidgetManager, context, checkOffset);
                    }
                }
            } catch (Exception e) {
                // may have exception, just ignore
                e.printStackTrace();
            }

        }
    }

}
