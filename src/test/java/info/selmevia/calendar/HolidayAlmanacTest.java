/*
 * Checks the holiday, festival, sun-time and daily almanac lookups against fixed known days. It
 * runs under Robolectric so that loaders needing a Context get the test application. Most
 * assertions call static helpers directly. publicHolidaysOfTheChosenRegion changes the shared
 * public-holiday region between calls, so each answer depends on the last region set. The sunrise
 * test swaps the JVM default time zone and the configured coordinates and puts them back at its
 * end.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HolidayAlmanacTest {
    /**
     * The Robolectric application, passed to the loaders that read resources and to the
     * constellation text lookup.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Flattens holidays into "month/day=name;" entries. One contains call can then check a run of
     * consecutive holidays in order, and the same string serves as the failure message.
     */
    private static String names(ArrayList<Holiday> list) {
        StringBuilder sb = new StringBuilder();
        for (Holiday h : list) sb.append(h.month).append('/').append(h.day).append('=').append(h.name).append(';');
        return sb.toString();
    }

    @Test
    public void hongKongStatutoryHolidays() {
        // 2023: Lunar New Year on Sunday 22 January gives the fourth day, 25 January
        String y2023 = names(HolidayLoader.loadHolidays(context, new ArrayList<Holiday>(), 2023));
        assertTrue(y2023, y2023.contains("1/22=農曆年初一;1/23=農曆年初二;1/24=農曆年初三;1/25=農曆年初一補假;"));
        assertTrue(y2023, y2023.contains("4/5=清明節;") && y2023.contains("10/23=重陽節;"));
        // Easter Monday became statutory in 2024, Buddha's Birthday in 2022
        assertFalse(y2023.contains("復活節星期一"));
        assertTrue(names(HolidayLoader.loadHolidays(context, new ArrayList<Holiday>(), 2024)).contains("4/1=復活節星期一;"));
    }

    @Test
    public void publicHolidaysOfTheChosenRegion() {
        // The region id lives in shared settings, so each getHolidayInfo below answers for the id
        // set last. getHolidayInfo takes day, zero-based month and year: (7, 3, 2023) is 7 April
        // and (12, 8, 2022) is 12 September.
        AppSettings.setPublicHolidayId(1);
        // Good Friday 2023: a general holiday in Hong Kong, not yet a statutory one
        assertEquals("#耶穌受難節", AppUtils.getHolidayInfo(7, 3, 2023).name);
        assertTrue(AppUtils.isSpecialDay(7, 3, 2023));
        assertEquals("中秋節翌日補假", AppUtils.getHolidayInfo(12, 8, 2022).name);
        AppSettings.setPublicHolidayId(2);
        // Taiwan: Mid-Autumn on Saturday 10 September 2022 is also taken on Friday the 9th
        assertEquals("中秋節補假", AppUtils.getHolidayInfo(9, 8, 2022).name);
        assertEquals("兒童節", AppUtils.getHolidayInfo(3, 3, 2025).name);
        // With region id 0 the lookup returns null, even for 9 September 2022, which region 2
        // lists as a holiday.
        AppSettings.setPublicHolidayId(0);
        assertEquals(null, AppUtils.getHolidayInfo(9, 8, 2022));
    }

    @Test
    public void festivalOfADay() {
        // getFestivalInfo uses the same day, zero-based month, year order, so (17, 8, 2024) is 17
        // September 2024 and the next day has no festival.
        assertEquals("中秋節", AppUtils.getFestivalInfo(17, 8, 2024).name);
        assertEquals(null, AppUtils.getFestivalInfo(18, 8, 2024));
    }

    @Test
    public void sunriseAndSunsetInHongKong() {
        // The default zone is saved first because the sun times are read back as local hour and
        // minute in whatever zone is the default.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        // The coordinates are strings. Clearing the latitude later makes getSunriseTimes return
        // null.
        AppConfig.latitude = "22.302";
        AppConfig.longitude = "114.174";
        // HolidayLoader.date takes a one-based month, so this is 21 June 2024.
        Calendar day = HolidayLoader.date(2024, 6, 21);
        // Hong Kong Observatory: 05:39 and 19:11
        Calendar rise = AppUtils.getSunriseTimes(context, "", day).time;
        Calendar set = AppUtils.getSunsetTimes(context, "", day).time;
        // Times are compared as minutes after midnight with a delta of 3. For sunrise, 5 * 60 + 39
        // = 339, so 336 to 342 passes.
        assertEquals(5 * 60 + 39, rise.get(Calendar.HOUR_OF_DAY) * 60 + rise.get(Calendar.MINUTE), 3);
        assertEquals(19 * 60 + 11, set.get(Calendar.HOUR_OF_DAY) * 60 + set.get(Calendar.MINUTE), 3);
        AppConfig.latitude = "";
        assertEquals(null, AppUtils.getSunriseTimes(context, "", day));
        TimeZone.setDefault(zone);
    }

    @Test
    public void almanacOfADay() {
        // 29 May 1986, one-based month. The loader keeps the four pillars and the lunar mansion as
        // fields beside the returned DayInfo.
        Calendar day = HolidayLoader.date(1986, 5, 29);
        DayInfoLoader loader = new DayInfoLoader();
        DayInfo info = loader.getDayInfo(day);
        assertEquals("丙寅癸巳癸酉壬子", loader.ganZhiDay);
        assertEquals("斗", loader.starMansion);
        assertEquals("兔", info.conflictAnimal);
        assertEquals("福: 正西  喜: 東南  財: 正南  陽貴: 東南  陰貴: 正東",
                DayDetailFormatter.format(info.directions, "福: ", "喜: ", "財: ", "陽貴: ", "陰貴: "));
        // formatHour joins the good hours with single spaces, each with the given suffix.
        assertEquals("子時 寅時 卯時 午時 未時 酉時", info.formatHour("時"));
        assertEquals("雙子座", ConstellationTextProvider.getConstellationText(day, context));
        // the day before the spring equinox (20 March 2024) is a four-split day
        assertTrue(new DayInfoLoader().getDayInfo(HolidayLoader.date(2024, 3, 19)).fourSplit);
        assertTrue(AlmanacRules.isYeungDay(7, 29) && !AlmanacRules.isYeungDay(7, 28));
        assertEquals("民國113年", AppUtils.getTaiwanYearName(2024, context));
        // After the qualifiers change, the application is fetched again so its resources give the
        // simplified-Chinese sign name.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("双子座", ConstellationTextProvider.getConstellationText(day, RuntimeEnvironment.getApplication()));
    }
}
