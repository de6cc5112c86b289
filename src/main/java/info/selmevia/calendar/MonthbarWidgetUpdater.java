/*
 * Builds the month bar widget from the shared month layout, with the current month's days in a
 * single row. checkOffset is ignored and the month never moves, so the navigation buttons are
 * hidden and a tap on the widget opens the app.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.rili.kankan.R;

import java.util.Calendar;

/** Draws the month bar widget: every day of the current month in one row, a dot on days with events. */
public class MonthbarWidgetUpdater {

    public void update(AppWidgetManager manager, Context context, boolean checkOffset) {
        // Loaded before drawing, as drawMonth and drawWeeks also do, because drawDays reads
        // AppSettings.showLunar.
        AppSettings.getInstance(context);
        Calendar now = Calendar.getInstance();
        Calendar first = AppUtils.createCalendar(1, now.get(Calendar.MONTH), now.get(Calendar.YEAR));
        // days serves as both the day count and the row width, so drawDays puts every day of the
        // month, and a header of the same number of weekday names, in one row; a 30-day month gets
        // 30 cells.
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month);
        views.setTextViewText(R.id.tvTitle, MonthWidgetUpdater.format("yyyyMMMM", first));
        views.setViewVisibility(R.id.btnPrev, View.GONE);
        views.setViewVisibility(R.id.btnNext, View.GONE);
        views.setViewVisibility(R.id.btnReset, View.GONE);
        views.setOnClickPendingIntent(R.id.widgetRoot, MonthWidgetUpdater.openApp(context));
        MonthWidgetUpdater.drawDays(context, views, first, days, days, first.get(Calendar.MONTH), true);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MonthbarWidget.class)), views);
    }
}
