/*
 * Walks every day of each year from 2060 through 2100, builds a LunarDate for each day, and writes
 * its results to the log under the "calendar" tag. For each year it logs the day count. On the
 * first of each month it logs the formatted date, the lunar date text and the getGanZhi text. No
 * layout is set, so the log is the only output.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.Calendar;

/**
 * This activity is used for checking lunar date data.
 */
public class LunarCheckActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The loop stops when year reaches 2101, so it covers 41 years, 2100 included.
        for (int year = 2060; year != 2101; year++) {
            Calendar pCalendar = Calendar.getInstance();
            pCalendar.set(Calendar.YEAR, year);
            pCalendar.set(Calendar.MONTH, 0);
            pCalendar.set(Calendar.DAY_OF_MONTH, 1);

            // set to 00:00:00
            pCalendar.set(Calendar.HOUR_OF_DAY, 0);
            pCalendar.set(Calendar.MINUTE, 0);
            pCalendar.set(Calendar.SECOND, 0);
            pCalendar.set(Calendar.MILLISECOND, 0);

            // This is 365, or 366 in a leap year. For 2060 the next line logs "2060366", because
            // the two numbers are joined with no separator.
            int dayCount = pCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            Log.d("calendar", "" + year + "" + dayCount);

            for (int i = 0; i != dayCount; i++) {
                LunarDate holidayLunarCalendar = new LunarDate(pCalendar);
                String lunarCalendarStr = holidayLunarCalendar.getLunarDateText();

                // These are the Gregorian fields of pCalendar, month zero-based, read before the
                // day is advanced at the end of the pass.
                int lunarYear = pCalendar.get(Calendar.YEAR);
                int lunarMonth = pCalendar.get(Calendar.MONTH);
                int lunarDay = pCalendar.get(Calendar.DAY_OF_MONTH);
                String sixtyCycle = holidayLunarCalendar.getGanZhi(lunarYear, lunarMonth, lunarDay);

                String dateStr = AppUtils.formatDate(this, pCalendar, "");

                if (pCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
                    Log.d("calendar", "" + dateStr + " - " + lunarCalendarStr + " * " + sixtyCycle);
                }

                // 需要測試不同的日子，就在這裏修改
                if (pCalendar.get(Calendar.MONTH) == 5 && pCalendar.get(Calendar.DAY_OF_MONTH) == 1) {
                    // MONTH 5 is June, since Calendar months count from 0, so a marker line is
                    // logged on June 1 of each year.
                    Log.d("calendar", "````` ");
                }

                // Advancing one day at the end of each pass is what moves the loop through the
                // year; after dayCount passes the calendar sits on January 1 of the next year,
                // which is then discarded.
                pCalendar.add(Calendar.DAY_OF_MONTH, 1); // 逐天測試
            }
        }
    }
}
