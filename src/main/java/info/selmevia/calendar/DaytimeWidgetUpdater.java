/*
 * Redraws every placed daytime widget: a header with the date and lunar text, a tap that opens the
 * app, and a list whose rows the widget host fetches from DaytimeWidgetRemoteViewsService. When
 * writeNow is set, the host is also told that the list data changed, so the factory reloads
 * today's events.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;

import com.rili.kankan.R;

/** Draws the daytime widget: today's date and lunar date over the list of today's events. */
public class DaytimeWidgetUpdater {

    public void updateWidgets(AppWidgetManager manager, Context context, boolean writeNow) {
        AppSettings.getInstance(context);
        Calendar today = Calendar.getInstance();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_daytime);
        views.setTextViewText(R.id.tvDate, MonthWidgetUpdater.format("yyyyMMMMdEEEE", today));
        LunarDate lunar = new LunarDate(today);
        // With no holiday text the join leaves a trailing space, which trim removes.
        views.setTextViewText(R.id.tvLunar, AppUtils.localize(context, lunar.getLunarDateText() + " "
                + lunar.getHolidayText(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE))).trim());
        views.setOnClickPendingIntent(R.id.widgetRoot, MonthWidgetUpdater.openApp(context));
        // the rows come from DaytimeRemoteViewsFactory through the service
        views.setRemoteAdapter(R.id.lvEvents, new Intent(context, DaytimeWidgetRemoteViewsService.class));
        views.setEmptyView(R.id.lvEvents, R.id.tvEmpty);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, DaytimeWidget.class));
        manager.updateAppWidget(ids, views);
        // Only this call makes the host run the factory's onDataSetChanged again; without it the
        // list keeps the rows it already has.
        if (writeNow) {
            manager.notifyAppWidgetViewDataChanged(ids, R.id.lvEvents);
        }
    }
}
