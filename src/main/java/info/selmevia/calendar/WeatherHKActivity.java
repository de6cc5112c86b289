/*
 * Shows the Hong Kong weather screen: current conditions, a grid of forecast days and, when online
 * and not in English, the general and roadside AQHI readings. onCreate loads cached weather and
 * forecast days through HkWeatherLoader and binds them to the views. It then starts a network
 * update through reloadWeather. refresh() later re-reads the cache, resets the grid adapter and
 * hides the progress bar. The forecastDays field is shared state: HkForecastAdapter reads it on
 * every call, so replacing the list and resetting the adapter is enough to redraw. Dialog and
 * click listeners are static nested classes that call back into the activity, and HkAirLoadTask
 * fetches and parses the AQHI feed off the main thread.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.rili.kankan.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherHKActivity extends BannerActivity
{

    /**
     * Current conditions from the cache. Null when nothing has been loaded, which selects the
     * no-weather layout and makes showWeather do nothing.
     */
    private HkWeatherInfo weather;
    /**
     * Package-visible so HkForecastAdapter can read it on every call. loadForecastDays replaces
     * the whole list rather than filling this one.
     */
    List<ForecastDay> forecastDays = new ArrayList<ForecastDay>();
    
    private TextView stationText;
    private TextView reportTimeText;
    private ImageView iconView;
    private TextView tempText;
    private TextView humidityText;
    private TextView situationText;
    private TextView sourceText;
    
    private HkForecastAdapter adapter;
    private GridView gridView;
    private ProgressBar progressBar;
    private LinearLayout mainLayout;
    /**
     * Holds the general and roadside AQHI TextViews. It stays hidden unless HkAirLoadTask shows at
     * least one reading.
     */
    private LinearLayout airHolderLayout;
    private LinearLayout noWeatherLayout;
    
    /**
     * Kept from onCreateOptionsMenu, where both items are hidden.
     */
    private MenuItem clearCacheItem;
    private MenuItem mgntItem;
    
    // Colour band for an AQHI level
    int getAqhiColor(int aqhi)
    {
        // Checked from the highest band down, so each value takes the first band it reaches: 8 and
        // above the top band, 7 the next, 4 to 6 the next, 1 to 3 the lowest, and 0 or a negative
        // value falls through to black. Example: 5 fails the first two tests and stops at the
        // third.
        if (aqhi >= 8) return Color.parseColor("#A04623");
        else if (aqhi >= 7) return Color.parseColor("#ED1B24");
        else if (aqhi >= 4) return Color.parseColor("#FF6900");
        else if (aqhi > 0) return Color.parseColor("#4EB749");
        
        return Color.BLACK;
    }
    
    /**
     * Builds the reading text from either the general or the roadside half of airRisk, chosen by
     * roadside. A single value prints once with its risk word, as in "5 (word)". A range prints
     * min-max with one word when both ends localize to the same text, and otherwise joins minText,
     * air_to and maxText with getSeparator(). Both risk strings must be non-null, because
     * localizeAirLevel lowercases them.
     */
    String formatAqhi(AqhiRisk airRisk, boolean roadside)
    {
        int min = airRisk.generalMin;
        int max = airRisk.generalMax;
        String riskMax = airRisk.generalRiskMax;
        String riskMin = airRisk.generalRiskMin;
        if (roadside)
        {
            min = airRisk.roadsideMin;
            max = airRisk.roadsideMax;
            riskMax = airRisk.roadsideRiskMax;
            riskMin = airRisk.roadsideRiskMin;
        }
        
        String minText = localizeAirLevel(riskMin);
        String maxText = localizeAirLevel(riskMax);
        // Equal ends are compared as numbers, so a range such as 5 to 5 collapses to 5 with the
        // max risk word.
        if (max == min)
        {
            return max + " (" + maxText + ")";
        }
        
        String range = min + "-" + max;
        // The words are compared after localization, so two feed words that map to the same
        // resource string also show only once. Example: min 3 and max 7 with different words give
        // 3-7 followed by both words joined in brackets.
        return range + " (" + (!minText.equals(maxText) ? minText + getSeparator() + getString(R.string.air_to) + getSeparator() + maxText : maxText) + ")";
    }
    
    /**
     * One-button dialog naming the data source; its listener only dismisses it.
     */
    void showSourceDialog()
    {
        AppUtils.showMessageDialog(this, getString(R.string.weather_forecast), getString(R.string.weather_source_hk),
                getString(R.string.ok), new HkSourceDialogListener(this));
    }
    
    /**
     * Offers the station list only when a network is available, since a choice triggers
     * reloadWeather. Otherwise a short toast appears instead. The current
     * AppSettings.hkStationIndex is preselected.
     */
    void showStationDialog()
    {
        if (AppUtils.isNetworkAvailable(this))
        {
            AppUtils.showChoiceDialog(this, getString(R.string.select_station), getString(R.string.ok),
                    getString(R.string.cancel), new HkStationOkListener(this), new HkStationCancelListener(this),
                    getResources().getStringArray(R.array.weatherHkStationNameTextArray), AppSettings.hkStationIndex);
        }
        else
        {
            Toast.makeText(this, getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity(this, this);
        setContentView(R.layout.activity_weather_hk);
        // Cached weather and forecast days must be loaded before showWeather runs and before the
        // adapter is attached, because both read the weather and forecastDays fields.
        loadForecastDays();

        progressBar = (ProgressBar) findViewById(R.id.progressbarLoading);
        mainLayout = (LinearLayout) findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = (LinearLayout) findViewById(R.id.noWeatherLayout);
        
        stationText = (TextView) findViewById(R.id.tvStation);
        reportTimeText = (TextView) findViewById(R.id.tvReportTime);
        iconView = (ImageView) findViewById(R.id.icon);
        tempText = (TextView) findViewById(R.id.tvTemp);
        humidityText = (TextView) findViewById(R.id.tvHumidity);
        situationText = (TextView) findViewById(R.id.tvWeatherHkGeneralSituation);
        sourceText = (TextView) findViewById(R.id.tvWeatherSource);
        gridView = (GridView) findViewById(R.id.gridview);
        
        // The views must be looked up first because showWeather writes to them. With no cached
        // weather it leaves them untouched.
        showWeather();
        
        gridView = (GridView) findViewById(R.id.gridview);
        // The adapter holds this activity and reads forecastDays live, so later refreshes only
        // reattach it rather than rebuild it.
        adapter = new HkForecastAdapter(this, this, R.layout.weather_hk_main_grid_list_row);
        gridView.setAdapter(adapter);
        
        AppUtils.styleLink(sourceText);
        sourceText.setOnClickListener(new HkSourceClickListener(this));
        
        // Chooses the layout from what the cache held at start; a later refresh with data can
        // switch it.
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
        
        airHolderLayout = (LinearLayout) findViewById(R.id.airHolderLayout);
        // AQHI is loaded only when a network is available and the app language is not English. In
        // every other case the holder stays hidden. It starts hidden either way, and HkAirLoadTask
        // reveals it only after a successful parse.
        if (AppUtils.isNetworkAvailable(this) && !AppSettings.isEnglish)
        {
            airHolderLayout.setVisibility(View.GONE);
            if (airHolderLayout != null)
            {
                HkAirLoadTask task = new HkAirLoadTask(this, airHolderLayout);
                task.execute(0);
            }
        }
        else
        {
            airHolderLayout.setVisibility(View.GONE);
        }
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        AppUtils.applyTitleBar();
        setTitle(getString(R.string.weather));
        
        // Starts the network update after the cached values are already on screen, so the last
        // known data shows while the progress bar runs.
        reloadWeather();
        
        setupLayout(this, mainLayout);
    }
    
    /**
     * Word separator for joined text: a space in English and nothing otherwise. formatAqhi uses it
     * around the air_to string.
     */
    static String getSeparator()
    {
        return AppSettings.isEnglish ? " " : "";
    }
    
    /**
     * Maps the feed's English risk words to localized strings, matching case-insensitively.
     * Locale.US keeps the lowercasing independent of the device locale. Any other word is returned
     * unchanged in its original case. desc must not be null.
     */
    private String localizeAirLevel(String desc)
    {
        String desc2 = desc.toLowerCase(Locale.US);
        if (desc2.equals("low")) return getString(R.string.air_low);
        else if (desc2.equals("moderate")) return getString(R.string.air_moderate);
        else if (desc2.equals("high")) return getString(R.string.air_high);
        else if (desc2.equals("very high")) return getString(R.string.air_very_high);
        else if (desc2.equals("serious")) return getString(R.string.air_serious);
        
        return desc;
    }
    
    /**
     * Downloads the AQHI feed from AppConfig.aqhiUrl synchronously, so it must run off the main
     * thread, as HkAirLoadTask runs it. Lines are concatenated without separators. Any failure,
     * from building the URL to reading, yields an empty string, which parseAqhiJson then turns
     * into null.
     */
    public static String fetchAqhiJson()
    {
        try 
        {
            String srcURL = AppConfig.aqhiUrl;
            URL url = new URL(srcURL);
            URLConnection ucon = url.openConnection();
            // try-with-resources closes the reader, and the stream under it, on both return and
            // exception.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(ucon.getInputStream()))) {
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                return buffer.toString();
            }
        } 
        catch (Exception e) 
        {
            return "";
        }
    }
    
    /**
     * Expects a JSON array of objects; objects without a type field are skipped. A typed object
     * missing aqhi_min, aqhi_max, either health risk or publish_date throws, and the whole parse
     * returns null rather than a partial result. Types other than general and roadside are
     * ignored, and a repeated type overwrites the earlier entry. Example: a single general entry
     * with min 2 and max 4 fills only the general fields.
     */
    private static AqhiRisk parseAqhiJson(String json)
    {
        try 
        {
            AqhiRisk airRisk = new AqhiRisk();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i != array.length(); i++) 
            {
                JSONObject item = array.getJSONObject(i);
                if (!item.has("type")) continue;
                
                String type = item.getString("type");
                int aqhi_min = item.getInt("aqhi_min");
                int aqhi_max = item.getInt("aqhi_max");
                String health_risk_min = item.getString("health_risk_min");
                String health_risk_max = item.getString("health_risk_max");
                // The value is not kept, but an item without publish_date throws here and fails
                // the whole parse.
                item.getString("publish_date");
                
                if (type.equals("general"))
                {
                    airRisk.generalMax = aqhi_max;
                    airRisk.generalMin = aqhi_min;
                    airRisk.generalRiskMax = health_risk_max;
                    airRisk.generalRiskMin = health_risk_min;
                }
                else if (type.equals("roadside"))
                {
                    airRisk.roadsideMax = aqhi_max;
                    airRisk.roadsideMin = aqhi_min;
                    airRisk.roadsideRiskMax = health_risk_max;
                    airRisk.roadsideRiskMin = health_risk_min;
                }
            }

            return airRisk;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Null-checked so it can run whatever state the view lookup is in; refresh calls it on both
     * its success and its error path.
     */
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
            stationText.setText(weather.station);
            reportTimeText.setText(weather.getReportTime(this));
            
            int resId = AppUtils.resolveIcon(this, weather.iconCode);
            iconView.setImageResource(resId);
            
            // Puts every notice on its own line, then adds the first forecast day's note after a
            // blank line. trim drops the trailing newline and, when there are no notices, the
            // leading one. Example: notices A and B with note N give A, B, a blank line, then N;
            // with no notices the result is just N.
            String desc = "";
            if (weather.notices.size() > 0)
            {
                for (int i = 0; i != weather.notices.size(); i++)
                {
                    desc = desc + weather.notices.get(i).toString() + "\n";
                }
            }
            
            if (forecastDays.size() > 0)
            {
                String note = forecastDays.get(0).note;
                if (note != null)
                {
                    desc = desc + "\n" + note;
                }
            }
            
            situationText.setText(desc.trim());
            
            // The station picker is attached only once weather has been shown, so a screen without
            // data offers no station dialog.
            stationText.setOnClickListener(new HkStationClickListener(this));
        }
    }
    
    /**
     * Re-reads cached weather and forecast days, then annotates each day with lunar text and a
     * holiday name. Lunar text is set only when AppSettings.showLunar is on and the text is
     * non-empty. Each day has its own try, so a day whose date fails to convert keeps its defaults
     * and the loop goes on.
     */
    private void loadForecastDays()
    {
        weather = HkWeatherLoader.loadWeather(this);
        forecastDays = HkWeatherLoader.loadForecastDays(this);
        
        for (int i = 0; i != forecastDays.size(); i++)
        {
            try 
            {
                ForecastDay forecastDay = forecastDays.get(i);
                Calendar cal = forecastDay.getCalendar();
                int sDay = cal.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is 0-based, and LunarCalendar.getLunarDate and
                // AppUtils.getHolidayInfo receive it that way.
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
    
    /**
     * Reloads from the cache without a network call. The adapter is detached while forecastDays is
     * replaced and reattached afterwards, which makes the grid re-query getCount and every row.
     * The progress bar is hidden on both success and error.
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
                reloadWeather();
                return true;
            }

            case R.id.action_clear_cache:
            {
                // Clears the HK event cache and data, and also the weather database cache, so the
                // reload that follows starts from an empty weather database cache.
                EventDeleter.clearHkCache();
                EventDeleter.clearHkData();
                
                WeatherDbHelper db = new WeatherDbHelper(WeatherHKActivity.this);
                db.clearWeatherCache();
                db.close();
                
                reloadWeather();
                
                return true;
            }
            
            case R.id.action_config_forecast:
            {
                if (this != null)
                {
                    String desc = getString(R.string.weather_display_day_desc);
                    String okBtn = getString(R.string.ok);
                    String cancelBtn = getString(R.string.cancel);
                    String[] ls = getResources().getStringArray(R.array.weatherHkDisplayDayTextArray);
                    String[] lsVal = getResources().getStringArray(R.array.weatherHkDisplayDayValueArray);
                    
                    CharSequence[] currentList = ls;
                    
                    HkDisplayDayOkListener ok = new HkDisplayDayOkListener(WeatherHKActivity.this, this, lsVal);
                    HkDisplayDayCancelListener cancel = new HkDisplayDayCancelListener(WeatherHKActivity.this);
                    
                    // Preselects the entry whose numeric value equals AppSettings.hkDisplayDays,
                    // or the first entry when none match. Example: values 3, 5 and 9 with a
                    // setting of 5 select index 1. Every value must parse as an integer or this
                    // throws.
                    int selected = 0;
                    
                    for (int i = 0; i != lsVal.length; i++)
                    {
                        if (Integer.parseInt(lsVal[i]) == AppSettings.hkDisplayDays)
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
                // Opens the station management screen; this item is hidden when the menu is built.
                Intent intent = new Intent();
                intent.setClass(WeatherHKActivity.this, WeatherhkMgntActivity.class);
                startActivity(intent);
                
                return true;
            }
            
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the HK event cache and data, shows the progress bar and hands the update to
     * AppUtils.updateWeatherHk with this activity. It runs on start, from the refresh item, after
     * clearing the cache and after a station choice.
     */
    public final void reloadWeather()
    {
        EventDeleter.clearHkCache();
        EventDeleter.clearHkData();

        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        
        AppUtils.updateWeatherHk(this, false, this);
        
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
    
    // The forecast grid: as many days as AppSettings.hkDisplayDays allows.
    static class HkForecastAdapter extends BaseAdapter {
        private final WeatherHKActivity activity;
        private final Context context;
        private final int layout;

        HkForecastAdapter(WeatherHKActivity activity, Context context, int layout) {
            this.activity = activity;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            // Caps the grid at the setting without exceeding the list. Examples: 9 cached days
            // with hkDisplayDays at 5 show 5, 3 cached days with the same setting show 3, and a
            // setting of 0 shows none.
            return Math.min(activity.forecastDays.size(), AppSettings.hkDisplayDays);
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
            // Reuses a recycled row when one is passed in and inflates only when view is null.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layout, parent, false);
            }
            ForecastDay day = activity.forecastDays.get(position);
            // Dates are parsed with the yyyyMMdd pattern. The last column shows the holiday name
            // when it is non-empty and otherwise the lunar text, so holidayName must never be
            // null.
            WeatherFeed.bindRow(view, WeatherFeed.shortDay(day.date, "yyyyMMdd"), AppUtils.resolveIcon(context, day.iconCode),
                    day.minTemp + "-" + day.maxTemp + context.getString(R.string.degree_unit), day.note,
                    !day.holidayName.equals("") ? day.holidayName : day.lunarText);
            return view;
        }
    }

    static class HkSourceDialogListener implements DialogInterface.OnClickListener {
        HkSourceDialogListener(WeatherHKActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    static class HkSourceClickListener implements View.OnClickListener {
        private final WeatherHKActivity activity;

        HkSourceClickListener(WeatherHKActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showSourceDialog();
        }
    }

    static class HkStationClickListener implements View.OnClickListener {
        private final WeatherHKActivity activity;

        HkStationClickListener(WeatherHKActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.showStationDialog();
        }
    }

    // Saves the chosen station and loads its weather.
    static class HkStationOkListener implements DialogInterface.OnClickListener {
        private final WeatherHKActivity activity;

        HkStationOkListener(WeatherHKActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only non-negative values are treated as station indices; negative button constants
            // such as DialogInterface.BUTTON_POSITIVE are ignored. The index is saved before the
            // reload starts.
            if (which >= 0) {
                AppSettings.save("hkStationIndex", which);
                activity.reloadWeather();
            }
        }
    }

    static class HkStationCancelListener implements DialogInterface.OnClickListener {
        HkStationCancelListener(WeatherHKActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    // Saves the chosen number of forecast days and redraws the grid.
    static class HkDisplayDayOkListener implements DialogInterface.OnClickListener {
        private final WeatherHKActivity activity;
        private final String[] values;

        HkDisplayDayOkListener(WeatherHKActivity activity, Context context, String[] values) {
            this.activity = activity;
            this.values = values;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // values[which] must parse as an integer. refresh re-reads only the cache, and the
            // adapter's getCount then applies the new limit.
            if (which >= 0) {
                AppSettings.save("hkDisplayDays", Integer.parseInt(values[which]));
                activity.refresh();
            }
        }
    }

    static class HkDisplayDayCancelListener implements DialogInterface.OnClickListener {
        HkDisplayDayCancelListener(WeatherHKActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    // Loads the AQHI feed and shows the general and roadside readings it gives in the holder.
    static class HkAirLoadTask extends AsyncTask<Integer, Void, AqhiRisk> {
        private final WeatherHKActivity activity;
        private final LinearLayout holder;

        HkAirLoadTask(WeatherHKActivity activity, LinearLayout holder) {
            this.activity = activity;
            this.holder = holder;
        }

        @Override
        protected AqhiRisk doInBackground(Integer... params) {
            return parseAqhiJson(fetchAqhiJson());
        }

        @Override
        protected void onPostExecute(AqhiRisk risk) {
            // The non-short-circuit | makes both readings update even when the first succeeds;
            // with || the roadside view would never be set after a general success. The holder
            // becomes visible if at least one reading was shown, and stays hidden on a null
            // result.
            if (risk != null && (show(risk, false) | show(risk, true))) {
                holder.setVisibility(View.VISIBLE);
            }
        }

        // formatAqhi needs both risk words, so a reading the feed lacks stays hidden.
        private boolean show(AqhiRisk risk, boolean roadside) {
            // Picks the general or the roadside view; both must exist inside holder.
            TextView view = (TextView) holder.findViewById(roadside ? R.id.tvAqhiRoadside : R.id.tvAqhiGeneral);
            if ((roadside ? risk.roadsideRiskMin : risk.generalRiskMin) == null
                    || (roadside ? risk.roadsideRiskMax : risk.generalRiskMax) == null) {
                view.setVisibility(View.GONE);
                return false;
            }
            view.setText(activity.getString(roadside ? R.string.aqhi_roadside : R.string.aqhi_general) + ": "
                    + activity.formatAqhi(risk, roadside));
            // The colour follows the top of the range, so a reading of 3-7 is coloured by 7.
            view.setTextColor(activity.getAqhiColor(roadside ? risk.roadsideMax : risk.generalMax));
            return true;
        }
    }
}
