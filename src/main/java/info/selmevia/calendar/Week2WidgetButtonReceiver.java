/*
 * Turns a button broadcast into a change of the week shown by the Week2 widget, then redraws it.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the widget buttons by moving the shared Week2WidgetUpdater.weekOffset and redrawing.
 */
public class Week2WidgetButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent==null || context==null)
            return;
        
        // Extras are checked in the order prev, next, dummy, reset, and only the first one set
        // takes effect. An intent with both dummy and reset returns without resetting. An intent
        // with none of them still redraws with the offset unchanged.
        if (intent.getBooleanExtra("prev", false)) {
            Week2WidgetUpdater.weekOffset--;
        } else if (intent.getBooleanExtra("next", false)) {
            Week2WidgetUpdater.weekOffset++;
        } else if (intent.getBooleanExtra("dummy", false)) {
            return;
        } else if (intent.getBooleanExtra("reset", false)) {
            Week2WidgetUpdater.weekOffset = 0;
        }
        
        Week2Widget.updateWidgets(context, true);
    }

}
