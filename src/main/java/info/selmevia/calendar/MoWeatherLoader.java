/*
 * Reads Macau current weather and forecast days from a local cache and fetches fresh copies of
 * both feeds on request. update hands the two feed URLs to WeatherFeed.update with a check that
 * parses each response; when it completes, it clears the static parsed copies and asks the
 * activity to refresh. loadWeather and loadForecastDays parse the cached XML lazily and keep the
 * result in static fields until those fields are cleared, so the screen re-reads the cache after
 * each fetch. The language from lang is used both in the fetch query and in the cache lookup.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Macau weather from the MO feed (AppConfig.weatherMoUrl), XML in the feed language en or zh:
 * actual?lang= gives {@code <actual time temperature humidity humidityUnit windSpeed windSpeedUnit
 * windForce windDirection icon/>}, forecast?lang= gives {@code <day date icon max min>text</day>}
 * items. Both are cached in table weathermo (typeNum 1 and 2); the screen reads only the cache.
 */
public class MoWeatherLoader {

    static final int TYPE_CURRENT = 1;
    static final int TYPE_FORECAST = 2;

    // Parsed copies of the cached feeds; EventDeleter.clearMoCache / clearMoData drop them.
    static MoWeatherInfo cachedWeather;
    static List<MoForecastDay> cachedDays;

    /**
     * Maps the app's weather language to the feed language: "cn" or "tw" give "zh", and any other
     * code gives "en".
     */
    static String lang(Context context) {
        String code = WeatherFeed.lang(context);
        return code.equals("cn") || code.equals("tw") ? "zh" : "en";
    }

    /**
     * Opens the helper for a single read and closes it in finally, so the database is released
     * even if readFeed throws. Callers treat a null result as nothing cached.
     */
    private static String readCache(Context context, int type) {
        WeathermoDbHelper db = new WeathermoDbHelper(context);
        try {
            return db.readFeed("weathermo", "xml", lang(context), type);
        } finally {
            db.close();
        }
    }

    // The cached current weather; null when none is cached or readable.
    public static MoWeatherInfo loadWeather(Context context) {
        // Only a null field triggers a read, so while the cache is empty or unparsable it is read
        // and parsed again on each call.
        if (cachedWeather == null) {
            String xml = readCache(context, TYPE_CURRENT);
            try {
                cachedWeather = xml == null ? null : parseWeather(xml);
            } catch (Exception e) {
                // A parse failure is only logged; cachedWeather stays null and null is returned.
                e.printStackTrace();
            }
        }
        return cachedWeather;
    }

    // The cached forecast days; empty when none are cached or readable.
    public static List<MoForecastDay> loadForecastDays(Context context) {
        if (cachedDays == null) {
            String xml = readCache(context, TYPE_FORECAST);
            try {
                cachedDays = xml == null ? null : parseDays(xml);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The empty list is returned without being stored, so the next call tries the cache again.
        return cachedDays != null ? cachedDays : new ArrayList<MoForecastDay>();
    }

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    // Every attribute is required: a missing number fails the parse.
    static MoWeatherInfo parseWeather(String xml) throws Exception {
        XmlPullParser p = parser(xml);
        // Attributes are read while the parser sits on the start tag; only the first actual
        // element is used.
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.START_TAG && p.getName().equals("actual")) {
                MoWeatherInfo weather = new MoWeatherInfo();
                weather.updateTime = required(p, "time");
                // Integer.parseInt throws on a value that is not an integer, such as "28.5", which
                // fails the whole parse just like a missing attribute.
                weather.temperature = Integer.parseInt(required(p, "temperature"));
                weather.humidity = Integer.parseInt(required(p, "humidity"));
                weather.humidityUnit = required(p, "humidityUnit");
                weather.windSpeed = Integer.parseInt(required(p, "windSpeed"));
                weather.windSpeedUnit = required(p, "windSpeedUnit");
                weather.windDescCode = required(p, "windForce");
                weather.windDirCode = required(p, "windDirection");
                weather.iconCode = Integer.parseInt(required(p, "icon"));
                return weather;
            }
        }
        // Reached when the text has no actual element, so the caller gets an exception rather than
        // an empty object.
        throw new IllegalArgumentException("no actual element");
    }

    static List<MoForecastDay> parseDays(String xml) throws Exception {
        XmlPullParser p = parser(xml);
        List<MoForecastDay> list = new ArrayList<MoForecastDay>();
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            // Each day element becomes one entry, in document order; a feed with no day elements
            // yields an empty list, not an error.
            if (p.getEventType() == XmlPullParser.START_TAG && p.getName().equals("day")) {
                MoForecastDay day = new MoForecastDay();
                day.date = required(p, "date");
                day.iconCode = Integer.parseInt(required(p, "icon"));
                day.maxTemp = Integer.parseInt(required(p, "max"));
                day.minTemp = Integer.parseInt(required(p, "min"));
                // nextText reads the element's text and leaves the parser on its end tag, so the
                // loop's next() continues after this day; nextText throws if the day holds child
                // elements.
                day.description = p.nextText().trim();
                list.add(day);
            }
        }
        return list;
    }

    /**
     * Looks up the attribute with no namespace; null means it is absent and is reported with the
     * attribute's name.
     */
    private static String required(XmlPullParser p, String name) {
        String value = p.getAttributeValue(null, name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    // As HkWeatherLoader.update, for the Macau feeds.
    static void update(Context context, boolean force, final WeatherMOActivity activity) {
        // The same language goes into both URLs and into the cache key passed to
        // WeatherFeed.update, matching the key readCache uses.
        String query = "?lang=" + lang(context);
        WeatherFeed.update(context, activity, force, "weathermo", "xml", lang(context),
                new String[] {AppConfig.weatherMoUrl + "/actual" + query, AppConfig.weatherMoUrl + "/forecast" + query},
                new WeatherFeed.Check() {
                    @Override
                    public void parse(int index, String text) throws Exception {
                        // The index follows the URL array order: 0 is the actual feed and 1 the
                        // forecast. The parse results are discarded, so this check either succeeds
                        // or throws.
                        if (index == 0) {
                            parseWeather(text);
                        } else {
                            parseDays(text);
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Clearing both parsed copies makes the next load calls re-read the cache.
                        // activity is null when the update runs without a screen.
                        cachedWeather = null;
                        cachedDays = null;
                        if (activity != null) {
                            activity.refresh();
                        }
                    }
                });
    }
}
