package info.selmevia.calendar;

import android.content.Context;

/**
 * The settings under the names the year view, counter widget, day extras and weather screens use;
 * same store and keys as AppSettings, so shared settings cannot disagree.
 */
public class AppConfig {
    private static AppConfig instance;

    public static boolean chineseMode, japaneseMode, isTraditionalChinese, isSimplifiedChinese;
    public static boolean showLunar, showLunarCalendar, showJapaneseLunar, showLunarFestival;
    public static int holidayMode, counterValue, weatherSgDisplayDays, weatherTwDisplayDays;
    public static String selectedFestIds = "", calendarIds = "", fontName = "", weatherTwRegion = "";
    public static String latitude = "", longitude = "";

    public static AppConfig getInstance(Context context) {
        loadSettings(context);
        return instance;
    }

    public static void loadSettings(Context context) {
        if (instance == null) instance = new AppConfig();
        AppSettings.getInstance(context);
    }

    /** Takes the values over from AppSettings; run by each AppSettings load. */
    static void refresh() {
        chineseMode = AppSettings.chineseMode;
        japaneseMode = AppSettings.japaneseMode;
        String c = AppSettings.country;
        isTraditionalChinese = AppSettings.isChinese && (c.equals("TW") || c.equals("HK") || c.equals("MO")
                || "Hant".equals(AppSettings.locale.getScript()));
        isSimplifiedChinese = AppSettings.isChinese && !isTraditionalChinese;
        showLunar = showLunarCalendar = AppSettings.showLunar;
        showJapaneseLunar = AppSettings.showJapaneseDayInfo;
        showLunarFestival = AppSettings.b("showLunarFestival", true);
        holidayMode = AppSettings.holidayMode;
        selectedFestIds = AppSettings.festivalIds;
        fontName = AppSettings.fontSetting;
        calendarIds = AppSettings.s("selectedCalendarIds", "");
        latitude = AppSettings.s("latitude", "");
        longitude = AppSettings.s("longitude", "");
        counterValue = AppSettings.i("sp_counter_value", 0); // the counter settings screen's text field
        weatherSgDisplayDays = AppSettings.i("weatherSgDisplayDays", 4);
        weatherTwDisplayDays = AppSettings.i("weatherTwDisplayDays", 7);
        weatherTwRegion = AppSettings.s("weatherTwRegion", "臺北市");
    }

    /** Writes the values this class changes back to the store. */
    public void save() {
        AppSettings.put("sp_counter_value", String.valueOf(counterValue));
        AppSettings.put("selectedFestIds", selectedFestIds);
        AppSettings.put("weatherSgDisplayDays", weatherSgDisplayDays);
        AppSettings.put("weatherTwDisplayDays", weatherTwDisplayDays);
        AppSettings.put("weatherTwRegion", weatherTwRegion);
    }

    public void setCounterValue(int value) {
        AppSettings.put("sp_counter_value", String.valueOf(counterValue = value));
    }

    public static void setSelectedFestIds(String ids) {
        AppSettings.save("selectedFestIds", selectedFestIds = ids);
    }

    public boolean isLocationLookupEnabled() {
        return AppSettings.b("locationLookupEnabled", false);
    }

    /** A place name the user typed instead of the device location, "" = none. */
    public String getCustomLocation() {
        return AppSettings.s("customLocation", "");
    }

    // Weather feed base addresses (and the AQHI feed); runs and tests point them at a stand-in server.
    public static String weatherHkUrl = "https://data.weather.gov.hk/weatherAPI/opendata";
    public static String weatherMoUrl = "https://xml.smg.gov.mo";
    public static String weatherSgUrl = "https://api.data.gov.sg/v1/environment";
    public static String weatherTwUrl = "https://opendata.cwa.gov.tw/api/v1/rest/datastore";
    public static String aqhiUrl = "https://ogciopsi.blob.core.windows.net/dataset/aqhi/aqhi.json";
}
