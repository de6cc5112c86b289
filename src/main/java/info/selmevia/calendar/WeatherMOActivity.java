/*
 * Shows the Macau weather screen: current temperature, humidity, wind and report time, with a grid
 * of forecast days. onCreate loads cached data through MoWeatherLoader and fills the views. It
 * then starts a network update with startLoading, which clears the Macau caches, shows the
 * progress bar and calls AppUtils.updateWeatherMo. refresh() re-reads the cache and resets the
 * grid adapter, so MoForecastAdapter picks up the new forecastDays list and the moDisplayDays
 * limit, then hides the progress bar. Whenever AppUtils.resolve returns -1, both the header and
 * the grid fall back to the icon for code 2.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeatherMOActivity extends BannerActivity
{

    /**
     * Current conditions from the cache. Null selects the no-weather layout and leaves showWeather
     * with nothing to do.
     */
    private MoWeatherInfo weather;
    /**
     * Package-visible so MoForecastAdapter can read it on every call; loadForecastDays replaces
     * the whole list.
     */
    List<MoForecastDay> forecastDays = new ArrayList<MoForecastDay>();
    
    private TextView stationText;
    private TextView reportTimeText;
    private ImageView iconView;
    private TextView tempText;
    private TextView humidityText;
    private TextView sourceText;
    
    private TextView rhText;
    private TextView windSpeedText;
    private TextView windDescriptionText;
    private TextView windDirectionText;
    
    private MoForecastAdapter adapter;
    private GridView gridView;
    private ProgressBar progressBar;
    private LinearLayout mainLayout;

    private LinearLayout noWeatherLayout;
    
    private MenuItem clearCacheItem;
    private MenuItem mgntItem;
    
    void showSourceDialog()
    {
        AppUtils.showMessageDialog(this, getString(R.string.weather_forecast), getString(R.string.weather_source_mo),
                getString(R.string.ok), new MoSourceDialogListener(this));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity(this, this);
        setContentView(R.layout.activity_weather_mo);
        // The cache is read before the views are found and before showWeather, which reads both
        // weather and forecastDays.
        loadForecastDays();

        progressBar = (ProgressBar) findViewById(R.id.progressbarLoading);
        mainLayout = (LinearLayout) findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = (LinearLayout) findViewById(R.id.noWeatherLayout);
        
        stationText = (TextView) findViewById(R.id.tvStation);
        reportTimeText = (TextView) findViewById(R.id.tvReportTime);
        iconView = (ImageView) findViewById(R.id.icon);
        tempText = (TextView) findViewById(R.id.tvTemp);
        humidityText = (TextView) findViewById(R.id.tvHumidity);
        findViewById(R.id.tvWeatherMoGeneralSituation);
        sourceText = (TextView) findViewById(R.id.tvWeatherSource);
        rhText = (TextView) findViewById(R.id.tvRH);
        windSpeedText = (TextView) findViewById(R.id.tvWindSpeed);
        windDescriptionText = (TextView) findViewById(R.id.tvWindDescription);
        windDirectionText = (TextView) findViewById(R.id.tvWindDirection);
        
        gridView = (GridView) findViewById(R.id.gridview);
        
        // Runs after every view it writes to has been looked up; with no cached weather it leaves
        // the views unchanged.
        showWeather();
        
        gridView = (GridView) findViewById(R.id.gridview);
        // Reuses the HK grid row layout. The adapter reads forecastDays live, so refresh only
        // needs to reattach it.
        adapter = new MoForecastAdapter(this, this, R.layout.weather_hk_main_grid_list_row);
        gridView.setAdapter(adapter);
        
        AppUtils.styleLink(sourceText);
        sourceText.setOnClickListener(new MoSourceClickListener(this));
        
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
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        AppUtils.applyTitleBar();
        
        setTitle(getString(R.string.weather_forecast_tw));
        
        // Starts the network update after the cached values are already on screen.
        startLoading();
        
        setupLayout(this, mainLayout);
    }
    
    /**
     * Reloads weather and forecast days from MoWeatherLoader, then annotates each day with lunar
     * text and a holiday name, passing the 0-based Calendar.MONTH. Lunar text is set only when
     * AppSettings.showLunar is on and the text is non-empty. A failure on one day is printed and
     * the loop moves to the next.
     */
    private void loadForecastDays()
    {
        weather = MoWeatherLoader.loadWeather(this);
        forecastDays = MoWeatherLoader.loadForecastDays(this);
        
        for (int i = 0; i != forecastDays.size(); i++)
        {
            try 
            {
                MoForecastDay forecastDay = forecastDays.get(i);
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
    
    public final void hideProgress()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }
    
    private void showWeather()
    {
        if (weather != null)
        {
            // a refresh that brings the first data shows it in place of the no-weather layout
            mainLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
            tempText.setText(weather.temperature + getString(R.string.degree_unit));
            humidityText.setText(weather.humidity + "%");
            // The station label is always the fixed Macau string, not a value from the data.
            stationText.setText(getString(R.string.macau));
            reportTimeText.setText(weather.getReportTime(this));
            
            int resId = AppUtils.resolve(this, weather.iconCode);
            // When resolve returns -1, the icon for code 2 is used instead, so setImageResource
            // never receives -1 as a resource id.
            if (resId != -1)
            {
                iconView.setImageResource(resId);
            }
            else
            {
                resId = AppUtils.resolve(this, 2);
                iconView.setImageResource(resId);
            }
            
            // Humidity appears twice: with a percent sign in humidityText and with the feed's own
            // unit here.
            rhText.setText(weather.humidity + weather.humidityUnit);
            // Shortens the unit, so for example km/hr becomes km/h; every occurrence of /hr is
            // replaced.
            windSpeedText.setText(weather.windSpeed + weather.windSpeedUnit.replace("/hr", "/h"));
            // Wind description and direction arrive as codes and are turned into text by
            // AppUtils.resolveText; the description is wrapped in parentheses.
            windDescriptionText.setText("(" + AppUtils.resolveText(this, weather.windDescCode) + ")");
            windDirectionText.setText(AppUtils.resolveText(this, weather.windDirCode));
        }
    }
    
    /**
     * Re-reads the cache without a network call. The adapter is detached while forecastDays is
     * replaced, then reattached so the grid recounts and redraws. The progress bar is hidden on
     * success and on error.
     */
    public final void refresh()
    {
        try
        {
            Log.d("calendar", "*** API Refresh Weather Activity");
            
            gridView.setAdapter(null);
            
            loadForecastDays();
            gridView.setAdapter(adapter);
            
            showWeather();
            
            hideProgress();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            hideProgress();
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {   
            case android.R.id.home:
            {
                finish();
                return true;
            }
                
            case R.id.action_refresh:
            {
                // Goes back to the network, unlike the display-day choice, which only calls
                // refresh.
                startLoading();
                return true;
            }

            case R.id.action_clear_cache:
            {
                // Clears the Macau event cache and data plus the weather database cache, then
                // reloads. This item is hidden when the menu is built.
                EventDeleter.clearMoCache();
                EventDeleter.clearMoData();
                
                WeatherDbHelper db = new WeatherDbHelper(WeatherMOActivity.this);
                db.clearWeatherCache();
                db.close();
                
                startLoading();
                
                return true;
            }
            
            case R.id.action_config_forecast:
            {
                if (this != null)
                {
                    String desc = getString(R.string.weather_display_day_desc);
                    String okBtn = getString(R.string.ok);
                    String cancelBtn = getString(R.string.cancel);
                    String[] ls = getResources().getStringArray(R.array.weatherMoDisplayDayTextArray);
                    String[] lsVal = getResources().getStringArray(R.array.weatherMoDisplayDayValueArray);
                    
                    CharSequence[] currentList = ls;
                    
                    MoDisplayDayOkListener ok = new MoDisplayDayOkListener(WeatherMOActivity.this, this, lsVal);
                    MoDisplayDayCancelListener cancel = new MoDisplayDayCancelListener(WeatherMOActivity.this);
                    
                    // Preselects the entry whose value equals AppSettings.moDisplayDays, or the
                    // first entry when none match. Example: values 3, 5 and 7 with a setting of 7
                    // select index 2. Every value must parse as an integer.
                    int selected = 0;
                    
                    for (int i = 0; i != lsVal.length; i++)
                    {
                        if (Integer.parseInt(lsVal[i]) == AppSettings.moDisplayDays)
                        {
                            selected = i;
                            break;
                        }
                    }

                    AppUtils.showChoiceDialog(this, desc, okBtn, cancelBtn, ok, cancel, currentList, selected);
                }
                
                return true;
            }
            
            case R.id.action_mgnt:
            {
                Intent intent = new Intent();
                // Opens the Macau management screen; this item is hidden when the menu is built.
                intent.setClass(WeatherMOActivity.this, WeathermoMgntActivity.class);
                startActivity(intent);
                
                return true;
            }
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each reload first clears the Macau event cache and data, then shows the progress bar before
     * handing the update to AppUtils.updateWeatherMo with this activity.
     */
    private void startLoading()
    {
        EventDeleter.clearMoCache();
        EventDeleter.clearMoData();

        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        
        AppUtils.updateWeatherMo(this, false, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.weather_menu, menu);
        clearCacheItem = menu.findItem(R.id.action_clear_cache);
        
        menu.findItem(R.id.action_refresh);
        mgntItem = menu.findItem(R.id.action_mgnt);
        
        // Both items are hidden every time the menu is created.
        clearCacheItem.setVisible(false);
        mgntItem.setVisible(false);
        
        return super.onCreateOptionsMenu(menu); 
    }
    
    // The forecast grid: as many days as AppSettings.moDisplayDays allows.
    static class MoForecastAdapter extends BaseAdapter {
        private final WeatherMOActivity activity;
        private final Context context;
        private final int layout;

        MoForecastAdapter(WeatherMOActivity activity, Context context, int layout) {
            this.activity = activity;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            // Shows the smaller of the cached day count and moDisplayDays. Examples: 7 days with a
            // setting of 5 show 5, 2 days show 2, and a setting of 0 shows none.
            return Math.min(activity.forecastDays.size(), AppSettings.moDisplayDays);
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
            MoForecastDay day = activity.forecastDays.get(position);
            // When resolve returns -1 the row falls back to the icon for code 2, as the header
            // does.
            int icon = AppUtils.resolve(context, day.iconCode);
            // Macau dates use the yyyy-MM-dd pattern, and the row shows the description rather
            // than a note. The last column prefers a non-empty holidayName over lunarText, so
            // holidayName must not be null.
            WeatherFeed.bindRow(view, WeatherFeed.shortDay(day.date, "yyyy-MM-dd"),
                    icon != -1 ? icon : AppUtils.resolve(context, 2),
                    day.minTemp + "-" + day.maxTemp + context.getString(R.string.degree_unit), day.description,
                    !day.holidayName.equals("") ? day.holidayName : day.lunarText);
            return view;
        }
    }

    static class MoSourceDialogListener implements DialogInterface.OnClickListener {
        MoSourceDialogListener(WeatherMOActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    static class MoSourceClickListener implements View.OnClickListener {
        private final WeatherMOActivity activity;

        MoSourceClickListener(WeatherMOActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showSourceDialog();
        }
    }

    // Saves the chosen number of forecast days and redraws the grid.
    static class MoDisplayDayOkListener implements DialogInterface.OnClickListener {
        private final WeatherMOActivity activity;
        private final String[] values;

        MoDisplayDayOkListener(WeatherMOActivity activity, Context context, String[] values) {
            this.activity = activity;
            this.values = values;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative which values, such as dialog button constants, are ignored. A chosen index
            // is parsed from values and saved, then refresh re-reads the cache so getCount applies
            // the new limit.
            if (which >= 0) {
                AppSettings.save("moDisplayDays", Integer.parseInt(values[which]));
                activity.refresh();
            }
        }
    }

    static class MoDisplayDayCancelListener implements DialogInterface.OnClickListener {
        MoDisplayDayCancelListener(WeatherMOActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
