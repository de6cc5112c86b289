/*
 * Holds every app setting in a public static field. load() fills them all in one pass from the
 * default SharedPreferences, and getInstance runs load on each call, so the fields follow the
 * store. Several fields read one key and always get the same value. The language flags come from
 * the current locale, not from the store. Writers either put one key and set the matching field
 * themselves, or call save, which reloads everything. load ends by calling AppConfig.refresh, so
 * both views of the settings change together.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * App settings kept in the default SharedPreferences; each key is the field name. Several names
 * the code uses for one setting read the same key (see load()). Language flags follow the locale.
 */
public class AppSettings {
    /**
     * Created once. load() is an instance method but writes only static fields.
     */
    private static AppSettings instance;
    /**
     * Set by getInstance. Before that, put writes nothing and every reader returns its default.
     */
    private static SharedPreferences prefs;
    /**
     * Replaced by load() and after each put. Readers see only this copy, so a value written by
     * other code appears only after the next load or put.
     */
    private static Map<String, ?> values; // the stored values as last read

    // language / region (from the locale)
    public static boolean isChinese, isJapanese, isEnglish, bChineseLocale, bJapaneseLocale, chineseCalendarMode,
            chineseMode, japaneseMode, useChineseLabels, langGreek, lunarYearStyle1, monthDayMode;
    /**
     * Country code of the locale, such as "HK"; the region checks compare against it.
     */
    static String country = "";
    /**
     * Replaced by the configuration locale on each getInstance.
     */
    static Locale locale = Locale.getDefault();

    // public holiday region: 0 none, 1 Hong Kong, 2 Taiwan (one key "publicHolidayId")
    public static int publicHolidayId, holidayRegion, holidayMode, holidayDisplayMode, holidaySetting, regionMode;
    public static boolean showHkHolidays, holidayPromptPending, holidayReselectPending, refreshPreferencesOnStart;
    /**
     * -1 while no holiday calendar is stored.
     */
    public static long holidayCalendarId;
    public static String holidayCalendarNames;

    // display
    public static boolean showLunar, showLunarCalendar, showLunarText, lunarDateEnabled, showLunarDay, lunarDayMode,
            showJapaneseDayInfo, showFestivals, showSolarTerms, showWeekNumbers, showDottedMonth, useDottedDates,
            useLunarDayText, useFullDateFormat, compactHolidayText, hideHolidaySeparator, expandDescription,
            extrasDisabled, isTintEnabled, isTintSet, fullscreen, fullscreenToggleEnabled;
    public static boolean showYearNature, showMonthNature, showHourDropdown, showNineStarPanel, showStarChart, showHourNature;
    public static int festivalMode, dataVersion, iconSide, layoutMode, mergeTabEventMode, weekStartDay, weekStartSetting;
    /**
     * festivalIds and yearFestSelection both read key selectedFestIds. fontSize and fontSetting
     * both read fontName.
     */
    public static String festivalIds, yearFestSelection, fontSize, fontSetting;
    public static long yearViewSelectedCalId;

    // week calendar notification colours / style
    public static int weekcalTodayColorIndex, todayBarStyle, sundayColorIndex, primaryColorIndex, satColorIndex,
            weekendColorIndex, holidayColorIndex, notificationBgColorIndex, notifyIndex, notificationIconStyle,
            notifyPriority, notificationPriority;
    public static boolean showStatusNotification, notificationServiceEnabled, ttsEnabled, ttsReminderEnabled;
    /** Event reminders also open the full-screen alert. */
    public static boolean fullscreenAlertEnabled;

    // events
    public static boolean confirmSaveEnabled, hideDefaultReminder, hideTabIcons, hideTabText;

    // weather / world clock
    public static boolean weatherHkEnabled, weatherMoEnabled, weatherSgEnabled, weatherTwEnabled;
    public static int hkStationIndex, hkDisplayDays, moDisplayDays;
    public static String city1TimezoneId, city2TimezoneId, city3TimezoneId, city4TimezoneId;

