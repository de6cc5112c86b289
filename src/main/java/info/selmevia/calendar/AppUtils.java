package info.selmevia.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import com.rili.kankan.R;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    // ---- holidays, festivals, lunar text, sunrise / sunset, year labels ----

    private static android.icu.text.Transliterator toSimplified;

    /** Chinese text (written traditional) in the script of the user's locale: simplified for mainland/Singapore Chinese
     *  (from Android 10, which has the converter). */
    public static String localize(Context context, String text) {
        Locale l = context.getResources().getConfiguration().locale;
        String c = l.getCountry();
        if (text == null || Build.VERSION.SDK_INT < 29 || !l.getLanguage().equals("zh") || "Hant".equals(l.getScript())
                || c.equals("TW") || c.equals("HK") || c.equals("MO")) {
            return text;
        }
        if (toSimplified == null) {
            toSimplified = android.icu.text.Transliterator.getInstance("Traditional-Simplified");
        }
        return toSimplified.transliterate(text);
    }

    /** The public holiday (region AppSettings.publicHolidayId) on day, month (0-based), year; null if none. */
    public static HolidayInfo getHolidayInfo(int day, int month, int year) {
        Hashtable<String, String> table = HolidayLoader.getPublicHolidays(AppSettings.publicHolidayId, year);
        String name = table == null ? null : table.get((month + 1) + "/" + day);
        return name == null ? null : new HolidayInfo(name);
    }

    /** The lunar or western festival on day, month (0-based), year; null if none. */
    public static HolidayInfo getFestivalInfo(int day, int month, int year) {
        String name = new LunarDate(HolidayLoader.date(year, month + 1, day)).getFestival(year, month, day);
        return name.equals("") ? null : new HolidayInfo(name);
    }

    /** Whether the day's public holiday is one that is not a day off for everyone (name marked "#"). */
    public static boolean isSpecialDay(int day, int month, int year) {
        HolidayInfo holiday = getHolidayInfo(day, month, year);
        return holiday != null && holiday.name.startsWith("#");
    }

    /** Whether a holiday name is a day off (not marked "#"). */
    public static boolean isHolidayName(String name) {
        return name != null && !name.trim().equals("") && !name.trim().startsWith("#");
    }

    /** A holiday name as shown, without the "#" mark. */
    public static String formatHolidayName(String name) {
        return name.replace("#", "").trim();
    }

    /** Whether the name is of a day given for a holiday that fell on a rest day. */
    public static boolean isHighlighted(String name) {
        return name != null && name.endsWith(HolidayLoader.SUBSTITUTE);
    }

    /** The lunar date of day, month (1-based), year. */
    public static String getLunarDateText(Context context, int day, int month, int year) {
        return localize(context, new LunarDate(HolidayLoader.date(year, month, day)).getLunarDateText());
    }

    /** Icon of the moon's phase in eighths of the synodic month, counted from the new moon on lunar day 1. */
    public static int getMoonPhaseIcon(int day, int month, int year) {
        int lunarDay = LunarConverter.toLunar(LunarConverter.jdn(year, month, day))[2];
        int[] icons = {R.drawable.moon_phase_0, R.drawable.moon_phase_1,
                R.drawable.moon_phase_2, R.drawable.moon_phase_3,
                R.drawable.moon_phase_4, R.drawable.moon_phase_5,
                R.drawable.moon_phase_6, R.drawable.moon_phase_7};
        return icons[(int) Math.round((lunarDay - 1) * 8 / 29.53) % 8];
    }

    /** Sunrise at the saved location on day; timeZoneId "" = the device's zone. Null without a location. */
    public static SunTimeInfo getSunriseTimes(Context context, String timeZoneId, Calendar day) {
        return sunTime(timeZoneId, day, true);
    }

    public static SunTimeInfo getSunsetTimes(Context context, String timeZoneId, Calendar day) {
        return sunTime(timeZoneId, day, false);
    }

    /**
     * Sunrise or sunset at AppConfig.latitude / longitude by the almanac algorithm (sun's centre 90°50'
     * from the zenith); null without a location or when the sun does not rise or set that day.
     */
    private static SunTimeInfo sunTime(String timeZoneId, Calendar day, boolean rise) {
        if (AppConfig.latitude.equals("") || AppConfig.longitude.equals("")) {
            return null;
        }
        double lat = Math.toRadians(Double.parseDouble(AppConfig.latitude));
        double lngHour = Double.parseDouble(AppConfig.longitude) / 15;
        double t = day.get(Calendar.DAY_OF_YEAR) + ((rise ? 6 : 18) - lngHour) / 24;
        double m = Math.toRadians(0.9856 * t - 3.289);
        double l = Math.toDegrees(m) + 1.916 * Math.sin(m) + 0.020 * Math.sin(2 * m) + 282.634;
        l = (l % 360 + 360) % 360;
        double ra = (Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))) + 360) % 360;
        ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
        double sinDec = 0.39782 * Math.sin(Math.toRadians(l));
        double cosDec = Math.cos(Math.asin(sinDec));
        double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * Math.sin(lat)) / (cosDec * Math.cos(lat));
        if (cosH > 1 || cosH < -1) {
            return null;
        }
        double h = Math.toDegrees(Math.acos(cosH));
        double ut = ((rise ? 360 - h : h) / 15 + ra - 0.06571 * t - 6.622 - lngHour) % 24;

        TimeZone zone = timeZoneId.equals("") ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        Calendar time = Calendar.getInstance(zone);
        time.clear();
        time.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        long midnight = time.getTimeInMillis();
        long millis = utc.getTimeInMillis() + Math.round(ut * 3600000);
        // the UT time of day may belong to the day before or after in the local zone
        while (millis < midnight) millis += 86400000L;
        while (millis >= midnight + 86400000L) millis -= 86400000L;
        time.setTimeInMillis(millis);
        return new SunTimeInfo(time);
    }

    /** The Republic of China (Minguo) year of a Gregorian year, e.g. 民國113年 for 2024. */
    public static String getTaiwanYearName(int year, Context context) {
        return localize(context, year == 1912 ? "民國元年" : year > 1911 ? "民國" + (year - 1911) + "年" : "民國前" + (1912 - year) + "年");
    }

    // ---- weather ----

    /**
     * Fetches the region's weather feeds into the cache, then refreshes the screen when one is given.
     * A background call (no screen) skips a cache that has not expired unless force is set.
     */
    public static void updateWeatherHk(Context context, boolean force, WeatherHKActivity activity) {
        HkWeatherLoader.update(context, force, activity);
    }

    public static void updateWeatherMo(Context context, boolean force, WeatherMOActivity activity) {
        MoWeatherLoader.update(context, force, activity);
    }

    public static void updateWeatherSg(Context context, boolean force, WeatherSGActivity activity) {
        SgForecastLoader.update(context, force, activity);
    }

    public static void updateWeatherTw(Context context, boolean force, WeatherTWActivity activity) {
        TwForecastLoader.update(context, force, activity);
    }

    /** Icon of an HK feed icon code (50-93). */
    public static int resolveIcon(Context context, int code) {
        if (code == 65) return R.drawable.weather_thunder;
        if (code == 53 || code == 54 || (code >= 62 && code <= 64)) return R.drawable.weather_rain;
        if (code >= 83 && code <= 85) return R.drawable.weather_mist;
        // 50-52 sunny, 70-77 fine at night
        if (code <= 52 || (code >= 70 && code <= 77)) return R.drawable.weather_sunny;
        return R.drawable.weather_cloudy;
    }

    /** Icon of a Macau feed icon code: 1 sunny, 2 sunny periods, 3 cloudy, 4 rain, 5 thunderstorms, 6 fog; -1 for others. */
    public static int resolve(Context context, int code) {
        int[] icons = {R.drawable.weather_sunny, R.drawable.weather_sunny, R.drawable.weather_cloudy,
                R.drawable.weather_rain, R.drawable.weather_thunder, R.drawable.weather_mist};
        return code >= 1 && code <= icons.length ? icons[code - 1] : -1;
    }

    /** Text of a Macau wind code (force or direction, weatherMoWindCodeArray); the code itself when unknown. */
    public static String resolveText(Context context, String code) {
        return weatherText(context, R.array.weatherMoWindCodeArray, R.array.weatherMoWindTextArray, code);
    }

    // The texts entry parallel to key in keys; key itself when it is not there.
    private static String weatherText(Context context, int keys, int texts, String key) {
        int i = java.util.Arrays.asList(context.getResources().getStringArray(keys)).indexOf(key);
        return i < 0 ? key : context.getResources().getStringArray(texts)[i];
    }

    /** Icon of a Singapore forecast text, by its words. */
    public static int getSgWeatherIcon(Context context, String forecast) {
        String text = forecast.toLowerCase(Locale.US);
        if (text.contains("thunder")) return R.drawable.weather_thunder;
        if (text.contains("shower") || text.contains("rain")) return R.drawable.weather_rain;
        if (text.contains("haz") || text.contains("mist") || text.contains("fog")) return R.drawable.weather_mist;
        if (text.contains("fair") || text.contains("sunny")) return R.drawable.weather_sunny;
        return R.drawable.weather_cloudy;
    }

    /** Icon of a Taiwan weather code (weatherTwWxNameArray, 1 = first). */
    public static int getTwWeatherIcon(Context context, String code) {
        int c = Integer.parseInt(code);
        return c <= 2 ? R.drawable.weather_sunny : c <= 6 ? R.drawable.weather_cloudy : c <= 9 ? R.drawable.weather_rain
                : c == 10 ? R.drawable.weather_thunder : R.drawable.weather_mist;
    }

    /** The (traditional Chinese) weather text of a Taiwan weather code; "" for an unknown code. */
    public static String getTwWeatherDescription(Context context, int code) {
        String[] names = context.getResources().getStringArray(R.array.weatherTwWxNameArray);
        return code >= 1 && code <= names.length ? names[code - 1] : "";
    }

    /** A Taiwan feed weather text in the UI language; unchanged when it is not a known text. */
    public static String getTwGeneralSituation(Context context, String description) {
        return weatherText(context, R.array.weatherTwWxNameArray, R.array.weatherTwWxTextArray, description);
    }

    /** English name of a Taiwan region (as weatherTwLocationNameTextArray names it); unchanged when unknown. */
    public static String toEnglishRegionName(Context context, String region) {
        return weatherText(context, R.array.weatherTwLocationNameTextArray, R.array.weatherTwLocationEnNameTextArray, region);
    }

    // ---- setup, themes, activity chrome ----

    static Context appContext;
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);
    private static final String LAUNCH_COUNT = "launchCount";

    /** Themes by position in R.array.theme (AppSettings themeIndex; none chosen = 13, as the theme dialog preselects). */
    static final int[] THEMES = {R.style.AppTheme_Indigo, R.style.AppTheme_Red, R.style.AppTheme_Pink,
            R.style.AppTheme_Purple, R.style.AppTheme_DeepPurple, R.style.AppTheme_Blue, R.style.AppTheme_LightBlue,
            R.style.AppTheme_Cyan, R.style.AppTheme_Brown, R.style.AppTheme_Green, R.style.AppTheme_LightGreen,
            R.style.AppTheme_Orange, R.style.AppTheme_DeepOrange, R.style.AppTheme_Teal, R.style.AppTheme_BlueGrey,
            R.style.AppTheme_Black};

    /** Loads the settings and keeps the application context. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppSettings.getInstance(context);
    }

    /** Start of the main screen: also counts the launch when the screen is created anew (not rebuilt from saved state). */
    public static void init(Context context, Activity activity, boolean launch) {
        init(context);
        current = new WeakReference<Activity>(activity);
        if (launch) AppSettings.put(LAUNCH_COUNT, getLaunchCount(context) + 1);
    }

    public static int getLaunchCount(Context context) {
        AppSettings.getInstance(context);
        return AppSettings.i(LAUNCH_COUNT, 0);
    }

    /** A user who has opened the app at least 30 times. */
    public static boolean isEngagedUser(Context context) {
        return getLaunchCount(context) >= 30;
    }

    static int themeRes(Context context) {
        int index = AppSettings.getInstance(context).getThemeIndex();
        return index >= 0 && index < THEMES.length ? THEMES[index] : THEMES[13];
    }

    /** Gives the activity the chosen theme (call before setContentView) and remembers it as the current screen. */
    public static void applyTheme(Context context, Activity activity) {
        init(context);
        activity.setTheme(themeRes(context));
        current = new WeakReference<Activity>(activity);
    }

    public static void applyActivityTheme(Context context, Activity activity) {
        applyTheme(context, activity);
    }

    public static void initActivity(Context context, Activity activity) {
        applyTheme(context, activity);
    }

    public static void prepareActivity(Context context, Activity activity) {
        applyTheme(context, activity);
    }

    public static void prepareActivity(Activity activity) {
        applyTheme(activity, activity);
    }

    public static void setupActivity(Context context, Activity activity) {
        applyTheme(context, activity);
    }

    /** Theme of a small popup window that carries its own toolbar. */
    public static void applyPopupStyle(Activity activity) {
        init(activity);
        activity.setTheme(R.style.AppTheme_Popup);
        current = new WeakReference<Activity>(activity);
    }

    /** Editing an existing event: the keyboard stays closed until a field is touched. */
    public static void prepareEditActivity(Activity activity, Context context) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /** Started from a home-screen shortcut: the app may not be initialised yet. */
    public static void setupShortcut(Activity activity) {
        CalendarService.initialize(activity);
    }

    static int primaryColor(Context context) {
        TypedValue tv = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorPrimary, tv, true) ? tv.data : Color.DKGRAY;
    }

    /** The action bar in the theme's primary colour. */
    public static void setupActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor(actionBar.getThemedContext())));
        }
    }

    /** After the current screen has set up its action bar: colour it like the theme. */
    public static void onActionBarReady() {
        Activity a = current.get();
        if (a instanceof AppCompatActivity) setupActionBar(((AppCompatActivity) a).getSupportActionBar());
    }

    public static void applyTitleBar() {
        onActionBarReady();
    }

    public static void initCommon() {
        onActionBarReady();
    }

    public static void prepareDisplay() {
        onActionBarReady();
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) activity.getWindow().setStatusBarColor(color);
    }

    public static void applyStatusBarColor(Activity activity, int color) {
        setStatusBarColor(activity, color);
    }

    /** Re-creates the screen so it shows changed settings and data. */
    public static void refreshActivity(Activity activity) {
        activity.recreate();
    }

    /** The font chosen in the settings ("" = system font); keepStyle keeps the view's bold/italic. */
    public static void applyFont(Context context, TextView view, String fontName, boolean keepStyle) {
        int style = keepStyle && view.getTypeface() != null ? view.getTypeface().getStyle() : Typeface.NORMAL;
        view.setTypeface(isUnset(fontName) ? Typeface.defaultFromStyle(style) : Typeface.create(fontName, style));
    }

    public static void applyFontSetting(Context context, TextView view, String fontName, boolean keepStyle) {
        applyFont(context, view, fontName, keepStyle);
    }

    public static void applyTextStyle(Context context, TextView view, String fontName, boolean keepStyle) {
        applyFont(context, view, fontName, keepStyle);
    }

    /** Text size in sp. */
    public static void setTextSize(Context context, TextView view, float sp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /** Shows a text view as a link: underlined. */
    public static void styleLink(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public static void makeClickable(TextView view) {
        styleLink(view);
    }

    // ---- dialogs ----

    public static void showConfirmDialog(Context context, String title, String message, String positiveText,
            String negativeText, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, positive).setNegativeButton(negativeText, negative).show();
    }

    /** A message with one button. */
    public static void showMessageDialog(Context context, String title, String message, String okText,
            DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(okText, ok).show();
    }

    /** Single choice; OK hands the chosen position (not the button) to ok as "which". */
    public static void showChoiceDialog(Context context, String title, String okText, String cancelText,
            final DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel, CharSequence[] items, int selected) {
        new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(items, selected, null)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ok.onClick(dialog, ((AlertDialog) dialog).getListView().getCheckedItemPosition());
                    }
                }).setNegativeButton(cancelText, cancel).show();
    }

    public static void showViewDialog(Activity activity, String title, String okText, String cancelText,
            DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel, View view) {
        new AlertDialog.Builder(activity).setTitle(title).setView(view)
                .setPositiveButton(okText, ok).setNegativeButton(cancelText, cancel).show();
    }

    public static void showViewDialogWithNeverShow(Activity activity, String title, String okText, String cancelText,
            String neverText, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel,
            DialogInterface.OnClickListener never, View view) {
        new AlertDialog.Builder(activity).setTitle(title).setView(view).setPositiveButton(okText, ok)
                .setNegativeButton(cancelText, cancel).setNeutralButton(neverText, never).show();
    }

    public static void showCustomViewDialog(Context context, String title, String okText,
            DialogInterface.OnClickListener ok, View view) {
        new AlertDialog.Builder(context).setTitle(title).setView(view).setPositiveButton(okText, ok).show();
    }

    /** A view dialog, not yet shown. */
    public static AlertDialog createDialog(Context context, String title, String negativeText, String positiveText,
            DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive, View view, boolean cancelable) {
        return new AlertDialog.Builder(context).setTitle(title).setView(view).setCancelable(cancelable)
                .setNegativeButton(negativeText, negative).setPositiveButton(positiveText, positive).create();
    }

    // ---- calendars, day numbers, keys (month 0-based unless named otherwise) ----

    /** Local midnight of day, month (0-based), year. */
    public static Calendar createCalendar(int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c;
    }

    public static Calendar makeCalendar(int day, int month, int year) {
        return createCalendar(day, month, year);
    }

    public static Calendar getCalendar(int day, int month, int year) {
        return createCalendar(day, month, year);
    }

    public static Calendar buildCalendar(int day, int month, int year) {
        return createCalendar(day, month, year);
    }

    /** Now. */
    public static Calendar newCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar getCalendarByMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    /** Julian day number (as the calendar provider's START_DAY / END_DAY) of a local date. */
    public static int toJulianDay(int day, int month, int year) {
        Calendar c = createCalendar(day, month, year);
        long local = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        return (int) Math.floorDiv(local, 86400000L) + 2440588;
    }

    /** A day index: later days give larger numbers, the difference is in days. */
    public static long getDayNumber(int day, int month, int year) {
        return toJulianDay(day, month, year);
    }

    /** Local midnight of a Julian day number. */
    public static Calendar fromJulianDay(int julianDay) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis((julianDay - 2440588L) * 86400000L);
        return createCalendar(utc.get(Calendar.DATE), utc.get(Calendar.MONTH), utc.get(Calendar.YEAR));
    }

    public static Calendar calendarFromJulian(int julianDay) {
        return fromJulianDay(julianDay);
    }

    public static Calendar julianDayToCalendar(int julianDay) {
        return fromJulianDay(julianDay);
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Calendar days from b to a (a - b). */
    public static long daysBetween(Date a, Date b) {
        Calendar ca = getCalendarByMillis(a.getTime()), cb = getCalendarByMillis(b.getTime());
        return toJulianDay(ca.get(Calendar.DATE), ca.get(Calendar.MONTH), ca.get(Calendar.YEAR))
                - toJulianDay(cb.get(Calendar.DATE), cb.get(Calendar.MONTH), cb.get(Calendar.YEAR));
    }

    /** Number of calendar days between two dates, whichever comes first. */
    public static long daysBetween(Calendar a, Calendar b) {
        return Math.abs(daysBetween(a.getTime(), b.getTime()));
    }

    /** Whether a and b are at most seconds apart. */
    public static boolean isWithinSeconds(Date a, Date b, int seconds) {
        return a != null && b != null && Math.abs(a.getTime() - b.getTime()) <= seconds * 1000L;
    }

    /** Cache key of a date, e.g. "2024-0-1" (month as given). */
    public static String dateKey(int day, int month, int year) {
        return year + "-" + month + "-" + day;
    }

    /** yyyymmdd of year, month (0-based), day. */
    public static int dayKey(int year, int month, int day) {
        return year * 10000 + (month + 1) * 100 + day;
    }

    public static int toDayKey(long millis) {
        Calendar c = getCalendarByMillis(millis);
        return dayKey(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
    }

    public static boolean sameDay(int dayKeyA, int dayKeyB) {
        return dayKeyA == dayKeyB;
    }

    /** "yyyy-MM-dd" of a calendar's date. */
    public static String formatCalendarKey(Calendar c) {
        return c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-" + twoDigits(c.get(Calendar.DATE));
    }

    public static String twoDigits(int n) {
        return n < 10 && n >= 0 ? "0" + n : String.valueOf(n);
    }

    public static String formatTwoDigits(long n) {
        return twoDigits((int) n);
    }

    /** A day number in the locale's digits. */
    public static String formatDayNumber(int day) {
        return String.format(Locale.getDefault(), "%d", day);
    }

    /** The date by pattern, or in the system's short date format when the pattern is "". */
    public static String formatDate(Context context, Calendar c, String pattern) {
        java.text.DateFormat f = isEmpty(pattern) ? android.text.format.DateFormat.getDateFormat(context)
                : new SimpleDateFormat(pattern, Locale.getDefault());
        return f.format(c.getTime());
    }

    /** Month and day (no year) in the locale's order. */
    public static java.text.DateFormat getMonthDayFormat(Locale locale) {
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, "MMMd"), locale);
    }

    /** Short weekday name, for the week headers. */
    public static SimpleDateFormat getWeekdayFormat() {
        return new SimpleDateFormat("EEE", Locale.getDefault());
    }

    /** Week number, with weeks starting on the app's week start day. */
    public static int weekOfYear(Calendar c) {
        Calendar w = (Calendar) c.clone();
        w.setFirstDayOfWeek(ColorUtils.getFirstDayOfWeek());
        w.setMinimalDaysInFirstWeek(w.getFirstDayOfWeek() == Calendar.MONDAY ? 4 : 1);
        w.setTimeInMillis(c.getTimeInMillis());
        return w.get(Calendar.WEEK_OF_YEAR);
    }

    /** Whether an event runs over more than one day. */
    public static boolean isCrossDay(EventRecord event) {
        return event.startJulian != null && !event.startJulian.equals(event.endJulian);
    }

    private static long lastGeneratedId = -1000000L;

    /** A new id for entries made by the app (negative, so it never meets a provider id). */
    public static synchronized long generateId() {
        return --lastGeneratedId;
    }

    // ---- text ----

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** A location coordinate or font that has not been set. */
    public static boolean isUnset(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Digits only. */
    public static boolean isNumeric(String s) {
        return s != null && s.trim().matches("\\d+");
    }

    /** An event title as shown: the "no title" text when empty. */
    public static String formatTitle(Context context, String title) {
        return isUnset(title) ? context.getString(R.string.no_title) : title;
    }

    /** Event types are 0 or positive; anything else counts as the plain type 0. */
    public static int normalizeType(int type) {
        return type < 0 ? 0 : type;
    }

    /** Chinese text in the script of the user's locale (see localize). */
    public static String convertText(String text) {
        return localize(appContext, text);
    }

    public static String convertChinese(Context context, String text) {
        return localize(context, text);
    }

    private static final HashMap<String, String> addressCache = new HashMap<String, String>();

    /** An address in the user's script (kept until clearCache). */
    public static String formatAddress(String address) {
        String s = addressCache.get(address);
        if (s == null) addressCache.put(address, s = convertText(address));
        return s;
    }

    public static void clearCache() {
        addressCache.clear();
    }

    /** Country of the SIM, else of the locale, upper case. */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm == null ? null : tm.getSimCountryIso();
        return (isUnset(code) ? context.getResources().getConfiguration().locale.getCountry() : code).toUpperCase(Locale.US);
    }

    // ---- screen ----

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float toDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Smallest width of 600dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Screen size class large or bigger. */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Current width of 600dp or more. */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /** Whether the device shows on-screen navigation keys. */
    public static boolean hasNavigationBar(Context context) {
        Resources r = context.getResources();
        int id = r.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 ? r.getBoolean(id) : !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    // ---- network, location, files, links ----

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isPlayServicesAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /** Stores the device location (decimal degrees as text). */
    public static void saveLocation(Context context, String latitude, String longitude) {
        AppSettings.getInstance(context);
        AppSettings.put("latitude", latitude);
        AppSettings.put("longitude", longitude);
        AppConfig.latitude = latitude;
        AppConfig.longitude = longitude;
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** Copies all of in to out and closes both. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Time of the day selected in the calendar, now when none. */
    public static long getSelectedTimestamp(Context context) {
        return CalendarState.selectedDay != null && CalendarState.selectedDay.calendar != null
                ? CalendarState.selectedDay.calendar.getTimeInMillis() : System.currentTimeMillis();
    }

    // ---- platform flags ----

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isMiuiDevice() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiui() {
        return isMiuiDevice();
    }

    /** Samsung on Android 8.x, where autofill over the calendar views crashes. */
    public static boolean isAffectedDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27);
    }

    public static boolean supportsBatteryOptimization() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (!supportsBatteryOptimization()) return true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        return isIgnoringBatteryOptimizations(context);
    }

    /** The user turned the battery prompt off ("never show" clears batteryPromptEnabled). */
    public static boolean isBatteryPromptSuppressed(Context context) {
        AppSettings.getInstance(context);
        return !AppSettings.batteryPromptEnabled;
    }

    /** Event colours of the calendar provider (API 15+). */
    public static boolean supportsEventColors() {
        return Build.VERSION.SDK_INT >= 15;
    }

    public static boolean isIslamicSupported() {
        return Build.VERSION.SDK_INT >= 24;
    }

    /** Lunar dates are shown: Chinese calendar mode, or lunar dates turned on. */
    public static boolean isLunarEnabled() {
        return AppSettings.chineseCalendarMode || AppSettings.lunarDateEnabled;
    }

    public static boolean isLunarMode() {
        return isLunarEnabled();
    }

    /** The lunar calendar is the app's main view (Chinese calendar mode). */
    public static boolean isLunarCalendarDefault() {
        return AppSettings.chineseCalendarMode;
    }

    /** 0 no lunar calendar, 1 Chinese calendar mode, 2 lunar dates turned on. */
    public static int getLunarMode(Context context) {
        AppSettings.getInstance(context);
        return AppSettings.chineseCalendarMode ? 1 : AppSettings.lunarDateEnabled ? 2 : 0;
    }

    // ---- start-up and service ----

    /** The intro shows until the first start has been completed. */
    public static boolean shouldShowIntro() {
        return AppSettings.firstLaunchPending;
    }

    /** Loading the resources before the main screen needs job scheduling (API 21+). */
    public static boolean isNewStartSupported() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isNewStartEnabled() {
        return AppSettings.b("newStartEnabled", true);
    }

    /** From Android 8 a background service start is refused, so the new start is the only one. */
    public static boolean isNewStartForced() {
        return isOreoOrLater();
    }

    public static boolean shouldStartBridgeService() {
        return isOreoOrLater();
    }

    public static void prepareServiceStart(Context context) {
        init(context);
    }

    /** Setting alternateNotificationId moves the bridge's notification to another id. */
    public static boolean useAlternateNotificationId() {
        return AppSettings.b("alternateNotificationId", false);
    }

    /** The service works only with calendar access. */
    public static boolean checkEnabled(Context context) {
        return PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.READ_CALENDAR});
    }

    /** Next widget refresh at the next Chinese double hour (odd hours), for the hour-dependent almanac. */
    public static void scheduleUpdateForChinese(Context context) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 5);
        next.add(Calendar.HOUR_OF_DAY, next.get(Calendar.HOUR_OF_DAY) % 2 == 0 ? 1 : 2);
        scheduleUpdateAt(context, next.getTimeInMillis());
    }

    /** Next widget refresh just after midnight. */
    public static void scheduleUpdateDefault(Context context) {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 5);
        scheduleUpdateAt(context, next.getTimeInMillis());
    }

    private static void scheduleUpdateAt(Context context, long when) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        long delay = Math.max(0, when - System.currentTimeMillis());
        js.schedule(new JobInfo.Builder(UPDATE_JOB_ID, new ComponentName(context, UpdateWidgetJobService.class))
                .setMinimumLatency(delay).setOverrideDeadline(delay + 60000).build());
    }

    static final int UPDATE_JOB_ID = 7301;

    /** Reminders were edited: the alarms are set again. */
    public static void notifyReminderChanged() {
        updateAlarms();
    }

    // ---- ads and purchases ----

    /** A build marked ad-free by the manifest meta-data "ad_free". */
    public static boolean isAdFreeBuild() {
        try {
            Bundle meta = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return meta != null && meta.getBoolean("ad_free", false);
        } catch (Exception e) {
            return false;
        }
    }

    /** The ads library is present. */
    public static boolean isAdSupported() {
        try {
            Class.forName("com.google.android.gms.ads.AdView");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isAdDisabled(Context context) {
        AppSettings.getInstance(context);
        return AppSettings.adsRemoved || isAdFreeBuild() || !isAdSupported();
    }

    private static final String EEA = "AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO GB CH";

    /** Personalised ads need consent in the EEA, the UK and Switzerland. */
    public static boolean isConsentRequired() {
        String c = Locale.getDefault().getCountry();
        return c.length() == 2 && EEA.contains(c);
    }

    /** Checks a purchase's signature (SHA1withRSA) against the base64 public key; false without a key. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (isEmpty(base64PublicKey) || isEmpty(signedData) || isEmpty(signature)) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /** Licence key de-obfuscation is not part of this build (the app holds no key). */
    public static String decodeKey(String part, String salt) {
        throw new UnsupportedOperationException("no licence key in this build");
    }

    /** Lite edition data: the lite package installed on the device. */
    public static boolean hasLiteData() {
        return litePackage() != null;
    }

    /** This install came after the lite edition's (its data was taken over). */
    public static boolean isMigratedFromLite() {
        try {
            PackageInfo lite = litePackage();
            return lite != null && lite.firstInstallTime < appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static PackageInfo litePackage() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName() + ".lite", 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The refresh after taking over lite data has been switched on once already. */
    public static boolean isLiteRefreshDone() {
        return AppSettings.liteRefreshEnabled;
    }

    // ---- event colours and icons ----

    /** Colour as shown: more saturated and a little darker, like the system calendar. */
    public static int toDisplayColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * 1.3f, 1.0f);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Colour of an event colour key of the calendar's account (Colors table, of colorType when that is
     * Colors.TYPE_CALENDAR or TYPE_EVENT); with no such key the calendar's own colour; without event colours,
     * colorOrKey itself.
     */
    public static int getEventColor(int colorType, int colorOrKey, long calendarId) {
        if (!supportsEventColors() || appContext == null) return colorOrKey;
        ContentResolver cr = appContext.getContentResolver();
        Cursor cal = null, colors = null;
        try {
            cal = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.CALENDAR_COLOR}, CalendarContract.Calendars._ID + "=?",
                    new String[]{String.valueOf(calendarId)}, null);
            if (cal == null || !cal.moveToFirst()) return colorOrKey;
            String where = CalendarContract.Colors.ACCOUNT_NAME + "=? AND " + CalendarContract.Colors.ACCOUNT_TYPE
                    + "=? AND " + CalendarContract.Colors.COLOR_KEY + "=?";
            String[] args = {cal.getString(0), cal.getString(1), String.valueOf(colorOrKey)};
            if (colorType == CalendarContract.Colors.TYPE_CALENDAR || colorType == CalendarContract.Colors.TYPE_EVENT) {
                where += " AND " + CalendarContract.Colors.COLOR_TYPE + "=?";
                args = new String[]{args[0], args[1], args[2], String.valueOf(colorType)};
            }
            colors = cr.query(CalendarContract.Colors.CONTENT_URI, new String[]{CalendarContract.Colors.COLOR}, where, args, null);
            return colors != null && colors.moveToFirst() ? colors.getInt(0) : cal.getInt(2);
        } catch (Exception e) {
            return colorOrKey;
        } finally {
            if (cal != null) cal.close();
            if (colors != null) colors.close();
        }
    }

    /** Drawable of event icon n ("[in]" in an event's location): drawable event_icon_n, -1 if none. */
    public static int getIconResId(Context context, int iconId) {
        int id = context.getResources().getIdentifier("event_icon_" + iconId, "drawable", context.getPackageName());
        return id == 0 ? -1 : id;
    }

    // ---- diagnostics ----

    private static long refreshStart;

    public static void beginRefresh() {
        refreshStart = SystemClock.elapsedRealtime();
    }

    /** Logs how long the refresh since beginRefresh took. */
    public static void endRefresh() {
        Log.d("calendar", "refresh took " + (SystemClock.elapsedRealtime() - refreshStart) + " ms");
    }

    /** Logs the current screen and time, as a trace point. */
    public static void logState() {
        Activity a = current.get();
        Log.d("calendar", "state " + (a == null ? "-" : a.getClass().getSimpleName()) + " @" + SystemClock.elapsedRealtime());
    }

    // ---- notifications: channels and event reminders ----

    /** Sets the alarm for the next event reminder (alerts.AlertScheduler). */
    public static void updateAlarms() {
        if (appContext != null) {
            info.selmevia.calendar.alerts.AlertScheduler.scheduleNextAlarm(appContext, System.currentTimeMillis() + 1);
        }
    }

    /** The bridge service's "refreshing" notification. */
    public static String getNotificationChannelId() {
        return "service";
    }

    /** A channel's importance is fixed once made, so each status priority (0 max .. 4 min) has its own. */
    public static String getStatusChannelId() {
        int p = AppSettings.notificationPriority;
        return "status" + (p >= 0 && p <= 4 ? p : 0);
    }

    public static String getStickyChannelId() {
        return "sticky";
    }

    public static String getReminderChannelId() {
        return "reminder";
    }

    /** Creates the notification channels (Android 8+); only reminders make a sound. */
    public static void initNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] priorities = context.getResources().getStringArray(R.array.notificationPriorityArray);
        String[] ids = {"status0", "status1", "status2", "status3", "status4", "sticky", "service", "reminder"};
        int[] importance = {android.app.NotificationManager.IMPORTANCE_HIGH, android.app.NotificationManager.IMPORTANCE_HIGH,
                android.app.NotificationManager.IMPORTANCE_DEFAULT, android.app.NotificationManager.IMPORTANCE_LOW,
                android.app.NotificationManager.IMPORTANCE_MIN, android.app.NotificationManager.IMPORTANCE_LOW,
                android.app.NotificationManager.IMPORTANCE_MIN, android.app.NotificationManager.IMPORTANCE_HIGH};
        for (int i = 0; i < ids.length; i++) {
            String name = i < 5 ? context.getString(R.string.channel_status) + " (" + priorities[i] + ")"
                    : context.getString(i == 5 ? R.string.channel_sticky : i == 6 ? R.string.channel_service : R.string.channel_reminder);
            android.app.NotificationChannel channel = new android.app.NotificationChannel(ids[i], name, importance[i]);
            if (i < 7) {
                channel.setSound(null, null);
            }
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
    }
}
