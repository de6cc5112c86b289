/*
 * Computes the dates of the 24 solar terms. For each term of a year, termDays asks
 * sunLongitudeTime for the moment the apparent solar longitude reaches the term's angle, iterating
 * from a date guess. It shifts that moment to UTC+8 and keeps the Julian day number, caching each
 * year's 24 numbers. getTerms turns a month's two numbers into SolarTerm dates. apparentLongitude
 * sums the VSOP87 series and adds the small corrections, and deltaT turns universal time into the
 * dynamical time the series use.
 */
package info.selmevia.calendar;

import java.util.Calendar;
import java.util.HashMap;

/**
 * The 24 solar terms: the moments the sun's apparent longitude reaches a multiple of 15 degrees,
 * from the truncated VSOP87 series for the earth (Meeus, Astronomical Algorithms, ch. 25 and 32).
 * Dates are those in China (UTC+8).
 */
public class SolarTermCalc {

    // Term k of a Gregorian year lies at longitude 285 + 15k; k = 0 is 小寒 in early January.
    static final String[] NAMES = {
        "小寒", "大寒", "立春", "雨水", "驚蟄", "春分", "清明", "穀雨", "立夏", "小滿", "芒種", "夏至",
        "小暑", "大暑", "立秋", "處暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"};

    /**
     * Per-year results of termDays, read and written only inside that synchronized method, since
     * HashMap is not itself thread-safe.
     */
    private static final HashMap<Integer, int[]> cache = new HashMap<>();

    // VSOP87 earth longitude terms L0..L5: amplitude (1e-8 rad), phase, frequency.
    private static final double[][] L0 = {
        {175347046, 0, 0}, {3341656, 4.6692568, 6283.07585}, {34894, 4.6261, 12566.1517},
        {3497, 2.7441, 5753.3849}, {3418, 2.8289, 3.5231}, {3136, 3.6277, 77713.7715},
        {2676, 4.4181, 7860.4194}, {2343, 6.1352, 3930.2097}, {1324, 0.7425, 11506.7698},
        {1273, 2.0371, 529.691}, {1199, 1.1096, 1577.3435}, {990, 5.233, 5884.927},
        {902, 2.045, 26.298}, {857, 3.508, 398.149}, {780, 1.179, 5223.694}, {753, 2.533, 5507.553},
        {505, 4.583, 18849.228}, {492, 4.205, 775.523}, {357, 2.92, 0.067}, {317, 5.849, 11790.629},
        {284, 1.899, 796.298}, {271, 0.315, 10977.079}, {243, 0.345, 5486.778}, {206, 4.806, 2544.314},
        {205, 1.869, 5573.143}, {202, 2.458, 6069.777}, {156, 0.833, 213.299}, {132, 3.411, 2942.463},
        {126, 1.083, 20.775}, {115, 0.645, 0.98}, {103, 0.636, 4694.003}, {102, 0.976, 15720.839},
        {102, 4.267, 7.114}, {99, 6.21, 2146.17}, {98, 0.68, 155.42}, {86, 5.98, 161000.69},
        {85, 1.3, 6275.96}, {85, 3.67, 71430.7}, {80, 1.81, 17260.15}, {79, 3.04, 12036.46},
        {75, 1.76, 5088.63}, {74, 3.5, 3154.69}, {74, 4.68, 801.82}, {70, 0.83, 9437.76},
        {62, 3.98, 8827.39}, {61, 1.82, 7084.9}, {57, 2.78, 6286.6}, {56, 4.39, 14143.5},
        {56, 3.47, 6279.55}, {52, 0.19, 12139.55}, {52, 1.33, 1748.02}, {51, 0.28, 5856.48},
        {49, 0.49, 1194.45}, {41, 5.37, 8429.24}, {41, 2.4, 19651.05}, {39, 6.17, 10447.39},
        {37, 6.04, 10213.29}, {37, 2.57, 1059.38}, {36, 1.71, 2352.87}, {36, 1.78, 6812.77},
        {33, 0.59, 17789.85}, {30, 0.44, 83996.85}, {30, 2.74, 1349.87}, {25, 3.16, 4690.48}};
    private static final double[][] L1 = {
        {628331966747.0, 0, 0}, {206059, 2.678235, 6283.07585}, {4303, 2.6351, 12566.1517},
        {425, 1.59, 3.523}, {119, 5.796, 26.298}, {109, 2.966, 1577.344}, {93, 2.59, 18849.23},
        {72, 1.14, 529.69}, {68, 1.87, 398.15}, {67, 4.41, 5507.55}, {59, 2.89, 5223.69},
        {56, 2.17, 155.42}, {45, 0.4, 796.3}, {36, 0.47, 775.52}, {29, 2.65, 7.11}, {21, 5.34, 0.98},
        {19, 1.85, 5486.78}, {19, 4.97, 213.3}, {17, 2.99, 6275.96}, {16, 0.03, 2544.31},
        {16, 1.43, 2146.17}, {15, 1.21, 10977.08}, {12, 2.83, 1748.02}, {12, 3.26, 5088.63},
        {12, 5.27, 1194.45}, {12, 2.08, 4694.0}, {11, 0.77, 553.57}, {10, 1.3, 6286.6},
        {10, 4.24, 1349.87}, {9, 2.7, 242.73}, {9, 5.64, 951.72}, {8, 5.3, 2352.87},
        {6, 2.65, 9437.76}, {6, 4.67, 4690.48}};
    private static final double[][] L2 = {
        {52919, 0, 0}, {8720, 1.0721, 6283.0758}, {309, 0.867, 12566.152}, {27, 0.05, 3.52},
        {16, 5.19, 26.3}, {16, 3.68, 155.42}, {10, 0.76, 18849.23}, {9, 2.06, 77713.77},
        {7, 0.83, 775.52}, {5, 4.66, 1577.34}, {4, 1.03, 7.11}, {4, 3.44, 5573.14}, {3, 5.14, 796.3},
        {3, 6.05, 5507.55}, {3, 1.19, 242.73}, {3, 6.12, 529.69}, {3, 0.31, 398.15},
        {3, 2.28, 553.57}, {2, 4.38, 5223.69}, {2, 3.75, 0.98}};
    private static final double[][] L3 = {
        {289, 5.844, 6283.076}, {35, 0, 0}, {17, 5.49, 12566.15}, {3, 5.2, 155.42}, {1, 4.72, 3.52},
        {1, 5.3, 18849.23}, {1, 5.97, 242.73}};
    private static final double[][] L4 = {{114, 3.142, 0}, {8, 4.13, 6283.08}, {1, 3.84, 12566.15}};
    private static final double[][] L5 = {{1, 3.14, 0}};
    /**
     * Series Ln is multiplied by tau to the power n in apparentLongitude, so the order here must
     * stay L0 to L5.
     */
    private static final double[][][] SERIES = {L0, L1, L2, L3, L4, L5};

