package info.selmevia.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.rili.kankan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Draws the month widget: six weeks around the month that lies offset months from now, each day with
 * its lunar day (or festival) and the title of its first event. Also holds the drawing the other
 * day-grid widgets (mini month, month bar, week, week 2) share.
 */
public class MonthWidgetUpdater {
    /** Months between the shown month and the current one; moved by MonthWidgetButtonReceiver. */
    public static int offset = 0;

    static final int TEXT = 0xFF212121, DIMMED = 0xFFBDBDBD, RED = 0xFFE53935, TODAY_BG = 0xFFFFF59D;

    public void update(AppWidgetManager manager, Context context, boolean checkOffset) {
        // without checkOffset the widget goes back to the current month
        if (!checkOffset) offset = 0;
        RemoteViews views = drawMonth(context, MonthWidgetButtonReceiver.class, offset, "", false);
        // the month widget alone has the quick-add button
        views.setViewVisibility(R.id.btnAdd, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.btnAdd, PendingIntent.getActivity(context, 0,
                new Intent(context, MonthWidgetQuickAddActivity.class), 0));
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MonthWidget.class)), views);
    }

    /** The month grid; the buttons send "prev", "next", "reset" (+ suffix) to receiver. */
    static RemoteViews drawMonth(Context context, Class<?> receiver, int offset, String suffix, boolean dots) {
        AppSettings.getInstance(context);
        Calendar now = Calendar.getInstance();
        Calendar month = AppUtils.createCalendar(1, now.get(Calendar.MONTH), now.get(Calendar.YEAR));
        month.add(Calendar.MONTH, offset);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month);
        views.setTextViewText(R.id.tvTitle, format("yyyyMMMM", month));
        setButtons(context, views, receiver, suffix);
        drawDays(context, views, weekStart(month), 42, 7, month.get(Calendar.MONTH), dots);
        return views;
    }

    /** weeks rows of days from the week weekOffset weeks after the current one. */
    static RemoteViews drawWeeks(Context context, Class<?> receiver, int weekOffset, int weeks) {
        AppSettings.getInstance(context);
        Calendar first = weekStart(Calendar.getInstance());
        first.add(Calendar.DATE, 7 * weekOffset);
        Calendar last = (Calendar) first.clone();
        last.add(Calendar.DATE, 7 * weeks - 1);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month);
        views.setTextViewText(R.id.tvTitle, format("MMMd", first) + " - " + format("MMMd", last));
        setButtons(context, views, receiver, "");
        drawDays(context, views, first, 7 * weeks, 7, -1, false);
        return views;
    }

    static String format(String skeleton, Calendar c) {
        Locale locale = Locale.getDefault();
        return new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, skeleton), locale).format(c.getTime());
    }

    /** Midnight of the first day (by the app's week start setting) of the week holding day. */
    static Calendar weekStart(Calendar day) {
        Calendar c = AppUtils.createCalendar(day.get(Calendar.DATE), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        while (c.get(Calendar.DAY_OF_WEEK) != MiniMonthView.getWeekStartDay()) {
            c.add(Calendar.DATE, -1);
        }
        return c;
    }

    static void setButtons(Context context, RemoteViews views, Class<?> receiver, String suffix) {
        views.setOnClickPendingIntent(R.id.btnPrev, button(context, receiver, "prev" + suffix, 0));
        views.setOnClickPendingIntent(R.id.btnNext, button(context, receiver, "next" + suffix, 1));
        views.setOnClickPendingIntent(R.id.btnReset, button(context, receiver, "reset" + suffix, 2));
        // taps on the days change nothing
        views.setOnClickPendingIntent(R.id.grid, button(context, receiver, "dummy", 3));
        views.setOnClickPendingIntent(R.id.tvTitle, openApp(context));
    }

    static PendingIntent button(Context context, Class<?> receiver, String extra, int requestCode) {
        Intent intent = new Intent(context, receiver).putExtra(extra, true);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Opens the app as its launcher icon does. */
    static PendingIntent openApp(Context context) {
        Intent intent = new Intent(context, StartActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Fills the grid with a weekday header row and rows of perRow days from first: day number, lunar
     * day or festival, and the first event's title (or a dot). Days outside month (0-based, -1 for
     * none) are dimmed, Sundays red, today highlighted.
     */
    static void drawDays(Context context, RemoteViews views, Calendar first, int days, int perRow, int month,
                         boolean dots) {
        String pkg = context.getPackageName();
        views.removeAllViews(R.id.grid);
        SparseArray<String> events = loadEvents(context, first, days);
        SimpleDateFormat weekday = AppUtils.getWeekdayFormat();
        Calendar today = Calendar.getInstance();
        Calendar day = (Calendar) first.clone();
        RemoteViews row = new RemoteViews(pkg, R.layout.widget_row);
        for (int i = 0; i < perRow; i++) {
            RemoteViews cell = new RemoteViews(pkg, R.layout.widget_day_cell);
            cell.setTextViewText(R.id.tvDay, weekday.format(day.getTime()));
            cell.setViewVisibility(R.id.tvLunar, View.GONE);
            cell.setViewVisibility(R.id.tvMark, View.GONE);
            row.addView(R.id.row, cell);
            day.add(Calendar.DATE, 1);
        }
        day = (Calendar) first.clone();
        for (int i = 0; i < days; i++) {
            if (i % perRow == 0) {
                views.addView(R.id.grid, row);
                row = new RemoteViews(pkg, R.layout.widget_row);
            }
            int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DATE);
            RemoteViews cell = new RemoteViews(pkg, R.layout.widget_day_cell);
            cell.setTextViewText(R.id.tvDay, String.valueOf(d));
            LunarDate lunar = new LunarDate(day);
            lunar.getFestival(y, m, d);
            cell.setTextViewText(R.id.tvLunar, AppSettings.showLunar ? AppUtils.localize(context, lunar.getSimpleLabel()) : "");
            String title = events.get(AppUtils.toJulianDay(d, m, y));
            cell.setTextViewText(R.id.tvMark, title == null ? "" : dots ? "•" : title);
            cell.setTextColor(R.id.tvDay, month >= 0 && m != month ? DIMMED
                    : day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? RED : TEXT);
            if (AppUtils.isSameDay(day, today)) {
                cell.setInt(R.id.cell, "setBackgroundColor", TODAY_BG);
            }
            row.addView(R.id.row, cell);
            day.add(Calendar.DATE, 1);
        }
        views.addView(R.id.grid, row);
    }

    /** Title of the first event of each Julian day of the range, from the calendars chosen for display. */
    static SparseArray<String> loadEvents(Context context, Calendar first, int days) {
        Calendar end = (Calendar) first.clone();
        end.add(Calendar.DATE, days);
        String[] ids = CalendarHelper.getSelectedCalendars(context).keySet().toArray(new String[0]);
        SparseArray<String> titles = new SparseArray<String>();
        for (EventRecord r : CalendarHelper.queryEvents(context.getContentResolver(), context, 0, ids, first, end)) {
            for (int jd = Integer.parseInt(r.startDay); jd <= Integer.parseInt(r.endDay); jd++) {
                if (titles.get(jd) == null) {
                    String title = r.getDisplayText();
                    titles.put(jd, title.length() == 0 ? context.getString(R.string.no_title) : title);
                }
            }
        }
        return titles;
    }
}
