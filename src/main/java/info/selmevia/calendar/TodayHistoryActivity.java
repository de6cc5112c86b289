/*
 * Lists device-calendar event titles falling on today's month and day in each of the ten previous
 * years, each prefixed with its year, and shows an empty view when there are none. loadHistory
 * runs in onCreate on the main thread and queries CalendarContract.Instances once per year.
 */
package info.selmevia.calendar;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;

/** "On this day": the device-calendar events of today's date in each of the past ten years. */
public class TodayHistoryActivity extends AppCompatActivity {
    static final int YEARS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.today_history);
        setContentView(R.layout.activity_today_history);
        ListView list = (ListView) findViewById(R.id.lvHistory);
        list.setEmptyView(findViewById(R.id.emptyView));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, loadHistory()));
    }

    /** "year: title" rows, latest year first. */
    ArrayList<String> loadHistory() {
        ArrayList<String> rows = new ArrayList<String>();
        // Zeroing the time fields makes begin local midnight, so each query starts at the
        // beginning of that local day.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        String[] projection = {CalendarContract.Instances.TITLE};
        for (int i = 1; i <= YEARS; i++) {
            // The year steps back before querying, so i = 1 is last year and the current year is
            // never included; the same Calendar carries the shift into each following step.
            day.add(Calendar.YEAR, -1);
            long begin = day.getTimeInMillis();
            try {
                // The window is a fixed 24 hours less one millisecond after begin, so an instance
                // starting exactly one day later is excluded.
                Cursor c = CalendarContract.Instances.query(getContentResolver(), projection, begin, begin + 86400000L - 1);
                if (c == null) {
                    continue;
                }
                while (c.moveToNext()) {
                    rows.add(day.get(Calendar.YEAR) + ": " + c.getString(0));
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rows;
    }
}
