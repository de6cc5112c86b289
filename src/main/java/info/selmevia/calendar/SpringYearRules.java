package info.selmevia.calendar;

/**
 * Spring years: how many Beginnings of Spring (立春) fall within the lunar year that starts in a
 * Gregorian year - none (blind year), one, or two (double spring).
 */
public class SpringYearRules {

    private static int springCount(int year) {
        int start = LunarConverter.newYear(year), end = LunarConverter.newYear(year + 1), n = 0;
        for (int y = year; y <= year + 1; y++) {
            int spring = SolarTermCalc.termDays(y)[2];
            if (spring >= start && spring < end) {
                n++;
            }
        }
        return n;
    }

    public static boolean isBlindSpringYear(int year) {
        return springCount(year) == 0;
    }

    public static boolean isSingleSpringYear(int year) {
        return springCount(year) == 1;
    }

    public static boolean hasDoubleSpring(int year) {
        return springCount(year) == 2;
    }
}
