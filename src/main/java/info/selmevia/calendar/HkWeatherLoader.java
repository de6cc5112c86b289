package info.selmevia.calendar;

import android.content.Context;

import com.rili.kankan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Hong Kong weather from the HK feed (AppConfig.weatherHkUrl): weather.php?dataType=rhrread (current
 * weather of every station) and dataType=fnd (9-day forecast), in the feed language en, tc or sc.
 * Both are cached in table weatherhk (typeNum 1 and 2); the screens read only the cache.
 */
public class HkWeatherLoader {

    static final int TYPE_CURRENT = 1;
    static final int TYPE_FORECAST = 2;

    // Parsed copies of the cached feeds; EventDeleter.clearHkCache / clearHkData drop them.
    static HkWeatherInfo cachedWeather;
    static List<ForecastDay> cachedDays;

    static String lang(Context context) {
        String code = WeatherFeed.lang(context);
        return code.equals("cn") ? "sc" : code.equals("tw") ? "tc" : "en";
    }

    private static String readCache(Context context, int type) {
        WeatherHkDbHelper db = new WeatherHkDbHelper(context);
        try {
            return db.readFeed("weatherhk", "json", lang(context), type);
        } finally {
            db.close();
        }
    }

    // The cached current weather at AppSettings.hkStationIndex; null when none is cached or readable.
    public static HkWeatherInfo loadWeather(Context context) {
        if (cachedWeather == null) {
            String json = readCache(context, TYPE_CURRENT);
            try {
                cachedWeather = json == null ? null : parseWeather(context, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cachedWeather;
    }

    // The cached forecast days; empty when none are cached or readable.
    public static List<ForecastDay> loadForecastDays(Context context) {
        if (cachedDays == null) {
            String json = readCache(context, TYPE_FORECAST);
            try {
                cachedDays = json == null ? null : parseDays(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cachedDays != null ? cachedDays : new ArrayList<ForecastDay>();
    }

    /**
     * The chosen station's temperature (the first station when the chosen one is not listed), the
     * first humidity reading, the first icon, and warningMessage (an array, or "" when none).
     */
    static HkWeatherInfo parseWeather(Context context, String json) throws JSONException {
        JSONObject feed = new JSONObject(json);
        String[] stations = context.getResources().getStringArray(R.array.weatherHkStationNameTextArray);
        String wanted = AppSettings.hkStationIndex < stations.length ? stations[AppSettings.hkStationIndex] : "";
        JSONArray temps = feed.getJSONObject("temperature").getJSONArray("data");
        JSONObject temp = temps.getJSONObject(0);
        for (int i = 0; i != temps.length(); i++) {
            if (temps.getJSONObject(i).getString("place").equals(wanted)) {
                temp = temps.getJSONObject(i);
            }
        }
        HkWeatherInfo weather = new HkWeatherInfo();
        weather.station = temp.getString("place");
        weather.temperature = temp.getInt("value");
        weather.humidity = feed.getJSONObject("humidity").getJSONArray("data").getJSONObject(0).getInt("value");
        weather.iconCode = feed.getJSONArray("icon").getInt(0);
        weather.updateTime = feed.getString("updateTime");
        JSONArray warnings = feed.optJSONArray("warningMessage");
        for (int i = 0; warnings != null && i != warnings.length(); i++) {
            weather.notices.add(warnings.getString(i));
        }
        return weather;
    }

    static List<ForecastDay> parseDays(String json) throws JSONException {
        JSONArray days = new JSONObject(json).getJSONArray("weatherForecast");
        List<ForecastDay> list = new ArrayList<ForecastDay>();
        for (int i = 0; i != days.length(); i++) {
            JSONObject item = days.getJSONObject(i);
            ForecastDay day = new ForecastDay();
            day.date = item.getString("forecastDate");
            day.note = item.getString("forecastWeather");
            day.iconCode = item.getInt("ForecastIcon");
            day.maxTemp = item.getJSONObject("forecastMaxtemp").getInt("value");
            day.minTemp = item.getJSONObject("forecastMintemp").getInt("value");
            list.add(day);
        }
        return list;
    }

    // Fetches and caches both feeds (see WeatherFeed.update), then drops the parsed copies and
    // refreshes the screen when given.
    static void update(Context context, boolean force, final WeatherHKActivity activity) {
        final Context ctx = context.getApplicationContext();
        String base = AppConfig.weatherHkUrl + "/weather.php?lang=" + lang(ctx) + "&dataType=";
        WeatherFeed.update(ctx, activity, force, "weatherhk", "json", lang(ctx),
                new String[] {base + "rhrread", base + "fnd"}, new WeatherFeed.Check() {
                    @Override
                    public void parse(int index, String text) throws Exception {
                        if (index == 0) {
                            parseWeather(ctx, text);
                        } else {
                            parseDays(text);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        cachedWeather = null;
                        cachedDays = null;
                        if (activity != null) {
                            activity.refresh();
                        }
                    }
                });
    }
}
