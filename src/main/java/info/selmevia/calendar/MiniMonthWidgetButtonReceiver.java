/*
 * Reacts to the mini month widget's button broadcasts. A true "dummy" extra ends handling at once,
 * before any other flag is read. Otherwise prev, next and reset are checked in that order, and the
 * first true one sets MinimonthWidgetUpdater.offset to offset-1, offset+1 or 0 before the redraw
 * with checkOffset true. An intent with none of these flags, or a null intent or context, changes
 * nothing.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the mini month widget buttons by moving the shared MinimonthWidgetUpdater.offset and redrawing
 * every placed widget.
 */
public class MiniMonthWidgetButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null &&
                context != null) {

            boolean dummy = intent.getBooleanExtra("dummy", false);

            if (dummy) return;

            boolean prev = intent.getBooleanExtra("prev_mini", false);
            boolean next = intent.getBooleanExtra("next_mini", false);
            boolean reset = intent.getBooleanExtra("reset_mini", false);

            if (prev) {
                MinimonthWidgetUpdater.offset --;
                MinimonthWidget.updateWidgets(context, true);
            } else if (next) {
                MinimonthWidgetUpdater.offset ++;
                MinimonthWidget.updateWidgets(context, true);
            } else if (reset) {
                MinimonthWidgetUpdater.offset = 0;
                MinimonthWidget.updateWidgets(context, true);
            }
        }
    }
}
