/*
 * Shows a weather forecast screen. The first forecast loaded from SgForecastLoader fills a top
 * panel with temperatures, the report date tagged as today or tomorrow, holiday or lunar text, an
 * icon, humidity and wind. Every later forecast feeds a grid of days through SgForecastAdapter.
 * onCreate first draws whatever is cached, then startLoading clears the cache and asks AppUtils
 * for an update. refresh() reloads the forecasts, re-attaches the adapter, redraws the panel and
 * hides the progress bar. The adapter reads forecastList straight from the activity, so
 * loadForecast swapping that list is all it takes to change the grid. The options menu offers
 * refresh, a dialog for the number of days, and cache clearing.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeatherSGActivity extends BannerActivity {

    private ProgressBar progressBar;

    private GridView gridView;

    // UI variables
    private ImageView weatherIconView;

    private TextView tempMaxView;

    private TextView tempMinView;

    private TextView stationView;

    private TextView reportTimeView;

    private TextView humidityView;

    private TextView windSpeedView;

    private TextView generalSituationView;

    private TextView sourceView;

    // memory variables
    private SgForecastAdapter gridAdapter;

    private LinearLayout topLayout;

    /**
     * Left package-private so SgForecastAdapter can read it directly. loadForecast replaces it as
     * a whole; it holds every loaded forecast after the first, in loader order.
     */
    List<SgForecast> forecastList = new ArrayList<SgForecast>();

    /**
     * Set only inside loadForecast's loop. If a later load returns no forecasts, this field keeps
     * whatever value it had before.
     */
    private SgForecast currentForecast = null;

    private LinearLayout mainWeatherLayout;

    private LinearLayout noWeatherLayout;

    /**
     * Kept from onCreateOptionsMenu, which hides this item and manageItem as soon as they are
     * found.
     */
    private MenuItem clearCacheItem;

    private MenuItem manageItem;

    // shows where the forecast data comes from
    static void showSourceDialog(WeatherSGActivity activity) {
        // The OK listener only dismisses the dialog.
        AppUtils.showMessageDialog(activity, activity.getString(R.string.weather_forecast),
                activity.getString(R.string.weather_source_sg),
                activity.getString(R.string.ok), new SgSourceOkListener(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity(this, this);
        setContentView(R.layout.activity_weather_sg);

        // Runs before any view is looked up because it touches only forecast objects.
        // updateWeatherViews below relies on currentForecast already being set by this call.
        loadForecast();

        progressBar = (ProgressBar) findViewById(R.id.progressbarLoading);
        mainWeatherLayout = (LinearLayout) findViewById(R.id.mainWeatherLayout);
        noWeatherLayout = (LinearLayout) findViewById(R.id.noWeatherLayout);

        stationView = (TextView) findViewById(R.id.tvStation);
        reportTimeView = (TextView) findViewById(R.id.tvReportTime);
        weatherIconView = (ImageView) findViewById(R.id.icon);
        tempMaxView = (TextView) findViewById(R.id.tvTempMax);
        tempMinView = (TextView) findViewById(R.id.tvTempMin);
        humidityView = (TextView) findViewById(R.id.tvRelativeHumidity);
        windSpeedView = (TextView) findViewById(R.id.tvWindSpeed);
        generalSituationView = (TextView) findViewById(R.id.tvWeatherSgGeneralSituation);
        sourceView = (TextView) findViewById(R.id.tvWeatherSource);
        topLayout = (LinearLayout) findViewById(R.id.topLayout);
        gridView = (GridView) findViewById(R.id.gridview);

        sourceView.setText(getString(R.string.weathersg_source_short));
        // Must follow every findViewById above. With a forecast present, it writes into all of
        // those views.
        updateWeatherViews();

        gridView = (GridView) findViewById(R.id.gridview);
        // The adapter takes the activity so that getCount and getView always read the current
        // forecastList rather than a copy made here.
        gridAdapter = new SgForecastAdapter(this, this,
                R.layout.weather_sg_main_grid_list_row);
        gridView.setAdapter(gridAdapter);

        // Styles the source label as a link; tapping it opens showSourceDialog.
        AppUtils.styleLink(sourceView);
        sourceView.setOnClickListener(new SgSourceClickListener(this));

        // The choice is made from whatever forecast data was available at creation. refresh()
        // redraws the top section through updateWeatherViews(), which shows the main layout once
        // a forecast is there.
        if (currentForecast != null) {
            mainWeatherLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        } else {
            mainWeatherLayout.setVisibility(View.GONE);
            noWeatherLayout.setVisibility(View.VISIBLE);
        }

        // The up arrow is handled in onOptionsItemSelected under android.R.id.home, which finishes
        // the activity.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);

            AppUtils.applyTitleBar();
        }

        setTitle(getString(R.string.weather_forecast_tw));

        // Called only after the cached forecast has been drawn, so the screen is not blank while
        // the update runs; the progress bar shows until hideProgress.
        startLoading();

        setupLayout(this, mainWeatherLayout);

        // Sets the default result for whoever started this activity; nothing in this class sets
        // any other result.
        setResult(RESULT_CANCELED);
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
            stationView.setText(AppUtils
                    .convertChinese(this, getString(R.string.singapore)));

            // time
            reportTimeView.setText(currentForecast.getReportDateText());
            // The title gets either a today or a tomorrow tag, then at most one extra line:
            // holiday text if there is any, otherwise lunar text. Example: a forecast dated
            // tomorrow with no holiday and some lunar text reads as the date, the tomorrow tag, a
            // newline, and then the lunar text.
            try {
                Calendar cal = currentForecast.getCalendar();
                Calendar today = Calendar.getInstance();
                // Compares year, month and day fields rather than timestamps, so the time of day
                // on either calendar does not matter.
                boolean isToday = cal.get(cal.YEAR) == today.get(today.YEAR)
                        && cal.get(cal.MONTH) == today.get(today.MONTH)
                        && cal.get(cal.DATE) == today.get(today.DATE);

                // add 1 day
                Calendar tomorrow = Calendar.getInstance();
                // Calendar.add rolls over month and year, so on the last day of a month, tomorrow
                // becomes the first day of the next month.
                tomorrow.add(cal.DATE, 1);
                boolean isTomorrow = cal.get(cal.YEAR) == tomorrow
                        .get(cal.YEAR)
                        && cal.get(cal.MONTH) == tomorrow.get(cal.MONTH)
                        && cal.get(cal.DATE) == tomorrow.get(cal.DATE);

                String title = currentForecast.getReportDateText();
                if (isToday) {
                    title = title + " (" + getString(R.string.today) + ")";
                } else if (isTomorrow) {
                    title = title + " (" + getString(R.string.tomorrow) + ")";
                }

                // Both texts must be non-null here. A NullPointerException from equals would not
                // be caught by the ParseException handler below.
                if (!currentForecast.holidayText.equals("")) {
                    title += "\n" + currentForecast.holidayText;
                } else if (!currentForecast.lunarText.equals("")) {
                    title += "\n" + currentForecast.lunarText;
                }

                reportTimeView.setText(title);
            } catch (ParseException e1) {
                // If the date cannot be parsed, the plain report date is shown without a tag or
                // extra line.
                e1.printStackTrace();
                reportTimeView.setText(currentForecast.getReportDateText());
            }

            int iconId = AppUtils.getSgWeatherIcon(this,
                    currentForecast.iconCode);
            weatherIconView.setImageResource(iconId);

            generalSituationView.setText(currentForecast.generalSituation);

            // humidity
            String humi = currentForecast.humidityMin + " - "
                    + currentForecast.humidityMax + "%";
            humidityView.setText(humi);

            // wind speed
            String ws = currentForecast.windDirection + " "
                    + currentForecast.windSpeedMin + " - "
                    + currentForecast.windSpeedMax + "km/h";
            windSpeedView.setText(ws);

            topLayout.setVisibility(View.VISIBLE);
            // a refresh that brings the first forecast shows it in place of the no-weather layout
            mainWeatherLayout.setVisibility(View.VISIBLE);
            noWeatherLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the in-memory cache before asking AppUtils.updateWeatherSg for new data. The progress
     * bar stays visible until hideProgress runs, for example at the end of refresh().
     */
    private void startLoading() {
        EventDeleter.clearSgWeatherCache();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AppUtils.updateWeatherSg(this, true, this);
    }

    /**
     * Splits the loader's list by position. Index 0 becomes currentForecast and the rest go, in
     * order, into a new forecastList. For example, five forecasts give one current and four future
     * ones. An empty list leaves currentForecast unchanged and forecastList empty.
     */
    private void loadForecast() {
        long startTime = System.currentTimeMillis();

        List<SgForecast> forecasts = SgForecastLoader.load(
                WeatherSGActivity.this, null, null);

        boolean isCurrentForecast = false;
        ArrayList<SgForecast> futureForecasts = new ArrayList<SgForecast>();
        for (int i = 0; i != forecasts.size(); i++) {
            SgForecast forecast = forecasts.get(i);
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
        // A new list is assigned instead of changing the old one in place. The adapter picks it up
        // on its next getCount or getView call.
        this.forecastList = futureForecasts;

        // Fills in holiday and lunar text for currentForecast only. Grid forecasts keep whatever
        // holidayText they came with.
        applyForecastDetails();

    }

    /**
     * Checks for null because the progress bar is only looked up in onCreate after loadForecast
     * has run.
     */
    public final void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Detaches the adapter before reloading and attaches it again afterwards, so the grid rebuilds
     * from the new list and the current day count. Any exception is logged and the progress bar is
     * still hidden, so it never stays spinning after a failed refresh.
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
     * Calendar.MONTH is zero-based, so getLunarDate() and getHoliday() receive months 0–11 (January
     * is 0). Lunar text is only overwritten when non-empty. Any failure is logged and leaves both
     * texts as they were.
     */
    private void applyForecastDetails() {
        SgForecast forecast = currentForecast;
        if (forecast != null) {
            try {
                // getCalendar may throw ParseException. The catch below then leaves both texts
                // untouched.
                Calendar cal = forecast.getCalendar();
                int day = cal.get(cal.DATE);
                int month = cal.get(cal.MONTH);
                int year = cal.get(cal.YEAR);

                // Lunar text is looked up only when the lunar-calendar setting is on.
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

        // Clear-cache and manage are not offered on this screen, although onOptionsItemSelected
        // still has cases for them.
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

            // Takes no action, but the switch still returns true so the event counts as handled.
            case R.id.action_mgnt:
                break;

            case R.id.action_refresh:
                // Same path as the first load: clear the cache, show progress, request an update.
                startLoading();
                break;

            // The text and value arrays are parallel, and the dialog starts on the entry whose
            // number equals AppConfig.weatherSgDisplayDays, or entry 0 if none match. For example,
            // values "3","5","7" with a setting of 5 select index 1. Integer.parseInt throws if a
            // value is not numeric.
            case R.id.action_config_forecast:
                if (this != null) {
                    final Context context = this;
                    String title = getString(R.string.weather_display_day_desc);
                    String okStr = getString(R.string.ok);
                    String cancelStr = context.getString(R.string.cancel);
                    String[] aStr = context.getResources().getStringArray(
                            R.array.weatherSgDisplayDayTextArray);
                    String[] aStrValue = context.getResources()
                            .getStringArray(R.array.weatherSgDisplayDayValueArray);

                    int selectionIndex = 0;

                    final SgDisplayDayOkListener sspa = new SgDisplayDayOkListener(context,
                            this, aStrValue);

                    SgDisplayDayListener listener = new SgDisplayDayListener(WeatherSGActivity.this);
                    for (int i = 0; i != aStrValue.length; i++) {
                        if (Integer.parseInt(aStrValue[i]) == AppConfig.weatherSgDisplayDays) {
                            selectionIndex = i;
                            break;
                        }
                    }

                    // The OK listener saves the chosen value and refreshes; the other listener
                    // only dismisses.
                    AppUtils.showChoiceDialog(this, title, okStr, cancelStr, sspa,
                            listener, aStr, selectionIndex);
                }
                break;

            case R.id.action_clear_cache:
                // Clears the in-memory cache first, then deletes the stored weathersg rows through
                // a fresh helper, closing the database before the helper.
                EventDeleter.clearSgWeatherCache();
                WeatherSgDbHelper dbHelper = new WeatherSgDbHelper(
                        WeatherSGActivity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.delete("weathersg", "", null);
                db.close();
                dbHelper.close();

                // Loads again so the screen is filled from new data after clearing.
                startLoading();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // The later days' grid; AppConfig.weatherSgDisplayDays counts the top day too.
    static class SgForecastAdapter extends BaseAdapter {
        private final WeatherSGActivity activity;
        private final Context context;
        private final int layout;

        SgForecastAdapter(WeatherSGActivity activity, Context context, int layout) {
            this.activity = activity;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            // The top day counts toward the setting, so the grid shows one fewer cell, capped by
            // the forecasts available. Six later forecasts with a setting of 4 give min(6, 3) = 3
            // cells. A setting of 0 gives -1, which is clamped to 0.
            return Math.max(0, Math.min(activity.forecastList.size(), AppConfig.weatherSgDisplayDays - 1));
        }

        @Override
        public Object getItem(int position) {
            // Indexes forecastList directly. Positions below getCount are always in range because
            // getCount never exceeds the list size.
            return activity.forecastList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row when the grid offers one and inflates the row layout only when
            // it does not.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layout, parent, false);
            }
            SgForecast forecast = activity.forecastList.get(position);
            // The date is parsed as yyyy-MM-dd for the short day label. The temperature reads
            // min-max plus the degree unit, for example 24 and 31 give "24-31" followed by the
            // unit. Only holiday text is passed, never lunar text.
            WeatherFeed.bindRow(view, WeatherFeed.shortDay(forecast.date, "yyyy-MM-dd"),
                    AppUtils.getSgWeatherIcon(context, forecast.iconCode),
                    forecast.tempMin + "-" + forecast.tempMax + context.getString(R.string.degree_unit),
                    forecast.generalSituation, forecast.holidayText);
            return view;
        }
    }

    static class SgSourceOkListener implements DialogInterface.OnClickListener {
        SgSourceOkListener(WeatherSGActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the source dialog and does nothing else.
            dialog.dismiss();
        }
    }

    static class SgSourceClickListener implements View.OnClickListener {
        private final WeatherSGActivity activity;

        SgSourceClickListener(WeatherSGActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Opens the same dialog as the static helper above.
            showSourceDialog(activity);
        }
    }

    // Saves the chosen number of days and redraws the grid.
    static class SgDisplayDayOkListener implements DialogInterface.OnClickListener {
        private final WeatherSGActivity activity;
        private final String[] values;

        SgDisplayDayOkListener(Context context, WeatherSGActivity activity, String[] values) {
            this.activity = activity;
            this.values = values;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only a non-negative which, meaning an index into values, saves anything. Negative
            // button codes leave the setting as it was. refresh() then rebinds the grid, whose
            // getCount reads AppConfig.weatherSgDisplayDays.
            if (which >= 0) {
                AppSettings.save("weatherSgDisplayDays", Integer.parseInt(values[which]));
                activity.refresh();
            }
        }
    }

    static class SgDisplayDayListener implements DialogInterface.OnClickListener {
        SgDisplayDayListener(WeatherSGActivity activity) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the days dialog without saving.
            dialog.dismiss();
        }
    }
}
