package info.selmevia.calendar;

import android.content.Context;

/** The sixty-year cycle (stems and branches) of years, months and days. */
public class GanzhiProvider {
    static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    static final String ANIMALS = "鼠牛虎兔龍蛇馬羊猴雞狗豬";

    /** The stem, branch and animal of a year (a lunar year, or a Gregorian year where callers count so). */
    public static GanzhiYear getGanzhi(Context context, int year) {
        int i = mod(year - 4, 60);
        GanzhiYear g = new GanzhiYear();
        g.stem = String.valueOf(STEMS.charAt(i % 10));
        g.branch = String.valueOf(BRANCHES.charAt(i % 12));
        g.animal = String.valueOf(ANIMALS.charAt(i % 12));
        return g;
    }

    /** Stem and branch of position i (0 = 甲子) of the cycle. */
    static String name(int i) {
        return "" + STEMS.charAt(i % 10) + BRANCHES.charAt(i % 12);
    }

    /** Cycle position of a year reckoned from the Beginning of Spring (立春), for the day jdn. */
    static int yearIndex(int jdn) {
        int year = LunarConverter.fromJdn(jdn)[0];
        if (jdn < SolarTermCalc.termDays(year)[2]) {
            year--;
        }
        return mod(year - 4, 60);
    }

    /** Cycle position of the solar month (from one sectional term to the next) holding day jdn. */
    static int monthIndex(int jdn) {
        int year = LunarConverter.fromJdn(jdn)[0];
        int[] terms = SolarTermCalc.termDays(year);
        // k: the last sectional term (even index, 小寒 = 0 opens the 丑 month) on or before jdn
        int k = 22;
        while (k >= 0 && terms[k] > jdn) {
            k -= 2;
        }
        int branch = k < 0 ? 0 : (k / 2 + 1) % 12;
        // the 寅 month stem follows the year stem: 甲/己 years start with 丙寅
        int stem = (yearIndex(jdn) % 5 * 2 + 2 + mod(branch - 2, 12)) % 10;
        return mod(6 * stem - 5 * branch, 60);
    }

    /** Cycle position of the day jdn (2000-01-01 is 戊午). */
    static int dayIndex(int jdn) {
        return mod(jdn + 49, 60);
    }

    static int mod(int a, int n) {
        return (a % n + n) % n;
    }
}
