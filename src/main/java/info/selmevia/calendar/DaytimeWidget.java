/*
 * App widget provider that redraws all placed daytime widgets through DaytimeWidgetUpdater, on
 * system updates and on direct calls.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class DaytimeWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Redraws every placed daytime widget, not only the IDs passed in.
        updateWidgets(context, true);
    }

    /**
     * Does nothing with a null context or when no DaytimeWidget is placed. writeNow goes straight
     * to the updater.
     */
    public static void updateWidgets(Context context, boolean writeNow) {

        if (context != null) {

            try {
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                if (gm == null) return;
                int[] ids = gm.getAppWidgetIds(new ComponentName(context, DaytimeWidget.class));
                if (ids == null || ids.length <= 0) return;
                DaytimeWidgetUpdater updater = new DaytimeWidgetUpdater();
                updater.updateWidgets(gm, context, writeNow);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }


}
