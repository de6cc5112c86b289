package info.selmevia.calendar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Singapore forecast from the SG feed (AppConfig.weatherSgUrl + /4-day-weather-forecast): JSON
 * items[0].forecasts[] with date, forecast, temperature, relative_humidity and wind (speed low/high,
 * direction). Cached in table weathersg (lang en, typeNum 1).
 */
public class SgForecastLoader {

    static final String LANG = "en";

    // Parsed copy of the cached feed; EventDeleter.clearSgWeatherCache drops it.
    static List<SgForecast> cached;

    /**
     * The forecasts in json, or, when json is null, those of the cached feed of language lang
     * (null: the feed's own language); empty when there are none or they cannot be read.
     */
    public static List<SgForecast> load(Context context, String json, String lang) {
        if (json != null) {
            try {
                return parse(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<SgForecast>();
            }
        }
        if (cached == null) {
            WeatherSgDbHelper db = new WeatherSgDbHelper(context);
            String text = db.readFeed("weathersg", "json", lang != null ? lang : LANG, 1);
            db.close();
            if (text != null) {
                cached = load(context, text, lang);
            }
        }
        return cached != null ? cached : new ArrayList<SgForecast>();
    }

    static List<SgForecast> parse(String json) throws JSONException {
        JSONArray items = new JSONObject(json).getJSONArray("items").getJSONObject(0).getJSONArray("forecasts");
        List<SgForecast> list = new ArrayList<SgForecast>();
        for (int i = 0; i != items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject wind = item.getJSONObject("wind");
            SgForecast forecast = new SgForecast();
            forecast.date = item.getString("date");
            forecast.generalSituation = item.getString("forecast");
            forecast.iconCode = forecast.generalSituation;
            forecast.tempMin = item.getJSONObject("temperature").getInt("low");
            forecast.tempMax = item.getJSONObject("temperature").getInt("high");
            forecast.humidityMin = item.getJSONObject("relative_humidity").getInt("low");
            forecast.humidityMax = item.getJSONObject("relative_humidity").getInt("high");
            forecast.windSpeedMin = wind.getJSONObject("speed").getInt("low");
            forecast.windSpeedMax = wind.getJSONObject("speed").getInt("high");
            forecast.windDirection = wind.getString("direction");
            list.add(forecast);
        }
        return list;
    }

    // Fetches and caches the feed (see WeatherFeed.update), then drops the parsed copy and
    // refreshes the screen when given.
    static void update(Context context, boolean force, final WeatherSGActivity activity) {
        WeatherFeed.update(context, activity, force, "weathersg", "json", LANG,
                new String[] {AppConfig.weatherSgUrl + "/4-day-weather-forecast"}, new WeatherFeed.Check() {
                    @Override
                    public void parse(int index, String text) throws Exception {
                        SgForecastLoader.parse(text);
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
