/*
 * Turns a button broadcast into a change of the week shown by the Week widget, then redraws it.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the widget buttons by moving the shared WeekWidgetUpdater.weekOffset and redrawing.
 */
public class WeekWidgetButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent==null || context==null)
            return;

        // Extras are checked in the order prev, next, reset, dummy, and only the first one set
        // takes effect. Here reset beats dummy, so an intent with both resets and redraws. An
        // intent with none of them still redraws with the offset unchanged.
        if (intent.getBooleanExtra("prev", false)) {
            WeekWidgetUpdater.weekOffset--;
        } else if (intent.getBooleanExtra("next", false)) {
            WeekWidgetUpdater.weekOffset++;
        } else if (intent.getBooleanExtra("reset", false)) {
            WeekWidgetUpdater.weekOffset = 0;
        } else if (intent.getBooleanExtra("dummy", false)) {
            return;
        }
        
        WeekWidget.updateWidgets(context, true);
    }

}
