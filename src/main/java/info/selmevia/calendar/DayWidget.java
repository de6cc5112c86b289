/*
 * App widget provider that redraws all placed day widgets through DayWidgetUpdater. It redraws
 * both when the system asks for an update and when other code calls updateWidgets.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class DayWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Redraws every placed day widget, not only the IDs passed in.
        updateWidgets(context, true);
    }

    /**
     * Returns early when no DayWidget instance is placed. writeNow is passed through to the updater.
     */
    public static void updateWidgets(Context context, boolean writeNow) {

        // A null context is ignored, and errors from the lookup or drawing are printed and
        // swallowed.
        if (context != null) {

            try {
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                if (gm == null) return;
                int[] ids = gm.getAppWidgetIds(new ComponentName(context, DayWidget.class));
                if (ids == null || ids.length <= 0) return;
                DayWidgetUpdater updater = new DayWidgetUpdater();
                updater.updateWidgets(gm, context, writeNow);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }


}
