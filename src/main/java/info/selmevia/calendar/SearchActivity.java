/*
 * Runs a plain substring search over events. It records the query for the search box's recent
 * suggestions and loads every occurrence of the selected calendars from one year ago to one year
 * ahead. Occurrences whose title or location contains the query, ignoring case, are kept and
 * listed. The found list and the row list are filled in step, so a tapped position is the index of
 * its event, which openEvent hands to the event viewer together with its start date.
 */
package info.selmevia.calendar;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The results of a search (ACTION_SEARCH, SearchManager.QUERY): the occurrences of the shown
 * calendars from a year before to a year after today whose title or place holds the query. The
 * query is kept as a recent suggestion. A tap opens the event.
 */
public class SearchActivity extends AppCompatActivity {
    /**
     * Events behind the list rows, in the same order, so a row's position is its index here.
     */
    private final ArrayList<EventRecord> found = new ArrayList<EventRecord>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this, this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_event_list);

        String query = getIntent().getStringExtra(SearchManager.QUERY);
        setTitle(query);
        new SearchRecentSuggestions(this, GCalendarSearchRecentSuggestionsProvider.authority,
                GCalendarSearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                .saveRecentQuery(query, null);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.YEAR, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        // The calendar ids searched are the keys of the selected-calendar map.
        String[] ids = CalendarHelper.getSelectedCalendars(this).keySet().toArray(new String[0]);
        // Both sides are lowercased, so the query "Dent" matches the title "dentist visit".
        String text = query.toLowerCase();
        ArrayList<String> rows = new ArrayList<String>();
        for (EventRecord e : CalendarHelper.queryEvents(getContentResolver(), this, -1, ids, start, end)) {
            if (e.getTitle().toLowerCase().contains(text) || e.location.toLowerCase().contains(text)) {
                found.add(e);
                rows.add(MonthlyAgendaListActivity.describe(this, e));
            }
        }

        ListView listView = (ListView) findViewById(R.id.lvEvents);
        listView.setEmptyView(findViewById(R.id.tvEmpty));
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.event_list_row, R.id.tvEventText, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEvent(found.get(position));
            }
        });
    }

    private void openEvent(EventRecord e) {
        // All-day events are read in UTC, as the calendar provider stores their start as UTC
        // midnight; read in a zone west of UTC, the local date would be the day before.
        Calendar c = Calendar.getInstance(e.isAllDay() ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        c.setTimeInMillis(e.begin);
        Intent intent = new Intent(this, ViewGCalendarEventActivity.class);
        intent.putExtra("eventID", e.id);
        // Month is Calendar's zero-based month, so January is sent as 0.
        intent.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("month", c.get(Calendar.MONTH));
        intent.putExtra("year", c.get(Calendar.YEAR));
        startActivity(intent);
    }
}
