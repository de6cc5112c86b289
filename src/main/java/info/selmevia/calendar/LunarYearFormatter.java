package info.selmevia.calendar;

/** The Japanese name line of a day: the year of the sixty cycle and the old month name, e.g. 甲辰年 睦月5日. */
public class LunarYearFormatter {

    public static String format(int day, int month0, int year) {
        GanzhiYear g = GanzhiProvider.getGanzhi(null, year);
        return g.stem + g.branch + "年 " + JapaneseCalendarHelper.formatMonthDay(month0 + 1, day);
    }
}
