/*
 * Shows one month as a grid of day cells, either full size with day labels and the day's events or
 * tiny with per-day markers. renderCalendar inflates the layout and sets the selected date. It
 * then builds or reuses the month's cell list, gathers events and attaches a DayAdapter and a
 * GridTouchListener. After that first call, recomputeCalendar switches months without inflating
 * again, and reloadFest changes the marker colour and source type. The static get methods compute
 * per-year "M/D" → name tables for festivals, holidays and solar terms. They cache these in static
 * Hashtables that every instance shares, and so does monthCache for the cell lists. renderCalendar
 * must run before the other instance methods, because only it sets the views, colours and adapter
 * they use.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * DayAdapter and GridTouchListener read this view's package-private fields directly, such as the
 * selected and today fields, the event maps, the colours and textSize. A change to them shows on
 * the grid only after the adapter is notified.
 */
public class MiniMonthView extends LinearLayout {
    public MiniMonthView(Context context) {
        super(context);
    }

    public MiniMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colour 0 is fully transparent. getView calls this on every cell first, so a recycled cell
     * loses the highlight, selection or marker colour it showed before.
     */
    void clearBackground(View view) {
        if (view != null) {
            view.setBackgroundColor(0);
        }
    }

    /**
     * Always returns false.
     */
    boolean isTouchEventHandled() {
        return false;
    }

    /**
     * Called by GridTouchListener.select on each tap or swipe selection, before the eventBus post;
     * null means no one is told.
     */
    SelectionListener listener;
    Context context;
    /**
     * A new adapter is created by each renderCalendar; recomputeCalendar keeps it and swaps its
     * days list instead.
     */
    DayAdapter adapter;

    ExpandableHeightGridView gridView;
    private TextView monthTitle;
    private TextView weekNoView;
    private LinearLayout weekdayLayout;

    private LayoutInflater inflater;

    /**
     * The seven header cells in column order. updateHeader fills them Sunday-first or Monday-first
     * and colours the weekend columns.
     */
    private TextView weekdayLabel1, weekdayLabel2, weekdayLabel3, weekdayLabel4, weekdayLabel5, weekdayLabel6, weekdayLabel7;
    /**
     * Set only by reloadFest and 0 until then. It is passed to MiniYearView.getEventsForMonth, and
     * the values -999 to -994 make prepareCrossDayEvents leave both event maps as they are.
     */
    private int festType;
    /**
     * The selected day at 00:00:00.000, rebuilt by setSelectedDate; the grid itself compares the
     * three int fields below.
     */
    private Calendar selectedDate;

    private View rootView;

    private int sundayColor;
    private int saturdayColor;

    /**
     * Tinted in renderCalendar by multiplying with the accent colour. It replaces the whole cell
     * background of today's cell in getView.
     */
    Drawable todayCircle;
    /**
     * Today's date (month 1-based), read from the clock on each setSelectedDate call; 0 before the
     * first one.
     */
    int today = 0;
    int todayMonth = 0;
    int todayYear = 0;
    /**
     * The selected date with a 1-based month. selectedYear stays 0 until setSelectedDate runs,
     * which is what hasYear checks. GridTouchListener changes selectedDay alone on a tap.
     */
    int selectedDay = 0;
    int selectedMonth = 0;
    int selectedYear = 0;
    /**
     * True when the selected month and year equal the clock's at the last setSelectedDate; used
     * only to colour the tiny title.
     */
    private boolean isCurrentMonth = false;

    // Mini mode
    boolean tiny = false;
    /**
     * When set, each event that first marks a day in prepareCrossDayEvents is also stored in its
     * eventsById under the event id.
     */
    public MiniYearView yearView;
    /**
     * Tiny views only: "M/D" (1-based month, no padding) → the marker of the day's first event,
     * "[EVRX]" + event id, or "id|name" from a merged festival source. getView paints festDrawable
     * on current-month days that have a key here.
     */
    public Hashtable<String, String> crossDayEvents = new Hashtable<String, String>();
    /** Full views showing events: "M/D" to that day's events of the calendars ticked in the calendar choice. */
    Hashtable<String, ArrayList<EventRecord>> dayEvents = new Hashtable<String, ArrayList<EventRecord>>();
    /**
     * If non-null, every selection is posted to it as a MonthDate with a 1-based month.
     */
    public com.google.common.eventbus.EventBus eventBus = null;
    /**
     * Passed to TextView.setTextSize(float), so it is in sp; 9 until renderCalendar sets it.
     */
    float textSize = 9;

    /**
     * Keyed by AppUtils.dateKey(1, month, year), so every day of a month shares one entry. The
     * cached list is the same instance the adapter shows. It reflects the week start and holiday
     * data at the time it was built, until clearCaches empties it.
     */
    private static Hashtable<String, ArrayList<CalendarDay>> monthCache = new Hashtable<String, ArrayList<CalendarDay>>();
    /**
     * ARGB colour painted behind days flagged highlighted in full-size grids; the selected-day
     * colour painted after it takes precedence.
     */
    protected static int highlightColor = Color.parseColor("#88fff59d");

    /**
     * Only its colour is used: getView paints it behind the selected day in full-size grids.
     */
    ColorDrawable selectedBg;

    /**
     * Starts as YearActivity.generalFestColor and is replaced by reloadFest; getView uses its
     * colour for tiny-view markers.
     */
    ColorDrawable festDrawable = new ColorDrawable(YearActivity.generalFestColor);
    boolean weekMode = false;

    /**
     * Set only in renderCalendar when weekMode is on: weekStart is the week-start day on or before
     * the selected day, and weekEnd is six days later at 23:59:59.000.
     */
    Calendar weekStart, weekEnd;
    /**
     * When false, full-size views skip event gathering entirely, so dayEvents keeps its previous
     * content.
     */
    protected boolean showEvents = true;
    private boolean isTouchEventHandled = false;

    /**
     * Per-year tables, year → ("M/D" → name), each filled lazily by the matching static get method
     * and shared by every instance. clearCaches empties westFestCache, chineseFestCache and
     * publicHolidayCache, but keeps the solar terms, twWorshipCache and hkHolidayCache tables.
     */
    public static Hashtable<Integer, Hashtable<String, String>> westFestCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> twWorshipCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> solarTermsCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> chineseFestCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> publicHolidayCache = new Hashtable<Integer, Hashtable<String, String>>();
    public static Hashtable<Integer, Hashtable<String, String>> hkHolidayCache = new Hashtable<Integer, Hashtable<String, String>>();

