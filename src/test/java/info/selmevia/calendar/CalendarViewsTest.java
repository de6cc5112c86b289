package info.selmevia.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.rili.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK")
public class CalendarViewsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cells(GridView g) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            TextView t = (TextView) g.getAdapter().getView(i, null, g);
            sb.append(t.getText().toString().replace('\n', ' ')).append(Integer.toHexString(t.getCurrentTextColor())).append(t.getBackground() != null ? "*" : "").append('|');
        }
        return sb.toString();
    }

    @Test
    public void explore() {
        long cal = TestApp.installCalendar();
        long now = System.currentTimeMillis();
        TestApp.insertEvent(cal, "Dentist", now, now + 3600000, null);
        TestApp.startService();
        MainActivity main = TestApp.startMain();
        MiniMonthView mv = (MiniMonthView) main.findViewById(R.id.monthView);
        System.out.println("DBG type=" + CalendarState.calendarType + " mv=" + mv);
        if (mv != null) {
            System.out.println("DBG cells " + cells(mv.gridView));
            System.out.println("DBG list " + CalendarState.instance.listAdapter.getCount());
        }
        shadowOf(main).clickMenuItem(R.id.action_yearly_calendar_card);
        Intent i = shadowOf(main).getNextStartedActivity();
        YearActivity ya = Robolectric.buildActivity(YearActivity.class, i).setup().get();
        idle();
        MiniYearView yv = ya.mainMiniYearView;
        System.out.println("DBG year kids=" + yv.getChildCount() + " m1=" + (yv.miniMonth1.gridView == null ? null : cells(yv.miniMonth1.gridView)));
        System.out.println("DBG drawer=" + (ya.drawerList == null ? null : ya.drawerList.size()) + " fest=" + ya.festList.size());
    }
}
