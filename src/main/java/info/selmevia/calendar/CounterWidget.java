/*
 * App widget provider for a counter that the user can step up or down, or set through
 * ConfigCounterPreferenceActivity. Every change goes through AppConfig and then redraws all placed
 * counter widgets via CounterWidgetUpdater. Redrawing is skipped when no counter widget is placed.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CounterWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Redraws every placed counter widget, not only the IDs passed in.
        updateWidgets(context, true);
    }

    /**
     * Hands drawing to CounterWidgetUpdater only when at least one CounterWidget is placed. A null
     * context does nothing, and errors are printed rather than thrown.
     */
    public static void updateWidgets(Context context, boolean writeNow) {

        if (context != null) {

            try {
                AppWidgetManager gm = AppWidgetManager.getInstance(context);
                if (gm == null) return;
                int[] ids = gm.getAppWidgetIds(new ComponentName(context, CounterWidget.class));
                if (ids == null || ids.length <= 0) return;
                CounterWidgetUpdater updater = new CounterWidgetUpdater();
                updater.updateWidgets(gm, context, writeNow);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();

        // A null action becomes empty, so none of the branches below match and nothing changes.
        if (action == null) action = "";

        // The config is saved on every broadcast before the action is examined, even when no
        // action matches.
        AppConfig.getInstance(context).save();

        if ("ACTION_ADD".equals(action)) {

            // Keeps the count between 0 and Integer.MAX_VALUE. Adding at the maximum, or
            // subtracting at 0, changes nothing and skips the redraw.
            if (AppConfig.counterValue < Integer.MAX_VALUE) {

                AppConfig.getInstance(context).setCounterValue(AppConfig.counterValue + 1);
                updateWidgets(context, true);

            }

        } else if ("ACTION_SUBSTRACT".equals(action)) {

            if (AppConfig.counterValue > 0) {

                AppConfig.getInstance(context).setCounterValue(AppConfig.counterValue - 1);
                updateWidgets(context, true);

            }

        } else if ("ACTION_SET".equals(action)) {

            Intent i = new Intent(context, ConfigCounterPreferenceActivity.class);

            // Required because a receiver's context is not an activity, and starting an activity
            // from such a context needs a new task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
        }
    }

}
