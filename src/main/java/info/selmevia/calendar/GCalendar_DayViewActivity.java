/*
 * Shows the events of one day by placing an EventDeleter for that day in the content area, with
 * the full localized date as the title.
 */
package info.selmevia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Calendar;

/** The events of one day (extras day, month 1-based, year; today without them), under the date as title. */
public class GCalendar_DayViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this, this);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Calendar c = Calendar.getInstance();
        int day = intent.getIntExtra("day", c.get(Calendar.DAY_OF_MONTH));
        // The month extra is 1-based; the fallback turns Calendar's 0-based month into that form.
        int month = intent.getIntExtra("month", c.get(Calendar.MONTH) + 1);
        int year = intent.getIntExtra("year", c.get(Calendar.YEAR));

        // clear drops the time and any other fields before the date is set; month 3 becomes
        // Calendar.MARCH.
        c.clear();
        c.set(year, month - 1, day);
        setTitle(DateFormat.getDateInstance(DateFormat.FULL).format(c.getTime()));

        // Only on first creation; after a recreation the fragment manager restores the fragment,
        // so it is not added twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    EventDeleter.newInstance(0, 0, day, month, year, day, month, year, day, month, year,
                            -1, -1, -1, false)).commit();
        }
    }
}
