package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

/**
 * Redraws every placed instance, not only the ids passed to onUpdate.
 */
public class MinimonthWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        updateWidgets(context, true);
    }

    /**
     * Does nothing for a null context or when no widget is placed. Any exception is printed and
     * swallowed, so callers never see a failure.
     */
    public static void updateWidgets(Context context, boolean checkOffset) {
        if (context != null) {
            try {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                if (appWidgetManager != null) {
                    int [ ] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MinimonthWidget.class));

                    if (ids != null && ids.length > 0) {
                        MinimonthWidgetUpdater alarmChangeFlags = new MinimonthWidgetUpdater();

                        alarmChangeFlags.update(appWidgetManager, context, checkOffset);
                    }
                }
            } catch (Exception e) {
                // may have exception, just ignore
                e.printStackTrace();
            }
        }
    }
}
