/*
 * Drives the clock-and-day widget, which shows the time over today's date with any holiday text;
 * onUpdate and any other caller of updateWidgets redraw every placed instance. updateWidgets
 * returns at once when no such widget is placed, reads the current moment, asks LunarDate for the
 * day's holiday text and has DayWidgetUpdater draw and push the result.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/** Clock and day: the time over today's date, lunar date and festival or solar term. */
public class ClockdayWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidgets(context, true);
    }

    public static void updateWidgets(Context context, boolean dataUpdated) {
        // Skips all work when no instance of this widget is on the home screen.
        if (!DayWidgetUpdater.placed(context, ClockdayWidget.class)) return;
        AppSettings.getInstance(context);
        Calendar now = Calendar.getInstance();
        // The month is passed 0-based, straight from Calendar.MONTH.
        String holiday = new LunarDate(now).getHolidayText(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DATE));
        // getTimeFormat follows the device's 12/24-hour setting; the holiday text is localised
        // before drawing.
        DayWidgetUpdater.update(AppWidgetManager.getInstance(context), context, ClockdayWidget.class,
                DayWidgetUpdater.drawDay(context, DateFormat.getTimeFormat(context).format(now.getTime()), true,
                        AppUtils.localize(context, holiday)));
    }
}