    /**
     * Builds the whole view again. monthIndicator is a 1-based month, mini selects the tiny
     * layout, textSize is in sp and day becomes the selected day. Every call removes the old
     * children and inflates a fresh layout, so it can be repeated for a new month or mode.
     */
    public final void renderCalendar(Context context, int day, int monthIndicator, int year, boolean mini, float textSize, boolean weekMode, boolean showEvents)
    {
        Log.d("calendar", "* renderCalendarForStart:  [" + monthIndicator + "/" + year + "] - " + mini);
        this.context = context;
        this.tiny = mini;
        this.textSize = textSize;
        this.weekMode = weekMode;
        this.showEvents = showEvents;

        // Must come first, because the week computation, the header, the cache key and the title
        // colour below all read the selected and today fields it sets.
        setSelectedDate(day, monthIndicator, year);

        // The colours read below (the accent, Sunday and Saturday colours) and those used by
        // buildDays come from ColorUtils, so it is initialised before any of them is read.
        ColorUtils.initColors(this.context);
        ColorUtils.initStyles(this.context);
        ColorUtils.initHighlights(this.context);

        todayCircle = context.getResources().getDrawable(R.drawable.today_circle);
        context.getResources().getDrawable(R.drawable.hk_stat_circle);

        // On API 21 and up the accent colour is first dimmed with ColorUtils.dimColor(…, 128)
        // before the multiply tint; older versions multiply by the plain accent colour.
        if (Build.VERSION.SDK_INT >= 21) {
            todayCircle.setColorFilter(ColorUtils.dimColor(ColorUtils.getAccentColor(), 128), PorterDuff.Mode.MULTIPLY);
        } else {
            todayCircle.setColorFilter(ColorUtils.getAccentColor(), PorterDuff.Mode.MULTIPLY);
        }

        selectedBg = new ColorDrawable(getResources().getColor(R.color.calendar_box_selected_pale_bg));

        sundayColor = ColorUtils.getSundayColor();
        saturdayColor = ColorUtils.getSaturdayColor();

        // Week mode works out the displayed week around the selected day. It only sets weekStart
        // and weekEnd; the grid still gets the whole month's cells.
        if (weekMode)
        {
            Calendar selected = AppUtils.makeCalendar(selectedDay, selectedMonth - 1, selectedYear);
            Calendar now = AppUtils.newCalendar();
            // `now` keeps the selected instant, because the set calls below move `selected`
            // itself.
            now.setTimeInMillis(selected.getTimeInMillis());
            int weekStartDay = MiniMonthView.getWeekStartDay();    // 1 - Sun;   2 - Mon
            // set(DAY_OF_WEEK) moves within the week as the Calendar's own first-day-of-week
            // defines it, which can land after the selected day. Example: the Calendar's weeks
            // start on Sunday, the setting asks for Monday and the selected day is Sunday the
            // 14th. The set gives Monday the 15th, which is after `now`, so the step back makes it
            // Monday the 8th.
            if (weekStartDay == Calendar.SUNDAY){
                selected.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            }else if (weekStartDay == Calendar.MONDAY) {
                selected.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            }
            if (selected.after(now)) {
                selected.add(Calendar.DATE, -7);
            }
            weekStart = selected;

            // Six days after weekStart, moved to 23:59:59 with milliseconds cleared, so the range
            // covers the whole last day.
            weekEnd = AppUtils.newCalendar();
            weekEnd.setTimeInMillis(weekStart.getTimeInMillis());
            weekEnd.add(Calendar.DATE, 6);
            weekEnd.set(Calendar.HOUR_OF_DAY, 23);
            weekEnd.set(Calendar.MINUTE, 59);
            weekEnd.set(Calendar.SECOND, 59);
            weekEnd.clear(Calendar.MILLISECOND);
        }

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without this, each renderCalendar would stack another inflated layout under the previous
        // one.
        this.removeAllViews();

        if (this.tiny == false)
            rootView = inflater.inflate(R.layout.monthview_mini, null);
        else
            rootView = inflater.inflate(R.layout.monthview_mini_tiny, null);

        this.addView(rootView);

        weekdayLabel1 = (TextView) rootView.findViewById(R.id.txtDW1);
        weekdayLabel2 = (TextView) rootView.findViewById(R.id.txtDW2);
        weekdayLabel3 = (TextView) rootView.findViewById(R.id.txtDW3);
        weekdayLabel4 = (TextView) rootView.findViewById(R.id.txtDW4);
        weekdayLabel5 = (TextView) rootView.findViewById(R.id.txtDW5);
        weekdayLabel6 = (TextView) rootView.findViewById(R.id.txtDW6);
        weekdayLabel7 = (TextView) rootView.findViewById(R.id.txtDW7);



        monthTitle = (TextView) rootView.findViewById(R.id.tvMonth);
        weekdayLayout = (LinearLayout) rootView.findViewById(R.id.weekdayLayout);

        // Full-size views size the header row at 14 on large screens and 12 otherwise, and the
        // title at 18 and 14. On large screens the title also gets 10dp of bottom padding.
        if (this.tiny == false) {
            weekNoView = (TextView) rootView.findViewById(R.id.tvWeekNo);

            float weekTextSize = (AppUtils.isLargeScreen(context)) ? 14f : 12f;
            AppUtils.setTextSize(context, weekdayLabel1, weekTextSize);
            AppUtils.setTextSize(context, weekdayLabel2, weekTextSize);
            AppUtils.setTextSize(context, weekdayLabel3, weekTextSize);
            AppUtils.setTextSize(context, weekdayLabel4, weekTextSize);
            AppUtils.setTextSize(context, weekdayLabel5, weekTextSize);
            AppUtils.setTextSize(context, weekdayLabel6, weekTextSize);
            AppUtils.setTextSize(context, weekdayLabel7, weekTextSize);
            // The week number view is looked up only in the full-size layout and may be absent
            // from it, hence the null check here and in updateHeader.
            if (weekNoView != null)
            {
                AppUtils.setTextSize(context, weekNoView, weekTextSize);
                AppUtils.setTextSize(context, weekNoView, weekTextSize);
            }

            float groupLabelTextSize = 14f;
            if (AppUtils.isLargeScreen(context)){
                groupLabelTextSize = 18f;
                monthTitle.setPadding(monthTitle.getPaddingLeft(), monthTitle.getPaddingTop(), monthTitle.getPaddingRight(), (int) AppUtils.dpToPx(context, 10));
            }

            AppUtils.setTextSize(context, monthTitle, groupLabelTextSize);
        }

        // Tiny grids show no header row; updateWeekRowVisibility hides it again below in tiny mode
        // anyway.
        if (this.tiny) {
            weekdayLayout.setVisibility(GONE);
        }

        updateMonthTitleVisibility();

        gridView = (ExpandableHeightGridView) rootView.findViewById(R.id.gridview);
        updateHeader();

        // Day 1 in the key makes any selected day of a month share the entry. On a miss the list
        // is built for the 1st and stored, and on a hit the stored list is reused as is.
        String keyString = AppUtils.dateKey(1, selectedMonth, selectedYear);
        if (!monthCache.containsKey(keyString)) {
            days = buildDays(1, selectedMonth, selectedYear);
            monthCache.put(keyString, days);
        }else {
            days = monthCache.get(keyString);
        }

        // A new listener per render, bound to this view; the grid reads the view's current fields
        // at each touch.
        gridView.setOnTouchListener(new GridTouchListener(this));

        // Tiny views skip event gathering here, so their crossDayEvents stays as it was until
        // reloadFest or recomputeCalendar fills it.
        if (!tiny)
            prepareCrossDayEvents();
        // The adapter receives the cached list itself, not a copy made here.
        adapter = new DayAdapter(this, this.context, days);

        gridView.setAdapter(adapter);
        gridView.expanded = true;

        // In week mode a list of 42 or more cells (six full rows) hides the row in weekdayLayout.
        // Otherwise, as in month mode, showWeekNumbers decides for full-size views.
        if (weekMode) {
            if (days != null && days.size() >= 42) {
                weekdayLayout.setVisibility(GONE);
            }else {
                updateWeekRowVisibility();
            }
        }else{
            updateWeekRowVisibility();
        }
    }

    // recompute only
    public final void recomputeCalendar(int day, int month, int year)
    {
        setSelectedDate(1, month, year);

        // Runs before the adapter is notified, so the cells redraw with the new month's dayEvents
        // or crossDayEvents.
        prepareCrossDayEvents();
        updateMonthTitleVisibility();

        if (adapter != null)
        {
            updateHeader();

            String keyString = AppUtils.dateKey(1, selectedMonth, selectedYear);
            if (!monthCache.containsKey(keyString)) {
                // selectedDay is 1 here after setSelectedDate(1, …), so this builds the same list
                // renderCalendar would for the month.
                days = buildDays(selectedDay, selectedMonth, selectedYear);
                monthCache.put(keyString, days);
            }else {
                days = monthCache.get(keyString);
            }

            // The adapter is repointed at the cached or new list and then notified; the adapter
            // object itself stays the same.
            adapter.days = days;
            adapter.notifyDataSetChanged();

            Log.d("calendar", "### notifyDataset @ recomputeCalendar");
        }

        gridView.expanded = true;
    }

    // need to reload holidays or festivals
    public final void reloadFest(ColorDrawable newDrawable, int festType) {
        festDrawable = newDrawable;
        this.festType = festType;

        prepareCrossDayEvents();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        Log.d("calendar", "### notifyDataset @ reloadFest : [" + selectedMonth + "/" + selectedYear + "] - " + tiny + " - " + festType);
    }

