/*
 * Lists holidays for this year and next in a ListView with a header and a footer. onCreate loads
 * both years through HolidayLoader into the holidays field. It drops entries for which
 * AppUtils.daysBetween(holiday, today) is below -60. If nothing remains, it loads the 2018 list
 * instead. HolidayAdapter reads that field on every call, so the activity and the adapter share
 * one list. today is truncated to midnight, which lets the adapter grey out exactly the holidays
 * dated before the current day.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class StatutoryHolidayHkActivity extends BannerActivity {
    private ListView holidayList;
    private TextView emptyView;
    private HolidayAdapter adapter;
    /**
     * The initialiser points at this activity itself; it is used wherever a Context is needed.
     */
    private Context context = this;

    /**
     * Compared with each holiday's year to decide whether a row shows the year.
     */
    int currentYear;

    ArrayList<Holiday> holidays = new ArrayList<Holiday>();

    Calendar today = Calendar.getInstance();

    /**
     * Fixed when the activity object is constructed; the years loaded are this one and the one
     * after.
     */
    private int thisYear = Calendar.getInstance().get(Calendar.YEAR);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.initActivity(context, this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppUtils.onActionBarReady();

        setTitle(getString(R.string.stat_holiday_hk));


        currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Midnight today makes day.before(today) in the adapter false for a holiday falling today,
        // so that row stays black.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);


        int nextYear = thisYear + 1;
        holidays.clear();
        // HolidayLoader receives the list and returns the one to keep, so the result is reassigned
        // after each load.
        holidays = HolidayLoader.loadHolidays(this, holidays, thisYear);

        holidays = HolidayLoader.loadHolidays(this, holidays, nextYear);

        Iterator<Holiday> iterator = holidays.iterator();
        while (iterator.hasNext()) {
            Holiday item = iterator.next();

            // Holiday months are passed minus one because Calendar months count from 0: a month of
            // 12 becomes 11, Calendar.DECEMBER.
            Calendar day = AppUtils.makeCalendar(item.day, item.month - 1, item.year);
            long daysDifferences = AppUtils.daysBetween(day.getTime(), today.getTime());
            if (daysDifferences < -60) {
                // Iterator.remove deletes during the loop without a
                // ConcurrentModificationException.
                iterator.remove(); // this will remove this item from the holidays list
            }
        }

        if (holidays.size() == 0) {
            // Reached only when both years yield nothing after filtering.
            holidays = HolidayLoader.loadHolidays(this, holidays, 2018);
        }


        setContentView(R.layout.activity_stat_holiday_hk);

        emptyView = (TextView) findViewById(R.id.emptyView);
        holidayList = (ListView) findViewById(R.id.lvHoliday);
        LayoutInflater inflater = LayoutInflater.from(context);
        View footer = inflater.inflate(R.layout.statutory_holiday_list_footer, null);
        View header = inflater.inflate(R.layout.statutory_holiday_list_header, null);

        // Shown in place of the list when the adapter has no rows.
        holidayList.setEmptyView(emptyView);
        // Passing false makes the footer unselectable; the header added next is selectable by
        // default.
        holidayList.addFooterView(footer, null, false);
        holidayList.addHeaderView(header);
        adapter = new HolidayAdapter(this, this, R.layout.statutory_holiday_list_row);
        holidayList.setAdapter(adapter);

        completeSetup(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /** Rows of activity.holidays: date (with the year when not this year) and name; past ones in grey. */
    static class HolidayAdapter extends BaseAdapter {
        final Context context;
        final StatutoryHolidayHkActivity activity;
        final int layout;

        HolidayAdapter(Context context, StatutoryHolidayHkActivity activity, int layout) {
            this.context = context;
            this.activity = activity;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            // Reads the activity field on each call, so a reassigned list is picked up without a
            // new adapter.
            return activity.holidays.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.holidays.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // position already excludes the header because ListView wraps this adapter once a
            // header is added; convertView is reused when given, so only new rows are inflated.
            View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
            Holiday holiday = activity.holidays.get(position);
            Calendar day = AppUtils.makeCalendar(holiday.day, holiday.month - 1, holiday.year);
            // The year is left out only for holidays in currentYear, so next year's rows use
            // yyyy/M/d EEE.
            String pattern = holiday.year == activity.currentYear ? "M/d EEE" : "yyyy/M/d EEE";
            TextView date = (TextView) row.findViewById(R.id.tvHolidayDate);
            TextView name = (TextView) row.findViewById(R.id.tvHolidayName);
            date.setText(AppUtils.formatDate(context, day, pattern));
            name.setText(AppUtils.localize(context, holiday.name));
            int color = day.before(activity.today) ? Color.GRAY : Color.BLACK;
            date.setTextColor(color);
            name.setTextColor(color);
            return row;
        }
    }
}
