/*
 * Supplies the rows of the daytime widget's list to the widget host: onDataSetChanged reloads the
 * events into the events field, and getCount and getViewAt then read from it, so the rows match
 * the last reload. Each row shows the all-day label or the start time, followed by the title.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import com.rili.kankan.R;

/** The rows of the daytime widget's list: today's events of the calendars chosen for display, by start time. */
public class DaytimeRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private ArrayList<EventRecord> events = new ArrayList<EventRecord>();

    public DaytimeRemoteViewsFactory(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        Calendar now = Calendar.getInstance();
        // The window runs from the date built out of today's day, month and year to one calendar
        // day later; Calendar.add carries over month and year ends.
        Calendar start = AppUtils.createCalendar(now.get(Calendar.DATE), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);
        String[] ids = CalendarHelper.getSelectedCalendars(context).keySet().toArray(new String[0]);
        // Replaces the list whole rather than adding to it, so events from an earlier day do not
        // stay.
        events = CalendarHelper.queryEvents(context.getContentResolver(), context, 0, ids, start, end);
    }

    @Override
    public void onDestroy() {
        events.clear();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        EventRecord r = events.get(position);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_daytime_item);
        row.setTextViewText(R.id.tvTime, r.isAllDay() ? context.getString(R.string.all_day)
                : DateFormat.getTimeFormat(context).format(new Date(r.begin)));
        String title = r.getDisplayText();
        // An empty title shows the no_title string rather than a blank row.
        row.setTextViewText(R.id.tvTitle, title.length() == 0 ? context.getString(R.string.no_title) : title);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are only positions, and after a reload they point at other events, so they are
        // not declared stable.
        return false;
    }
}
