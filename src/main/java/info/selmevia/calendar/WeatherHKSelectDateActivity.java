/*
 * Lets the user pick a date from the cached Hong Kong forecast and returns it to the caller
 * through the activity result. onCreate loads the cached weather and forecast days and annotates
 * each day with lunar and holiday text. It then shows the days in a grid backed by HkDateAdapter.
 * The result defaults to RESULT_CANCELED; tapping a day replaces it with RESULT_OK and the date
 * extras, then finishes. Nothing here starts a network update, so the grid holds whatever
 * HkWeatherLoader has cached.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeatherHKSelectDateActivity extends BannerActivity
{
    /**
     * Only its null check is used here, to choose between the date grid and the no-weather layout.
     */
    private HkWeatherInfo weather;
    /**
     * Package-visible so HkDateAdapter and HkDateItemClickListener can read it; onCreate replaces
     * it with the loaded list.
     */
    List<ForecastDay> forecastDays = new ArrayList<ForecastDay>();
    
    private TextView sourceText;
    
    private HkDateAdapter adapter;
    private GridView gridView;
    private TextView emptyView;
    private LinearLayout mainLayout;
    private LinearLayout noWeatherLayout;
    
    void showSourceDialog()
    {
        AppUtils.showMessageDialog(this, getString(R.string.weather_forecast), getString(R.string.weather_source_hk),
                getString(R.string.ok), new HkDateSourceDialogListener(this));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity(this, this);
        setContentView(R.layout.activity_weather_hk_date_select);
        
        // Loaded before the views and the adapter are set up, so the first layout pass already has
        // every day.
        weather = HkWeatherLoader.loadWeather(this);
        forecastDays = HkWeatherLoader.loadForecastDays(this);
        
        loadDayData();

        findViewById(R.id.progressbarLoading);
        mainLayout = (LinearLayout) findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = (LinearLayout) findViewById(R.id.noWeatherLayout);
        
        findViewById(R.id.icon);
        sourceText = (TextView) findViewById(R.id.tvWeatherSource);
        gridView = (GridView) findViewById(R.id.gridview);
        emptyView = (TextView) findViewById(R.id.emptyView);
        
        gridView = (GridView) findViewById(R.id.gridview);
        // With no cached days the grid is hidden and emptyView is shown instead.
        gridView.setEmptyView(emptyView);
        
        adapter = new HkDateAdapter(this, this, R.layout.weather_hk_main_grid_list_row);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new HkDateItemClickListener(WeatherHKSelectDateActivity.this));
        
        AppUtils.styleLink(sourceText);
        sourceText.setOnClickListener(new HkDateSourceClickListener(WeatherHKSelectDateActivity.this));
        
        if (weather != null)
        {
            mainLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        }
        else
        {
            mainLayout.setVisibility(View.GONE);
            noWeatherLayout.setVisibility(View.VISIBLE);
        }
        
        ActionBar actionBar = getSupportActionBar();
        // The title and colour calls run only when an action bar exists.
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.select_day_by_weather_desc));
            
            actionBar.setBackgroundDrawable(new ColorDrawable(0xFF000000));
            AppUtils.applyStatusBarColor(this, 0xff444444);
        }

        completeSetup(this);
        // Set last so that leaving by back or by the home button reports RESULT_CANCELED; only a
        // tapped day overrides it.
        setResult(Activity.RESULT_CANCELED);
    }
    
    /**
     * Adds lunar text and holiday names to each cached day, using the 0-based month from
     * Calendar.MONTH. Lunar text is set only when AppSettings.showLunar is on and the text is
     * non-empty. Each day has its own try, so one bad date leaves that day unannotated while the
     * loop continues.
     */
    private void loadDayData()
    {
        for (int i = 0; i != forecastDays.size(); i++)
        {
            try 
            {
                ForecastDay forecastDay = forecastDays.get(i);
                Calendar cal = forecastDay.getCalendar();
                int sDay = cal.get(Calendar.DAY_OF_MONTH);
                int sMonth = cal.get(Calendar.MONTH);
                int sYear = cal.get(Calendar.YEAR);
                
                if (AppSettings.showLunar)
                {
                    DayCacheEntry entry = LunarCalendar.getLunarDate(sDay, sMonth, sYear);
                    String text = entry.text;
                    if (!text.equals(""))
                    {
                        forecastDay.lunarText = text;
                    }
                }

                HolidayInfo holidayInfo = AppUtils.getHolidayInfo(sDay, sMonth, sYear);
                if (holidayInfo != null)
                {
                    forecastDay.holidayName = holidayInfo.name;
                }
                
            } 
            catch (Exception e) {
                e.printStackTrace();
            }
            
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {   
            case android.R.id.home:
            {
                // Finishing here sets no new result, so the caller receives the RESULT_CANCELED
                // set in onCreate.
                finish();
                return true;
            }
 
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Every cached forecast day, for choosing one.
    static class HkDateAdapter extends BaseAdapter {
        private final WeatherHKSelectDateActivity activity;
        private final Context context;
        private final int layout;

        HkDateAdapter(WeatherHKSelectDateActivity activity, Context context, int layout) {
            this.activity = activity;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            // Unlike the main weather screen, every cached day is offered, with no display-day
            // limit.
            return activity.forecastDays.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.forecastDays.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layout, parent, false);
            }
            ForecastDay day = activity.forecastDays.get(position);
            // Row binding matches the main HK grid: yyyyMMdd dates, the day's note, and the
            // holiday name when non-empty, otherwise the lunar text.
            WeatherFeed.bindRow(view, WeatherFeed.shortDay(day.date, "yyyyMMdd"), AppUtils.resolveIcon(context, day.iconCode),
                    day.minTemp + "-" + day.maxTemp + context.getString(R.string.degree_unit), day.note,
                    !day.holidayName.equals("") ? day.holidayName : day.lunarText);
            return view;
        }
    }

    // Returns the tapped day as extras year, month (0-based) and day, with RESULT_OK.
    static class HkDateItemClickListener implements AdapterView.OnItemClickListener {
        private final WeatherHKSelectDateActivity activity;

        HkDateItemClickListener(WeatherHKSelectDateActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Calendar cal = activity.forecastDays.get(position).getCalendar();
                Intent data = new Intent();
                data.putExtra("year", cal.get(Calendar.YEAR));
                data.putExtra("month", cal.get(Calendar.MONTH));
                data.putExtra("day", cal.get(Calendar.DAY_OF_MONTH));
                // setResult must come before finish for the caller to receive the data. A date
                // that fails to convert is printed and leaves the activity open with its cancelled
                // result.
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static class HkDateSourceClickListener implements View.OnClickListener {
        private final WeatherHKSelectDateActivity activity;

        HkDateSourceClickListener(WeatherHKSelectDateActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showSourceDialog();
        }
    }

    static class HkDateSourceDialogListener implements DialogInterface.OnClickListener {
        HkDateSourceDialogListener(WeatherHKSelectDateActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
