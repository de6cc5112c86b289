package info.selmevia.calendar;

import java.util.Calendar;

/**
 * Nine-star reckoning: the solstices from which the day stars run (ascending from the 甲子 day
 * nearest the winter solstice, descending from the one nearest the summer solstice) and the stars of
 * the twelve double hours.
 */
public class NineStarCalculator {

    /** Stars (1-9) of the hours 子 .. 亥 of a day with the given branch, in the ascending or descending half-year. */
    public static int[] getHourList(String dayBranch, boolean ascending) {
        int group = GanzhiProvider.BRANCHES.indexOf(dayBranch) % 3;
        // 子午卯酉 days start the 子 hour at 1 (descending 9), 辰戌丑未 at 4 (6), 寅申巳亥 at 7 (3)
        int star = ascending ? 1 + 3 * group : 9 - 3 * group;
        int[] hours = new int[12];
        for (int i = 0; i < 12; i++) {
            hours[i] = star;
            star = ascending ? star % 9 + 1 : (star + 7) % 9 + 1;
        }
        return hours;
    }

    /** The summer solstice of the date's year and its day's cycle name. */
    public static JiaZiDateResult getJiaZiDate(Calendar date) {
        return solstice(new JiaZiDateResult(), date.get(Calendar.YEAR), 11);
    }

    /** The winter solstice of the year before the date's year and its day's cycle name. */
    public static JiaZiGapResult getJiaZiGap(Calendar date) {
        return solstice(new JiaZiGapResult(), date.get(Calendar.YEAR) - 1, 23);
    }

    private static <T extends JiaZiDateResult> T solstice(T result, int year, int term) {
        int jdn = SolarTermCalc.termDays(year)[term];
        int[] ymd = LunarConverter.fromJdn(jdn);
        result.date = Calendar.getInstance();
        result.date.clear();
        result.date.set(ymd[0], ymd[1] - 1, ymd[2]);
        result.ganZhi = GanzhiProvider.name(GanzhiProvider.dayIndex(jdn));
        return result;
    }
}