    /**
     * Month is 1 to 12 and its terms are k = 2(month - 1) and the next; month 3 gives k 4 and 5,
     * 驚蟄 and 春分. A month outside 1 to 12 gives an index outside 0 to 23 and throws.
     */
    public static SolarTerm[] getTerms(int year, int month) {
        int[] days = termDays(year);
        SolarTerm[] terms = new SolarTerm[2];
        for (int i = 0; i < 2; i++) {
            int k = (month - 1) * 2 + i;
            int[] ymd = LunarConverter.fromJdn(days[k]);
            // midnight of the Chinese date in the device's zone, so Calendar fields show that date
            Calendar c = Calendar.getInstance();
            // clear drops the current time fields, so the date set is at midnight with zero
            // milliseconds.
            c.clear();
            c.set(ymd[0], ymd[1] - 1, ymd[2]);
            terms[i] = new SolarTerm(NAMES[k], c.getTime());
        }
        return terms;
    }

    /** Julian day numbers of the Chinese dates of the year's 24 terms, k = 0 (小寒) .. 23 (冬至). */
    static synchronized int[] termDays(int year) {
        // Each year is computed once and then reused; springCount asks for two consecutive years
        // per call.
        int[] days = cache.get(year);
        if (days == null) {
            days = new int[24];
            for (int k = 0; k < 24; k++) {
                // each term falls near the 6th / 21st of its month
                double guess = LunarConverter.jdn(year, k / 2 + 1, k % 2 == 0 ? 6 : 21) - 0.5;
                // Target (285 + 15k) mod 360: k = 0 gives 285, k = 5 gives 0 (the March equinox),
                // k = 23 gives 270 (the December solstice). Adding 8/24 day moves the UT moment to
                // China time.
                double jd = sunLongitudeTime((285 + 15 * k) % 360, guess) + 8 / 24.0;
                // Julian dates begin at noon, so floor(jd + 0.5) is the day number of the civil
                // date the moment falls on.
                days[k] = (int) Math.floor(jd + 0.5);
            }
            cache.put(year, days);
        }
        return days;
    }

