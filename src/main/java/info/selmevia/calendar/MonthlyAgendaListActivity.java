/*
 * Lists twelve months, from six months before the current one to five after, each row showing the
 * month's name and its events. onCreate fills agendaItems once, and the adapter reads that same
 * list. For each row it draws, the adapter loads the events between the month's first and last
 * millisecond and joins one describe line per event. Events are loaded again every time a row is
 * drawn.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MonthlyAgendaListActivity extends AppCompatActivity {
    private ListView listView;
    private Context context;
    private MonthlyAgendaAdapter adapter;
    List<AgendaMonth> agendaItems = new ArrayList<AgendaMonth>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_monthly_agenda);

        listView = (ListView)findViewById(R.id.lvMonthagenda);

        Calendar calendar = Calendar.getInstance();

        // Example: in March 2024 the list runs from September 2023 to August 2024.
        calendar.add(Calendar.MONTH, -6);
        for (int i=0; i!=12;i++) {
            AgendaMonth monthAgenda = new AgendaMonth();
            // Stored 1-based; getView subtracts one again before building the range.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);

            monthAgenda.month = month;
            monthAgenda.year = year;

            agendaItems.add(monthAgenda);

            calendar.add(Calendar.MONTH, 1);
        }

        listView = (ListView)findViewById(R.id.lvMonthagenda);

        adapter = new MonthlyAgendaAdapter(this, context, R.layout.monthly_agenda_list_row);

        listView.setAdapter(adapter);
    }

    /** One line for an event: its date, its time unless all day, and its title. */
    static String describe(Context context, EventRecord e) {
        // all-day events begin at midnight UTC
        TimeZone zone = e.isAllDay() ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        // Medium date and short time follow the device locale.
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        date.setTimeZone(zone);
        time.setTimeZone(zone);
        // Formatting an all-day start in UTC keeps its date: midnight UTC read in UTC-5 would be
        // 19:00 the day before. An all-day event therefore shows no time, while a timed event
        // shows date, time and title.
        return date.format(e.begin) + (e.isAllDay() ? "" : " " + time.format(e.begin)) + "  "
                + AppUtils.formatTitle(context, e.getDisplayText());
    }

    static class AgendaMonth {
        int month; // 1-based
        int year;
    }

    /** One row a month: its name and the events of the shown calendars in it. */
    static class MonthlyAgendaAdapter extends ArrayAdapter<AgendaMonth> {
        private final int rowLayout;
        /**
         * A locale-chosen pattern for year plus full month name, so word order and spelling follow
         * the device language.
         */
        private final DateFormat monthFormat = new SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMMM"), Locale.getDefault());

        MonthlyAgendaAdapter(MonthlyAgendaListActivity activity, Context context, int rowLayout) {
            super(context, rowLayout, activity.agendaItems);
            this.rowLayout = rowLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is fully rewritten below, so both of its texts are always set.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
            AgendaMonth item = getItem(position);
            Calendar start = Calendar.getInstance();
            // clear() drops the current time and every other field first, so start is exactly
            // 00:00:00.000 on day 1.
            start.clear();
            start.set(item.year, item.month - 1, 1);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);
            // end is the month's last millisecond; for month 2 of 2024 it is 29 February
            // 23:59:59.999.
            end.add(Calendar.MILLISECOND, -1);
            StringBuilder text = new StringBuilder();
            for (EventRecord e : EventDeleter.loadEvents(getContext(), EventDeleter.AGENDA, start, end)) {
                // Lines are joined with newlines, with none before the first.
                text.append(text.length() > 0 ? "\n" : "").append(describe(getContext(), e));
            }
            ((TextView) row.findViewById(R.id.tvMonth)).setText(monthFormat.format(start.getTime()));
            ((TextView) row.findViewById(R.id.tvEvents)).setText(text.length() > 0 ? text.toString()
                    : getContext().getString(R.string.no_events));
            return row;
        }
    }
}
