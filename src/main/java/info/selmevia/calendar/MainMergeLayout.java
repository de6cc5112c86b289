/*
 * A header bar over one EventDeleter event list, showing either a single day or a date range. init
 * stores the date, the range bounds, an optional override date and the range flag. It then
 * inflates main_merge_layout, wires the click listeners, and puts the fragment into the
 * mergeContent container before updateDisplay fills the bar. Later, setDate and enableRangeMode
 * switch between day and range mode: they reset the fields, tell the fragment, and redraw. The
 * layout and its listener classes share state through the static CalendarState (viewMode,
 * selectedDay, instance) and read AppSettings flags. Those flags decide the titles, the icons and
 * which controls show.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rili.kankan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public  class MainMergeLayout extends LinearLayout {

    private EventDeleter mergeFragment;

    private ImageView iconMore;
    private TextView iconText;

    Context context;

    private TextView holidayText;
    private TextView mergeDescription;
    private TextView subIconText;
    ImageView rangeModeIcon;

    private LinearLayout mainBarTextLayout;

    private FrameLayout rightDayControl;

    private ImageView nextDayButton;
    private ImageView prevDayButton;
    private ImageView showMonthButton;

    private View topSplitter;
    private View bottomSplitter;

    private LinearLayout detailLayout;
    private RelativeLayout iconLayout;

    private FragmentManager fragmentManager;

    private int startDay;
    private int startMonth;
    private int startYear;

    private int endDay;
    private int endMonth;
    private int endYear;

    private String yearUnit;
    private String monthUnit;
    private String dayUnit;

    private LayoutInflater inflater;

    private View view;

    /**
     * -1 means no override. An override counts only when all three parts are set, and it then
     * replaces day, month and year in the single-day header.
     */
    private int overrideDay = -1;
    private int overrideMonth = -1;
    private int overrideYear = -1;

    /**
     * The date this layout shows, with a 1-based month, as passed to init or setDate.
     */
    int day;
    int month;
    int year;

    /**
     * Derived from CalendarState.viewMode in init: 2 gives 0, 1 gives 1, and anything else gives
     * 2. It is passed to the fragment.
     */
    private int displayMode = 0;

    private int viewType = 0;

    /**
     * Picks the branch in updateDisplay. When true the bar shows the whole range; when false it
     * shows one day.
     */
    boolean rangeMode = false;

    /**
     * Created lazily on first use and shared by every instance, since the field is static.
     */
    private static SimpleDateFormat dateFormat;

    com.google.common.eventbus.EventBus eventBus = null;

    public MainMergeLayout(Context c) {
        super(c);
    }

    public MainMergeLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    // Shows the range mode popup menu when in range mode
    static void showRangeModeMenu(MainMergeLayout layout, View view) {
        // Outside range mode this does nothing. The range icon's listener turns range mode on
        // instead of calling here.
        if (layout.rangeMode) {
            PopupMenu menu = new PopupMenu(layout.context, layout.rangeModeIcon);
            menu.getMenuInflater().inflate(R.menu.event_range_mode_popup, menu.getMenu());
            menu.setOnMenuItemClickListener(new RangeModeMenuClickListener(layout));
            menu.show();
        }
    }

    // Opens the day view for the selected date, or for the layout's date if none is selected
    static void openDayView(MainMergeLayout layout) {
        if (!layout.rangeMode) {
            // The day selected in CalendarState wins over this layout's own date. Its zero-based
            // month is raised by 1, so the extras always carry a 1-based month.
            if (CalendarState.selectedDay != null && CalendarState.selectedDay.calendar != null) {
                int day = CalendarState.selectedDay.calendar.get(Calendar.DAY_OF_MONTH);
                int month = CalendarState.selectedDay.calendar.get(Calendar.MONTH) + 1;
                int year = CalendarState.selectedDay.calendar.get(Calendar.YEAR);
                Intent intent = new Intent();
                intent.setClass(layout.context, GCalendar_DayViewActivity.class);
                intent.putExtra("day", day);
                intent.putExtra("month", month);
                intent.putExtra("year", year);
                layout.context.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(layout.context, GCalendar_DayViewActivity.class);
                intent.putExtra("day", layout.day);
                intent.putExtra("month", layout.month);
                intent.putExtra("year", layout.year);
                layout.context.startActivity(intent);
            }
        }
    }

    // Opens the lunar date check for the selected date when lunar display is on
    static void openLunarDateCheck(MainMergeLayout layout) {
        // Opens only for a single day, and only when lunar dates are shown by default or by the
        // setting. Otherwise a tap on the holiday text does nothing.
        if (!layout.rangeMode && (AppUtils.isLunarCalendarDefault() || AppSettings.showLunarCalendar)) {
            if (CalendarState.selectedDay != null && CalendarState.selectedDay.calendar != null) {
                int day = CalendarState.selectedDay.calendar.get(Calendar.DAY_OF_MONTH);
                int month = CalendarState.selectedDay.calendar.get(Calendar.MONTH) + 1;
                int year = CalendarState.selectedDay.calendar.get(Calendar.YEAR);
                Intent intent = new Intent();
                intent.setClass(layout.context, LunarDateCheckActivity.class);
                intent.putExtra("day", day);
                intent.putExtra("month", month);
                intent.putExtra("year", year);
                layout.context.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(layout.context, LunarDateCheckActivity.class);
                intent.putExtra("day", layout.day);
                intent.putExtra("month", layout.month);
                intent.putExtra("year", layout.year);
                layout.context.startActivity(intent);
            }
        }
    }

    public final void init(Context c, int pViewType, final int pDay, final int pMonth, final int pYear
            , final int pStartDay, final int pStartMonth, final int pStartYear
            , final int pEndDay, final int pEndMonth, final int pEndYear
            , final int pOverrideDay, final int pOverrideMonth, final int pOverrideYear
            , FragmentManager fragmentManager, boolean pRangeMode){

        this.context = c;

        this.day = pDay;
        this.month = pMonth;
        this.year = pYear;

        this.viewType = pViewType;

        this.startDay = pStartDay;
        this.startMonth = pStartMonth;
        this.startYear = pStartYear;

        this.endDay = pEndDay;
        this.endMonth = pEndMonth;
        this.endYear = pEndYear;

        this.overrideDay = pOverrideDay;
        this.overrideMonth = pOverrideMonth;
        this.overrideYear = pOverrideYear;

        this.rangeMode = pRangeMode;

        // A full override date forces single-day mode, even when pRangeMode is true.
        if (overrideDay != -1 && overrideMonth != -1 && overrideYear != -1) {
            rangeMode = false;
        }

        if (CalendarState.viewMode == 2) {
            displayMode = 0;
        }else if(CalendarState.viewMode == 1){
            displayMode = 1;
        }else{
            displayMode = 2;
        }
        this.fragmentManager = fragmentManager;

        yearUnit = context.getString(R.string.year_unit_short);
        monthUnit = context.getString(R.string.month_unit_short);
        dayUnit = context.getString(R.string.day_unit_short);

        String agoText = context.getString(R.string.ago);
        String laterText = context.getString(R.string.later);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no root, and not attached until addView below. The views are found on this
        // detached view first.
        view = inflater.inflate(R.layout.main_merge_layout, null);

        mergeDescription = (TextView)view.findViewById(R.id.tvMergeDescription);
        holidayText = (TextView)view.findViewById(R.id.tvHolidayText);

        detailLayout = (LinearLayout)view.findViewById(R.id.detailLayout);
        mainBarTextLayout = (LinearLayout)view.findViewById(R.id.mainBarTextLayout);
        rangeModeIcon = (ImageView)view.findViewById(R.id.ivSelectRangeMode);
        iconText = (TextView)view.findViewById(R.id.tvIconText);
        subIconText = (TextView)view.findViewById(R.id.tvSubIconText);

        iconMore = (ImageView)view.findViewById(R.id.ivIconMore);
        iconLayout = (RelativeLayout)view.findViewById(R.id.iconLayout);
        rightDayControl = (FrameLayout)view.findViewById(R.id.rightDayControlLayout);

        bottomSplitter = view.findViewById(R.id.bottomSplitter);
        topSplitter = view.findViewById(R.id.topSplitter);

        // Taps on the big number, its subtitle, the description and the icon area all open the day
        // view.
        setClickAction(iconText);
        setClickAction(subIconText);
        setClickAction(mergeDescription);
        setClickAction(iconLayout);

        // The view is added before initFragment. The transaction that fills R.id.mergeContent runs
        // later and must find that container in the attached hierarchy.
        addView(view);

        initFragment();

        // Load day control buttons
        nextDayButton = (ImageView)view.findViewById(R.id.btnNextDay);
        prevDayButton = (ImageView)view.findViewById(R.id.btnPrevDay);
        showMonthButton = (ImageView)view.findViewById(R.id.btnShowMonth);
        // Called before the listener is attached, so the button's first visibility matches the
        // current screen size.
        updateShowMonthVisibility();

        nextDayButton.setOnClickListener(new NextDayClickListener(this));

        prevDayButton.setOnClickListener(new PrevDayClickListener(this));

        // The button can be missing from the inflated layout, so its listener is attached only
        // when it is found.
        if (showMonthButton != null) {

            showMonthButton.setOnClickListener(new ShowMonthClickListener(this));
        }



        updateDisplay();


        // In single-day view mode only the top splitter shows. The check needs both splitters to
        // be present.
        if (CalendarState.viewMode == 2) {
            if (topSplitter != null && bottomSplitter != null) {
                topSplitter.setVisibility(View.VISIBLE);
                bottomSplitter.setVisibility(View.GONE);
            }
        }

    }

    private void setClickAction(View v){
        v.setOnClickListener(new ViewClickListener(this));
    }

    /**
     * Sets the list title and the range icon. In day view mode (viewMode 2) it hides the title,
     * the range icon and the icon area instead.
     */
    final void updateListTitle(){

        if (CalendarState.viewMode == 2) {
            holidayText.setText("");
            holidayText.setVisibility(View.GONE);
            rangeModeIcon.setVisibility(View.GONE);

            iconLayout.setVisibility(View.GONE);
        }else {

            if (holidayText != null && rangeMode) {

                // mergeTabEventMode 1 gives the important-events title and 2 gives the
                // upcoming-events title. 0 and any other value give the all-events title.
                if (AppSettings.mergeTabEventMode != 0) {

                    if (AppSettings.mergeTabEventMode == 1) {
                        holidayText.setText(context.getString(R.string.list_important_event));
                    } else if (AppSettings.mergeTabEventMode == 2) {
                        holidayText.setText(context.getString(R.string.list_upcoming_event));
                    } else {
                        holidayText.setText(context.getString(R.string.list_event));
                    }
                } else {
                    holidayText.setText(context.getString(R.string.list_event));
                }
            }


            // In range mode the icon opens the range menu; otherwise it shows the button that
            // turns range mode on.
            if (rangeMode) {
                rangeModeIcon.setImageResource(R.drawable.ic_action_vmore);
            } else {
                rangeModeIcon.setImageResource(R.drawable.next_month_button);
            }
        }
    }

    /**
     * The icon and holiday-text listeners are recreated on each call. The holiday text is cleared
     * first, so nothing from the previous date remains.
     */
    private void updateDisplay() {
        rangeModeIcon.setOnClickListener(new RangeModeIconClickListener(this));

        holidayText.setOnClickListener(new HolidayTextClickListener(this));

        holidayText.setText("");

        if (rangeMode) {
            rangeModeIcon.setImageResource(R.drawable.ic_action_vmore);
            detailLayout.setVisibility(View.GONE);

            Calendar displayCal = Calendar.getInstance();
            Calendar newCal = Calendar.getInstance();

            String dateTitle = null;

            // In range mode with viewMode 2 the range is a single day, so the title is that one
            // date.
            if (CalendarState.viewMode == 2) {
                displayCal = AppUtils.getCalendar(day, month-1, year);
                dateTitle = CalendarService.systemDateFormat.format(displayCal.getTime());
            }else
            if (CalendarState.viewMode == 0) {
                displayCal = AppUtils.getCalendar(startDay, startMonth - 1, startYear);
                Calendar displayEndCal = AppUtils.getCalendar(endDay, endMonth - 1, endYear);

                String dateTitleStart = "";
                String dateTitleEnd = "";

                dateTitleStart = CalendarService.systemDateFormat.format(displayCal.getTime());
                dateTitleEnd = CalendarService.systemDateFormat.format(displayEndCal.getTime());

                dateTitle = dateTitleStart + " " + dateTitleEnd;

                // The separator depends on the start text. When the formatted start contains no
                // "-", the dates are joined with " - ". Otherwise they are joined with the arrow
                // string, so the separator is not confused with the dashes inside the dates. For
                // example, "2024-03-01" contains a dash and gets the arrow.
                if (!dateTitleStart.contains("-")) {
                    dateTitle = dateTitleStart + " - " + dateTitleEnd;
                } else {
                    dateTitle = dateTitleStart + " " + context.getString(R.string.arrow_code) + " " + dateTitleEnd;
                }
            }else
            if (CalendarState.viewMode == 1) {
                displayCal = AppUtils.getCalendar(startDay, startMonth - 1, startYear);
                Calendar displayEndCal = AppUtils.getCalendar(endDay, endMonth - 1, endYear);

                String dateTitleStart = "";
                String dateTitleEnd = "";

                dateTitleStart = CalendarService.systemDateFormat.format(displayCal.getTime());
                dateTitleEnd = CalendarService.systemDateFormat.format(displayEndCal.getTime());

                dateTitle = dateTitleStart + " " + dateTitleEnd;

                if (!dateTitleStart.contains("-")) {
                    dateTitle = dateTitleStart + " - " + dateTitleEnd;
                } else {
                    dateTitle = dateTitleStart + " " + context.getString(R.string.arrow_code) + " " + dateTitleEnd;
                }
            }

            String iconStr = "";
            String subString = "";

            // In week mode the icon shows the week-of-year number of the range start, and the
            // subtitle shows the word for week.
            if (CalendarState.viewMode == 1) {
                subString = context.getString(R.string.week);
                iconStr = "" + displayCal.get(Calendar.WEEK_OF_YEAR);
            }else
            if (CalendarState.viewMode == 0) {

                // When the range start is not the 1st, one month is added, and the icon and
                // subtitle show that month and its year. For example, a start of 26 Feb 2024 gives
                // icon "3" and subtitle "2024", while a start of 1 Mar 2024 stays as month 3.
                if (displayCal.get(Calendar.DAY_OF_MONTH) != 1) {
                    displayCal.add(Calendar.MONTH, 1);
                }

                subString = "" + displayCal.get(Calendar.YEAR);
                iconStr = String.valueOf(displayCal.get(Calendar.MONTH)+1);

                // The long month name is added on a second line only when neither Hong Kong
                // holidays nor the lunar calendar are shown.
                if(!AppSettings.showHkHolidays   && !AppSettings.showLunarCalendar){

                    dateTitle = dateTitle + "\n" + CalendarService.monthLongFormat.format(displayCal.getTime());
                }

            }

            subIconText.setText(subString);
            iconText.setText(iconStr);
            iconMore.setVisibility(View.GONE);

            mergeDescription.setText(dateTitle);

            rangeModeIcon.setVisibility(View.VISIBLE);
            // This fills the holiday text with the range list title, since it was cleared above.
            updateListTitle();

        }else {

            rangeModeIcon.setImageResource(R.drawable.next_month_button);
            Calendar newCal = Calendar.getInstance();

            int tempDay = this.day;
            int tempMonth = this.month;
            int tempYear = this.year;

            // An override applies only when all three parts are set; otherwise the layout's own
            // date is used.
            if (overrideDay != -1 && overrideMonth != -1 && overrideYear != -1) {
                tempDay = overrideDay;
                tempMonth = overrideMonth;
                tempYear = overrideYear;
            }

            subIconText.setText("");
            iconText.setText(String.valueOf(tempDay));
            iconMore.setVisibility(View.VISIBLE);

            Calendar c = null;
            SimpleDateFormat activeSdf;
            String weekDayOnly = "";
            String dateDesc = "";

            c = AppUtils.getCalendar(tempDay, tempMonth - 1, tempYear);
            activeSdf = CalendarService.fullDateFormat;

            // The full format is used only on wide screens; other screens get the short format.
            if (!AppUtils.isWideScreen(context)) {
                activeSdf = CalendarService.shortDateFormat;
            }

            dateDesc = activeSdf.format(c.getTime()) + " ";

            try
            {
                // Both values are day numbers, so diff is a whole number of days between the shown
                // date and today. A positive diff means a future date.
                long startTime = AppUtils.getDayNumber(tempDay,
                        tempMonth-1, tempYear);

                Calendar nowCalendar = Calendar.getInstance();
                long todayTime = AppUtils.getDayNumber(nowCalendar.get(Calendar.DAY_OF_MONTH),
                        nowCalendar.get(Calendar.MONTH), nowCalendar.get(Calendar.YEAR));

                long diff = startTime - todayTime;

                int diffKDay = (int) diff;
                boolean isPositiveNumber = true;
                if (diffKDay > 0) {
                    isPositiveNumber = true;
                }else
                {
                    isPositiveNumber = false;
                }

                diffKDay = Math.abs(diffKDay);

                // Only the largest unit is shown, counting a year as 365 days and a month as 30.
                // For example, 400 days shows "1" with the year unit, 45 days shows "1" with the
                // month unit, and 12 days shows "12" with the day unit.
                int year = diffKDay / 365;
                int diffDate = diffKDay % 365/30;
                int remainDay = ((diffKDay)%365) % 30;

                String diffDateString = "";

                if (diffKDay > 365)
                {
                    diffDateString = year + yearUnit;
                }else
                if (diffKDay==365)
                {
                    diffDateString = year + yearUnit;
                }else
                if (diffKDay > 30)
                {
                    diffDateString = diffDate + monthUnit;
                }else
                if (diffKDay == 30)
                {
                    diffDateString = diffDate + monthUnit;
                }else
                {
                    diffDateString = remainDay + dayUnit;
                }

                // Today shows no distance. Other days get "/ +" for the future or "/ -" for the
                // past, so a date 45 days ago shows "/ -1" with the month unit.
                if (diffKDay==0) diffDateString = "";
                else
                {
                    if (isPositiveNumber){
                        diffDateString = "/ " + "+" + diffDateString;
                    }else {
                        diffDateString = "/ " + "-" +diffDateString;
                    }
                }

                dateDesc += diffDateString;

            }catch (Exception ex)
            {
                // On any exception, dateDesc keeps only the formatted date and its trailing space.
                ex.printStackTrace();
            }

            weekDayOnly = CalendarService.weekdayFormat.format(c.getTime());
            subIconText.setText(weekDayOnly);

            mergeDescription.setText(dateDesc);



            // The holiday text is chosen by priority. First comes the default lunar display, then
            // the lunar-calendar setting, then the festivals setting; otherwise the text is left
            // empty but visible.
            holidayText.setText("");
            if (AppUtils.isLunarCalendarDefault()) {
                LunarDate holidayLunarCalendar = new LunarDate(c);

                String lunarCalendarStr = "";

                lunarCalendarStr = holidayLunarCalendar.getLunarDateText();

                String holidayText2 = holidayLunarCalendar.getHolidayText(tempYear, tempMonth-1, tempDay);

                // When the date has no lunar holiday, the lunar date text is shown instead.
                if (holidayText2.equals("")) {
                    holidayText2 = lunarCalendarStr;
                }

                holidayText.setText(holidayText2);
                holidayText.setVisibility(View.VISIBLE);

            } else if (AppSettings.showLunarCalendar) {
                LunarDate holidayLunarCalendar = new LunarDate(c);

                String lunarCalendarStr = "";

                lunarCalendarStr = holidayLunarCalendar.getHolidayText(tempYear, tempMonth-1, tempDay);


                String dateStr = null;

                // The day text is either the lunar day text or the shared format applied to the
                // date.
                if (AppSettings.useLunarDayText) {
                    dateStr = holidayLunarCalendar.getLunarDayText();
                }else {
                    if (dateFormat == null) {
                        dateFormat = new SimpleDateFormat("", Locale.US);
                    }

                    dateStr = dateFormat.format(c.getTime());
                }

                // A lunar holiday, when there is one, replaces the day text chosen above.
                if (!lunarCalendarStr.equals("")) {
                    dateStr = lunarCalendarStr;
                }

                holidayText.setText(dateStr);
                holidayText.setVisibility(View.VISIBLE);

            } else if (AppSettings.showFestivals) {
                String holidayText2 = LunarDate.getFestivalText(tempMonth - 1, tempDay);
                if (holidayText2 != null && !holidayText2.equals("")) {
                    holidayText2 = holidayText2.trim();
                    holidayText.setText(holidayText2);
                    holidayText.setVisibility(View.VISIBLE);
                    rangeModeIcon.setVisibility(View.GONE);
                } else {
                    holidayText.setVisibility(View.GONE);
                    rangeModeIcon.setVisibility(View.GONE);
                }
            } else {

                rangeModeIcon.setVisibility(View.GONE);
                holidayText.setVisibility(View.VISIBLE);

            }

            // When holidays are enabled, an entry from the holiday table replaces whatever text
            // was chosen above.
            if (AppSettings.holidayDisplayMode > 0) {
                if (LunarDate.holidayTable != null) {
                    final HolidayInfo holidayInfo = AppUtils.getHolidayInfo(tempDay, tempMonth - 1, tempYear);

                    if (holidayInfo != null) {
                        // The separator is one space, or two on wide or large screens. It is left
                        // off when either the hide-separator or the compact setting is on.
                        String sep = " ";

                        if (AppUtils.isWideScreen(context)) {
                            sep = "  ";
                        }else if (AppUtils.isLargeScreen(context)){
                            sep = "  ";
                        }

                        holidayInfo.name = AppUtils.formatHolidayName(holidayInfo.name);

                        if(!AppSettings.hideHolidaySeparator     && !AppSettings.compactHolidayText){
                            holidayText.setText(holidayInfo.name + sep);
                        }else {
                            holidayText.setText(holidayInfo.name);
                        }
                        holidayText.setVisibility(View.VISIBLE);

                        // The balanced break strategy exists only from API 23, so older devices
                        // keep the default line breaking.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            holidayText.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
                        }
                    }
                }


                try {

                    if (AppSettings.showHkHolidays && AppSettings.holidayDisplayMode == 1) {
                        // The key has the form month/day/year with a 1-based month and no padding,
                        // for example "3/5/2024". A match sets the text to the holiday's name with
                        // the statutory-holiday line below it.
                        String holKey = tempMonth + "/" + tempDay + "/" + tempYear;
                        if (HolidayLoader.holidays != null) {
                            Holiday holiday = HolidayLoader.holidays.get(holKey);

                            String oldText = holidayText.getText().toString();

                            if (holiday != null) {

                                if (oldText.contains(holiday.name)) {

                                    holidayText.setText(holiday.name + "\n" + context.getString(R.string.stat_holiday_hk));
                                } else {

                                    holidayText.setText(holiday.name + "\n" + context.getString(R.string.stat_holiday_hk));
                                }

                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }



            // Runs for both modes. The bar's text area fills the width in range mode, and also
            // when no lunar text is shown.
            if (rangeMode) {
                resetBarLayout();
            }

            // When lunar text is shown, the previous-day and next-day controls are always hidden.
            if (AppUtils.isLunarCalendarDefault()) {
                rightDayControl.setVisibility(View.GONE);
            } else if (AppSettings.showLunarCalendar) {
                rightDayControl.setVisibility(View.GONE);
            } else {
                resetBarLayout();
                detailLayout.setVisibility(GONE);
                iconLayout.setMinimumHeight((int) AppUtils.dpToPx(context, 40.0F));
                // With this setting on, the day controls show only for a single day whose holiday
                // text is empty. With it off, they show for every single day and are hidden in
                // range mode.
                if (AppSettings.hideDayControlWithText()) {
                    String htString = holidayText.getText().toString();
                    if ((htString == null || htString.equals("")) && !rangeMode) {
                        rightDayControl.setVisibility(View.VISIBLE);
                    } else {
                        rightDayControl.setVisibility(View.GONE);
                    }

                } else {
                    if (rangeMode) {
                        rightDayControl.setVisibility(View.GONE);
                    } else {
                        rightDayControl.setVisibility(View.VISIBLE);
                    }
                }

            }
        }




    /**
     * Replaces the inflated layout params, so the text area fills its parent in both directions.
     */
    private void resetBarLayout(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        mainBarTextLayout.setLayoutParams(params);
    }

    private void initFragment(){

        // The fragment gets every stored value, including the override date and the range flag, so
        // it lists the same date or range the bar shows.
        mergeFragment = EventDeleter.newInstance(displayMode, viewType, day, month, year
                , startDay, startMonth, startYear
                , endDay, endMonth, endYear
                , overrideDay, overrideMonth, overrideYear, rangeMode);

        try{
            // commitAllowingStateLoss lets the replace go through even after the activity's state
            // has been saved. Any exception here is ignored.
            fragmentManager.beginTransaction().replace(R.id.mergeContent, mergeFragment).commitAllowingStateLoss();

        }catch(Exception e){}
    }


    /**
     * Before init has created the fragment this does nothing. Otherwise it leaves range mode and
     * clears the override, so updateDisplay takes the single-day branch. tempMonth is 1-based.
     */
    public final void setDate(int tempDay, int tempMonth, int tempYear){
        if(mergeFragment != null){
            day = tempDay;
            month = tempMonth;
            year = tempYear;
            rangeMode = false;
            overrideDay = -1;
            overrideMonth = -1;
            overrideYear = -1;
            mergeFragment.setDate(context, displayMode, tempDay, tempMonth, tempYear);
            updateDisplay();
            updateListTitle();
        }
    }

    /**
     * Lists the range around the current day, which the fragment works out from the view mode. The
     * override is cleared so range mode is not turned off again.
     */
    public final void enableRangeMode(){
        if(mergeFragment != null){
            rangeMode = true;
            overrideDay = -1;
            overrideMonth = -1;
            overrideYear = -1;

            mergeFragment.showRange(context, displayMode, this.day, this.month, this.year);
            updateDisplay();
            updateListTitle();
        }
    }

    public final void setEventBus( com.google.common.eventbus.EventBus eventBus )
    {
        this.eventBus = eventBus;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change can change the screen size class, so the show-month button's
        // visibility is worked out again.
        updateShowMonthVisibility();


    }

    private void updateShowMonthVisibility(){
        try {
            // Before init, context is null and nothing changes. After it, the button shows on
            // large or wide screens and is gone on others.
            if (showMonthButton!=null && context!=null ) {
                if (AppUtils.isLargeScreen(context)) {
                    showMonthButton.setVisibility(View.VISIBLE);
                } else if (AppUtils.isWideScreen(context)) {
                    showMonthButton.setVisibility(View.VISIBLE);
                }else {
                    showMonthButton.setVisibility(View.GONE);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Base listener holding the layout. Its default action opens the day view, and the subclasses
     * override onClick.
     */
    static class ViewClickListener implements View.OnClickListener {
        final MainMergeLayout layout;

        ViewClickListener(MainMergeLayout layout) {
            this.layout = layout;
        }

        @Override
        public void onClick(View v) {
            openDayView(layout);
        }
    }

    static class HolidayTextClickListener extends ViewClickListener {
        HolidayTextClickListener(MainMergeLayout layout) {
            super(layout);
        }

        @Override
        public void onClick(View v) {
            openLunarDateCheck(layout);
        }
    }

    /** In range mode it opens the range menu; on a single day it turns range mode on. */
    static class RangeModeIconClickListener extends ViewClickListener {
        RangeModeIconClickListener(MainMergeLayout layout) {
            super(layout);
        }

        @Override
        public void onClick(View v) {
            if (layout.rangeMode) {
                showRangeModeMenu(layout, v);
            } else {
                layout.enableRangeMode();
            }
        }
    }

    /** Picks the list range: a single day, the week or the month around the layout's day. */
    static class RangeModeMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        final MainMergeLayout layout;

        RangeModeMenuClickListener(MainMergeLayout layout) {
            this.layout = layout;
        }

        @Override
        public boolean onMenuItemClick(android.view.MenuItem item) {
            int id = item.getItemId();
            // The month item gives viewMode 0 and the week item gives 1. Any other item gives 2,
            // the single-day mode. The shared instance then refreshes to apply the new mode.
            CalendarState.viewMode = id == R.id.action_range_month ? 0 : (id == R.id.action_range_week ? 1 : 2);
            if (CalendarState.instance != null) {
                CalendarState.instance.refresh(layout.context);
            }
            // Returning true marks the menu click as handled.
            return true;
        }
    }

    /** One day forward (step 1) or back (step -1). */
    static class NextDayClickListener extends ViewClickListener {
        int step = 1;

        NextDayClickListener(MainMergeLayout layout) {
            super(layout);
        }

        @Override
        public void onClick(View v) {
            Calendar c = Calendar.getInstance();
            // The layout's 1-based month is lowered by 1. Adding step days rolls over month and
            // year boundaries, so 31 Dec 2024 plus 1 gives 1 Jan 2025.
            c.set(layout.year, layout.month - 1, layout.day);
            c.add(Calendar.DATE, step);
            // CalendarState.selectedDay must not be null here, because its field is assigned
            // directly. Storing the new day keeps later taps on the day view in step with it.
            CalendarState.selectedDay.calendar = c;
            layout.setDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
            if (CalendarState.instance != null) {
                CalendarState.instance.updateNavigationText();
            }
        }
    }

    static class PrevDayClickListener extends NextDayClickListener {
        PrevDayClickListener(MainMergeLayout layout) {
            super(layout);
            // This runs after the base constructor has set step to 1, so the stored step becomes
            // -1.
            step = -1;
        }
    }

    /** Shows the month calendar type through the action-bar list. */
    static class ShowMonthClickListener extends ViewClickListener {
        ShowMonthClickListener(MainMergeLayout layout) {
            super(layout);
        }

        @Override
        public void onClick(View v) {
            // Nothing happens when no main activity is registered. Navigation item 0 is selected
            // in the action-bar list.
            if (Appi.mainActivity != null) {
                Appi.mainActivity.actionBar.setSelectedNavigationItem(0);
            }
        }
    }
}