    /** Universal-time Julian day when the apparent solar longitude equals lon degrees, near jd. */
    static double sunLongitudeTime(double lon, double jd) {
        // Each pass converts UT to TT, measures the angle still to go and advances by it at about
        // 365.2422 / 360 ≈ 1.0146 days per degree. From a guess within days, six passes narrow the
        // error quickly.
        for (int i = 0; i < 6; i++) {
            double tt = jd + deltaT(jd) / 86400.0;
            double diff = lon - apparentLongitude(tt);
            // Wraps diff into [-180, 180): with a target of 0 and the sun at 359.5, diff = -359.5,
            // floor(-179.5 / 360) = -1, so diff becomes +0.5 rather than a near-full-year jump.
            diff -= 360 * Math.floor((diff + 180) / 360);
            jd += diff * 365.2422 / 360;
        }
        return jd;
    }

    /** Apparent geocentric longitude of the sun in degrees at Julian ephemeris day jde. */
    static double apparentLongitude(double jde) {
        // tau is Julian millennia from J2000.0, as the series need; t below is centuries, the unit
        // of the correction polynomials.
        double tau = (jde - 2451545.0) / 365250.0;
        double l = 0, power = 1;
        for (double[][] series : SERIES) {
            double sum = 0;
            for (double[] t : series) {
                sum += t[0] * Math.cos(t[1] + t[2] * tau);
            }
            l += sum * power;
            power *= tau;
        }
        // The series give the earth's heliocentric longitude in 1e-8 radians; adding 180 degrees
        // turns it into the sun's geocentric longitude.
        double sun = Math.toDegrees(l / 1e8) + 180;
        double t = tau * 10;
        // FK5 correction, nutation in longitude and aberration (arc seconds)
        double omega = Math.toRadians(125.04452 - 1934.136261 * t);
        double ls = Math.toRadians(280.4665 + 36000.7698 * t);
        double lm = Math.toRadians(218.3165 + 481267.8813 * t);
        double m = Math.toRadians(357.52911 + 35999.05029 * t);
        double nutation = -17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * ls) - 0.23 * Math.sin(2 * lm)
                + 0.21 * Math.sin(2 * omega);
        double aberration = -20.4898 * (1 + 0.016708 * Math.cos(m));
        // The corrections are in arc seconds, so dividing by 3600 turns them into degrees.
        sun += (-0.09033 + nutation + aberration) / 3600;
        // Brings the result into [0, 360), the range sunLongitudeTime compares against.
        return sun - 360 * Math.floor(sun / 360);
    }

    /** TT - UT in seconds (Espenak and Meeus polynomials, 1900-2150). */
    static double deltaT(double jd) {
        // Decimal year, counted from 2451544.5, the Julian date of 2000 January 1 at 0h.
        double y = 2000 + (jd - 2451544.5) / 365.2425;
        double t;
        if (y < 1920) {
            t = y - 1900;
            return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t;
        } else if (y < 1941) {
            t = y - 1920;
            return 21.20 + 0.84493 * t - 0.0761 * t * t + 0.0020936 * t * t * t;
        } else if (y < 1961) {
            t = y - 1950;
            return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
        } else if (y < 1986) {
            t = y - 1975;
            return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
        } else if (y < 2005) {
            t = y - 2000;
            return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t + 0.000651814 * t * t * t * t
                    + 0.00002373599 * t * t * t * t * t;
        } else if (y < 2050) {
            t = y - 2000;
            return 62.92 + 0.32217 * t + 0.005589 * t * t;
        }
        // From 2050 on, a long-term parabola in centuries from 1820, with a linear term that falls
        // to zero at 2150.
        t = (y - 1820) / 100;
        return -20 + 32 * t * t - 0.5628 * (2150 - y);
    }
}