    // prompts, store and purchases
    public static boolean firstLaunchPending, ratePromptEnabled, donationPromptEnabled, batteryPromptEnabled,
            storeEnabled, showChineseProducts, chineseConvertSupported;
    public static boolean adsRemoved, purchasedAdFree, purchasedGift, purchasedSupporter, purchasedCoffee,
            purchasedLunch, purchasedDinner, purchasedSponsor;
    public static boolean fullIconUnlocked, chineseConvertUnlocked, goodhourWidgetUnlocked, stickynoteConfigUnlocked,
            weekviewColorConfigUnlocked, liteRefreshEnabled, setupRequired;
    public static int chineseConvertMode;
    public static String purchaseData, purchaseSignature;

    private AppSettings() {
    }

    /** Loads every field from the default SharedPreferences and keeps the instance. */
    public static AppSettings getInstance(Context context) {
        if (instance == null) instance = new AppSettings();
        // The application context is preferred so the static prefs does not keep an activity
        // alive. The given context is used only when getApplicationContext returns null.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
        // Read on every call, so a language change reaches the flags at the next load.
        locale = context.getResources().getConfiguration().locale;
        instance.load();
        return instance;
    }

    public void load() {
        // One read of the whole store; every reader below works on this map.
        values = prefs.getAll();
        String lang = locale.getLanguage();
        country = locale.getCountry();
        isChinese = lang.equals("zh");
        isJapanese = lang.equals("ja");
        isEnglish = lang.equals("en");
        // the day almanac's Chinese (nine stars, Chinese dates) and Japanese (rokuyo, era) styles
        bChineseLocale = chineseCalendarMode = chineseMode = useChineseLabels = langGreek = isChinese;
        bJapaneseLocale = japaneseMode = lunarYearStyle1 = isJapanese;
        monthDayMode = isJapanese || lang.equals("ko");

        // One stored key feeds six fields. setPublicHolidayId keeps them equal when writing.
        publicHolidayId = holidayRegion = holidayMode = holidayDisplayMode = holidaySetting = regionMode =
                i("publicHolidayId", 0);
        showHkHolidays = b("showHkHolidays", true);
        holidayPromptPending = b("holidayPromptPending", true);
        holidayReselectPending = b("holidayReselectPending", false);
        refreshPreferencesOnStart = b("refreshPreferencesOnStart", false);
        holidayCalendarId = l("holidayCalendarId", -1);
        holidayCalendarNames = s("holidayCalendarNames", "");

        showLunar = showLunarCalendar = showLunarText = b("showLunar", true);
        lunarDateEnabled = showLunarDay = b("lunarDateEnabled", false);
        lunarDayMode = b("lunarDayMode", false);
        showJapaneseDayInfo = b("showJapaneseDayInfo", true);
        showFestivals = b("showFestivals", true);
        showSolarTerms = b("showSolarTerms", false);
        showWeekNumbers = b("showWeekNumbers", false);
        showDottedMonth = useDottedDates = b("useDottedDates", false);
        useLunarDayText = b("useLunarDayText", false);
        useFullDateFormat = b("useFullDateFormat", true);
        compactHolidayText = b("compactHolidayText", false);
        hideHolidaySeparator = b("hideHolidaySeparator", false);
        expandDescription = b("expandDescription", false);
        extrasDisabled = b("extrasDisabled", false);
        isTintEnabled = b("isTintEnabled", false);
        fullscreen = b("fullscreen", false);
        fullscreenToggleEnabled = b("fullscreenToggleEnabled", true);
        showYearNature = b("showYearNature", true);
        showMonthNature = b("showMonthNature", true);
        showHourDropdown = b("showHourDropdown", true);
        showNineStarPanel = b("showNineStarPanel", true);
        showStarChart = b("showStarChart", true);
        showHourNature = b("showHourNature", true);
        festivalMode = i("festivalMode", 1);
        dataVersion = i("dataVersion", 1);
        iconSide = i("iconSide", 0);
        layoutMode = i("layoutMode", 1);
        mergeTabEventMode = i("mergeTabEventMode", 0);
        // The default week start follows the locale: Monday-first locales give 1 and all others
        // give 0. For example, a Sunday-first locale gives 0 unless weekStartDay is stored.
        int firstDay = Calendar.getInstance(locale).getFirstDayOfWeek();
        weekStartDay = weekStartSetting = i("weekStartDay", firstDay == Calendar.MONDAY ? 1 : 0);
        // When nothing is stored, the selection is these four ids, joined by ";".
        festivalIds = yearFestSelection = s("selectedFestIds", "-999;-998;-997;-995");
        fontSize = fontSetting = s("fontName", "");
        yearViewSelectedCalId = l("yearViewSelectedCalId", -1);

        weekcalTodayColorIndex = todayBarStyle = i("weekcalTodayColorIndex", 0);
        sundayColorIndex = primaryColorIndex = i("sundayColorIndex", 0);
        // The Saturday colour defaults to index 4, while the other colour indexes default to 0.
        satColorIndex = weekendColorIndex = i("satColorIndex", 4);
        holidayColorIndex = i("holidayColorIndex", 0);
        notificationBgColorIndex = i("notificationBgColorIndex", 0);
        notifyIndex = notificationIconStyle = i("notifyIndex", 0);
        notifyPriority = notificationPriority = i("notifyPriority", 2);
        showStatusNotification = notificationServiceEnabled = b("showStatusNotification", true);
        ttsEnabled = b("ttsEnabled", false);
        ttsReminderEnabled = b("ttsReminderEnabled", true);
        fullscreenAlertEnabled = b("fullscreenAlertEnabled", false);

        confirmSaveEnabled = b("confirmSaveEnabled", true);
        hideDefaultReminder = b("hideDefaultReminder", true);
        hideTabIcons = b("hideTabIcons", false);
        hideTabText = b("hideTabText", false);

        weatherHkEnabled = b("weatherHkEnabled", true);
        weatherMoEnabled = b("weatherMoEnabled", true);
        weatherSgEnabled = b("weatherSgEnabled", true);
        weatherTwEnabled = b("weatherTwEnabled", true);
        hkStationIndex = i("hkStationIndex", 0);
        hkDisplayDays = i("hkDisplayDays", 7);
        moDisplayDays = i("moDisplayDays", 7);
        // the world clock ListPreferences write these keys
        city1TimezoneId = s("sp_city1_timezone_id", "Europe/London");
        city2TimezoneId = s("sp_city2_timezone_id", "America/New_York");
        city3TimezoneId = s("sp_city3_timezone_id", "Asia/Tokyo");
        city4TimezoneId = s("sp_city4_timezone_id", "Australia/Sydney");

        firstLaunchPending = b("firstLaunchPending", true);
        ratePromptEnabled = b("ratePromptEnabled", true);
        donationPromptEnabled = b("donationPromptEnabled", true);
        batteryPromptEnabled = b("batteryPromptEnabled", true);
        storeEnabled = b("storeEnabled", true);
        // Both follow the locale and are never read from the store.
        showChineseProducts = isChinese;
        chineseConvertSupported = isChinese;
        adsRemoved = purchasedAdFree = b("adsRemoved", false);
        purchasedGift = b("purchasedGift", false);
        purchasedSupporter = b("purchasedSupporter", false);
        purchasedCoffee = b("purchasedCoffee", false);
        purchasedLunch = b("purchasedLunch", false);
        purchasedDinner = b("purchasedDinner", false);
        purchasedSponsor = b("purchasedSponsor", false);
        fullIconUnlocked = b("fullIconUnlocked", false);
        chineseConvertUnlocked = b("chineseConvertUnlocked", false);
        goodhourWidgetUnlocked = b("goodhourWidgetUnlocked", false);
        stickynoteConfigUnlocked = b("stickynoteConfigUnlocked", false);
        weekviewColorConfigUnlocked = b("weekviewColorConfigUnlocked", false);
        liteRefreshEnabled = b("liteRefreshEnabled", false);
        setupRequired = b("setupRequired", true);
        chineseConvertMode = i("chineseConvertMode", 0);
        purchaseData = s("purchaseData", "");
        purchaseSignature = s("purchaseSignature", "");
        // Must stay last, because AppConfig copies these fields and needs the finished load.
        AppConfig.refresh();
    }

