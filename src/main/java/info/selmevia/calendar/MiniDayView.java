/*
 * Draws one day of a small calendar view: setDate stores the day, builds a Calendar at midnight of
 * that date, inflates the layout and calls updateViews, which fills the day number, weekday, month
 * and a secondary line. That secondary line is a lunar date, a festival or solar term label, a
 * ganzhi label or a holiday name, chosen by flags read from AppSettings. Lunar results go into a
 * static Hashtable shared by every instance. An instance clears that table whenever it renders a
 * year different from its last one. Text colours then follow the weekday and the holiday state.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.Calendar;
import java.util.Hashtable;

public class MiniDayView extends LinearLayout {
    /**
     * Shared by all instances. Keys are "year/month/day" with a 1-based month, e.g. year 2024,
     * zero-based month 0, day 5 gives "2024/1/5". getLunarInfo writes the same keys with a "g"
     * in front, so each caller gets only its own entries.
     */
    private static Hashtable<String, DayInfo> cache = new Hashtable<String, DayInfo>();
    private LayoutInflater inflater;
    private Context context;
    private View rootView;
    /**
     * day and year are kept as given; month is 1-based, because setDate subtracts one before
     * handing it to Calendar.
     */
    private int day = 0;
    private int month = 0;
    private int year = 0;
    /**
     * Year of this instance's previous updateViews. It starts at 0, so the first render in lunar
     * or Chinese mode always reloads the year and clears the shared cache.
     */
    private int lastYear = 0;
    private TextView weekdayText;
    private TextView monthText;
    private TextView lunarText;
    private TextView dayText;
    /**
     * Midnight of the shown date. It is used for the Saturday/Sunday test and for every formatted
     * month and weekday text.
     */
    private Calendar calendar;

    public MiniDayView(Context context) {
        super(context);
    }

    public MiniDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before the view shows anything, since it creates the child views that updateViews
     * writes to. The month is 1-based, so setDate(ctx, 5, 3, 2024) shows 5 March 2024.
     */
    public final void setDate(Context v, int day, int month, int year) {
        this.context = v;
        calendar = Calendar.getInstance();
        this.day = day;
        this.month = month;
        this.year = year;

        calendar.set(Calendar.YEAR, this.year);
        // Calendar months are zero-based, so month 3 becomes 2 (March).
        calendar.set(Calendar.MONTH, this.month - 1);
        calendar.set(Calendar.DATE, this.day);
        // Zeroing the time fields puts the instant at the very start of the day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Calendar nowCalendar = Calendar.getInstance();

        nowCalendar.set(Calendar.HOUR_OF_DAY, 0);
        nowCalendar.set(Calendar.MINUTE, 0);
        nowCalendar.set(Calendar.SECOND, 0);

        int nowDay = nowCalendar.get(Calendar.DATE);
        int nowMonth = nowCalendar.get(Calendar.MONTH);
        int nowYear = nowCalendar.get(Calendar.YEAR);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.dayview_mini, null);
        addView(rootView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        weekdayText = (TextView)rootView.findViewById(R.id.tvWeekday);
        monthText = (TextView)rootView.findViewById(R.id.tvMonth);
        lunarText = (TextView) rootView.findViewById(R.id.tvLunar);
        dayText = (TextView)rootView.findViewById(R.id.tvDay);

        updateViews();
    }

    /**
     * Picks the secondary text; month is zero-based here. lunarDayMode wins over chineseMode: it
     * shows the festival/solar-term label, or the lunar date when that label is empty. chineseMode
     * shows the ganzhi label only when showLunarText is set. An exception is printed and whatever
     * text was reached is returned, "" when none.
     */
    private static String getDayLabel(int day, int month, int year) {
        String lunarText = "";
        try {
            if (AppSettings.lunarDayMode) {
                DayInfo dinfo = getDayInfo(year, month, day);
                lunarText = dinfo.label;
                if (lunarText.equals("")) {
                    lunarText = dinfo.lunarDate;
                }
            } else if (AppSettings.chineseMode){
                if (AppSettings.showLunarText) {
                    DayInfo lunarInfo = getLunarInfo(year, month, day);
                    lunarText = lunarInfo.label;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return lunarText;
    }

    /**
     * Returns the cached entry when there is one. Otherwise it computes the entry from LunarDate
     * and caches it, even the blank result of a failure, so a failing date is not retried until
     * the cache is cleared. Key example: y=2024, m=2, d=5 gives "2024/3/5".
     */
    private static DayInfo getDayInfo(int y, int m, int d) {
        String key = y + "/" + (m+1) + "/" + d;
        if (cache != null && cache.containsKey(key)) {
            return cache.get(key);
        }

        // Only the date fields are set, so the time of day stays the current one.
        Calendar gdc = Calendar.getInstance();
        gdc.set(Calendar.YEAR, y);
        gdc.set(Calendar.MONTH, m);
        gdc.set(Calendar.DATE, d);
        DayInfo info = null;
        try {
            LunarDate lc = new LunarDate(gdc);
            String lunarString = lc.getLunarDateString();
            String festivalString = lc.getFestival(y, m, d);
            String solarTerm = lc.getSolarTerm(m, d);
            info = new DayInfo();
            info.lunarDate = lunarString;

            // Neither text gives "", and one alone gives that one. When both exist, the result is
            // the festival alone if the solar term text already contains it, else "festival /
            // term"; festival F with term T gives "F / T".
            if (solarTerm.equals("") && festivalString.equals("")) {
                info.label = "";
            } else if (!solarTerm.equals("") && festivalString.equals("")) {
                info.label = solarTerm;
            } else if (solarTerm.equals("") && !festivalString.equals("")) {
                info.label = festivalString;
            } else if (solarTerm.contains(festivalString)) {
                info.label = festivalString;
            } else {
                info.label = festivalString + " / " + solarTerm;
            }
        } catch (Exception e) {
            e.printStackTrace();
            info = new DayInfo();
            info.lunarDate = "";
            info.label = "";
        }
        cache.put(key, info);
        return info;
    }

    /**
     * Same map as getDayInfo (keys with a "g" in front), but the label is the ganzhi text and
     * lunarDate is the lunar month and day.
     */
    private static DayInfo getLunarInfo(int y, int m, int d) {
        // For y=2024, m=2, d=5 the key is "g2024/3/5", which can never equal a getDayInfo key.
        String key = "g" + y + "/" + (m+1) + "/" + d;
        if (cache != null && cache.containsKey(key)) {
            return cache.get(key);
        }

        Calendar gdc = Calendar.getInstance();
        gdc.set(Calendar.YEAR, y);
        gdc.set(Calendar.MONTH, m);
        gdc.set(Calendar.DATE, d);
        DayInfo info = null;
        try {
            LunarDate lc = new LunarDate(gdc);
            String lunarMonthDayString = lc.getLunarDateString();
            String ganZhiString = lc.getGanZhi(y,m, d);
            info = new DayInfo();
            info.lunarDate = lunarMonthDayString;

            info.label = ganZhiString;

        } catch (Exception e) {
            // As in getDayInfo, the blank result of a failure is cached too.
            e.printStackTrace();
            info = new DayInfo();
            info.lunarDate = "";
            info.label = "";
        }
        cache.put(key, info);
        return info;
    }

    /**
     * Fills every child view from day, month, year and the AppSettings flags, then sets the
     * colours. It reads calendar and the TextViews created by setDate, and it records lastYear for
     * the next call.
     */
    private void updateViews() {
        dayText.setText(String.valueOf(day));
        // The day number is bold in month-day and Chinese modes; only the style changes, the
        // typeface family stays.
        if (AppSettings.monthDayMode || AppSettings.chineseMode) {
            dayText.setTypeface(dayText.getTypeface(), Typeface.BOLD);
        } else {
            dayText.setTypeface(dayText.getTypeface(), Typeface.NORMAL);
        }
        String lunarDayString = "";

        // Plain mode, with neither monthDayMode nor chineseMode set.
        if (!AppSettings.monthDayMode && !AppSettings.chineseMode) {
            if (AppSettings.showLunarDay) {
                // getLunarDayName is passed the zero-based month, e.g. 3 becomes 2.
                int currMonth = this.month-1;
                int showDay = day;
                lunarDayString = LunarDate.getLunarDayName(currMonth, showDay);
                monthText.setText(CalendarService.monthLongYearFormat.format(calendar.getTime()));
                weekdayText.setText(CalendarService.weekdayShortFormat.format(calendar.getTime()));

                // An empty lunar name hides the line but keeps its space (INVISIBLE, not GONE).
                if (lunarDayString.equals("")) {
                    lunarText.setVisibility(View.INVISIBLE);
                } else {
                    lunarText.setVisibility(View.VISIBLE);
                    lunarText.setText(lunarDayString);
                }
            } else {
                monthText.setText(CalendarService.monthLongYearFormat.format(calendar.getTime()));

                weekdayText.setText(CalendarService.weekdayShortFormat.format(calendar.getTime()));
                lunarText.setVisibility(View.INVISIBLE);

                // The dotted format overwrites the month text set just above.
                if (AppSettings.showDottedMonth) {
                    monthText.setText(CalendarService.dottedYearMonthFormat.format(calendar.getTime()));
                }
            }
        } else {
            //lunar day label
            if (AppSettings.lunarDayMode || AppSettings.chineseMode) {
                // A year change reloads LunarDate for that year and empties the shared cache, so
                // entries are computed again after the load. Because the cache is static, other
                // instances lose their entries as well.
                if (year != lastYear) {
                    LunarDate.loadYear(year);
                    if (cache!=null)
                        cache.clear();
                }

                // Month converted to zero-based for getDayLabel.
                lunarDayString = getDayLabel(day, this.month-1, year);
            }

            if (AppSettings.monthDayMode) {
                weekdayText.setText(CalendarService.weekdayShortFormat.format(calendar.getTime()));
                monthText.setText(CalendarService.monthDayFormat.format(calendar.getTime()));

                // Set even when empty; the final block below then puts the long weekday name into
                // an empty line.
                lunarText.setText(lunarDayString);
            } else if (AppSettings.chineseMode) {
                weekdayText.setText("");

                monthText.setText(CalendarService.yearMonthFormat.format(calendar.getTime()));
                monthText.setGravity(Gravity.CENTER);

                // When showLunarText is off or no label was found, the long weekday name fills the
                // line instead.
                if (lunarDayString != null && !lunarDayString.equals("")) {
                    lunarText.setText(lunarDayString);
                } else {
                    lunarText.setText(CalendarService.weekdayLongFormat.format(calendar.getTime()));
                }
            }
        }

        // isHoliday selects the Sunday colour below, and isHolidayName lays the holiday colour
        // over it.
        boolean isHoliday = false;
        boolean isHolidayName = false;
        // Any holidayMode above 0 lets a holiday name replace the lunar label set above. The
        // lookup only runs once LunarDate.holidayTable exists.
        if (AppSettings.holidayMode > 0) {
            String name = "";
            if (LunarDate.holidayTable != null) {
                // The zero-based month is passed, as for the lunar lookups.
                HolidayInfo holidayInfo = AppUtils.getHolidayInfo(this.day, this.month-1, this.year);

                if (holidayInfo != null) {
                    name = holidayInfo.name;
                    lunarText.setText(name);
                    lunarText.setVisibility(View.VISIBLE);
                    isHoliday = true;
                    isHolidayName = AppUtils.isHolidayName(name);
                }
            }

            // In holidayMode 1 with monthDayMode, an entry in HolidayLoader.holidays replaces the
            // line with its name plus a suffix string; this does not touch the colour flags. The
            // key is month/day/year with a 1-based month, e.g. "3/5/2024", unlike the cache keys.
            // An exception here is printed and the line keeps its earlier text.
            if (AppSettings.holidayMode == 1 && AppSettings.monthDayMode) {
                try {
                    String key = this.month + "/" + this.day + "/" + this.year;
                    if (HolidayLoader.holidays.containsKey(key)) {
                        Holiday h = HolidayLoader.holidays.get(key);

                        if (h != null)
                            lunarText.setText(h.name + " - " + context.getString(R.string.stat_holiday_hk));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Recorded after the lunar branch, so the next call reloads only when the year differs.
        lastYear = year;

        int normalColor = ColorUtils.getTextColor();
        int satColor = ColorUtils.getSaturdayColor();
        // Sunday uses the normal text colour. A weekday other than Saturday or Sunday, unless it
        // is a holiday, gets no colour call here and keeps the colours already on its views.
        int sunColor = normalColor;

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (dayOfWeek == Calendar.SUNDAY || isHoliday) {
            dayText.setTextColor(sunColor);
            lunarText.setTextColor(sunColor);
            weekdayText.setTextColor(sunColor);
            monthText.setTextColor(sunColor);
        } else if (dayOfWeek == Calendar.SATURDAY) {
            dayText.setTextColor(satColor);
            lunarText.setTextColor(satColor);
            weekdayText.setTextColor(satColor);
            monthText.setTextColor(satColor);
        }

        // A holiday whose name passes AppUtils.isHolidayName overrides both colour choices above.
        if (isHolidayName) {
            dayText.setTextColor(ColorUtils.getHolidayColor());
            lunarText.setTextColor(ColorUtils.getHolidayColor());
            weekdayText.setTextColor(ColorUtils.getHolidayColor());
            monthText.setTextColor(ColorUtils.getHolidayColor());
        }

        // An empty secondary line is never left blank. The long weekday name moves into it and the
        // short weekday view is removed from the layout; otherwise the month text gets 10dp of
        // left padding. This also applies to a line made INVISIBLE above: if its text is empty it
        // becomes VISIBLE with the weekday.
        if (lunarText != null) {
            if (lunarText.getText().toString().equals("")) {
                weekdayText.setText("");
                weekdayText.setVisibility(View.GONE);
                lunarText.setText(CalendarService.weekdayLongFormat.format(calendar.getTime()));
                lunarText.setVisibility(View.VISIBLE);
            } else {
                monthText.setPadding((int)AppUtils.dpToPx(context, 10.0f), monthText.getPaddingTop(), monthText.getPaddingRight(), monthText.getPaddingBottom());
            }
        }
    }
}
