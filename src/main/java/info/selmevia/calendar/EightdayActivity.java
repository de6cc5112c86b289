package info.selmevia.calendar;

import android.content.Intent;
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

    // The place picked on the map (DayExtraInfoView's sun times): saved, and the day panel shows its sun times.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12 && resultCode == RESULT_OK) {
            AppUtils.saveLocation(this, String.valueOf(data.getDoubleExtra("latitude", 0)),
                    String.valueOf(data.getDoubleExtra("longitude", 0)));
            DayExtraInfoView panel = (DayExtraInfoView) findViewById(R.id.dayExtraInfoView);
            panel.removeAllViews();
            panel.bindDay(this, panel.year, panel.month, panel.day);
        }
    }
}