    // Readers accept values a PreferenceActivity stores as strings (ListPreference / EditTextPreference).
    static Object raw(String key) {
        // Null before the first load, which makes every reader return its default.
        return values == null ? null : values.get(key);
    }

    static boolean b(String key, boolean def) {
        Object v = raw(key);
        // Accepts a Boolean or a string. Any string other than "true" (case ignored) gives false,
        // not the default. Any other type, such as an Integer, gives the default.
        return v instanceof Boolean ? (Boolean) v : v instanceof String ? Boolean.parseBoolean((String) v) : def;
    }

    static int i(String key, int def) {
        // Reads as long and then narrows, so a stored value beyond the int range wraps. For
        // example, 4294967297 becomes 1.
        return (int) l(key, def);
    }

    static long l(String key, long def) {
        Object v = raw(key);
        // Any Number is accepted; a Float is cut toward zero, so 2.7f gives 2.
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            // Strings are trimmed first, so " 7 " gives 7. Text that does not parse, such as
            // "7.5", returns the default.
            return v instanceof String ? Long.parseLong(((String) v).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String s(String key, String def) {
        Object v = raw(key);
        // Any stored type is turned into text, so a stored Integer 3 gives "3". Only a missing key
        // gives the default.
        return v == null ? def : String.valueOf(v);
    }

    /** Persists one value under key (Boolean, Integer, Long or String). */
    static void put(String key, Object value) {
        // Nothing is written before getInstance has set prefs.
        if (prefs == null) return;
        SharedPreferences.Editor e = prefs.edit();
        // Other types are stored as their String.valueOf text, so a null value is stored as the
        // string "null".
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else if (value instanceof Long) e.putLong(key, (Long) value);
        else e.putString(key, String.valueOf(value));
        // commit writes before returning. The copy is then refreshed so readers see the new value
        // at once, but the static fields keep their old values.
        e.commit();
        values = prefs.getAll();
    }

    /** Persists a value and reloads all fields, so every name for that setting follows. */
    public static void save(String key, Object value) {
        put(key, value);
        // Without an instance the value is stored but no field changes.
        if (instance != null) instance.load();
    }

    /**
     * The region checks use the country of the locale from the last getInstance, not the holiday
     * setting.
     */
    public static boolean isHongKongRegion() {
        return country.equals("HK");
    }

    public static boolean isTaiwanRegion() {
        return country.equals("TW");
    }

    public static boolean isMacauRegion() {
        return country.equals("MO");
    }

    public static boolean isSingaporeRegion() {
        return country.equals("SG");
    }

    /**
     * These getters read the stored values on each call and keep no field.
     */
    public static boolean hideDayControlWithText() {
        return b("hideDayControlWithText", false);
    }

    public static boolean isLargeLayout() {
        return b("largeLayout", false);
    }

    public static boolean markHolidays() {
        return b("markHolidays", true);
    }

    /** Records that the colour tint is being applied to the event dots. */
    public static void applyColorTheme() {
        // Changes memory only. Nothing is stored, and load() never resets this flag.
        isTintSet = true;
    }

    /**
     * No field holds the calendar type; each call reads the stored values directly.
     */
    public int getCalendarType() {
        return i("calendarType", 0);
    }

    public static void setCalendarType(int type) {
        put("calendarType", type);
    }

    /** Theme position in R.array.theme, -1 = not chosen. */
    public int getThemeIndex() {
        return i("themeIndex", -1);
    }

    public static void setThemeIndex(int index) {
        put("themeIndex", index);
    }

    /** "" while no location is saved. */
    public String getLatitude() {
        return s("latitude", "");
    }

    public String getLongitude() {
        return s("longitude", "");
    }

    public String getLastUsedAccount() {
        return s("lastUsedAccount", "");
    }

    public void saveLastUsedAccount(String account) {
        // Null is stored as "", the same as the read default.
        put("lastUsedAccount", account == null ? "" : account);
    }

    /** ";"-joined calendar ids. */
    public String getSelectedCalendarIds() {
        return s("selectedCalendarIds", "");
    }

    public static void setSelectedCalendarIds(String ids) {
        put("selectedCalendarIds", ids);
    }

    public static void saveSelectedCalendars(Hashtable<String, Boolean> selected) {
        // Joins only the ids mapped to TRUE, with ";" between them. Hashtable order is
        // unspecified, so {1=true, 2=false, 3=true} may give "1;3" or "3;1". An empty table stores
        // "".
        StringBuilder sb = new StringBuilder();
        for (Enumeration<String> keys = selected.keys(); keys.hasMoreElements(); ) {
            String id = keys.nextElement();
            if (Boolean.TRUE.equals(selected.get(id))) sb.append(sb.length() > 0 ? ";" : "").append(id);
        }
        // Only stored. AppConfig.calendarIds changes at the next load.
        setSelectedCalendarIds(sb.toString());
    }

    public static void setPublicHolidayId(int id) {
        // Writes the key and sets all six aliases at once, so no full reload is needed.
        put("publicHolidayId", id);
        publicHolidayId = holidayRegion = holidayMode = holidayDisplayMode = holidaySetting = regionMode = id;
    }

    public static void setFirstLaunchPending(boolean v) {
        // Each setter from here on assigns its field inside the put call, so the field and the
        // store change together without a reload.
        put("firstLaunchPending", firstLaunchPending = v);
    }

    public static void setFullscreen(boolean v) {
        put("fullscreen", fullscreen = v);
    }

    public static void setHolidayPromptPending(boolean v) {
        put("holidayPromptPending", holidayPromptPending = v);
    }

    public static void setHolidayReselectPending(boolean v) {
        put("holidayReselectPending", holidayReselectPending = v);
    }

    public static void setLiteRefreshEnabled(boolean v) {
        put("liteRefreshEnabled", liteRefreshEnabled = v);
    }

    public static void setSetupRequired(boolean v) {
        put("setupRequired", setupRequired = v);
    }

    public static void setAdRemoved(boolean v) {
        // Both ad-free names are set, matching what load() reads from this key.
        put("adsRemoved", adsRemoved = purchasedAdFree = v);
    }

    public static void setFullIconUnlocked(boolean v) {
        put("fullIconUnlocked", fullIconUnlocked = v);
    }

    public static void setChineseConvertUnlocked(boolean v) {
        put("chineseConvertUnlocked", chineseConvertUnlocked = v);
    }

    public static void setChineseConvertMode(int v) {
        put("chineseConvertMode", chineseConvertMode = v);
    }

    public static void setGoodhourWidgetUnlocked(boolean v) {
        put("goodhourWidgetUnlocked", goodhourWidgetUnlocked = v);
    }

    public static void setStickynoteConfigUnlocked(boolean v) {
        put("stickynoteConfigUnlocked", stickynoteConfigUnlocked = v);
    }

    public static void setWeekviewColorConfigUnlocked(boolean v) {
        put("weekviewColorConfigUnlocked", weekviewColorConfigUnlocked = v);
    }
}
