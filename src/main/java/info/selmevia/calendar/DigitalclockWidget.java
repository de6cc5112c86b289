/*
 * App widget provider that redraws all placed digital clock widgets through
 * DigitalclockWidgetUpdater, on system updates and on direct calls.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class DigitalclockWidget extends AppWidgetProvider {


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Redraws every placed clock widget, not only the IDs passed in.
        updateWidgets(context);

    }

    /**
     * Unlike the other widget providers, this one takes no writeNow flag. It does nothing with a
     * null context or when no clock widget is placed, and it prints errors.
     */
    public static void updateWidgets(Context context) {

        if (context != null) {

            try {
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                if (gm == null) return;

                int[] ids = gm.getAppWidgetIds(new ComponentName(context, DigitalclockWidget.class));
                if (ids == null || ids.length <= 0) return;

                DigitalclockWidgetUpdater updater = new DigitalclockWidgetUpdater();
                updater.updateWidgets(gm, context);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }


}
