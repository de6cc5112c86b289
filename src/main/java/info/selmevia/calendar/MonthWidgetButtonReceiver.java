/*
 * Handles the month widget's navigation buttons. The prev, next and reset extras are checked in
 * that order, and the first true one moves MonthWidgetUpdater.offset by -1, by +1 or back to 0.
 * Every MonthWidget is then redrawn. A null intent or context, or an intent with none of these
 * flags, changes nothing.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MonthWidgetButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null &&
                context != null) {

            boolean prev = intent.getBooleanExtra("prev", false);
            boolean next = intent.getBooleanExtra("next", false);
            boolean reset = intent.getBooleanExtra("reset", false);
            boolean dummy = intent.getBooleanExtra("dummy", false);

            if (prev) {
                MonthWidgetUpdater.offset--;
                MonthWidget.updateWidgets(context, true);
            } else if (next) {
                MonthWidgetUpdater.offset++;
                MonthWidget.updateWidgets(context, true);
            } else if (reset) {
                MonthWidgetUpdater.offset = 0;
                MonthWidget.updateWidgets(context, true);
            } else if (dummy) {

            }
        }
    }
}
