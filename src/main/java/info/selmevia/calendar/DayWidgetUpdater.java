package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import com.rili.kankan.R;

/**
 * Draws the day widget: today's date, lunar date, festival or solar term and the day's stem and
 * branch. Also holds the drawing the other one-day widgets share.
 */
public class DayWidgetUpdater {
    private static final int[] LINES = {R.id.tvLine1, R.id.tvLine2, R.id.tvLine3};

    public void updateWidgets(AppWidgetManager manager, Context context, boolean writeNow) {
        AppSettings.getInstance(context);
        Calendar today = Calendar.getInstance();
        int y = today.get(Calendar.YEAR), m = today.get(Calendar.MONTH), d = today.get(Calendar.DATE);
        LunarDate lunar = new LunarDate(today);
        RemoteViews views = drawDay(context, null, true, AppUtils.localize(context, lunar.getHolidayText(y, m, d)),
                AppUtils.localize(context, lunar.getGanZhi(y, m, d)));
        update(manager, context, DayWidget.class, views);
    }

    static void update(AppWidgetManager manager, Context context, Class<?> provider, RemoteViews views) {
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, provider)), views);
    }

    /** Whether an instance of the provider is placed. */
    static boolean placed(Context context, Class<?> provider) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider)).length > 0;
    }

    /**
     * The one-day layout: the time when given (a TextClock, so it runs on between redraws), today's
     * date, the lunar date when lunar is set, then the lines (empty ones hidden). A tap opens the app.
     */
    static RemoteViews drawDay(Context context, String time, boolean lunar, String... lines) {
        Calendar today = Calendar.getInstance();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_day);
        if (time != null) {
            views.setTextViewText(R.id.tvTime, time);
            views.setViewVisibility(R.id.tvTime, View.VISIBLE);
        }
        views.setTextViewText(R.id.tvDate, MonthWidgetUpdater.format("yyyyMMMMdEEEE", today));
        views.setTextViewText(R.id.tvLunar, lunar ? AppUtils.localize(context, new LunarDate(today).getLunarDateText()) : "");
        views.setViewVisibility(R.id.tvLunar, lunar ? View.VISIBLE : View.GONE);
        for (int i = 0; i < LINES.length; i++) {
            boolean shown = i < lines.length && lines[i] != null && lines[i].length() > 0;
            views.setTextViewText(LINES[i], shown ? lines[i] : "");
            views.setViewVisibility(LINES[i], shown ? View.VISIBLE : View.GONE);
        }
        views.setOnClickPendingIntent(R.id.widgetRoot, MonthWidgetUpdater.openApp(context));
        return views;
    }
}
