/*
 * Shows a regional weather forecast screen. The first forecast for AppConfig.weatherTwRegion fills
 * a top panel with temperatures, a region name, the date tagged as today or tomorrow, holiday or
 * lunar text, an icon, UV index, description, rain probability and humidity. The later forecasts
 * fill a grid through TwForecastAdapter. onCreate draws the cached forecasts, then startLoading
 * clears the cache and requests an update, and refresh() reloads and redraws everything. Tapping
 * the station name opens a region picker that saves the region and starts loading again. A menu
 * dialog sets how many days the grid shows. Every forecast, the top one and each grid day, gets
 * holiday and lunar text during loadForecast.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeatherTWActivity extends BannerActivity {

    private ProgressBar progressBar;

    private GridView gridView;

    // UI variables
    private ImageView weatherIconView;

    private TextView tempMaxView;

    private TextView tempMinView;

    private TextView stationView;

    private TextView reportTimeView;

    private TextView rainProbabilityView;

    private TextView humidityView;

    private TextView uvIndexView;

    private TextView generalSituationView;

    private TextView sourceView;

    // memory variables
    private TwForecastAdapter gridAdapter;

    private LinearLayout topLayout;

    /**
     * Left package-private for TwForecastAdapter, which reads it on every call. loadForecast
     * replaces it with every loaded forecast after the first.
     */
    List<TwForecast> forecastList = new ArrayList<TwForecast>();

    /**
     * Assigned only inside loadForecast's loop, so a load with no forecasts keeps the previous
     * value.
     */
    private TwForecast currentForecast = null;

    private LinearLayout mainWeatherLayout;

    private LinearLayout noWeatherLayout;

    /**
     * Kept from onCreateOptionsMenu, which hides this item and manageItem.
     */
    private MenuItem clearCacheItem;

    private MenuItem manageItem;

    // shows where the forecast data comes from
    static void showSourceDialog(WeatherTWActivity activity) {
        // The OK listener only dismisses the dialog.
        AppUtils.showMessageDialog(activity, activity.getString(R.string.weather_forecast),
                activity.getString(R.string.weather_source_tw),
                activity.getString(R.string.ok), new TwSourceOkListener(activity));
    }

    // lets the user pick the forecast region; needs a network connection
    static void showRegionDialog(WeatherTWActivity activity) {
        // Without a network connection, no dialog opens; only a short toast is shown.
        if (AppUtils.isNetworkAvailable(activity)) {
            // On a non-Chinese UI the dialog lists English names, while selection and saving use
            // the parallel regionNames array. Index i in one array must mean the same region as
            // index i in the other.
            if (!AppConfig.isTraditionalChinese && !AppConfig.isSimplifiedChinese) {
                String title = activity.getString(R.string.select_region);
                String okStr = activity.getString(R.string.ok);
                String cancelStr = activity.getString(R.string.cancel);
                String[] regionNames = activity.getResources().getStringArray(
                        R.array.weatherTwLocationNameTextArray);
                String[] regionEnNames = activity.getResources().getStringArray(
                        R.array.weatherTwLocationEnNameTextArray);
                int selectionIndex = 0;
                // Preselects the entry equal to the saved region, or entry 0 when none match.
                for (int i = 0; i != regionNames.length; i++) {
                    if (regionNames[i].equals(AppConfig.weatherTwRegion)) {
                        selectionIndex = i;
                        break;
                    }
                }
                AppUtils.showChoiceDialog(activity, title, okStr, cancelStr,
                        new TwEnRegionChoiceListener(activity, selectionIndex, regionNames),
                        new TwEnRegionDialogListener(activity), regionEnNames, selectionIndex);
                return;
            }
            String title = activity.getString(R.string.select_region);
            String okStr = activity.getString(R.string.ok);
            String cancelStr = activity.getString(R.string.cancel);
            String[] regionNames = activity.getResources().getStringArray(
                    R.array.weatherTwLocationNameTextArray);
            // A second copy of the same array, so converting display names for the cn language
            // code never changes regionNames, which is what gets saved and compared.
            String[] displayNames = activity.getResources().getStringArray(
                    R.array.weatherTwLocationNameTextArray);
            boolean converted;
            // Only the cn language code converts the display names; other Chinese UIs show the
            // names as stored.
            if (activity.getString(R.string.lang_code).equals("cn")) {
                for (int i = 0; i != displayNames.length; i++) {
                    displayNames[i] = AppUtils.convertChinese(activity, displayNames[i]);
                }
                converted = true;
            } else {
                converted = false;
            }
            int selectionIndex = 0;
            for (int i = 0; i != regionNames.length; i++) {
                if (regionNames[i].equals(AppConfig.weatherTwRegion)) {
                    selectionIndex = i;
                    break;
                }
            }
            // The choice listener gets the unconverted names, so the saved region always matches
            // the stored names whatever was displayed.
            TwRegionChoiceListener choiceListener = new TwRegionChoiceListener(activity,
                    selectionIndex, regionNames);
            TwRegionDialogListener dialogListener = new TwRegionDialogListener(activity);
            // Both branches show the same dialog and differ only in the list of labels shown.
            if (!converted) {
                AppUtils.showChoiceDialog(activity, title, okStr, cancelStr, choiceListener,
                        dialogListener, regionNames, selectionIndex);
                return;
            }
            AppUtils.showChoiceDialog(activity, title, okStr, cancelStr, choiceListener,
                    dialogListener, displayNames, selectionIndex);
            return;
        }
        // Reached only when no network is available.
        Toast.makeText(activity, activity.getString(R.string.no_network_connection),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity(this, this);
        setContentView(R.layout.activity_weather_tw);

        // Runs before the views are found because it touches only forecast objects.
        // updateWeatherViews below needs currentForecast already set.
        loadForecast();

        progressBar = (ProgressBar) findViewById(R.id.progressbarLoading);
        mainWeatherLayout = (LinearLayout) findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = (LinearLayout) findViewById(R.id.noWeatherLayout);

        stationView = (TextView) findViewById(R.id.tvStation);
        reportTimeView = (TextView) findViewById(R.id.tvReportTime);
        weatherIconView = (ImageView) findViewById(R.id.icon);
        tempMaxView = (TextView) findViewById(R.id.tvTempMax);
        tempMinView = (TextView) findViewById(R.id.tvTempMin);
        rainProbabilityView = (TextView) findViewById(R.id.tvRainProbability);
        humidityView = (TextView) findViewById(R.id.tvRelativeHumidity);
        uvIndexView = (TextView) findViewById(R.id.tvUVIndex);
        generalSituationView = (TextView) findViewById(R.id.tvWeatherTwGeneralSituation);
        sourceView = (TextView) findViewById(R.id.tvWeatherSource);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);
        gridView = (GridView) findViewById(R.id.gridview);

        // Must come after every findViewById above, since a present forecast writes into all of
        // those views.
        updateWeatherViews();

        gridView = (GridView) findViewById(R.id.gridview);
        // The adapter holds the activity, not a list, so reassigning forecastList is enough for it
        // to see new data.
        gridAdapter = new TwForecastAdapter(this, this,
                R.layout.weather_tw_main_grid_list_row);
        gridView.setAdapter(gridAdapter);

        AppUtils.styleLink(sourceView);
        // Tapping the source label opens showSourceDialog.
        sourceView.setOnClickListener(new TwSourceClickListener(this));

        // This choice uses the cached data from creation. Later, updateWeatherViews makes the main
        // layout visible once a forecast arrives.
        if (currentForecast != null) {
            mainWeatherLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        } else {
            mainWeatherLayout.setVisibility(View.GONE);
            noWeatherLayout.setVisibility(View.VISIBLE);
        }

        ActionBar bar = getSupportActionBar();
        // The up arrow is handled under android.R.id.home in onOptionsItemSelected.
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);

            AppUtils.applyTitleBar();
        }

        setTitle(getString(R.string.weather_forecast_tw_day_time));

        // Called after the cached forecast is drawn, so the update runs behind visible data.
        startLoading();

        setupLayout(this, mainWeatherLayout);
        // Default result for the caller; this class sets no other.
        setResult(RESULT_CANCELED);
    }

    /**
     * Checks for null because the progress bar is looked up only in onCreate.
     */
    public final void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the top panel from currentForecast. When it is null, only topLayout is hidden and the
     * main and no-weather layouts keep their current visibility.
     */
    private void updateWeatherViews() {

        if (currentForecast != null) {
            // temp
            tempMaxView.setText(currentForecast.tempMax
                    + getString(R.string.degree_unit));
            tempMaxView.setTextColor(getResources().getColor(R.color.pale_red));

            tempMinView.setText(currentForecast.tempMin
                    + getString(R.string.degree_unit));

            // station
            if (AppConfig.isTraditionalChinese
                    || AppConfig.isSimplifiedChinese) {
                stationView.setText(AppUtils
                        .convertChinese(this, currentForecast.region));
            } else {
                stationView.setText(AppUtils
                        .toEnglishRegionName(this, currentForecast.region));
            }

            // time
            reportTimeView.setText(currentForecast.getReportDateText());
            // The title gets a today or tomorrow tag, then holiday text or, failing that, lunar
            // text on a new line. For example, a forecast for today on a holiday reads as the
            // date, the today tag, a newline, and then the holiday name.
            try {
                Calendar cal1 = currentForecast.getCalendar();
                Calendar today = Calendar.getInstance();
                // Compares year, month and day fields only, so the time of day on either calendar
                // does not matter.
                boolean isToday = cal1.get(cal1.YEAR) == today.get(today.YEAR)
                        && cal1.get(cal1.MONTH) == today.get(today.MONTH)
                        && cal1.get(cal1.DATE) == today.get(today.DATE);

                // add 1 day
                Calendar tomorrow = Calendar.getInstance();
                // Calendar.add rolls over month and year, so tomorrow is right on a month's last
                // day.
                tomorrow.add(Calendar.DATE, 1);
                boolean isTomorrow = cal1.get(cal1.YEAR) == tomorrow
                        .get(cal1.YEAR)
                        && cal1.get(cal1.MONTH) == tomorrow.get(cal1.MONTH)
                        && cal1.get(cal1.DATE) == tomorrow.get(cal1.DATE);

                String title = currentForecast.getReportDateText();
                if (isToday) {
                    title = title + " (" + getString(R.string.today) + ")";
                } else if (isTomorrow) {
                    title = title + " (" + getString(R.string.tomorrow) + ")";
                }

                // Both texts must be non-null. A NullPointerException here falls outside the
                // ParseException catch.
                if (!currentForecast.holidayText.equals("")) {
                    title += "\n" + currentForecast.holidayText;
                } else if (!currentForecast.lunarText.equals("")) {
                    title += "\n" + currentForecast.lunarText;
                }

                reportTimeView.setText(title);
            } catch (ParseException e1) {
                // If the date cannot be parsed, the plain report date is shown.
                e1.printStackTrace();
                reportTimeView.setText(currentForecast.getReportDateText());
            }

            int iconId = AppUtils.getTwWeatherIcon(this, currentForecast.weatherCode);
            weatherIconView.setImageResource(iconId);

            // A UV index of 0 or less shows "-".
            if (currentForecast.uvIndex > 0) {
                uvIndexView.setText("" + currentForecast.uvIndex);
            } else {
                uvIndexView.setText("-");
            }

            // The thresholds are checked from the top down. 11 or more gets the color parsed from
            // the hex string, 10 gets red, and anything lower, including 0, gets gray. For
            // example, 12 takes the first branch, 10 the second and 9 the third.
            if (currentForecast.uvIndex >= 11) {
                uvIndexView.setTextColor(Color.parseColor("#A020F0"));
            } else if (currentForecast.uvIndex >= 10) {
                uvIndexView.setTextColor(Color.RED);
            } else {
                uvIndexView.setTextColor(Color.GRAY);
            }

            // Only Traditional Chinese maps the description code. Every other UI, Simplified
            // Chinese included, passes the description text to getTwGeneralSituation.
            if (AppConfig.isTraditionalChinese) {
                generalSituationView.setText(AppUtils
                        .getTwWeatherDescription(this,
                                currentForecast.getDescriptionCode()));
            } else {
                generalSituationView.setText(AppUtils.getTwGeneralSituation(this,
                        currentForecast.description));
            }

            // rain probability
            int rainProbability = currentForecast.getRainProbability();
            // -1 means no probability is known and shows " -". Any other value, 0 included, is
            // shown with a percent sign, for example 30 gives "30%".
            if (rainProbability != -1) {
                rainProbabilityView.setText(rainProbability + "%");
            } else {
                rainProbabilityView.setText(" -");
            }

            // humidity
            if (currentForecast.humidity > 0) {
                humidityView.setText("" + currentForecast.humidity);
            } else {
                humidityView.setText("-");
            }

            // A new listener is set on each redraw and replaces the previous one, so the station
            // tap always opens the region dialog.
            stationView.setOnClickListener(new TwStationClickListener(this));

            topLayout.setVisibility(View.VISIBLE);
            // a refresh that brings the first forecast shows it in place of the no-weather layout
            mainWeatherLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loads forecasts for the saved region. Index 0 becomes currentForecast and the rest, in
     * order, become the new forecastList. For example, seven forecasts give one current and six
     * grid days.
     */
    private void loadForecast() {
        long startTime = System.currentTimeMillis();

        List<TwForecast> forecasts = TwForecastLoader.load(
                WeatherTWActivity.this, AppConfig.weatherTwRegion, null,
                null);

        boolean isCurrentForecast = false;
        ArrayList<TwForecast> futureForecasts = new ArrayList<TwForecast>();
        for (int i = 0; i != forecasts.size(); i++) {
            TwForecast forecast = forecasts.get(i);
            if (i == 0) {
                isCurrentForecast = true;
            } else {
                isCurrentForecast = false;
            }

            if (isCurrentForecast) {
                currentForecast = forecast;
            } else {
                futureForecasts.add(forecast);
            }
        }
        this.forecastList = futureForecasts;

        // Adds lunar and holiday text to the top forecast here; applyForecastDetails below does
        // the same for each grid forecast.
        if (currentForecast != null) {
            try {
                TwForecast forecast = currentForecast;
                Calendar cal = forecast.getCalendar();
                int day = cal.get(cal.DATE);
                int month = cal.get(cal.MONTH);
                int year = cal.get(cal.YEAR);

                // Lunar text is set only when the setting is on and the lookup returns non-empty
                // text.
                if (AppConfig.showLunarCalendar) {
                    DayCacheEntry cacheEntry = LunarCalendar.getLunarDate(day, month,
                            year);
                    if (!cacheEntry.text.equals("")) {
                        forecast.lunarText = cacheEntry.text;
                    }
                }

                // holiday
                HolidayInfo e = AppUtils.getHolidayInfo(day, month, year);
                if (e != null) {
                    forecast.holidayText = e.name;
                }
            } catch (Exception ex) {
                // A failed date parse or lookup skips only the top forecast's texts; the grid is
                // still processed.
                ex.printStackTrace();
            }
        }

        applyForecastDetails();
    }

    /**
     * Detaches the adapter, reloads and re-attaches it, so the grid rebuilds from the new list and
     * day count. Any exception is logged and the progress bar is hidden in both paths.
     */
    public final void refresh() {
        try {
            Log.d("calendar", "*** API Refresh Weather Activity");
            gridView.setAdapter(null);
            loadForecast();
            gridView.setAdapter(gridAdapter);
            updateWeatherViews();
            hideProgress();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
        }
    }

    /**
     * Each grid forecast has its own try block, so one bad date leaves that forecast's texts
     * unchanged and the loop goes on. Months come from Calendar.MONTH and so run from 0 to 11.
     */
    private void applyForecastDetails() {
        for (int j = 0; j != forecastList.size(); j++) {
            try {
                TwForecast forecast = forecastList.get(j);
                Calendar cal = forecast.getCalendar();
                int day = cal.get(cal.DATE);
                int month = cal.get(cal.MONTH);
                int year = cal.get(cal.YEAR);

                if (AppConfig.showLunarCalendar) {
                    DayCacheEntry cacheEntry = LunarCalendar.getLunarDate(day, month,
                            year);
                    if (!cacheEntry.text.equals("")) {
                        forecast.lunarText = cacheEntry.text;
                    }
                }

                // holiday
                HolidayInfo e = AppUtils.getHolidayInfo(day, month, year);
                if (e != null) {
                    forecast.holidayText = e.name;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.weather_menu, menu);

        clearCacheItem = menu.findItem(R.id.action_clear_cache);
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        manageItem = menu.findItem(R.id.action_mgnt);

        // Clear-cache and manage are hidden on this screen, although onOptionsItemSelected still
        // has cases for them.
        clearCacheItem.setVisible(false);
        manageItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Handles the up arrow enabled in onCreate.
                finish();
                break;

            case R.id.action_mgnt:
                // Opens the management screen for this weather source.
                Intent intent2 = new Intent();
                intent2.setClass(WeatherTWActivity.this, WeathertwMgntActivity.class);
                startActivity(intent2);
                break;

            case R.id.action_refresh:
                // Clears the cache, shows progress and requests an update, as on first load.
                startLoading();
                break;

            // The text and value arrays are parallel, and the dialog starts on the value equal to
            // AppConfig.weatherTwDisplayDays, or index 0 if none match. For example, values
            // "3","5","7" with a setting of 7 select index 2. Integer.parseInt throws on a
            // non-numeric value.
            case R.id.action_config_forecast:
                if (this != null) {
                    final Context context = this;
                    String title = getString(R.string.weather_display_day_desc);
                    String okStr = getString(R.string.ok);
                    String cancelStr = context.getString(R.string.cancel);
                    String[] aStr = context.getResources().getStringArray(
                            R.array.weatherTwDisplayDayTextArray);
                    String[] aStrValue = context.getResources()
                            .getStringArray(R.array.weatherTwDisplayDayValueArray);

                    int selectionIndex = 0;

                    final TwDisplayDayOkListener sspa = new TwDisplayDayOkListener(context,
                            this, aStrValue);

                    TwDisplayDayListener listener = new TwDisplayDayListener(
                            WeatherTWActivity.this);
                    for (int i = 0; i != aStrValue.length; i++) {
                        if (Integer.parseInt(aStrValue[i]) == AppConfig.weatherTwDisplayDays) {
                            selectionIndex = i;
                            break;
                        }
                    }

                    // The OK listener saves the chosen count and refreshes; the other listener
                    // only dismisses.
                    AppUtils.showChoiceDialog(this, title, okStr, cancelStr, sspa,
                            listener, aStr, selectionIndex);
                }
                break;

            case R.id.action_clear_cache:
                // Clears the in-memory cache, then deletes the stored weathertw rows through a
                // fresh helper, closing the database before the helper.
                EventDeleter.clearTwWeatherCache();
                WeatherTwDbHelper dbHelper = new WeatherTwDbHelper(
                        WeatherTWActivity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete("weathertw", "", null);
                db.close();
                dbHelper.close();
                // Loads again at once so the screen is filled from fresh data.
                startLoading();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Public because TwRegionChoiceListener calls it after saving a region. The cache is cleared
     * before updateWeatherTw runs, and the progress bar stays visible until hideProgress.
     */
    public final void startLoading() {
        EventDeleter.clearTwWeatherCache();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AppUtils.updateWeatherTw(this, true, this);
    }


    // The later days' grid; AppConfig.weatherTwDisplayDays counts the top day too.
    static class TwForecastAdapter extends BaseAdapter {
        private final WeatherTWActivity activity;
        private final Context context;
        private final int layout;

        TwForecastAdapter(WeatherTWActivity activity, Context context, int layout) {
            this.activity = activity;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            // The top day counts toward the setting, so at most setting minus 1 cells are shown,
            // capped by the list size. Five later forecasts with a setting of 7 give min(5, 6) =
            // 5. A setting of 0 gives -1, which is clamped to 0.
            return Math.max(0, Math.min(activity.forecastList.size(), AppConfig.weatherTwDisplayDays - 1));
        }

        @Override
        public Object getItem(int position) {
            // Indexes forecastList directly. Any position below getCount is in range because the
            // count never exceeds the list size.
            return activity.forecastList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row when the grid offers one.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layout, parent, false);
            }
            TwForecast forecast = activity.forecastList.get(position);
            // Uses the same language rule as the top panel: Traditional Chinese maps the
            // description code, and every other UI passes the description text.
            String desc = AppConfig.isTraditionalChinese
                    ? AppUtils.getTwWeatherDescription(context, forecast.getDescriptionCode())
                    : AppUtils.getTwGeneralSituation(context, forecast.description);
            // The date is parsed as yyyy-MM-dd for the short label, and the temperature reads
            // min-max plus the unit. The last line shows holiday text, or lunar text when there is
            // no holiday.
            WeatherFeed.bindRow(view, WeatherFeed.shortDay(forecast.date, "yyyy-MM-dd"),
                    AppUtils.getTwWeatherIcon(context, forecast.weatherCode),
                    forecast.tempMin + "-" + forecast.tempMax + context.getString(R.string.degree_unit), desc,
                    !forecast.holidayText.equals("") ? forecast.holidayText : forecast.lunarText);
            return view;
        }
    }

    static class TwSourceOkListener implements DialogInterface.OnClickListener {
        TwSourceOkListener(WeatherTWActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the source dialog and does nothing else.
            dialog.dismiss();
        }
    }

    static class TwSourceClickListener implements View.OnClickListener {
        private final WeatherTWActivity activity;

        TwSourceClickListener(WeatherTWActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            showSourceDialog(activity);
        }
    }

    static class TwStationClickListener implements View.OnClickListener {
        private final WeatherTWActivity activity;

        TwStationClickListener(WeatherTWActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Opens the region picker, which first checks for a network connection.
            showRegionDialog(activity);
        }
    }

    // Saves the chosen region (by its name in regionNames) and loads its forecast.
    static class TwRegionChoiceListener implements DialogInterface.OnClickListener {
        private final WeatherTWActivity activity;
        private final int selectionIndex;
        private final String[] regionNames;

        TwRegionChoiceListener(WeatherTWActivity activity, int selectionIndex, String[] regionNames) {
            this.activity = activity;
            this.selectionIndex = selectionIndex;
            this.regionNames = regionNames;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A negative which, meaning a button rather than a list row, falls back to the
            // preselected index. For example, which of -1 with a selectionIndex of 2 saves
            // regionNames[2]. A tapped row saves its own index.
            int index = which >= 0 ? which : selectionIndex;
            if (index >= 0) {
                AppSettings.save("weatherTwRegion", regionNames[index]);
                // Loading again after saving fetches the forecast for the chosen region.
                activity.startLoading();
            }
        }
    }

    // The same for the English list, which is parallel to regionNames.
    static class TwEnRegionChoiceListener extends TwRegionChoiceListener {
        TwEnRegionChoiceListener(WeatherTWActivity activity, int selectionIndex, String[] regionNames) {
            super(activity, selectionIndex, regionNames);
        }
    }

    static class TwRegionDialogListener implements DialogInterface.OnClickListener {
        TwRegionDialogListener(WeatherTWActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the region dialog without saving.
            dialog.dismiss();
        }
    }

    static class TwEnRegionDialogListener extends TwRegionDialogListener {
        TwEnRegionDialogListener(WeatherTWActivity activity) {
            super(activity);
        }
    }

    // Saves the chosen number of days and redraws the grid.
    static class TwDisplayDayOkListener implements DialogInterface.OnClickListener {
        private final WeatherTWActivity activity;
        private final String[] values;

        TwDisplayDayOkListener(Context context, WeatherTWActivity activity, String[] values) {
            this.activity = activity;
            this.values = values;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only a non-negative which, an index into values, saves anything; negative button
            // codes change nothing. refresh() rebinds the grid, whose count reads
            // AppConfig.weatherTwDisplayDays.
            if (which >= 0) {
                AppSettings.save("weatherTwDisplayDays", Integer.parseInt(values[which]));
                activity.refresh();
            }
        }
    }

    static class TwDisplayDayListener implements DialogInterface.OnClickListener {
        TwDisplayDayListener(WeatherTWActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the days dialog without saving.
            dialog.dismiss();
        }
    }
}
