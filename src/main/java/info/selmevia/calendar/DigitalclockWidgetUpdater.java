package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/** Draws the digital clock widget: the time (12 or 24 hours as the device is set) and today's date. */
public class DigitalclockWidgetUpdater {

    public void updateWidgets(AppWidgetManager manager, Context context) {
        String time = DateFormat.getTimeFormat(context).format(new Date());
        DayWidgetUpdater.update(manager, context, DigitalclockWidget.class,
                DayWidgetUpdater.drawDay(context, time, false));
    }
}
