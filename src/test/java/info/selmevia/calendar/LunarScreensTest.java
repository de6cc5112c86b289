/*
 * Drives the lunar tool activities under Robolectric with Hong Kong Chinese resources. Each
 * activity is built from an Intent with the extras its callers send, and the test reads the
 * rendered TextViews, dialogs and started intents. The @Before step starts the service and
 * broadcasts a locale change before each test. The click and dialog helpers idle the main looper
 * after every tap so posted updates are applied. Expectations that depend on today use YEAR and
 * GANZHI, so they hold in any year the suite runs.
 */
package info.selmevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rili.kankan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The lunar tool screens, as a Hong Kong (Chinese-mode) user opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK")
public class LunarScreensTest {
    /**
     * Counting from year 4, a 甲子 year, gives the stem and branch indices. For 2024, (2024 - 4) %
     * 10 = 0 gives 甲 and 2020 % 12 = 4 gives 辰, so GANZHI is 甲辰.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /** Stem and branch of a Western year's sexagenary name. */
    private static final String GANZHI = "甲乙丙丁戊己庚辛壬癸".charAt((YEAR - 4) % 10) + ""
            + "子丑寅卯辰巳午未申酉戌亥".charAt((YEAR - 4) % 12);

    /** The test's language, as after the user changed it: the system tells the running service. */
    @Before
    public void languageChanged() {
        TestApp.startService();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The broadcast is queued on the main looper. Idling delivers it before the test body
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Intent intent, Class<T> c) {
        // setClass points the caller's intent at the activity under test. setup() runs create,
        // start, postCreate, resume and visible, so views are laid out when it returns.
        return Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** The almanac as MainMergeLayout / YearActivity open it: day, 1-based month, year. */
    private static LunarDateCheckActivity almanac(int day, int month, int year, boolean pick) {
        // The extras are day, month and year, with a one-based month unlike java.util.Calendar.
        // pick adds the flag that opens the screen in pick mode.
        Intent i = new Intent().putExtra("day", day).putExtra("month", month).putExtra("year", year);
        return start(pick ? i.putExtra("pick", true) : i, LunarDateCheckActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread, so the next assertion sees the
        // updated text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogOf(Activity a, int id) {
        click(a, id);
        // The latest AlertDialog is the one this click opened, so use this only for views that
        // open a dialog. The date and time picker dialogs are AlertDialog subclasses and come back
        // the same way.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int children(AlertDialog d) {
        // Counts the views placed in a chart dialog's container, which the tests compare with the
        // number of items drawn.
        return ((ViewGroup) d.findViewById(R.id.holderConstraintLayout)).getChildCount();
    }

    // Job 1: main menu action_lunar_date_check (no extras): today's almanac, its dialogs, date and time taps
    @Test
    public void dayAlmanacOfToday() {
        LunarDateCheckActivity a = start(new Intent(), LunarDateCheckActivity.class);
        Calendar now = Calendar.getInstance();
        // The date label is year 年 month 月 day 日 with no zero padding. The month is read with +1
        // from Calendar.
        assertEquals(YEAR + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DATE) + "日", text(a, R.id.tvDateWest));
        // The patterns fit any day: a two-character year pillar, the animal in brackets, the lunar
        // day, then an optional festival.
        assertTrue(text(a, R.id.tvLunarDate), text(a, R.id.tvLunarDate).matches("..年 \\(.\\) .+日 .*"));
        assertTrue(text(a, R.id.tvEightzi).matches("..年  ..月  ..日"));
        for (int id : new int[]{R.id.tvNineStarYearNature, R.id.tvNineStarMonthNature, R.id.tvNineStarDayNature}) {
            assertTrue(text(a, id).matches("[一二三四五六七八九][白黑碧綠黃赤紫]"));
        }
        assertTrue(text(a, R.id.tvGoodHour).matches("(.時 ?)+"));
        assertTrue(text(a, R.id.tvConstellation).endsWith("宿 ") && text(a, R.id.tvConstellation12).endsWith("座"));

        AlertDialog d = dialogOf(a, R.id.tvConstellation);
        assertEquals("Constellations", shadowOf(d).getTitle());
        // Two fixed views, 28 mansions and 12 branches make 42 children.
        assertEquals(2 + 28 + 12, children(d)); // centre, sample, mansion ring, branch ring
        assertEquals(2 + 3 * 12, children(dialogOf(a, R.id.tvConstellation12))); // signs, sunrise icons, dates
        d = dialogOf(a, R.id.nineStarHourLayout);
        assertEquals("時家九星", shadowOf(d).getTitle());
        assertEquals(12, ((ListView) d.findViewById(R.id.lvNinestarhour)).getAdapter().getCount());

        DatePickerDialog date = (DatePickerDialog) dialogOf(a, R.id.tvDateWest);
        // updateDate takes a zero-based month, given here by the Calendar constant. OK applies it
        // and refreshes every field, here to lunar New Year's Day 2024.
        date.updateDate(2024, Calendar.FEBRUARY, 10);
        ok(date);
        assertEquals("甲辰年 (龍) 正月初一日  (春節)", text(a, R.id.tvLunarDate));
        TimePickerDialog time = (TimePickerDialog) dialogOf(a, R.id.tvTimeWest);
        time.updateTime(21, 5);
        ok(time);
        assertTrue(text(a, R.id.tvTimeWest).endsWith(":05"));
        // The time dialog leaves the picked day in place; only the time label changes.
        assertEquals("2024年2月10日", text(a, R.id.tvDateWest));
    }

    // Job 2 and its rule: pick mode returns the shown day as yyyyMMdd; cancel returns none
    @Test
    public void pickModeReturnsTheShownDate() {
        // Opens on 31 January in pick mode. The + button moves to 1 February, and save returns
        // that day as yyyyMMdd, so the result crosses the month end.
        LunarDateCheckActivity a = almanac(31, 1, 2024, true);
        assertEquals("Choose a day", a.getTitle().toString());
        click(a, R.id.ivAddStartDate);
        shadowOf(a).clickMenuItem(R.id.action_save);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("20240201", shadowOf(a).getResultIntent().getStringExtra("date"));

        a = almanac(31, 1, 2024, true);
        // Cancel finishes with RESULT_CANCELED.
        shadowOf(a).clickMenuItem(R.id.action_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    // Rule: the -1/+1 day buttons cross month and year ends; the day pillar steps on through the sixty cycle,
    // and the year star changes at the year pillar (spring), not on 1 January
    @Test
    public void dayStepsAcrossMonthAndYearEnds() {
        // The app's own sixty-name array gives the expected next pillar. The entry after 癸亥 is
        // found through % 60, which wraps to the start of the cycle.
        List<String> cycle = Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.sixtyGapZiArray));
        LunarDateCheckActivity a = almanac(31, 12, 2023, false);
        assertEquals("癸卯年  甲子月  癸亥日", text(a, R.id.tvEightzi));
        click(a, R.id.ivAddStartDate);
        assertEquals("2024年1月1日", text(a, R.id.tvDateWest));
        assertEquals("癸卯年 (兔) 冬月二十日  (元旦)", text(a, R.id.tvLunarDate));
        // substring(10) skips "癸卯年  甲子月  ", three characters and two spaces twice, leaving the day
        // pillar with its 日.
        assertEquals(cycle.get((cycle.indexOf("癸亥") + 1) % 60) + "日", text(a, R.id.tvEightzi).substring(10));
        // 1 January 2024 is still in the 癸卯 year before the Beginning of Spring, so the year star
        // is 四綠. By 29 February it is 三碧.
        assertEquals("四綠", text(a, R.id.tvNineStarYearNature));

        a = almanac(1, 3, 2024, false);
        // From 1 March, −1 lands on 29 February because 2024 is a leap year.
        click(a, R.id.ivSubtractStartDate);
        assertEquals("2024年2月29日", text(a, R.id.tvDateWest));
        assertEquals("甲辰年 (龍) 正月二十日 ", text(a, R.id.tvLunarDate));
        assertEquals("三碧", text(a, R.id.tvNineStarYearNature));
    }

    // Rule: a Japanese user gets the Japanese style of the almanac (era date, rokuyo) with the nine-star rows
    @Test
    @Config(qualifiers = "ja")
    public void japaneseAlmanacStyle() {
        LunarDateCheckActivity a = almanac(16, 12, 2026, false);
        // 2026 shows as Reiwa year 8, and the rokuyo label sits in its own view.
        assertEquals("令和8年12月16日", text(a, R.id.tvJapCal));
        assertEquals("赤口", text(a, R.id.tvSixYuk));
        assertEquals("1 White", text(a, R.id.tvNineStarYearNature));
        // In the Japanese style the good-hour row is hidden while the nine-star rows stay.
        assertEquals(View.GONE, a.findViewById(R.id.tvGoodHour).getVisibility());
    }

    // Job 3: nine-star year grid (MiniYearView sends "year"), the Chinese-mode tables, the year spinner
    @Test
    public void nineStarYearGrid() {
        Lunar9SqYearActivity a = start(new Intent().putExtra("year", 2024), Lunar9SqYearActivity.class);
        // The year extra is accepted, so the screen does not finish itself.
        assertFalse(a.isFinishing());
        assertEquals("2024年 Good and bad directions", a.getTitle().toString());
        assertEquals("Three Jade", star(a, R.id.sq5));
        assertEquals("Two Black", star(a, R.id.sq1)); // south-east
        assertTrue(text(a, R.id.tvTable).startsWith("Three Killings : 東南 正南 西南\nTai Sui : Southeast"));
        assertEquals("五黃", ((TextView) a.findViewById(R.id.sqm1).findViewById(R.id.tvMonthCenterPunNum)).getText().toString());
        String clashes = text(a, R.id.tvTable3);
        // Ages are counted to the chosen year, 2024 − 2012 = 12. The list holds years sharing the
        // year's branch (2012, 1928) and years of the clashing branch (2018, 1922), in 12-year
        // steps.
        assertTrue(clashes, clashes.contains("2012年 12 yrs old") && clashes.contains("1928年 96 yrs old")
                && clashes.contains("2018年 6 yrs old") && clashes.contains("1922年 102 yrs old"));

        ((Spinner) a.getSupportActionBar().getCustomView()).setSelection(11);
        // Selecting position 11 reaches the spinner's listener only when the looper runs. That
        // listener retitles the screen and redraws the grid for 2025.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2025年 Good and bad directions", a.getTitle().toString());
        assertEquals("Two Black", star(a, R.id.sq5));
        a = start(new Intent().putExtra("year", 2032), Lunar9SqYearActivity.class);
        // The spinner for 2032 holds 21 years.
        assertEquals(21, ((Spinner) a.getSupportActionBar().getCustomView()).getCount());
    }

    private static String star(Activity a, int cell) {
        // Every grid cell holds its own tvStarName, so the cell is found first and the name inside
        // it.
        return ((TextView) a.findViewById(cell).findViewById(R.id.tvStarName)).getText().toString();
    }

    // Job 4: the 12-sign chart, opened from the almanac's sign "more" icon with the day's sign as "selection"
    @Test
    public void twelveSignChart() {
        LunarDateCheckActivity day = almanac(5, 1, 2024, false);
        click(day, R.id.ivConstellation12More);
        // The click's intent is captured and replayed into a new activity, so the chart gets
        // exactly the extras the almanac sends.
        Intent sent = shadowOf(day).getNextStartedActivity();
        // 5 January 2024 falls under Capricorn, which is sent as the selection.
        assertEquals("摩羯座", sent.getStringExtra("selection"));
        Star28ShowActivity a = start(sent, Star28ShowActivity.class);
        assertEquals("Constellations", a.getTitle().toString());
        ViewGroup chart = (ViewGroup) a.findViewById(R.id.holderConstraintLayout);
        assertEquals(2 + 3 * 12, chart.getChildCount());
        int marked = 0, suns = 0;
        for (int i = 0; i < chart.getChildCount(); i++) {
            View v = chart.getChildAt(i);
            // Only the selected sign's label has a background. A visible non-text view other than
            // ivCenter counts as a sun icon, and only one may show.
            if (v instanceof TextView && v.getBackground() != null) {
                assertEquals("摩羯", ((TextView) v).getText().toString());
                marked++;
            } else if (!(v instanceof TextView) && v.getVisibility() == View.VISIBLE && v.getId() != R.id.ivCenter) {
                suns++;
            }
        }
        assertEquals(1, marked);
        assertEquals(1, suns);
    }

    // Job 5: main menu action_year_system_check: this year in the other year systems, and the table of years
    @Test
    public void yearSystemConvertor() throws Exception {
        YearSystemConvertorActivity a = start(new Intent(), YearSystemConvertorActivity.class);
        // The converter fills its data on checkThread. Joining it, for at most 30 s, and then
        // idling lets the posted UI update land before the asserts.
        a.checkThread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Western : " + YEAR, text(a, R.id.tvWestern));
        assertTrue(text(a, R.id.tvGanZhi).startsWith("Sexagenary : " + GANZHI + "年"));
        // The table covers 1868 to 2100 inclusive, 233 rows, and a year's row index is year −
        // 1868.
        assertEquals(2100 - 1868 + 1, a.listView.getAdapter().getCount());
        YearSystemConvertorActivity.ConvertorItem y1875 = a.convertorAdapter.getItem(1875 - 1868);
        // Row 7 is 1875. The text joins the sexagenary name, Qing reign year and Japanese era year
        // of that row.
        assertEquals("乙亥年 (豬) 光緒元年 明治8年", y1875.ganZhi + " " + y1875.ching + " " + y1875.japan);
        assertEquals("宣統3年", a.convertorAdapter.getItem(1911 - 1868).ching);
        assertEquals("平成元年", a.convertorAdapter.getItem(1989 - 1868).japan);
    }

    // Job 6: main menu action_statutory_holiday_hk: this and next year's holidays, none over 60 days past
    @Test
    public void hkStatutoryHolidays() {
        StatutoryHolidayHkActivity a = start(new Intent(), StatutoryHolidayHkActivity.class);
        assertFalse(a.holidays.isEmpty());
        Calendar limit = Calendar.getInstance();
        // The limit is 61 days back, so a holiday exactly 60 days past still lies after it.
        limit.add(Calendar.DATE, -61);
        for (Holiday h : a.holidays) {
            // makeCalendar takes day, zero-based month and year, hence month − 1 on the one-based
            // holiday month.
            assertTrue(h.year >= YEAR && AppUtils.makeCalendar(h.day, h.month - 1, h.year).after(limit));
        }
        ListView list = (ListView) a.findViewById(R.id.lvHoliday);
        assertEquals(a.holidays.size() + 2, list.getAdapter().getCount()); // with header and footer
        Holiday first = a.holidays.get(0);
        // Position 0 is the header, so position 1 is the first holiday. Its date text starts with
        // month/day and a space.
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tvHolidayDate)).getText().toString().startsWith(first.month + "/" + first.day + " "));
        assertEquals(first.name, ((TextView) row.findViewById(R.id.tvHolidayName)).getText().toString());
    }

    // Job 7: the developer dump: a line per year, per first of a month (date - lunar date * pillars), per 1 June
    @Test
    public void lunarDump() {
        ShadowLog.clear();
        start(new Intent(), LunarCheckActivity.class);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("calendar");
        // Each of 41 years logs one year line, twelve month lines and one 1 June line: 41 + 492 +
        // 41 = 574.
        assertEquals(41 + 41 * 12 + 41, logs.size());
        assertEquals("2060366", logs.get(0).msg);
        String jan2060 = logs.get(1).msg;
        assertTrue(jan2060, jan2060.startsWith("1/1/2060 - 己卯年冬月") && jan2060.endsWith(" * 己卯年丙子月癸酉日"));
    }

    // Job 8: main menu action_taisai: this year's and the next eleven years' Tai Sui animals
    @Test
    public void taisai() {
        TaisaiActivity a = start(new Intent(), TaisaiActivity.class);
        ListView list = (ListView) a.findViewById(R.id.lvTaisai);
        // Twelve rows, one per year from the current one, so row 0 starts with YEAR and its GANZHI
        // name.
        assertEquals(12, list.getAdapter().getCount());
        String first = (String) list.getAdapter().getItem(0);
        assertTrue(first, first.startsWith(YEAR + " " + GANZHI + "年\nBorn in the year of the "));
        assertTrue(first, first.contains("is in Tai Sui's year\n") && first.endsWith("clashes with Tai Sui"));
    }
}