    /**
     * Fills the per-day maps for the selected month. Tiny views take the month's events from
     * MiniYearView for festType and rebuild crossDayEvents. Full views query the selected
     * calendars and rebuild dayEvents only. Both maps are built fresh and swapped in at the end,
     * so a reader never sees them half filled.
     */
    private void prepareCrossDayEvents()
    {
        // Tiny views keep per-day markers. Full views keep the day's events when they show events
        // (dayEvents) and leave crossDayEvents as it was.
        if (!tiny && !showEvents)
            return;

        Log.d("calendar", "prepareCrossDayEvent: " + festType);

        if (festType == -999 || festType == -998 || festType == -997 || festType == -996 || festType == -995 || festType == -994) {
            return;
        }

        // Full views query from the 1st of the selected month up to the 1st of the next. Example:
        // selectedMonth 3 gives createCalendar(1, 2, year) to createCalendar(1, 3, year), since
        // createCalendar takes a 0-based month.
        ArrayList<EventRecord> monthEvents = tiny ? MiniYearView.getEventsForMonth(context, (selectedMonth - 1), selectedYear, festType)
                : CalendarHelper.queryEvents(context.getContentResolver(), context, -9999, CalendarHelper.getSelectedCalendars(context).keySet().toArray(new String[0]),
                AppUtils.createCalendar(1, selectedMonth - 1, selectedYear), AppUtils.createCalendar(1, selectedMonth, selectedYear));
        // The 1st of the month (0-based month argument); monthSize is its day count, the bound of
        // the per-day walk for spanning events.
        Calendar cal = AppUtils.createCalendar(1, (selectedMonth - 1), selectedYear);
        int monthSize = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        Hashtable<String, String> crossDayEvents = new Hashtable<String, String>();
        Hashtable<String, ArrayList<EventRecord>> dayEvents = new Hashtable<String, ArrayList<EventRecord>>();
        // calTemp is reused: the per-day walk for spanning events resets it, and single-day timed
        // events read their start through it in the default time zone.
        Calendar calTemp = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        for (int i=0; i!=monthEvents.size(); i++)
        {
            EventRecord event = monthEvents.get(i);
            // A spanning event is marked on every day of this month from its start day to its end
            // day, taken from its Julian day numbers.
            if (AppUtils.isCrossDay(event))
            {
                try {
                    String startStr = event.startJulian;
                    String endStr = event.endJulian;

                    if (startStr != null && endStr != null && !startStr.equals("") && !endStr.equals(""))
                    {
                        // The span is widened to 00:00:00.000 on the start day and 23:59:59.000 on
                        // the end day, so the after() tests below include both whole days.
                        startCal = AppUtils.calendarFromJulian(Integer.parseInt(startStr));
                        endCal = AppUtils.calendarFromJulian(Integer.parseInt(endStr));
                        startCal.set(Calendar.HOUR_OF_DAY, 0); startCal.set(Calendar.MINUTE, 0); startCal.set(Calendar.SECOND, 0); startCal.set(Calendar.MILLISECOND, 0);
                        endCal.set(Calendar.HOUR_OF_DAY, 23); endCal.set(Calendar.MINUTE, 59); endCal.set(Calendar.SECOND, 59); endCal.set(Calendar.MILLISECOND, 0);
                        calTemp.setTime(cal.getTime());
                        // The extra second makes a day whose time equals startCal count as after
                        // it, provided cal sits at midnight. Example: an event from the 3rd to the
                        // 5th in this month gives no marks on the 1st and 2nd. The 3rd at 00:00:01
                        // is after the start, so the 3rd, 4th and 5th are marked, and the 6th is
                        // after endCal, which stops the walk.
                        calTemp.add(Calendar.SECOND, 1);

                        for (int d = 1; d != monthSize+1; d++)
                        {
                            calTemp.set(Calendar.DATE, d);
                            // in between days
                            boolean start = calTemp.after(startCal);
                            boolean end = calTemp.after(endCal);
                            if (start && !end)
                            {
                                // Same "M/D" format (1-based month, no padding) that DayAdapter
                                // builds from each cell, e.g. "3/5".
                                String key = (calTemp.get(Calendar.MONTH) + 1) + "/" + calTemp.get(Calendar.DATE);
                                // Every event of the day is appended to dayEvents, but
                                // crossDayEvents keeps only the marker of the first event to reach
                                // that day.
                                dayEvents.put(key, dayEvents.containsKey(key) ? dayEvents.get(key) : new ArrayList<EventRecord>());
                                dayEvents.get(key).add(event);
                                if (!crossDayEvents.containsKey(key)) {
                                    crossDayEvents.put(key, "[EVRX]" + event.id);

                                    if (yearView != null) {
                                        if (yearView.eventsById != null)
                                            yearView.eventsById.put(event.id, event);
                                    }
                                }

                            }

                            // past the end day
                            if (end) {
                                break;
                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }else{
                // Single-day events mark only the day of their start time (all-day ones start at UTC midnight).
                Calendar startDay = event.allDay == 1 ? Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")) : calTemp;
                startDay.setTimeInMillis(event.startMillis);
                String key = (startDay.get(Calendar.MONTH) + 1) + "/" + startDay.get(Calendar.DATE);
                dayEvents.put(key, dayEvents.containsKey(key) ? dayEvents.get(key) : new ArrayList<EventRecord>());
                dayEvents.get(key).add(event);
                if (!crossDayEvents.containsKey(key)) {
                    crossDayEvents.put(key, "[EVRX]" + event.id);

                    if (yearView != null) {
                        if (yearView.eventsById != null)
                            yearView.eventsById.put(event.id, event);
                    }
                }
            }
        }

        // Full views keep only dayEvents and return here, so virtual festivals are merged into
        // tiny views alone.
        if (!tiny) {
            this.dayEvents = dayEvents;
            return;
        }

        // The new event markers are in place before the merge below, which only fills days that no
        // event marked.
        this.crossDayEvents = crossDayEvents;
        Log.d("calendar", "prepareCrossDayEvent (virtual)...");

        // merge the enabled virtual festival / holiday sources
        try {
            // festivalIds is a ";"-separated list of source ids, and empty entries are skipped.
            // Each listed source is merged in list order, and mergeEvents never overwrites, so an
            // earlier source wins a day. Example: with "-995;-999", a day that is both a public
            // holiday and a western festival keeps the holiday. The -998, -996 and -994 sources
            // need useChineseLabels, and -997 needs it or showSolarTerms.
            if (!AppSettings.festivalIds.equals("")) {
                String[] ids = AppSettings.festivalIds.split(";");
                for (int i = 0; i != ids.length; i++) {
                    String idString = ids[i];
                    if (idString.equals(""))
                        continue;

                    // One try covers the whole loop, so an id that fails Long.parseLong stops the
                    // merge of every later id; earlier merges stay.
                    long id = Long.parseLong(idString);
                    if (id == -999) {
                        this.mergeEvents(getWestFestivals(selectedYear), id);

                    } else if (id == -998 && AppSettings.useChineseLabels) {
                        this.mergeEvents(MiniMonthView.getChineseFestivals(context, selectedYear), id);

                    } else if (id == -997 && (AppSettings.useChineseLabels || AppSettings.showSolarTerms)) {
                        this.mergeEvents(MiniMonthView.getSolarTerms(context, selectedYear), id);

                    }else if (id == -996 && AppSettings.useChineseLabels) {
                        this.mergeEvents(MiniMonthView.getTwWorship(selectedYear), id);

                    }else if (id == -995) {
                        this.mergeEvents(MiniMonthView.getPublicHolidays(selectedYear), id);

                    }else if (id == -994 && AppSettings.useChineseLabels) {
                        this.mergeEvents(MiniMonthView.getHkHolidays(context, selectedYear), id);
                    }
                }
            }

            Log.d("calendar", "prepareCrossDayEvent (virtual)... finished.");

        }catch (Exception e) {
            e.printStackTrace();
            Log.e("calendar", "prepareCrossDayEvent (virtual)... error!");
        }
    }

    /**
     * Adds each source day only where crossDayEvents has no key yet, with the value id + "|" +
     * name, e.g. "-995|" followed by the holiday name. A null table or null crossDayEvents adds
     * nothing.
     */
    private void mergeEvents(Hashtable<String, String> events, long id)
    {
        if (events == null || crossDayEvents == null) {
            return;
        }

        for (String key : events.keySet())
        {
            if (!crossDayEvents.containsKey(key)) {
                crossDayEvents.put(key, id + "|" + events.get(key));
            }
        }
    }

    /**
     * Returns the year's western festival table, "M/D" → name. The first call for a year runs
     * LunarDate.loadYear(year) and caches the resulting table; later calls return that same table.
     */
    public static Hashtable<String, String> getWestFestivals(int year)
    {
        Hashtable<String, String> temp = new Hashtable<>();

        // Caches by reference whatever table LunarDate.westFestivals holds right after
        // loadYear(year).
        if (!MiniMonthView.westFestCache.containsKey(year)) {
            LunarDate.loadYear(year);
            temp = LunarDate.westFestivals;
            MiniMonthView.westFestCache.put(year, temp);

        }else {
            temp = MiniMonthView.westFestCache.get(year);
            Log.d("calendar", "General west fest hit size: " + temp.size());
        }

        return temp;
    }

    /**
     * Returns the public holidays for year as "M/D" → name, taken from LunarDate.getPublicHolidays
     * and cached by year.
     */
    public static Hashtable<String, String> getPublicHolidays(int year)
    {
        Hashtable<String, String> temp = new Hashtable<String, String>();

        // A null result is not cached, so the next call for that year asks LunarDate again.
        // The caller always gets a table, empty if there is nothing.
        if (!MiniMonthView.publicHolidayCache.containsKey(year)) {
            temp = LunarDate.getPublicHolidays(year);
            if (temp != null) {
                MiniMonthView.publicHolidayCache.put(year, temp);
            }

        }else {
            temp = MiniMonthView.publicHolidayCache.get(year);
            Log.d("calendar", "Public holiday hit size: " + temp.size());
        }

        if (temp == null) {
            temp = new Hashtable<String, String>();
        }

        return temp;
    }

    /**
     * Builds the year's table from LunarDate.twWorshipNames, keyed by lunar "month/day". Each
     * solar day from the 1st of January on is converted to its lunar date and looked up. A match
     * stores solar "M/D" → name, and the first name for a solar day is kept. If twWorshipNames is
     * null, nothing is cached and an empty table is returned, so a later call tries again.
     */
    public static Hashtable<String, String> getTwWorship(int year)
    {
        Hashtable<String, String> temp = new Hashtable<>();

        if (!MiniMonthView.twWorshipCache.containsKey(year)) {
            if (LunarDate.twWorshipNames != null)
            {
                Calendar calTemp = AppUtils.createCalendar(1, 0, year);
                String solarDateKey;
                String lunarDateKey;
                // Up to 366 steps of one day. In a 365-day year the 366th step finds the next
                // year's 1st of January and breaks. A lunar date that falls twice within the solar
                // year marks both solar days.
                for (int i = 1; i != 367; i++) {
                    if (calTemp.get(Calendar.YEAR) == year) {
                        int month = calTemp.get(Calendar.MONTH) + 1;
                        int day = calTemp.get(Calendar.DATE);
                        LunarDate lunarCalendar = new LunarDate(calTemp);
                        int lunarDay = lunarCalendar.getLunarDay();
                        lunarDateKey = lunarCalendar.getLunarMonth() + "/" + lunarDay;
                        lunarDateKey = lunarDateKey.trim();

                        if (LunarDate.twWorshipNames.containsKey(lunarDateKey)) {
                            String name = LunarDate.twWorshipNames.get(lunarDateKey);
                            solarDateKey = month + "/" + day;
                            if (!temp.containsKey(solarDateKey))
                                temp.put(solarDateKey, name);
                        }

                        calTemp.add(Calendar.DATE, 1);
                    }else {
                        break;
                    }
                }

                MiniMonthView.twWorshipCache.put(year, temp);
                Log.d("calendar", "TW worship COMPUTED.");
            }

        }else {
            temp = MiniMonthView.twWorshipCache.get(year);
            Log.d("calendar", "TW worship cache hit size: " + temp.size());
        }

        return temp;
    }

    /**
     * Loads the year's holidays through HolidayLoader into "month/day" → name, keeping the first
     * name for each day, and caches the table even when it is empty. A null context skips the
     * load.
     */
    public static Hashtable<String, String> getHkHolidays(Context context, int year)
    {
        Hashtable<String, String> temp = new Hashtable<String, String>();

        if (!MiniMonthView.hkHolidayCache.containsKey(year) && context != null) {
            ArrayList<Holiday> holidays = new ArrayList<Holiday>();
            holidays = HolidayLoader.loadHolidays(context, holidays, year);
            for (int i = 0; i != holidays.size(); i++)
            {
                Holiday holiday = holidays.get(i);
                String key = holiday.month + "/" + holiday.day;
                String value = holiday.name;
                if (!temp.containsKey(key)){
                    temp.put(key, value);
                }
            }

            MiniMonthView.hkHolidayCache.put(year, temp);
            Log.d("calendar", "HK statutory holiday loaded.");

        }else {
            temp = MiniMonthView.hkHolidayCache.get(year);
            Log.d("calendar", "HK statutory holiday cache hit size: " + temp.size());
        }

        return temp;
    }

    /**
     * Collects two solar terms per month for months 1 to 12, normally 24, as solar "M/D" → name.
     * Names are localised when AppUtils.getLunarMode is non-zero. A later term with the same key
     * replaces the earlier one, and a null context gives an empty, uncached table.
     */
    public static Hashtable<String, String> getSolarTerms(Context context, int year)
    {
        Hashtable<String, String> hash = new Hashtable<String, String>();

        if (context != null)
        {
            Calendar termCal = Calendar.getInstance();
            if (!MiniMonthView.solarTermsCache.containsKey(year)) {
                try {
                    boolean chinese = AppUtils.getLunarMode(context) != 0;

                    for (int i=1; i!=13; i++) {
                        SolarTerm[] terms = SolarTermCalc.getTerms(year, i);
                        String key;
                        termCal.setTime(terms[0].date);
                        key = termCal.get(Calendar.MONTH) + 1 + "/" + termCal.get(Calendar.DATE);
                        if (chinese) {
                            terms[0].name = AppUtils.localize(context, terms[0].name);
                        }
                        hash.put(key, terms[0].name);

                        termCal.setTime(terms[1].date);
                        key = termCal.get(Calendar.MONTH) + 1 + "/" + termCal.get(Calendar.DATE);
                        if (chinese) {
                            terms[1].name = AppUtils.localize(context, terms[1].name);
                        }
                        hash.put(key, terms[1].name);

                        // The table goes into the cache after the first month, so an exception in
                        // a later month leaves the months done so far cached.
                        MiniMonthView.solarTermsCache.put(year, hash);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }else {
                hash = MiniMonthView.solarTermsCache.get(year);
                Log.d("calendar", "Solar terms cache hit size: " + hash.size());
            }
        }

        return hash;
    }

    /**
     * Builds the year's Chinese festival table in two parts. It takes solar terms whose possibly
     * localised names equal either of the two literals compared below, then lunar festivals from
     * LunarDate.chineseFestNames. The whole table is cached only when chineseFestNames is
     * non-null, and a null context gives an empty, uncached table.
     */
    public static Hashtable<String, String> getChineseFestivals(Context context, int year)
    {
        Hashtable<String, String> temp = new Hashtable<String, String>();

        if (context != null)
        {
            Calendar termCal = Calendar.getInstance();
            if (!MiniMonthView.chineseFestCache.containsKey(year)) {
                try {
                    boolean chinese = AppUtils.getLunarMode(context) != 0;

                    // solar terms
                    for (int i = 1; i != 13; i++) {
                        SolarTerm[] terms = SolarTermCalc.getTerms(year, i);
                        String key = "";
                        String t = "";

                        t = terms[0].name;
                        if (chinese) {
                            t = AppUtils.localize(context, t);
                        }

                        termCal.setTime(terms[0].date);
                        key = (termCal.get(Calendar.MONTH) + 1) + "/" + termCal.get(Calendar.DATE);
                        // Solar terms enter the table only when their name equals one of these two
                        // literals; the lunar walk later adds festivals only on solar days still
                        // free.
                        if (t.equals("\u51ac\u81f3") || (t.equals("\u6e05\u660e")))
                            temp.put(key, t);

                        t = terms[1].name;
                        if (chinese) {
                            t = AppUtils.localize(context, t);
                        }
                        termCal.setTime(terms[1].date);
                        key = (termCal.get(Calendar.MONTH) + 1) + "/" + termCal.get(Calendar.DATE);
                        if (t.equals("\u51ac\u81f3") || (t.equals("\u6e05\u660e")))
                            temp.put(key, t);
                    }

                    // lunar festivals; skip ahead past days that hold none
                    if (LunarDate.chineseFestNames != null) {
                        // The walk starts on the 1st of January and makes at most 364 iterations,
                        // stopping early when the year changes. A match on certain lunar dates
                        // jumps ahead instead of stepping one day, so the days examined (count)
                        // can be far fewer than the calendar days.
                        Calendar calTemp = AppUtils.createCalendar(1, 0, year);

                        Date startTime = new Date();
                        String key;
                        boolean yearEndFestSeen = false;
                        int count = 0;
                        for (int i = 1; i != 365; i++) {
                            if (calTemp.get(Calendar.YEAR) == year) {
                                int month = calTemp.get(Calendar.MONTH) + 1;
                                int day = calTemp.get(Calendar.DATE);
                                LunarDate lunarCalendar = new LunarDate(calTemp);
                                count++;

                                int lunarDay = lunarCalendar.getLunarDay();
                                key = lunarCalendar.getLunarMonth() + "/" + lunarDay;
                                key = key.trim();

                                if (LunarDate.chineseFestNames.containsKey(key)) {
                                    String name = LunarDate.chineseFestNames.get(key);
                                    String solarKey = month + "/" + day;
                                    if (!temp.containsKey(solarKey))
                                        temp.put(solarKey, name);

                                    // Remembers that lunar 12/16 was met earlier in this solar
                                    // year; a later match on lunar 9/9 then ends the walk at once.
                                    if (key.equals("12/16"))
                                        yearEndFestSeen = true;

                                    // After lunar 1/15 the walk jumps 105 days (90 + 15), and
                                    // `continue` skips the one-day step. Example: a lunar 5/5
                                    // match on solar 6/10 makes 8/9 the next solar day examined,
                                    // 60 days on.
                                    if (key.equals("1/15")) {
                                        calTemp.add(Calendar.DATE, 90);
                                        calTemp.add(Calendar.DATE, 15);
                                        continue;
                                    }
                                    if (key.equals("5/5")) {
                                        calTemp.add(Calendar.DATE, 60);
                                        continue;
                                    }
                                    if (key.equals("7/14") || key.equals("7/15")) {
                                        calTemp.add(Calendar.DATE, 25);
                                        continue;
                                    }
                                    if (key.equals("8/15")) {
                                        calTemp.add(Calendar.DATE, 20);
                                        continue;
                                    }
                                    if (key.equals("9/9") && yearEndFestSeen) {
                                        break;
                                    }
                                }

                                calTemp.add(Calendar.DATE, 1);
                            } else {
                                break;
                            }
                        }

                        Date endTime = new Date();

                        Log.d("calendar", "Time (" + count + "): " + (endTime.getTime() - startTime.getTime()));

                        // Cached only when the walk finished without an exception; a failure
                        // anywhere returns what was gathered, uncached.
                        MiniMonthView.chineseFestCache.put(year, temp);
                    }


                }catch (Exception e) {
                    e.printStackTrace();
                }

            }else
            {
                temp = MiniMonthView.chineseFestCache.get(year);
                Log.d("calendar", "Chinese Fest cache hit size: " + temp.size());
            }
        }

        return temp;
    }

    /**
     * getWeekStartDay returns only Sunday or Monday, so exactly one branch labels and colours the
     * header. Then the title is formatted for the selected date, and full views also set the week
     * number.
     */
    private void updateHeader()
    {
        int weekStartDayOfWeek = getWeekStartDay();		// 1 - Sun;   2 - Mon
        if(weekStartDayOfWeek == Calendar.SUNDAY)
        {
            if (!AppSettings.useChineseLabels) {
                // Short weekday names come from CalendarService.weekdayShortFormat on a Calendar
                // moved to each weekday. If the Sunday name is "Sun" or the Monday name is "Mon",
                // all seven become single letters.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String s1 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String s2 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                String s3 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                String s4 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                String s5 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                String s6 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                String s7 = CalendarService.weekdayShortFormat.format(cal.getTime());

                if (s1.equals("Sun") || s2.equals("Mon")) {
                    s1 = "S";
                    s2 = "M";
                    s3 = "T";
                    s4 = "W";
                    s5 = "T";
                    s6 = "F";
                    s7 = "S";
                }

                weekdayLabel1.setText(s1);
                weekdayLabel2.setText(s2);
                weekdayLabel3.setText(s3);
                weekdayLabel4.setText(s4);
                weekdayLabel5.setText(s5);
                weekdayLabel6.setText(s6);
                weekdayLabel7.setText(s7);

            }else {
                weekdayLabel1.setText(context.getString(R.string.sun));
                weekdayLabel2.setText(context.getString(R.string.mon));
                weekdayLabel3.setText(context.getString(R.string.tue));
                weekdayLabel4.setText(context.getString(R.string.wed));
                weekdayLabel5.setText(context.getString(R.string.thu));
                weekdayLabel6.setText(context.getString(R.string.fri));
                weekdayLabel7.setText(context.getString(R.string.sat));
            }

            // Sunday-first: column 0 takes sundayColor, column 6 saturdayColor, and the others
            // black.
            weekdayLabel1.setTextColor(sundayColor);
            weekdayLabel2.setTextColor(Color.BLACK);
            weekdayLabel3.setTextColor(Color.BLACK);
            weekdayLabel4.setTextColor(Color.BLACK);
            weekdayLabel5.setTextColor(Color.BLACK);
            weekdayLabel6.setTextColor(Color.BLACK);
            weekdayLabel7.setTextColor(saturdayColor);

        }else if(weekStartDayOfWeek == Calendar.MONDAY)
        {
            if (!AppSettings.useChineseLabels) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                String s1 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String s2 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                String s3 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                String s4 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                String s5 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                String s6 = CalendarService.weekdayShortFormat.format(cal.getTime());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                String s7 = CalendarService.weekdayShortFormat.format(cal.getTime());

                if (s1.equals("Sun") || s2.equals("Mon")) {
                    s1 = "S";
                    s2 = "M";
                    s3 = "T";
                    s4 = "W";
                    s5 = "T";
                    s6 = "F";
                    s7 = "S";
                }

                // Monday-first: the same names are rotated so Sunday's falls in the last column,
                // and the colours move with it (columns 5 and 6).
                weekdayLabel1.setText(s2);
                weekdayLabel2.setText(s3);
                weekdayLabel3.setText(s4);
                weekdayLabel4.setText(s5);
                weekdayLabel5.setText(s6);
                weekdayLabel6.setText(s7);
                weekdayLabel7.setText(s1);

            }else {
                weekdayLabel1.setText(context.getString(R.string.mon));
                weekdayLabel2.setText(context.getString(R.string.tue));
                weekdayLabel3.setText(context.getString(R.string.wed));
                weekdayLabel4.setText(context.getString(R.string.thu));
                weekdayLabel5.setText(context.getString(R.string.fri));
                weekdayLabel6.setText(context.getString(R.string.sat));
                weekdayLabel7.setText(context.getString(R.string.sun));
            }

            weekdayLabel1.setTextColor(Color.BLACK);
            weekdayLabel2.setTextColor(Color.BLACK);
            weekdayLabel3.setTextColor(Color.BLACK);
            weekdayLabel4.setTextColor(Color.BLACK);
            weekdayLabel5.setTextColor(Color.BLACK);
            weekdayLabel6.setTextColor(saturdayColor);
            weekdayLabel7.setTextColor(sundayColor);
        }

        // MonthTitle
        int day = selectedDay;
        int month = selectedMonth;
        int year = selectedYear;

        // Built from the selected day, month and year; the date part stays in pending fields until
        // getTime resolves it.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        String formattedDate;
        // Tiny titles show only the month. Full titles use the year-month format when Chinese
        // labels or solar terms are on, otherwise the long or dotted format by useDottedDates.
        if (this.tiny) {
            formattedDate = CalendarService.monthFormat.format(cal.getTime());
        }else {
            if (AppSettings.useChineseLabels || AppSettings.showSolarTerms) {
                formattedDate = CalendarService.yearMonthFormat.format(cal.getTime());
            } else {
                if (!AppSettings.useDottedDates) {
                    formattedDate = CalendarService.monthLongYearFormat.format(cal.getTime());
                } else {
                    formattedDate = CalendarService.dottedYearMonthFormat.format(cal.getTime());
                }
            }

            if (weekNoView != null) {
                if (this.context != null) {
                    // The week number is that of the selected day, so after recomputeCalendar it
                    // is the week of the month's 1st.
                    int weekNo = AppUtils.weekOfYear(cal);
                    if (AppSettings.useChineseLabels) {
                        weekNoView.setText(this.context.getString(R.string.no_x_week, String.valueOf(weekNo)));
                    } else {
                        weekNoView.setText(this.context.getString(R.string.week) + " " + String.valueOf(weekNo));
                    }
                }
            }
        }

        monthTitle.setText(formattedDate);
    }

    public final void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Full-size views show the row in weekdayLayout exactly when showWeekNumbers is on; tiny views
     * always hide it.
     */
    private void updateWeekRowVisibility()
    {
        if (!tiny)
        {
            if (AppSettings.showWeekNumbers) {
                weekdayLayout.setVisibility(VISIBLE);
            } else {
                weekdayLayout.setVisibility(GONE);
            }

        }else {
            weekdayLayout.setVisibility(GONE);
        }
    }

    /**
     * Tiny titles are always shown, coloured with the today colour for the current month and black
     * otherwise. Week mode forces the title visible. Other full-size views keep whatever
     * visibility the title has, including after hideMonthTitle.
     */
    private void updateMonthTitleVisibility()
    {
        if (tiny) {
            monthTitle.setVisibility(VISIBLE);
            if (isCurrentMonth)
                monthTitle.setTextColor(ColorUtils.getTodayColor());
            else
                monthTitle.setTextColor(Color.BLACK);
        }

        if (weekMode) {
            monthTitle.setVisibility(VISIBLE);
        }
    }

    /**
     * month is 1-based. Besides the selection it refreshes the today fields from the clock on
     * every call, so isCurrentMonth and the today circle follow the real date at the time of the
     * latest call.
     */
    private void setSelectedDate(int day, int month, int year)
    {
        this.selectedDate = Calendar.getInstance();
        selectedDay = day;
        selectedMonth = month;
        selectedYear = year;
        selectedDate.set(Calendar.YEAR, selectedYear);
        selectedDate.set(Calendar.MONTH, selectedMonth - 1);
        selectedDate.set(Calendar.DATE, selectedDay);
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        today = now.get(Calendar.DATE);
        todayMonth = now.get(Calendar.MONTH) + 1;
        todayYear = now.get(Calendar.YEAR);
        isCurrentMonth = (selectedMonth == todayMonth && selectedYear == todayYear);
    }


    /**
     * False only while selectedYear is 0, i.e. before setSelectedDate has run with a real year.
     */
    public final boolean hasYear(){             // initialised/set year
        return (selectedYear==0? false:true);
    }

    /**
     * A weekStartSetting of 1 gives Monday, and every other value gives Sunday; only these two
     * values are ever returned.
     */
    public static int getWeekStartDay()
    {
        int weekStartDay = Calendar.SUNDAY;
        if (AppSettings.weekStartSetting == 0)
        {
            weekStartDay = Calendar.SUNDAY;
        }else if (AppSettings.weekStartSetting == 1)
        {
            weekStartDay = Calendar.MONDAY;
        }else{
            weekStartDay = Calendar.SUNDAY;
        }

        return weekStartDay;
    }

    /**
     * month is 0-based, as every caller passes the 1-based month minus 1. Holidays are looked up
     * only when dataVersion > 0 and LunarDate.holidayTable is loaded. An exception is printed and
     * the status filled so far is returned; no holiday leaves all flags false.
     */
    public static DayStatus getDayStatus(int day, int month, int year)
    {
        DayStatus status = new DayStatus();

        try {
            if (AppSettings.dataVersion > 0 && LunarDate.holidayTable != null) {
                HolidayInfo holidayInfo = AppUtils.getHolidayInfo(day, month, year);
                if (holidayInfo != null) {
                    status.hasHoliday = true;

                    // A name starting with "#" (after trimming) marks a special day. With
                    // markHolidays on, the "#" is removed from the returned HolidayInfo's name,
                    // and the highlight check below sees the stripped name.
                    if (holidayInfo.name.trim().startsWith("#")) {
                        status.special = true;
                        if (AppSettings.markHolidays()) {
                            holidayInfo.name = holidayInfo.name.replace("#", "");
                        }
                    }

                    if (AppUtils.isHighlighted(holidayInfo.name)) {
                        status.highlighted = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Returns whole rows of cells: trailing days of the previous month, every day of the month
     * (current = true), then next-month days to the end of the last row. Example, Sunday-first
     * with a 30-day month starting on Wednesday: 3 trailing days, 30 days, then 2 leading days
     * make 35 cells.
     */
    private ArrayList<CalendarDay> buildDays(int day, int monthIndicator, int year)
    {
        int weekStartDayOfWeek = getWeekStartDay();

        ArrayList<CalendarDay> calendar = new ArrayList<CalendarDay>();
        Calendar calUI = AppUtils.newCalendar();
        calUI.set(Calendar.DATE, day);
        calUI.set(Calendar.MONTH, monthIndicator - 1);
        calUI.set(Calendar.YEAR, year);
        calUI.set(Calendar.HOUR_OF_DAY, 0);
        calUI.set(Calendar.MINUTE, 0);
        calUI.set(Calendar.SECOND, 0);
        int month = calUI.get(Calendar.MONTH);

        calUI.set(Calendar.DATE, 1);
        calUI.set(Calendar.HOUR_OF_DAY, 0);
        calUI.clear(Calendar.MINUTE);
        calUI.clear(Calendar.SECOND);
        calUI.clear(Calendar.MILLISECOND);
        // From here calUI sits on the 1st of the month at midnight, which the next-month step
        // below also relies on.
        int monthDayOfWeek = calUI.get(Calendar.DAY_OF_WEEK);	// 1 (Sunday) to 7 (Saturday)
        int monthDays = calUI.getActualMaximum(Calendar.DAY_OF_MONTH);	// days in the month
        int column = 0;

        Calendar weekCal = AppUtils.newCalendar();
        weekCal.setTime(calUI.getTime());
        if(weekStartDayOfWeek == Calendar.SUNDAY)
        {
            // Moves weekCal back to the week-start day on or before the 1st. If it is still in the
            // same month, it steps back a further week. With Sunday-first that happens when the
            // 1st is a Sunday; with Monday-first it happens when the 1st is a Monday, or a Sunday,
            // where +1 lands on the 2nd. prevMonth and prevYear below come from this position.
            weekCal.add(Calendar.DAY_OF_MONTH, ((-monthDayOfWeek + 1)));
            if(weekCal.get(Calendar.MONTH) == calUI.get(Calendar.MONTH))
                weekCal.add(Calendar.DAY_OF_MONTH, -7);

        }else if(weekStartDayOfWeek == Calendar.MONDAY)
        {
            weekCal.add(Calendar.DAY_OF_MONTH, ((-monthDayOfWeek + 2)));
            if(weekCal.get(Calendar.MONTH) == calUI.get(Calendar.MONTH))
                weekCal.add(Calendar.DAY_OF_MONTH, -7);
        }

        // with Monday-first weeks there is one leading day less
        if(weekStartDayOfWeek == Calendar.MONDAY)
        {
            // The weekday number of the 1st becomes the count of trailing cells plus one.
            // Monday-first subtracts 1, so a Sunday 1st gives 0, which maxDays turns into 7, i.e.
            // six trailing days. A 1st that is already the week start gives maxDays 1 and no
            // trailing days.
            monthDayOfWeek -= 1;
        }

        int maxDays = monthDayOfWeek == 0? 7 : monthDayOfWeek;

        String str = "";
        int wDay = 0;	// day of week
        int i = 1;
        int labelDate;
        int prevYear = weekCal.get(Calendar.YEAR);
        int prevMonth = weekCal.get(Calendar.MONTH) + 1;
        int dateYear = calUI.get(Calendar.YEAR);
        int dateMonth = calUI.get(Calendar.MONTH) + 1;

        boolean isHoliday = false;
        boolean isSpecial = false;

        // trailing days of the previous month
        for(i = 1; i < (maxDays); i++) {
            Calendar dayCal = weekCal;
            labelDate = dayCal.get(Calendar.DATE);
            wDay = dayCal.get(Calendar.DAY_OF_WEEK);
            str = AppUtils.twoDigits(month) + "/"
                    + AppUtils.twoDigits(labelDate);

            // Trailing cells use the previous month's status. Their colour is the holiday colour
            // in the Sunday column or on a holiday and the normal colour otherwise. Highlighted
            // overrides that, and a special day with markHolidays overrides both with the
            // highlight colour.
            DayStatus dateStatus = getDayStatus(labelDate, prevMonth - 1, prevYear);
            isHoliday = dateStatus.hasHoliday;
            isSpecial = dateStatus.special;
            int dayColor;
            if ((weekStartDayOfWeek == Calendar.SUNDAY && column == 0) ||
                    (weekStartDayOfWeek == Calendar.MONDAY && column == 6) || isHoliday) {
                dayColor = ColorUtils.getHolidayColor();
            } else {
                dayColor = ColorUtils.getNormalColor();
            }

            if (dateStatus.highlighted) {
                dayColor = ColorUtils.getSpecialColor();
            }

            // Trailing cells store weekCal's DAY_OF_WEEK (1 to 7) as weekday, while the other
            // cells store their column index 0 to 6.
            addDay(calendar, labelDate, wDay,
                    prevMonth, prevYear, "", false, 0,
                    ((dateStatus.special && AppSettings.markHolidays()) ? ColorUtils.getHighlightColor() : dayColor), null, isHoliday, isSpecial, dateStatus.highlighted);

            weekCal.add(Calendar.DATE, 1);
            column++;
        }

        // days of the month itself
        for (i = 1; i <= monthDays; i++) {
            DayStatus dateStatus = getDayStatus(i, dateMonth - 1, dateYear);
            isHoliday = dateStatus.hasHoliday;
            isSpecial = dateStatus.special;

            // column counts 0 to 6 within a row and wraps at the start of the next day, so after
            // the loop it is 1 to 7 and 7 means the last day filled the row.
            if (column == 7) {
                column = 0;
            }

            int dayColor;
            // The Sunday column (0 or 6 by week start) and holidays take sundayColor. The Saturday
            // column (6 or 5) takes saturdayColor, and other days the blank colour, with the same
            // highlighted and special overrides as above.
            if ((weekStartDayOfWeek == Calendar.SUNDAY && column == 0) ||
                    (weekStartDayOfWeek == Calendar.MONDAY && column == 6) || isHoliday) {
                dayColor = sundayColor;
            }else if ((weekStartDayOfWeek == Calendar.SUNDAY && column == 6) ||
                    (weekStartDayOfWeek == Calendar.MONDAY && column == 5)) {
                dayColor = saturdayColor;
            }else {
                dayColor = ColorUtils.getBlankColor();
            }

            if (dateStatus.highlighted) {
                dayColor = ColorUtils.getSpecialColor();
            }

            addDay(calendar, i, column, dateMonth, dateYear, "", true, 0,
                    ((dateStatus.special && AppSettings.markHolidays()) ? ColorUtils.getHighlightColor() : dayColor), null, isHoliday, isSpecial, dateStatus.highlighted);

            column++;
        }

        // leading days of the next month, up to the end of the last row
        calUI.add(Calendar.MONTH, 1);
        wDay = calUI.get(Calendar.DAY_OF_WEEK);

        monthDays = calUI.getActualMaximum(Calendar.DAY_OF_MONTH);
        dateYear = calUI.get(Calendar.YEAR);
        dateMonth = calUI.get(Calendar.MONTH) + 1;

        labelDate = 1;

        // Fills only until the row is complete. When the month's last day fell in the last column,
        // column is already 7 and nothing is added.
        while(labelDate <= monthDays && column != 7) {
            DayStatus dateStatus = getDayStatus(labelDate, dateMonth - 1, dateYear);
            isHoliday = dateStatus.hasHoliday;
            isSpecial = dateStatus.special;

            int dayColor;
            if ((weekStartDayOfWeek == Calendar.SUNDAY && column == 0) ||
                    (weekStartDayOfWeek == Calendar.MONDAY && column == 6) || isHoliday) {
                dayColor = ColorUtils.getHolidayColor();
            }else {
                dayColor = ColorUtils.getNormalColor();
            }

            if (dateStatus.highlighted) {
                dayColor = ColorUtils.getSpecialColor();
            }

            addDay(calendar, labelDate, column, dateMonth, dateYear, "", false, 0, ((dateStatus.special && AppSettings.markHolidays()) ? ColorUtils.getHighlightColor() : dayColor), null, isHoliday, isSpecial, dateStatus.highlighted);

            labelDate++;
            column++;
        }

        return calendar;
    }

    /**
     * item.color takes the todayColor argument, which every caller here fills with the day's
     * computed text colour; background always starts null.
     */
    private static void addDay(ArrayList<CalendarDay> cal, int d, int dow, int m, int y, String s,
           boolean current, int color, int todayColor, Drawable todayBg, boolean holiday, boolean special, boolean highlighted) {
        CalendarDay item = new CalendarDay();
        item.day = d;
        item.weekday = dow;
        item.month = m;
        item.year = y;
        item.color = todayColor;
        item.current = current;
        item.text =s;
        item.background = null;
        item.holiday = holiday;
        item.special = special;
        item.highlighted = highlighted;
        cal.add(item);
    }

    /**
     * Call after changes that alter built months or festival tables, such as week start or holiday
     * data, so they are rebuilt on next use. The solar terms, twWorship and hkHoliday caches are
     * left as they are, and any exception is only printed.
     */
    public static void clearCaches()
    {
        try {
            if (MiniMonthView.monthCache != null) {
                MiniMonthView.monthCache.clear();
            }
            if (MiniMonthView.chineseFestCache != null) {
                MiniMonthView.chineseFestCache.clear();
            }
            if (MiniMonthView.publicHolidayCache != null) {
                MiniMonthView.publicHolidayCache.clear();
            }
            if (MiniMonthView.westFestCache != null) {
                MiniMonthView.westFestCache.clear();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cell list currently shown, the same instance as the monthCache entry and the adapter's
     * days.
     */
    private ArrayList<CalendarDay> days = new ArrayList<CalendarDay>();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Safe before renderCalendar, since monthTitle is checked for null. In tiny or week mode, the
     * next updateMonthTitleVisibility call shows the title again.
     */
    public final void hideMonthTitle()
    {
        if (monthTitle != null)
            monthTitle.setVisibility(GONE);
    }
    /** Told of a day tapped in the grid (month 1-based). */
    public interface SelectionListener {
        void onDaySelected(int day, int month, int year);
    }

    /**
     * The grid's cells: a CalendarDayBoxBg, which draws the day's dayEvents, holding the text. Full
     * size: day number over the day's label (holiday, solar term, lunar festival or day, western
     * festival), the selected day on selectedBg. Tiny: the month's own days only, marked with
     * festDrawable where crossDayEvents has an entry. Today gets todayCircle.
     */
    static class DayAdapter extends BaseAdapter {
        private final MiniMonthView view;
        private final Context context;
        /**
         * Swapped directly by recomputeCalendar, and read by GridTouchListener to map a tapped
         * position to its day.
         */
        ArrayList<CalendarDay> days;

        DayAdapter(MiniMonthView view, Context context, ArrayList<CalendarDay> days) {
            this.view = view;
            this.context = context;
            this.days = days;
        }

        @Override
        public int getCount() {
            // A null list shows an empty grid instead of failing.
            return days == null ? 0 : days.size();
        }

        @Override
        public Object getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // the day cell draws the day's events (lines in their colours) under the text
            CalendarDayBoxBg box = convertView instanceof CalendarDayBoxBg ? (CalendarDayBoxBg) convertView : new CalendarDayBoxBg(context);
            if (box.getChildCount() == 0) {
                box.addView(new TextView(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                box.colorList = new ArrayList<Integer>();
            }
            TextView cell = (TextView) box.getChildAt(0);
            CalendarDay d = days.get(position);
            // Built like the keys in prepareCrossDayEvents, so adjacent-month cells look up their
            // own month's "M/D" and match only if a map holds that key.
            String key = d.month + "/" + d.day;
            box.events = view.dayEvents.containsKey(key) ? view.dayEvents.get(key) : new ArrayList<EventRecord>();
            box.year = d.year;
            // Stored with a 0-based month, unlike the cell's 1-based one.
            box.month = d.month - 1;
            box.day = d.day;
            // Backgrounds are applied in order after this reset, so the later one wins: today's
            // circle over the selected colour over highlight in full views, and today's circle
            // over the marker colour in tiny ones.
            view.clearBackground(box);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(view.textSize);
            cell.setTextColor(d.color);
            if (view.tiny) {
                // Tiny grids show numbers and markers only for the month's own days; the other
                // cells stay blank but keep their place in the grid.
                cell.setText(d.current ? String.valueOf(d.day) : "");
                if (d.current && view.crossDayEvents != null && view.crossDayEvents.containsKey(key)) {
                    box.setBackgroundColor(view.festDrawable.getColor());
                }
            } else {
                String label = getLabel(d, key);
                // every cell two lines high: a grid row takes its first cell's height, so labels would overlap the next row
                cell.setLines(2);
                cell.setEllipsize(android.text.TextUtils.TruncateAt.END);
                cell.setText(label.equals("") ? String.valueOf(d.day) : d.day + "\n" + label);
                // Adjacent-month days are drawn at 40% opacity.
                cell.setAlpha(d.current ? 1f : 0.4f);
                if (d.highlighted) {
                    box.setBackgroundColor(highlightColor);
                }
                if (d.day == view.selectedDay && d.month == view.selectedMonth && d.year == view.selectedYear) {
                    box.setBackgroundColor(view.selectedBg.getColor());
                }
            }
            // Requires current, so a copy of today shown as an adjacent-month cell gets no circle.
            if (d.current && d.day == view.today && d.month == view.todayMonth && d.year == view.todayYear) {
                box.setBackgroundDrawable(view.todayCircle);
            }
            return box;
        }

        /**
         * Takes the first non-empty label in this order: the holiday name without "#", the solar
         * term, the lunar festival or else the lunar day text, then the western festival. Lunar
         * labels depend on showLunarText with Chinese labels and showLunarDay without. An
         * exception keeps whatever label was found before it, and null becomes "".
         */
        private String getLabel(CalendarDay d, String key) {
            String label = "";
            try {
                if (d.holiday) {
                    HolidayInfo info = AppUtils.getHolidayInfo(d.day, d.month - 1, d.year);
                    if (info != null) {
                        label = info.name.replace("#", "");
                    }
                }
                // The solar term is used only when Chinese labels or showSolarTerms are on; the
                // second call is served from the cache the first one filled.
                if (label.equals("") && (AppSettings.useChineseLabels || AppSettings.showSolarTerms)
                        && getSolarTerms(context, d.year).containsKey(key)) {
                    label = getSolarTerms(context, d.year).get(key);
                }
                if (label.equals("") && (AppSettings.useChineseLabels ? AppSettings.showLunarText : AppSettings.showLunarDay)) {
                    LunarDate lunar = new LunarDate(AppUtils.createCalendar(d.day, d.month - 1, d.year));
                    label = lunar.getFestival(d.year, d.month - 1, d.day);
                    if (label == null || label.equals("")) {
                        label = lunar.getLunarDayText();
                    }
                }
                // getWestFestivals may run LunarDate.loadYear for the cell's year on a cache miss.
                if ((label == null || label.equals("")) && getWestFestivals(d.year).containsKey(key)) {
                    label = getWestFestivals(d.year).get(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return label == null ? "" : label;
        }
    }

    /**
     * A horizontal swipe over a full-size grid shows the next (leftwards) or previous month and
     * selects its 1st. A tap selects the day (a tiny grid only reports its own days). A selection
     * is told to the listener and posted as a MonthDate on eventBus.
     */
    static class GridTouchListener implements View.OnTouchListener {
        private final MiniMonthView view;
        /**
         * Coordinates of the last ACTION_DOWN, compared with those of ACTION_UP to tell a tap from
         * a swipe.
         */
        private float downX, downY;

        GridTouchListener(MiniMonthView view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                // Returning false lets the grid's own touch handling see the gesture as well; only
                // ACTION_UP is acted on here.
                return false;
            }
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
            // Movement beyond the touch slop on either axis is a swipe, never a tap. The swipe is
            // ignored in tiny grids, under 48dp horizontally, or when more vertical than
            // horizontal. Example: if 48dp is 144px, dx = -120 does nothing and dx = -200 shows
            // the next month.
            if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                if (view.tiny || Math.abs(dx) < AppUtils.dpToPx(view.context, 48) || Math.abs(dx) < Math.abs(dy)) {
                    return false;
                }
                // Counting from the 1st of the shown month, a leftward finger movement (dx < 0)
                // moves one month on and a rightward one moves one back; Calendar.add carries the
                // year.
                Calendar c = AppUtils.makeCalendar(1, view.selectedMonth - 1, view.selectedYear);
                c.add(Calendar.MONTH, dx < 0 ? 1 : -1);
                view.recomputeCalendar(1, c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
                // recomputeCalendar has already selected the 1st, so the listener and bus get the
                // new month's 1st.
                select(1, view.selectedMonth, view.selectedYear);
                return true;
            }
            // Maps the touch point to a cell; a point outside every cell gives INVALID_POSITION
            // and is ignored.
            int position = view.gridView.pointToPosition((int) event.getX(), (int) event.getY());
            if (position == AdapterView.INVALID_POSITION) {
                return false;
            }
            // Read before any recompute below, so d stays the tapped cell even if the list is then
            // replaced.
            CalendarDay d = view.adapter.days.get(position);
            if (view.tiny && !d.current) {
                return false;
            }
            // In full grids, a tap on an adjacent-month cell first switches to that month, which
            // selects the 1st. Then selectedDay alone becomes the tapped day, and the redraw moves
            // the selected background.
            if (!view.tiny) {
                if (!d.current) {
                    view.recomputeCalendar(1, d.month, d.year);
                }
                view.selectedDay = d.day;
                view.adapter.notifyDataSetChanged();
            }
            select(d.day, d.month, d.year);
            // Returns false even after a selection, so the grid still handles the release itself.
            return false;
        }

        /**
         * Tells the listener first, then posts a MonthDate with the same 1-based month; either
         * target may be absent.
         */
        private void select(int day, int month, int year) {
            if (view.listener != null) {
                view.listener.onDaySelected(day, month, year);
            }
            if (view.eventBus != null) {
                MonthDate date = new MonthDate();
                date.year = year;
                date.month = month;
                date.day = day;
                view.eventBus.post(date);
            }
        }
    }
}
