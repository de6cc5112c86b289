/*
 * Lists the alarms the alert scheduler will raise between now and now plus its look-ahead,
 * earliest first. Each row is the alarm's medium date and short time followed by the formatted
 * event title. When nothing is due, the no-reminders text is shown instead of the list.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import info.selmevia.calendar.alerts.AlertScheduler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Debug screen: the reminders due within the alert scheduler's look-ahead, by alarm time. */
public class ReminderViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so anything it sets on the activity is in
        // place before the layout is inflated.
        AppUtils.applyTheme(this, this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_event_list);

        long now = System.currentTimeMillis();
        ArrayList<AlertScheduler.Due> due = AlertScheduler.query(this, now, now + AlertScheduler.LOOKAHEAD);
        // The order query returns is not relied on; sorting by alarmTime puts the next reminder on
        // top, and Long.compare avoids the overflow that subtracting two millisecond times could
        // cause.
        Collections.sort(due, new Comparator<AlertScheduler.Due>() {
            public int compare(AlertScheduler.Due a, AlertScheduler.Due b) {
                return Long.compare(a.alarmTime, b.alarmTime);
            }
        });
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        ArrayList<String> rows = new ArrayList<String>();
        for (AlertScheduler.Due d : due) {
            rows.add(format.format(d.alarmTime) + "  " + AppUtils.formatTitle(this, d.title));
        }

        TextView emptyView = (TextView) findViewById(R.id.tvEmpty);
        emptyView.setText(R.string.no_reminders);
        ListView listView = (ListView) findViewById(R.id.lvEvents);
        listView.setEmptyView(emptyView);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.event_list_row, R.id.tvEventText, rows));
    }
}
