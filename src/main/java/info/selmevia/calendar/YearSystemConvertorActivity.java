/*
 * Shows one Western year converted into other year systems, plus a list of every covered year.
 * onCreate sets the static appContext, prepares the views and starts SystemCheckThread, which
 * builds one ConvertorItem per year off the UI thread. When done, the thread stores the finished
 * list in the static convertorItems and posts showResult to the UI thread. showResult fills the
 * four header lines for the current year, attaches the list and hides the progress indicator.
 * onDestroy interrupts the thread, which stops between years.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearSystemConvertorActivity extends BannerActivity {
    /**
     * Set to each new instance in onCreate; SystemCheckThread uses it as the Context for
     * conversions and localizing.
     */
    static Context appContext;
    /**
     * Marked in the list and shown in the header; showResult uses currentYear - 1868 as its list
     * index.
     */
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    Thread checkThread;

    private TextView yearSystemDescView;

    private TextView westernView;
    private TextView ganZhiView;
    private TextView chingView;
    private TextView japanView;

    ListView listView;
    ConvertorAdapter convertorAdapter;
    /**
     * Assigned once by SystemCheckThread with the complete list, then read by showResult on the UI
     * thread.
     */
    static List<ConvertorItem> convertorItems = null;

    int themeColor = Color.BLACK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;
        AppUtils.prepareActivity(this, this);

        setProgressBarIndeterminateVisibility(true);

        setContentView(R.layout.activity_year_system_convertor);

        yearSystemDescView = (TextView) findViewById(R.id.tvYearSystemDesc);

        westernView = (TextView) findViewById(R.id.tvWestern);
        ganZhiView = (TextView) findViewById(R.id.tvGanZhi);
        chingView = (TextView) findViewById(R.id.tvChing);
        japanView = (TextView) findViewById(R.id.tvJapan1);

        AppUtils.applyFontSetting(appContext, yearSystemDescView, AppSettings.fontSetting, false);
        AppUtils.applyFontSetting(appContext, westernView, AppSettings.fontSetting, false);
        AppUtils.applyFontSetting(appContext, ganZhiView, AppSettings.fontSetting, false);
        AppUtils.applyFontSetting(appContext, chingView, AppSettings.fontSetting, false);
        AppUtils.applyFontSetting(appContext, japanView, AppSettings.fontSetting, false);

        // The conversions run off the UI thread; showResult hides the progress indicator shown
        // above.
        startCheckThread();

        themeColor = Color.parseColor("#3f51b5");

        ActionBar ab2 = getSupportActionBar();
        ab2.setDisplayShowHomeEnabled(true);

        ab2.setDisplayHomeAsUpEnabled(true);
        AppUtils.onActionBarReady();

        setTitle(R.string.year_system_check);

        completeSetup(this);
    }

    private void startCheckThread() {
        try {
            checkThread = new SystemCheckThread(this);
            checkThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupting makes the loop stop at its next year check, before it posts any result.
        if (checkThread != null) {
            checkThread.interrupt();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /** One Western year in the other year systems. */
    static class ConvertorItem {
        int year;
        String ganZhi;
        String ching;
        String japan;
        /**
         * Stays black except in the current year's item, which gets themeColor.
         */
        int color = Color.BLACK;
    }

    static class ConvertorAdapter extends ArrayAdapter<ConvertorItem> {
        ConvertorAdapter(Context context, List<ConvertorItem> items) {
            super(context, R.layout.year_system_convertor_row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.year_system_convertor_row, parent, false);
            ConvertorItem item = getItem(position);
            TextView[] cells = {(TextView) row.findViewById(R.id.tvRowWestern), (TextView) row.findViewById(R.id.tvRowGanZhi),
                    (TextView) row.findViewById(R.id.tvRowChing), (TextView) row.findViewById(R.id.tvRowJapan)};
            String[] texts = {String.valueOf(item.year), item.ganZhi, item.ching, item.japan};
            // Every cell gets both text and colour on each bind, so a recycled highlighted row
            // does not keep its colour.
            for (int i = 0; i != cells.length; i++) {
                cells[i].setText(texts[i]);
                cells[i].setTextColor(item.color);
            }
            return row;
        }
    }

    /**
     * Works out every year from 1868 (the first year of the Japanese era table) to 2100 in the
     * sexagenary cycle, the Qing reign or Republic of China year and the Japanese era, then shows
     * them with the current year on top and marked in themeColor.
     */
    static class SystemCheckThread extends Thread {
        // Qing reigns from the one in force in 1868: first Western year and name
        private static final int[] REIGN_STARTS = {1862, 1875, 1909};
        private static final String[] REIGN_NAMES = {"同治", "光緒", "宣統"};
        final YearSystemConvertorActivity activity;

        SystemCheckThread(YearSystemConvertorActivity activity) {
            this.activity = activity;
        }

        /**
         * Years after 1911 use getTaiwanYearName; earlier ones find the last reign start at or
         * below year and count from 1. E.g. 1880: 1880 < 1909 steps to 1875, n = 6; 1875 itself
         * gives n = 1, written with the first-year character. year must be at least 1862, or the
         * index runs below zero.
         */
        static String chingYear(Context context, int year) {
            if (year > 1911) {
                return AppUtils.getTaiwanYearName(year, context);
            }
            int i = REIGN_STARTS.length - 1;
            while (year < REIGN_STARTS[i]) {
                i--;
            }
            int n = year - REIGN_STARTS[i] + 1;
            return AppUtils.localize(context, REIGN_NAMES[i] + (n == 1 ? "元" : String.valueOf(n)) + "年");
        }

        @Override
        public void run() {
            List<ConvertorItem> items = new ArrayList<ConvertorItem>();
            // 233 items, 1868 to 2100 inclusive, so item i holds year 1868 + i, which showResult
            // relies on.
            for (int year = 1868; year <= 2100; year++) {
                if (isInterrupted()) {
                    return;
                }
                GanzhiYear g = GanzhiProvider.getGanzhi(appContext, year);
                ConvertorItem item = new ConvertorItem();
                item.year = year;
                item.ganZhi = AppUtils.localize(appContext, g.stem + g.branch + "年 (" + g.animal + ")");
                item.ching = chingYear(appContext, year);
                item.japan = JapaneseCalendarHelper.getYearName(year);
                if (year == activity.currentYear) {
                    item.color = activity.themeColor;
                }
                items.add(item);
            }
            // Published only after the loop completes, so the UI never sees a partial list; an
            // interrupted run publishes nothing.
            convertorItems = items;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped once the activity is finishing, so a late result does not touch its
                    // views.
                    if (!activity.isFinishing()) {
                        activity.showResult();
                    }
                }
            });
        }
    }

    private void showResult() {
        // E.g. currentYear 1900 gives index 32, the 1900 item. A year outside 1868 to 2100 leaves
        // the header lines unset, and one before 1868 selects position 0.
        int index = currentYear - 1868;
        if (index >= 0 && index < convertorItems.size()) {
            ConvertorItem item = convertorItems.get(index);
            yearSystemDescView.setText(getString(R.string.year_system_desc, item.year));
            westernView.setText(getString(R.string.western_calendar) + " : " + item.year);
            ganZhiView.setText(getString(R.string.ganzhi_year) + " : " + item.ganZhi);
            chingView.setText(getString(R.string.ching_year) + " : " + item.ching);
            japanView.setText(getString(R.string.japan_year) + " : " + item.japan);
        }
        listView = (ListView) findViewById(R.id.lvYearSystem);
        convertorAdapter = new ConvertorAdapter(this, convertorItems);
        listView.setAdapter(convertorAdapter);
        listView.setSelection(Math.max(index, 0));
        setProgressBarIndeterminateVisibility(false);
    }
}
