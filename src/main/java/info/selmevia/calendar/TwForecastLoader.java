package info.selmevia.calendar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Taiwan forecast from the TW feed (AppConfig.weatherTwUrl + /forecast): JSON locations[] of
 * {region, forecasts[] {date, weatherCode, description, tempMax, tempMin, humidity, uvIndex?,
 * rainProbability?}} for every region, in Chinese. Cached in table weathertw (lang zh, typeNum 1).
 */
public class TwForecastLoader {

    static final String LANG = "zh";

    // Parsed copy of the cached feed for cachedRegion; EventDeleter.clearTwWeatherCache drops it.
    static List<TwForecast> cached;
    static String cachedRegion;

    /**
     * The region's forecasts in json, or, when json is null, in the cached feed of language lang
     * (null: the feed's own language); empty when there are none or they cannot be read.
     */
    public static List<TwForecast> load(Context context, String region, String json, String lang) {
        if (json != null) {
            try {
                return parse(json, region);
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<TwForecast>();
            }
        }
        if (cached == null || !region.equals(cachedRegion)) {
            WeatherTwDbHelper db = new WeatherTwDbHelper(context);
            String text = db.readFeed("weathertw", "json", lang != null ? lang : LANG, 1);
            db.close();
            cached = text == null ? null : load(context, region, text, lang);
            cachedRegion = region;
        }
        return cached != null ? cached : new ArrayList<TwForecast>();
    }

    // The forecasts of region, or of every region when region is null.
    static List<TwForecast> parse(String json, String region) throws JSONException {
        JSONArray locations = new JSONObject(json).getJSONArray("locations");
        List<TwForecast> list = new ArrayList<TwForecast>();
        for (int i = 0; i != locations.length(); i++) {
            JSONObject location = locations.getJSONObject(i);
            JSONArray items = location.getJSONArray("forecasts");
            String name = location.getString("region");
            for (int j = 0; (region == null || name.equals(region)) && j != items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                TwForecast forecast = new TwForecast();
                forecast.region = name;
                forecast.date = item.getString("date");
                forecast.weatherCode = item.getString("weatherCode");
                forecast.description = item.getString("description");
                forecast.tempMax = item.getInt("tempMax");
                forecast.tempMin = item.getInt("tempMin");
                forecast.humidity = item.getInt("humidity");
                forecast.uvIndex = item.optInt("uvIndex", 0);
                forecast.rainProbability = item.optInt("rainProbability", -1);
                list.add(forecast);
            }
        }
        return list;
    }

    // Fetches and caches the feed (see WeatherFeed.update), then drops the parsed copy and
    // refreshes the screen when given.
    static void update(Context context, boolean force, final WeatherTWActivity activity) {
        WeatherFeed.update(context, activity, force, "weathertw", "json", LANG,
                new String[] {AppConfig.weatherTwUrl + "/forecast"}, new WeatherFeed.Check() {
                    @Override
                    public void parse(int index, String text) throws Exception {
                        TwForecastLoader.parse(text, null);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        cached = null;
                        if (activity != null) {
                            activity.refresh();
                        }
                    }
                });
    }
}
