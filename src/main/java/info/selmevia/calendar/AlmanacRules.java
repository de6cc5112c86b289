package info.selmevia.calendar;

/**
 * Day rules of the almanac that go by the lunar date.
 */
public class AlmanacRules {
    /** The 13 Yeung Gung taboo days: 1/13, 2/11 ... 7/1, then 7/29, 8/27 ... 12/19. */
    public static boolean isYeungDay(int lunarMonth, int lunarDay) {
        return lunarDay == 15 - 2 * lunarMonth || lunarDay == 43 - 2 * lunarMonth;
    }
}
