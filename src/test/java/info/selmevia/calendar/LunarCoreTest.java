/*
 * Checks the calendar arithmetic: lunar dates, leap months, solar terms, the sexagenary cycle,
 * Japanese era dates and nine-star hour sequences. It uses plain JUnit, since none of these calls
 * takes a Context. The helpers build a LunarDate from a one-based Gregorian date and render a
 * SolarTerm as its name with month and day in the default time zone.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class LunarCoreTest {

    /**
     * month1 is one-based, so lunar(2024, 2, 10) is 10 February. HolidayLoader.date builds the
     * Calendar that LunarDate converts.
     */
    private static LunarDate lunar(int year, int month1, int day) {
        return new LunarDate(HolidayLoader.date(year, month1, day));
    }

    private static String date(SolarTerm term) {
        Calendar c = Calendar.getInstance();
        c.setTime(term.date);
        // Calendar.MONTH is zero-based, so 1 is added: a term on 4 February prints as "立春 2/4".
        return term.name + " " + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE);
    }

    @Test
    public void chineseNewYearAndItsEve() {
        assertEquals("甲辰年正月初一", lunar(2024, 2, 10).getLunarDateText());
        assertEquals("癸卯年臘月三十", lunar(2024, 2, 9).getLunarDateText());
        assertEquals("乙巳年正月初一", lunar(2025, 1, 29).getLunarDateText());
        // New Year's Eve is the year's last day, here the 29th
        assertEquals("甲辰年臘月廿九", lunar(2025, 1, 28).getLunarDateText());
        // getFestival, like getGanZhi and getSolarTerm, takes a zero-based month. (2025, 0, 28) is
        // therefore the same day as lunar(2025, 1, 28).
        assertEquals("除夕", lunar(2025, 1, 28).getFestival(2025, 0, 28));
        // 1 January 1900 still falls in the twelfth lunar month of the 己亥 year before it.
        assertEquals("己亥年臘月初一", lunar(1900, 1, 1).getLunarDateText());
    }

    @Test
    public void leapMonths() {
        // getLeapMonth gives the month the leap month repeats, or 0 when the year has none.
        assertEquals(2, LunarDate.getLeapMonth(2023));
        // In 2023 the second month has thirty days, so the day after its 三十 opens the leap second
        // month.
        assertEquals("二月三十", lunar(2023, 3, 21).getLunarDateString());
        assertEquals("閏二月初一", lunar(2023, 3, 22).getLunarDateString());
        assertEquals(4, LunarDate.getLeapMonth(2020));
        assertEquals(11, LunarDate.getLeapMonth(2033));
        assertEquals(0, LunarDate.getLeapMonth(2024));
        // a lunar year with a leap month holds two Beginnings of Spring, 2024 none
        assertTrue(SpringYearRules.hasDoubleSpring(2023));
        assertTrue(SpringYearRules.isBlindSpringYear(2024));
    }

    @Test
    public void solarTerms() {
        // getTerms returns a month's terms in date order: index 0 is the first and index 1 the
        // second, which in December is the winter solstice.
        assertEquals("立春 2/4", date(SolarTermCalc.getTerms(2024, 2)[0]));
        assertEquals("清明 4/4", date(SolarTermCalc.getTerms(2024, 4)[0]));
        assertEquals("冬至 12/21", date(SolarTermCalc.getTerms(2024, 12)[1]));
        assertEquals("冬至", lunar(2023, 12, 22).getSolarTerm(11, 22));
    }

    @Test
    public void sexagenaryCycle() {
        // 1 January 2000 lies before that year's Beginning of Spring, so the year pillar is still
        // 己卯 and the month pillar still 丙子.
        assertEquals("己卯年丙子月戊午日", lunar(2000, 1, 1).getGanZhi(2000, 0, 1));
        // the year pillar turns at the Beginning of Spring, the month on each sectional term
        assertEquals("甲辰年丙寅月戊戌日", lunar(2024, 2, 4).getGanZhi(2024, 1, 4));
        GanzhiYear year = GanzhiProvider.getGanzhi(null, 2024);
        assertEquals("甲辰龍", year.stem + year.branch + year.animal);
        // lookup returns the clashing branch with its animal: 辰 clashes with 戌, the dog.
        assertArrayEquals(new String[] {"戌", "狗"}, ClashTable.lookup("辰"));
    }

    @Test
    public void japaneseEraChange() {
        // formatDate takes a zero-based month, so (2019, 3, 30) is 30 April. An era's first year
        // prints as 元年.
        assertEquals("平成31年4月30日", JapaneseCalendarHelper.formatDate(2019, 3, 30));
        assertEquals("令和元年5月1日", JapaneseCalendarHelper.formatDate(2019, 4, 1));
        assertEquals("昭和64年1月7日", JapaneseCalendarHelper.formatDate(1989, 0, 7));
        assertEquals("平成元年1月8日", JapaneseCalendarHelper.formatDate(1989, 0, 8));
    }

    @Test
    public void nineStarHours() {
        // ascending half-year: a 子 day starts its 子 hour at star 1; descending: a 寅 day at 3
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 3}, NineStarCalculator.getHourList("子", true));
        // A descending sequence counts down from its start star and wraps from 1 to 9: 3, 2, 1, 9
        // and so on, twelve values for the twelve hours.
        assertArrayEquals(new int[] {3, 2, 1, 9, 8, 7, 6, 5, 4, 3, 2, 1}, NineStarCalculator.getHourList("寅", false));
        JiaZiDateResult summer = NineStarCalculator.getJiaZiDate(HolidayLoader.date(2024, 5, 1));
        // For 1 May 2024 the returned date is 21 June. The month is read with +1 because
        // Calendar.MONTH is zero-based.
        assertEquals(6, summer.date.get(Calendar.MONTH) + 1);
        assertEquals(21, summer.date.get(Calendar.DATE));
    }
}
