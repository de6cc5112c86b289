package info.selmevia.calendar;

import android.content.Context;

import java.util.Calendar;

/**
 * The zodiac sign of a date: the sun enters each sign on a middle solar term (Spring Equinox: Aries,
 * Grain Rain: Taurus ...).
 */
public class ConstellationTextProvider {
    // the sign entered on middle term k (odd; 1 = Major Cold) is SIGNS[(k + 1) / 2 % 12]
    private static final String[] SIGNS = {"摩羯座", "水瓶座", "雙魚座", "白羊座", "金牛座", "雙子座",
            "巨蟹座", "獅子座", "處女座", "天秤座", "天蠍座", "射手座"};

    public static String getConstellationText(Calendar calendar, Context context) {
        int jdn = LunarConverter.jdn(calendar);
        int[] terms = SolarTermCalc.termDays(calendar.get(Calendar.YEAR));
        // before Major Cold the sign is the one entered at the previous Winter Solstice (k = 23)
        int k = 23;
        for (int i = 1; i < 24; i += 2) {
            if (terms[i] <= jdn) {
                k = i;
            }
        }
        return AppUtils.localize(context, SIGNS[(k + 1) / 2 % 12]);
    }
}
