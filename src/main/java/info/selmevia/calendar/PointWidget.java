/*
 * Redraws the placed compass-points widgets with today's directions from DayInfoLoader. Each
 * direction gets a localized label, and the text is drawn through DayWidgetUpdater's day layout.
 * onUpdate goes through the same updateWidgets.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import java.util.Calendar;

import com.rili.kankan.R;

/** Today's lucky compass points: the directions of fortune, joy, wealth and the yang and yin nobles. */
public class PointWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context, true);
    }

    public static void updateWidgets(Context context, boolean dataUpdated) {
        // Returns early when no widget of this class is placed, which skips the day computation.
        if (!DayWidgetUpdater.placed(context, PointWidget.class)) return;
        // Settings are loaded before the text is built, as the other widget drawers do.
        AppSettings.getInstance(context);
        String[] d = new DayInfoLoader().getDayInfo(Calendar.getInstance()).directions;
        // The five labels go in a fixed order (fook, hey, choi, qperson1, qperson2) next to the
        // directions array; the joined text is localized once afterwards.
        String points = DayDetailFormatter.format(d, context.getString(R.string.fook) + ": ",
                context.getString(R.string.hey) + ": ", context.getString(R.string.choi) + ": ",
                context.getString(R.string.qperson1) + ": ", context.getString(R.string.qperson2) + ": ");
        DayWidgetUpdater.update(AppWidgetManager.getInstance(context), context, PointWidget.class,
                DayWidgetUpdater.drawDay(context, null, true, AppUtils.localize(context, points)));
    }
}
