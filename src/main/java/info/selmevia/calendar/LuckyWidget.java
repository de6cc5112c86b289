/*
 * Fills this provider's placed home-screen widgets with today's almanac: an AlmanacDay for the
 * current date supplies good and bad activities plus the clashing day and animal, which are
 * localized, labeled and drawn through DayWidgetUpdater.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import java.util.Calendar;

import com.rili.kankan.R;

/** Today's almanac: the activities the day is good for, those to avoid, and the animal it clashes with. */
public class LuckyWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context, true);
    }

    public static void updateWidgets(Context context, boolean dataUpdated) {
        // Returns early when no widget of this provider is placed, so no almanac is computed for
        // nothing.
        if (!DayWidgetUpdater.placed(context, LuckyWidget.class)) return;
        AppSettings.getInstance(context);
        AlmanacDay day = new AlmanacDay(Calendar.getInstance());
        // The clash line joins three space-separated parts: the localized day with its postfix,
        // the conflict-with text, and the localized animal with its postfix.
        String clash = AppUtils.localize(context, day.conflictDay) + context.getString(R.string.conflict_day_postfix) + " "
                + context.getString(R.string.conflict_with) + " " + AppUtils.localize(context, day.conflictAnimal)
                + context.getString(R.string.conflict_animal_postfix);
        DayWidgetUpdater.update(AppWidgetManager.getInstance(context), context, LuckyWidget.class,
                DayWidgetUpdater.drawDay(context, null, true,
                        context.getString(R.string.cando) + ": " + AppUtils.localize(context, day.goodThings),
                        context.getString(R.string.cannotdo) + ": " + AppUtils.localize(context, day.badThings), clash));
    }
}
