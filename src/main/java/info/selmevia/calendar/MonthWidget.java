/*
 * Home screen provider for the full month widget. On each system update and each updateWidgets
 * call, such as the one from MonthWidgetButtonReceiver, it fetches the ids of placed MonthWidget
 * instances. If any exist, a new MonthWidgetUpdater redraws them. A null context does nothing, and
 * exceptions are printed and kept from the caller.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class MonthWidget extends AppWidgetProvider {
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
                    int [ ] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MonthWidget.class));

                    if (ids != null && ids.length > 0) {
                        MonthWidgetUpdater updater = new MonthWidgetUpdater();

                        updater.update(appWidgetManager, context, true);
                    }
                }
            } catch (Exception e) {
                // may have exception, just ignore
                e.printStackTrace();
            }
        }
    }

}
