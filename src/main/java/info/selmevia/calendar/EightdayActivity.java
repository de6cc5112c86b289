package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.rili.kankan.R;

import java.util.Calendar;

public class EightdayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eightday_view);
        // Opens the day fragment on today's date. The month is the zero-based Calendar.MONTH
        // value, and the fragment replaces the whole content root.
        CalendarDayFragment f=CalendarDayFragment.create(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.YEAR));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, f);
        ft.commit();
    }
}
