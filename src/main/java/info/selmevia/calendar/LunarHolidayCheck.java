package info.selmevia.calendar;

import android.content.Context;

/**
 * Whether lunar-calendar public holidays apply to the user: a public holiday set is chosen, or the
 * device's country keeps lunar holidays.
 */
public class LunarHolidayCheck {
    private static final String COUNTRIES = "CN HK MO TW SG MY KR VN";

    public static boolean isEnabled(Context context) {
        String country = context.getResources().getConfiguration().locale.getCountry();
        return AppSettings.publicHolidayId != 0 || (country.length() == 2 && COUNTRIES.contains(country));
    }
}
