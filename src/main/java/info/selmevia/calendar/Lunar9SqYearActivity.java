/*
 * Shows a chosen Gregorian year as a 3x3 grid of the numbers 1 to 9, with calendar facts above it
 * and, in Chinese mode, direction notes, a twelve-month table and lists of years with ages.
 * onCreate reads the year, puts a year spinner in the action bar, looks up the views and calls
 * fillViews. fillViews blanks every grid cell, writes the header text and calls buildYearGrid.
 * buildYearGrid reduces the year's digits to a number and has fillGrid paint the grid and record
 * where each value sits in the pos fields. The mode-specific steps that follow read those fields,
 * so they must run after buildYearGrid. Picking a year in the spinner sets year and runs fillViews
 * again over the same views.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Extends RemovableBannerActivity, whose completeSetup and removeExtras are called at the end of
 * onCreate depending on AppSettings.extrasDisabled.
 */
public class Lunar9SqYearActivity
extends RemovableBannerActivity {
    /**
     * Holds the activity itself and is passed to AppUtils, GanzhiProvider and the localize helper
     * wherever they need a Context.
     */
    private Context context = this;
    /**
     * The Gregorian year on screen. It starts at the device's current year, is replaced in
     * onCreate by the "year" intent extra when present, and is replaced again by spinner picks;
     * every calculation in fillViews reads it.
     */
    int year = Calendar.getInstance().get(Calendar.YEAR);
    private TextView diagramTitle;
    ScrollView scrollView;
    private TextView tvBasicInfo1;
    private TextView tvBasicInfo2;
    private TextView titleRow1;
    private TextView titleRow2;
    private TextView table1;
    private TextView table2;
    private TextView table3;
    /**
     * Spinner labels as decimal strings. YearSelectListener parses the entry at the picked
     * position, so this list must stay in the same order as the adapter built on it.
     */
    ArrayList<String> yearList;

    /**
     * Nine rows, each listing the values 1 to 9 in cell order 1 to 9. Row k is row 0 with every
     * value raised by k, wrapping 9 to 1, so the middle entry (index 4) is k for rows 1 to 8 and 9
     * for row 0. Rows are picked by computedNum % 9, so the middle cell always shows the computed
     * number.
     */
    private int[][] arr = new int[9][9];
    /**
     * Three rows of twelve values, one value per lunar month. Each row counts down by one per
     * month, wrapping from 1 to 9, and each row starts three lower than the one before (8, 5, 2).
     * fillViews picks a row from the year's branch group.
     */
    private int[][] arr2 = new int[3][12];
    /**
     * The pos fields hold the 1-based cell number where fillGrid last found 1, 5, 2, 4, 8, 6 and
     * 9; values 3 and 7 have no field. They start at -1 and are overwritten only by fillGrid, so a
     * year that buildYearGrid does not grid keeps the previous year's positions.
     */
    private int posOne = -1;
    private int posFive = -1;
    private int posTwo = -1;
    private int posFour = -1;
    private int posEight = -1;
    private int posSix = -1;
    private int posNine = -1;
    /**
     * Cell number 2, 4, 6 or 8 set by the Chinese-mode animal check in fillViews. It keeps its
     * earlier value when no animal group matches and is -1 before any match.
     */
    private int luckyDirection = -1;
    
    /**
     * Gates the portrait-phone minimum cell width step in fillGrid.
     */
    private boolean useMinWidth = true;

    /**
     * Fills both lookup tables when the framework creates the activity, before onCreate and
     * fillViews read them.
     */
    public Lunar9SqYearActivity() {
        this.arr[0] = new int[]{8, 4, 6, 7, 9, 2, 3, 5, 1};
        this.arr[1] = new int[]{9, 5, 7, 8, 1, 3, 4, 6, 2};
        this.arr[2] = new int[]{1, 6, 8, 9, 2, 4, 5, 7, 3};
        this.arr[3] = new int[]{2, 7, 9, 1, 3, 5, 6, 8, 4};
        this.arr[4] = new int[]{3, 8, 1, 2, 4, 6, 7, 9, 5};
        this.arr[5] = new int[]{4, 9, 2, 3, 5, 7, 8, 1, 6};
        this.arr[6] = new int[]{5, 1, 3, 4, 6, 8, 9, 2, 7};
        this.arr[7] = new int[]{6, 2, 4, 5, 7, 9, 1, 3, 8};
        this.arr[8] = new int[]{7, 3, 5, 6, 8, 1, 2, 4, 9};
        this.arr2[0] = new int[]{8, 7, 6, 5, 4, 3, 2, 1, 9, 8, 7, 6};
        this.arr2[1] = new int[]{5, 4, 3, 2, 1, 9, 8, 7, 6, 5, 4, 3};
        this.arr2[2] = new int[]{2, 1, 9, 8, 7, 6, 5, 4, 3, 2, 1, 9};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        AppUtils.setupActivity(this.context, this);

        Intent intent = this.getIntent();
        // Without a "year" extra the default passed to getIntExtra keeps the current year.
        if (intent != null) {
            this.year = intent.getIntExtra("year", this.year);
      }

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        AppUtils.onActionBarReady();
        
        // The title set here is temporary; fillViews sets it again and adds the year outside
        // Japanese mode.
        if (AppSettings.japaneseMode) {
            this.setTitle(this.getString(R.string.good_bad_direction_year));
  	    } else {
  	    	this.setTitle(this.getString(R.string.good_bad_direction_year));	
  	    }
        
        // The layout must be inflated before any findViewById call below and before fillViews,
        // which touches every cell view.
        setContentView(R.layout.activity_9sq_year);

        ActionBar actionBar2 = this.getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.setDisplayShowCustomEnabled(true);

            // Builds 21 labels from year-10 to year+10; idx counts the entries, so selectedIdx
            // ends at 10 for the year itself. For 2024 the list runs "2014" to "2034" with index
            // 10 selected.
            this.yearList = new ArrayList();
            int selectedIdx = 0;
            int idx = -1;
            int startYear = this.year - 10;
            int yearItem = startYear;
            while (yearItem != this.year + 11) {
                ++idx;
                if (this.year == yearItem) {
                    selectedIdx = idx;
                }
                this.yearList.add(String.valueOf(yearItem));
                ++yearItem;
            }

            // The adapter and the spinner use the action bar's themed context so the items take
            // the action bar's styling.
            ArrayAdapter arrayAdapter = new ArrayAdapter(this.getSupportActionBar().getThemedContext(), android.R.layout.simple_spinner_item, this.yearList);

            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner spinner = new Spinner(this.getSupportActionBar().getThemedContext());
            spinner.setAdapter(arrayAdapter);
            spinner.setSelection(selectedIdx);
            // The listener writes the picked year into this activity and refills the screen.
            spinner.setOnItemSelectedListener(new YearSelectListener(this));
            // The year spinner sits at the right end of the action bar.
            actionBar2.setCustomView(spinner, new ActionBar.LayoutParams(Gravity.RIGHT));
        }

        // The views are looked up once and kept in fields; fillViews rewrites their contents for
        // each year.
        this.diagramTitle = (TextView)this.findViewById(R.id.tvDiagramTitle);
        this.table1 = (TextView)this.findViewById(R.id.tvTable);
        this.table2 = (TextView)this.findViewById(R.id.tvTable2);
        this.table3 = (TextView)this.findViewById(R.id.tvTable3);
        this.findViewById(R.id.tvTable4);

        this.titleRow1 = (TextView)this.findViewById(R.id.tvTitleRow1);
        this.titleRow2 = (TextView)this.findViewById(R.id.tvTitleRow2);
        this.tvBasicInfo1 = (TextView)this.findViewById(R.id.tvBasicInfo1);
        this.tvBasicInfo2 = (TextView)this.findViewById(R.id.tvBasicInfo2);
       
        this.scrollView = (ScrollView)this.findViewById(R.id.scrollView);

        this.findViewById(R.id.monthTableLayout);

        // fillViews reads every field assigned above, so it has to come after the lookups.
        this.fillViews();
        if (!AppSettings.extrasDisabled) {
            completeSetup(this.context);
        }
        else {
        	removeExtras();
        }
    }

    /**
     * Recomputes the whole screen for the current year and can be called again when the year
     * changes, because it first blanks and recolors every cell view before refilling them. The
     * steps run in this order: header text, cell reset, buildYearGrid (which sets the pos fields),
     * the mode-specific notes that read those fields, and the month table.
     */
    final void fillViews() {
        // Outside Japanese mode the title is the year, the short year unit and the direction
        // label; in Japanese mode it is the label alone.
        if (AppSettings.japaneseMode) {
            this.setTitle(this.getString(R.string.good_bad_direction_year));
        } else {
            this.setTitle(String.valueOf(this.year) + this.getString(R.string.year_unit_short) + 
        			" " + this.getString(R.string.good_bad_direction_year));
        }

        // Four region flags come from two sources: the country code equal to "HK" or "TW", and the
        // LunarDate time zone id containing "Hongkong" or "Taipei". Together with
        // AppSettings.regionMode 1 or 2 they pick the blind-spring label variant and decide
        // whether a Taiwan year line is added.
        String countryCode = AppUtils.getCountryCode(this.context);
        boolean isHongKong = countryCode.equals("HK");
        boolean isChinese = false;
        String cityName = LunarDate.getTimeZoneId();
        if (cityName.contains("Hongkong")) {
            isChinese = true;
        }

        boolean isTaiwan = false;
        if (countryCode.equals("TW")) {
            isTaiwan = true;
        }
        boolean isHKchinese = false;
        if (cityName.contains("Taipei")) {
            isHKchinese = true;
        }

        // July 1 lies after any Lunar New Year, so lunarYear is the lunar year that starts within
        // this Gregorian year.
        Calendar calendarObj = Calendar.getInstance();
        calendarObj.set(Calendar.YEAR, this.year);
        calendarObj.set(Calendar.MONTH, Calendar.JULY);
        calendarObj.set(Calendar.DAY_OF_MONTH, 1);
        LunarDate cal = new LunarDate(calendarObj);
        // The lunar year that begins within this Gregorian year supplies the stem, branch and
        // animal used in the header, the diagram title and the Chinese-mode notes.
        GanzhiYear ganzhi = GanzhiProvider.getGanzhi(this.context, cal.lunarYear);
        
        String yearUnitStr = this.getString(R.string.year_unit_short);
        String blindSpringYearStr = this.getString(R.string.blind_spring_year);
        String doubleSpringYearStr = this.getString(R.string.double_spring_year);
        String singleSpringYearStr = this.getString(R.string.single_spring_year);

        // The alternative blind-spring label is used for an HK country code, a Hongkong time zone,
        // or regionMode 1.
        if (isHongKong || isChinese || AppSettings.regionMode == 1) {
            blindSpringYearStr = this.getString(R.string.blind_spring_year_hk);
        }
        
        String twYear = "";

        // The Taiwan year line starts with <BR>, so it shows as its own line under the lunar
        // calendar line.
        if (isTaiwan || isHKchinese ||
        		AppSettings.regionMode == 2) {
        	twYear = "<BR>" + this.getString(R.string.tw_calendar_name) + " : " + 
        			AppUtils.getTaiwanYearName(this.year, context);
        }

        // The checks are tried in a fixed order: a blind-spring year is labelled blind even if
        // another rule also matches, then single, then double. A year matching none gets no spring
        // line at all.
        boolean isBlindSpringYear = SpringYearRules.isBlindSpringYear(this.year);
        boolean isSingleSpringYear = SpringYearRules.isSingleSpringYear(this.year);
        boolean isDoubleSpringYear = SpringYearRules.hasDoubleSpring(this.year);
        String springYearNameStr = "";

        if (isBlindSpringYear) {
            springYearNameStr = blindSpringYearStr;
        } else if (isSingleSpringYear) {
            springYearNameStr = singleSpringYearStr;
        } else if (isDoubleSpringYear) {
            springYearNameStr = doubleSpringYearStr;
        }
        
        String WesternCalendarStr = this.getString(R.string.western_calendar);
        String ChineseCalendarStr = this.getString(R.string.lunar_calendar);
        String LeapYearStr = " (" + this.getString(R.string.leap_year) + ")";
        String LeapMonthStr = " (" + this.getString(R.string.leap_month) + ")";
        String AnimalStr = this.getString(R.string.animal);
        String SpringYearStr = this.getString(R.string.spring_name);
        String DoubleSpringYearStr = this.getString(R.string.double_spring_and_leap);

        // getLeapMonth gives 0 when the lunar year has no leap month; any other number is passed
        // as the format argument of the leap_month string.
        int leapMonthNum = LunarDate.getLeapMonth(this.year);
        // The actual maximum of DAY_OF_YEAR is 366 only in Gregorian leap years.
        int dayCountOfYear = calendarObj.getActualMaximum(Calendar.DAY_OF_YEAR);

        String leapYearMsg = "";
        if (dayCountOfYear == 366) {
            leapYearMsg = LeapYearStr;
        }
        String leapMonthMsg = "";
        if (leapMonthNum != 0) {
            leapMonthMsg = " (" + this.getString(R.string.leap_month, leapMonthNum) + ")";
        }

        // The lines are joined with <BR> tags and later rendered through Html.fromHtml, so the
        // breaks appear on screen. The ganzhi text is concatenated without escaping.
        String msg1 = WesternCalendarStr + " :  " + this.year + yearUnitStr + " " + leapYearMsg + "<BR>";
        msg1 = msg1 + ChineseCalendarStr + " :  " + ganzhi.stem + ganzhi.branch + yearUnitStr + " " + leapMonthMsg;
        if (!twYear.equals("")) {
            msg1 = msg1 + twYear;
        }
        String msg2 = AnimalStr + " :  " + ganzhi.animal + "<BR>";
        if (!springYearNameStr.equals("")) {
            msg2 = msg2 + SpringYearStr + " :  " + springYearNameStr;
        }
        this.tvBasicInfo1.setText(Html.fromHtml(msg1));
        this.tvBasicInfo2.setText(Html.fromHtml(msg2));
        
        // In Japanese mode the diagram title is the year followed by the stem, branch and unit,
        // and the two row titles are left as they are. Otherwise the title is the stem, branch and
        // unit plus the game name, and both row titles are set.
        if (AppSettings.japaneseMode) {
            String diagramTitleMsg = " - " + ganzhi.stem + ganzhi.branch + this.getString(R.string.year_unit_short);
            this.diagramTitle.setText(this.year + diagramTitleMsg);
        } else {
            String diagramTitleMsg = ganzhi.stem + ganzhi.branch + this.getString(R.string.year_unit_short);
            this.diagramTitle.setText(diagramTitleMsg + this.getString(R.string.sq_game_name));
            this.titleRow1.setText(this.getString(R.string.main_direction));
            this.titleRow2.setText(this.getString(R.string.fan_taisai));
		}
              
        // Both tables are cleared so that only the text written by the active mode branch below
        // remains.
        this.table1.setText("");
        this.table2.setText("");

        // Every cell is reset before the grid is filled: star names and directions are emptied,
        // descriptions turn black, the second descriptions turn red and are hidden, and the nature
        // texts turn black. Without this reset, marks from the previous year would stay in cells
        // that the new year does not touch.
        TextView tvStarName1 = this.getStarNameView(1);
        TextView tvStarName2 = this.getStarNameView(2);
        TextView tvStarName3 = this.getStarNameView(3);
        TextView tvStarName4 = this.getStarNameView(4);
        TextView tvStarName5 = this.getStarNameView(5);
        TextView tvStarName6 = this.getStarNameView(6);
        TextView tvStarName7 = this.getStarNameView(7);
        TextView tvStarName8 = this.getStarNameView(8);
        TextView tvStarName9 = this.getStarNameView(9);
        
        tvStarName1.setText("");
        tvStarName2.setText("");
        tvStarName3.setText("");
        tvStarName4.setText("");
        tvStarName5.setText("");
        tvStarName6.setText("");
        tvStarName7.setText("");
        tvStarName8.setText("");
        tvStarName9.setText("");

        TextView tvDirection1 = this.getDirectionView(1);
        TextView tvDirection2 = this.getDirectionView(2);
        TextView tvDirection3 = this.getDirectionView(3);
        TextView tvDirection4 = this.getDirectionView(4);
        TextView tvDirection5 = this.getDirectionView(5);
        TextView tvDirection6 = this.getDirectionView(6);
        TextView tvDirection7 = this.getDirectionView(7);
        TextView tvDirection8 = this.getDirectionView(8);
        TextView tvDirection9 = this.getDirectionView(9);
        tvDirection1.setText("");
        tvDirection2.setText("");
        tvDirection3.setText("");
        tvDirection4.setText("");
        tvDirection5.setText("");
        tvDirection6.setText("");
        tvDirection7.setText("");
        tvDirection8.setText("");
        tvDirection9.setText("");
        
        TextView tv1 = this.getDescView(1);
        TextView tv2 = this.getDescView(2);
        TextView tv3 = this.getDescView(3);
        TextView tv4 = this.getDescView(4);
        TextView tv5 = this.getDescView(5);
        TextView tv6 = this.getDescView(6);
        TextView tv7 = this.getDescView(7);
        TextView tv8 = this.getDescView(8);
        TextView tv9 = this.getDescView(9);
        tv1.setText("");
        tv2.setText("");
        tv3.setText("");
        tv4.setText("");
        tv5.setText("");
        tv6.setText("");
        tv7.setText("");
        tv8.setText("");
        tv9.setText("");
        tv1.setTextColor(Color.BLACK);
        tv2.setTextColor(Color.BLACK);
        tv3.setTextColor(Color.BLACK);
        tv4.setTextColor(Color.BLACK);
        tv5.setTextColor(Color.BLACK);
        tv6.setTextColor(Color.BLACK);
        tv7.setTextColor(Color.BLACK);
        tv8.setTextColor(Color.BLACK);
        tv9.setTextColor(Color.BLACK);
        
        // The second-description views start hidden; only markBranchPair and appendLabel make them
        // visible again.
        TextView tv2_1 = this.getDesc2View(1);
        TextView tv2_2 = this.getDesc2View(2);
        TextView tv2_3 = this.getDesc2View(3);
        TextView tv2_4 = this.getDesc2View(4);
        // the center cell uses its description view here
        TextView tv2_5 = tv5;
        TextView tv2_6 = this.getDesc2View(6);
        TextView tv2_7 = this.getDesc2View(7);
        TextView tv2_8 = this.getDesc2View(8);
        TextView tv2_9 = this.getDesc2View(9);
        tv2_1.setText("");
        tv2_2.setText("");
        tv2_3.setText("");
        tv2_4.setText("");
        tv2_5.setText("");
        tv2_6.setText("");
        tv2_7.setText("");
        tv2_8.setText("");
        tv2_9.setText("");
        tv2_1.setTextColor(Color.RED);
        tv2_2.setTextColor(Color.RED);
        tv2_3.setTextColor(Color.RED);
        tv2_4.setTextColor(Color.RED);
        tv2_5.setTextColor(Color.RED);
        tv2_6.setTextColor(Color.RED);
        tv2_7.setTextColor(Color.RED);
        tv2_8.setTextColor(Color.RED);
        tv2_9.setTextColor(Color.RED);
        tv2_1.setVisibility(View.GONE);
        tv2_2.setVisibility(View.GONE);
        tv2_3.setVisibility(View.GONE);
        tv2_4.setVisibility(View.GONE);
        // Because tv2_5 is tv5, this hides the center description. fillGrid shows it again, with
        // its own color, only outside Japanese mode.
        tv2_5.setVisibility(View.GONE);
        tv2_6.setVisibility(View.GONE);
        tv2_7.setVisibility(View.GONE);
        tv2_8.setVisibility(View.GONE);
        tv2_9.setVisibility(View.GONE);
        
        TextView tvNature1 = this.getNatureView(1);
        TextView tvNature2 = this.getNatureView(2);
        TextView tvNature3 = this.getNatureView(3);
        TextView tvNature4 = this.getNatureView(4);
        TextView tvNature5 = this.getNatureView(5);
        TextView tvNature6 = this.getNatureView(6);
        TextView tvNature7 = this.getNatureView(7);
        TextView tvNature8 = this.getNatureView(8);
        TextView tvNature9 = this.getNatureView(9);
        tvNature1.setText("");
        tvNature2.setText("");
        tvNature3.setText("");
        tvNature4.setText("");
        tvNature5.setText("");
        tvNature6.setText("");
        tvNature7.setText("");
        tvNature8.setText("");
        tvNature9.setText("");
        tvNature1.setTextColor(Color.BLACK);
        tvNature2.setTextColor(Color.BLACK);
        tvNature3.setTextColor(Color.BLACK);
        tvNature4.setTextColor(Color.BLACK);
        tvNature5.setTextColor(Color.BLACK);
        tvNature6.setTextColor(Color.BLACK);
        tvNature7.setTextColor(Color.BLACK);
        tvNature8.setTextColor(Color.BLACK);
        tvNature9.setTextColor(Color.BLACK);
        
        // Fills the grid and sets the pos fields; the Chinese-mode direction names below read
        // those fields, so they have to come after this call.
        this.buildYearGrid(this.year);
        
        if (AppSettings.chineseMode) {
        	// The same July 1 lunar year as the header is computed again here for the animal and
        	// branch checks.
        	Calendar calNewYear = Calendar.getInstance();
        	calNewYear.set(Calendar.YEAR, this.year);
        	calNewYear.set(Calendar.MONTH, Calendar.JULY);
        	calNewYear.set(Calendar.DAY_OF_MONTH, 1);
        	LunarDate lunarNewYear = new LunarDate(calNewYear);
        	GanzhiYear ganzhiNewYear = GanzhiProvider.getGanzhi(this.context, lunarNewYear.lunarYear);
        	String animalNJ = "";
        	// Four groups of animal strings, with no string shared between groups, set
        	// luckyDirection to cell 2, 8, 6 or 4 and animalNJ to that group's fixed text of three
        	// names. At most one group matches. If none matches, animalNJ stays empty and
        	// luckyDirection keeps its earlier value.
        	if (ganzhiNewYear.animal.equals("\u7334") || ganzhiNewYear.animal.equals("\u9f20") || ganzhiNewYear.animal.equals("\u9f8d")
        			|| ganzhiNewYear.animal.equals("\u7334") || ganzhiNewYear.animal.equals("\u9f20") || ganzhiNewYear.animal.equals("\u9f99")) {
        		luckyDirection = 2;
        		animalNJ = "\u6771\u5357 \u6b63\u5357 \u897f\u5357";
        	}
        	if (ganzhiNewYear.animal.equals("\u864e") || ganzhiNewYear.animal.equals("\u99ac") || ganzhiNewYear.animal.equals("\u72d7")
        			|| ganzhiNewYear.animal.equals("\u864e") || ganzhiNewYear.animal.equals("\u9a6c") || ganzhiNewYear.animal.equals("\u72d7")) {
        		luckyDirection = 8;
        		animalNJ = "\u6771\u5317 \u6b63\u5317 \u897f\u5317";
        	}
        	if (ganzhiNewYear.animal.equals("\u8c6c") || ganzhiNewYear.animal.equals("\u5154") || ganzhiNewYear.animal.equals("\u7f8a")
        			|| ganzhiNewYear.animal.equals("\u732a") || ganzhiNewYear.animal.equals("\u5154") || ganzhiNewYear.animal.equals("\u7f8a")) {
        		luckyDirection = 6;
        		animalNJ = "\u897f\u5357 \u6b63\u897f \u897f\u5317";
        	}
        	if (ganzhiNewYear.animal.equals("\u86c7") || ganzhiNewYear.animal.equals("\u96de") || ganzhiNewYear.animal.equals("\u725b")
        			|| ganzhiNewYear.animal.equals("\u86c7") || ganzhiNewYear.animal.equals("\u9e21") || ganzhiNewYear.animal.equals("\u725b")) {
        		luckyDirection = 4;
        		animalNJ = "\u6771\u5357 \u6b63\u6771 \u6771\u5317";
        	}
        	
        	// Each string is the direction name of the cell whose position the named pos field
        	// records. A pos field still at -1 yields an empty name through getDirectionName.
        	String bad5 = this.getDirectionName(this.posOne);
        	String bad1 = this.getDirectionName(this.posTwo);
        	String bad2 = this.getDirectionName(this.posFour);
        	String bad3 = this.getDirectionName(this.posSix);
        	String bad4 = this.getDirectionName(this.posEight);
        	String bad9 = this.getDirectionName(this.posNine);
        	String bad6 = this.getDirectionName(this.posFive);
        	// The branch gives a cell number: bad78 names that cell and badCenter names the
        	// opposite cell found by mirrorNumber. For branch cell 8, bad78 is direction 8 and
        	// badCenter is direction 2. An unmatched branch gives 0, so bad78 is empty and
        	// badCenter is direction 1, because mirrorNumber(0) is 1.
        	String bad78 = this.getDirectionName(getBranchNumber(ganzhiNewYear));
        	int badCenterNum = getBranchNumber(ganzhiNewYear);
        	String badCenter = getDirectionName(mirrorNumber(badCenterNum));
      	
        	TextView tv2_1b = this.getDesc2View(1);
        	TextView tv2_2b = this.getDesc2View(2);
        	TextView tv2_3b = this.getDesc2View(3);
        	TextView tv2_4b = this.getDesc2View(4);
        	TextView tv2_6b = this.getDesc2View(6);
        	TextView tv2_7b = this.getDesc2View(7);
        	TextView tv2_8b = this.getDesc2View(8);
        	TextView tv2_9b = this.getDesc2View(9);
        	
        	// Marks the branch cell and the cell opposite it (10 minus its number) with the two
        	// labels. There is no case for 0, so an unmatched branch marks no cell.
        	if (badCenterNum == 1) {
        		this.markBranchPair(tv2_1b, tv2_9b);
        	}
        	if (badCenterNum == 2) {
        		this.markBranchPair(tv2_2b, tv2_8b);
        	}
        	if (badCenterNum == 3) {
        		this.markBranchPair(tv2_3b, tv2_7b);
        	}
        	if (badCenterNum == 4) {
        		this.markBranchPair(tv2_4b, tv2_6b);
        	}
        	if (badCenterNum == 6) {
        		this.markBranchPair(tv2_6b, tv2_4b);
        	}
        	if (badCenterNum == 7) {
        		this.markBranchPair(tv2_7b, tv2_3b);
        	}
        	if (badCenterNum == 8) {
        		this.markBranchPair(tv2_8b, tv2_2b);
        	}
        	if (badCenterNum == 9) {
        		this.markBranchPair(tv2_9b, tv2_1b);
        	}
        	
        	
			// The lucky label is added after the branch marks. A cell that already holds a mark
			// gets the label joined by appendLabel's separator; an empty cell gets the label
			// alone.
			String user2 = getString(R.string.sq_cn_special1);
        	if (luckyDirection == 2) {
        		appendLabel(tv2_2b, user2);
        	}
        	if (luckyDirection == 4) {
        		appendLabel(tv2_4b, user2);
        	}
        	if (luckyDirection == 6) {
        		appendLabel(tv2_6b, user2);
        	}
        	if (luckyDirection == 8) {
        		appendLabel(tv2_8b, user2);
        	}

        	
        	// table1 lists the lucky directions, the branch cell, its opposite cell and the cells
        	// of 5 and 2; table2 lists the cells of 9, 1, 8, 6 and 4. Each line is a label, " : ",
        	// a direction name and a newline.
        	String str2 = "";
        	str2 = str2 + getString(R.string.sq_cn_special1) + " : " + animalNJ + "\n";
	         str2 = str2 + getString(R.string.sq_cn_special2) + " : " + bad78 + "\n";
	         str2 = str2 + getString(R.string.sq_cn_special2b) + " : " + badCenter + "\n";
	        str2 = str2 + getString(R.string.sq_cn_special3) + " : " + bad6 + "\n";
	        str2 = str2 + getString(R.string.sq_cn_special4) + " : " + bad1 + "\n";
	        this.table1.setText(str2);

	        String str3 = "";
	        str3 = str3 + getString(R.string.sq_cn_special7) + " : " + bad9 + "\n";
	        str3 = str3 + getString(R.string.sq_cn_special8) + " : " + bad5 + "\n";
	        str3 = str3 + getString(R.string.sq_cn_special6) + " : " + bad4 + "\n";
	        str3 = str3 + getString(R.string.sq_cn_special6b) + " : " + bad3 + "\n";
	        str3 = str3 + getString(R.string.sq_cn_special5) + " : " + bad2 + "\n";
	        this.table2.setText(str3);
	        // table3 is written only on this path.
	        fillFanTaisaiTable();
        }
        else if (AppSettings.japaneseMode) {
        	Calendar calNewYear = Calendar.getInstance();
        	calNewYear.set(Calendar.YEAR, this.year);
        	calNewYear.set(Calendar.MONTH, Calendar.JULY);
        	calNewYear.set(Calendar.DAY_OF_MONTH, 1);
        	LunarDate lunarNewYear = new LunarDate(calNewYear);
        	GanzhiYear ganzhiNewYear = GanzhiProvider.getGanzhi(this.context, lunarNewYear.lunarYear);
        	
        	String bad5 = this.getDirectionName(this.posFive);
        	int badCenterNum = mirrorNumber(getBranchNumber(ganzhiNewYear));
        	String badCenter = getDirectionName(badCenterNum);
	      	
        	TextView tv2_1b = this.getDescView(1);
        	TextView tv2_2b = this.getDescView(2);
        	TextView tv2_3b = this.getDescView(3);
        	TextView tv2_4b = this.getDescView(4);
        	TextView tv2_6b = this.getDescView(6);
        	TextView tv2_7b = this.getDescView(7);
        	TextView tv2_8b = this.getDescView(8);
        	TextView tv2_9b = this.getDescView(9);
        	
        	if (badCenterNum == 1) {
        		this.appendClashNote(tv2_1b);
        	}
        	if (badCenterNum == 2) {
        		this.appendClashNote(tv2_2b);
        	}
        	if (badCenterNum == 3) {
        		this.appendClashNote(tv2_3b);
        	}
        	if (badCenterNum == 4) {
        		this.appendClashNote(tv2_4b);
        	}
        	if (badCenterNum == 6) {
        		this.appendClashNote(tv2_6b);
        	}
        	if (badCenterNum == 7) {
        		this.appendClashNote(tv2_7b);
        	}
        	if (badCenterNum == 8) {
        		this.appendClashNote(tv2_8b);
        	}
        	if (badCenterNum == 9) {
        		this.appendClashNote(tv2_9b);
        	}
        	
        	String str2 = "";
        	str2 = str2 + getString(R.string.sq_jp_special1) + " : " + bad5 + "\n";
	        str2 = str2 + getString(R.string.sq_jp_special3) + " : " + badCenter + "\n";
        	
	        this.table1.setText("");
        }
        else {
        	this.table1.setText("");
        }
        
        // The month table is shown only in Chinese mode and hidden otherwise.
        if (!AppSettings.chineseMode) {
        	this.findViewById(R.id.cnMonthLayout).setVisibility(View.GONE);
        }
        else {
    	this.findViewById(R.id.cnMonthLayout).setVisibility(View.VISIBLE);
        	int pYear = year;
        	Calendar calNewYear = Calendar.getInstance();
        	calNewYear.set(Calendar.YEAR, pYear);
        	calNewYear.set(Calendar.MONTH, Calendar.JULY);
        	calNewYear.set(Calendar.DAY_OF_MONTH, 1);
        	LunarDate lunarNewYear = new LunarDate(calNewYear);
        	GanzhiYear ganzhiNewYear = GanzhiProvider.getGanzhi(this.context, lunarNewYear.lunarYear);

        
        	// Three groups of four branch strings, with no string shared between groups, choose
        	// arr2 row 0, 1 or 2. If the branch matches none of them, no row is written and the
        	// month cells keep their earlier text.
        	boolean is12 = false;
        	boolean is4 = false;
        	boolean is10 = false;
        	
        	if (ganzhiNewYear.branch.contains("\u5b50") || ganzhiNewYear.branch.contains("\u5348") || ganzhiNewYear.branch.contains("\u536f")
            		 || ganzhiNewYear.branch.contains("\u9149")) {
            	is12 = true;
            }
        	else if (ganzhiNewYear.branch.contains("\u8fb0") || ganzhiNewYear.branch.contains("\u620c") || ganzhiNewYear.branch.contains("\u4e11")
           		 || ganzhiNewYear.branch.contains("\u672a")) {
           	is4 = true;
           }
        	else if (ganzhiNewYear.branch.contains("\u5bc5") || ganzhiNewYear.branch.contains("\u7533") || ganzhiNewYear.branch.contains("\u5df3")
             		 || ganzhiNewYear.branch.contains("\u4ea5")) {
             	is10 = true;
             }
        	 // formatMonthNumbers returns the chosen row as text, for example "8 7 6 5 4 3 2 1 9 8
        	 // 7 6 \n" for row 0.
        	 if (is12) {
        		 fillMonthColumn(0);
	                formatMonthNumbers(0);
        	 } else if (is4) {
        		 fillMonthColumn(1);
	                formatMonthNumbers(1);
        	 } else if (is10) {
        		 fillMonthColumn(2);
	                formatMonthNumbers(2);
        	 }
        
        }
    }

    /**
     * Writes HTML into table3: a red bold header with the year's branch name, then every twelfth
     * year going back with its age, and, when the branch has a clash entry, a second header and
     * list that start six years back.
     */
    private void fillFanTaisaiTable() {
        Calendar calendarObj = Calendar.getInstance();
        calendarObj.set(Calendar.YEAR, this.year);
        calendarObj.set(Calendar.MONTH, Calendar.JULY);
        calendarObj.set(Calendar.DAY_OF_MONTH, 1);
        // Zeroing the time of day makes the calculation depend only on the date.
        calendarObj.set(Calendar.HOUR_OF_DAY, 0);
        calendarObj.set(Calendar.MINUTE, 0);
        calendarObj.set(Calendar.SECOND, 0);
        calendarObj.set(Calendar.MILLISECOND, 0);
        // Only the localized name in this object is read below.
        TaisaiYear taisaiYear = new TaisaiYear();
        taisaiYear.year = this.year;
        // The branch name is localized for the first header. The branch is looked up in
        // ClashTable, and element 1 of the pair, localized, names the second list. A null lookup
        // leaves clashName empty, and then only the first list is shown.
        YearBranchInfo branchInfo = YearBranchCalculator.calculate(calendarObj);
        taisaiYear.name = AppUtils.localize(this.context, branchInfo.name);
        StringBuffer stringBuffer = new StringBuffer();
        String yearUnitStr = this.getString(R.string.year_unit_short);
        String[] clashPair = ClashTable.lookup(branchInfo.branch);
        String clashName = "";
        if (clashPair != null) {
            clashName = AppUtils.localize(this.context, clashPair[1]);
        }
        String header1 = "<b><font color=#ff2200>" + this.getString(R.string.belong_to_year) + taisaiYear.name + " "
                + this.getString(R.string.fan_taisai_name1) + "</font> </b><BR><BR>";
        // The loop walks back from the year itself in steps of 12, giving ages 0, 12, ... 96; the
        // next step falls below year-100, so there are nine entries. For 2024 the list runs from
        // 2024 (age 0) to 1928 (96). A <BR> follows every third entry and ", " follows the others,
        // so the ninth entry ends with <BR>.
        int lastYear = this.year - 100;
        int pYear = this.year;
        int count = 0;
        // list the same-animal years going back, three per line
        while (pYear >= lastYear) {
            int age = this.year - pYear;
            stringBuffer.append(pYear).append(yearUnitStr).append(" <b>").append(age).append("</b>")
                    .append(this.getString(R.string.age_unit));
            if ((count + 1) % 3 == 0) {
                stringBuffer.append("<BR>");
            } else {
                stringBuffer.append(", ");
            }
            pYear -= 12;
            count++;
            if (age >= 100) {
                break;
            }
        }
        // The trailing <BR> is removed so there is no extra blank line before the next part.
        String list1 = stringBuffer.toString().trim();
        if (list1.endsWith("<BR>")) {
            list1 = list1.substring(0, list1.length() - 4);
        }
        if (!clashName.equals("")) {
            String header2 = "<b><font color=#ff2200>" + this.getString(R.string.belong_to_year) + clashName + " "
                    + this.getString(R.string.fan_taisai_name2) + "</font> </b><BR><BR>";
            StringBuffer stringBuffer2 = new StringBuffer();
            // The second list gives ages 6, 18, ... 102. The entry at age 102 still passes the
            // year-106 bound, is appended, and then the loop breaks because the age is at least
            // 100. For 2024 it runs from 2018 (6) to 1922 (102), nine entries, ending with a <BR>
            // that is removed below.
            int lastYear2 = this.year - 106;
            int pYear2 = this.year - 6;
            int count2 = 0;
            while (pYear2 >= lastYear2) {
                int age = this.year - pYear2;
                stringBuffer2.append(pYear2).append(yearUnitStr).append(" <b>").append(age).append("</b>")
                        .append(this.getString(R.string.age_unit));
                if ((count2 + 1) % 3 == 0) {
                    stringBuffer2.append("<BR>");
                } else {
                    stringBuffer2.append(", ");
                }
                pYear2 -= 12;
                count2++;
                if (age >= 100) {
                    break;
                }
            }
            String list2 = stringBuffer2.toString().trim();
            if (list2.endsWith("<BR>")) {
                list2 = list2.substring(0, list2.length() - 4);
            }
            // The two lists are separated by a blank line. The early return keeps the final call
            // below from overwriting this text with the first list alone.
            this.table3.setText(Html.fromHtml(header1 + list1 + "<BR><BR>" + header2 + list2));
            return;
        }
        this.table3.setText(Html.fromHtml(header1 + list1));
    }

    /**
     * Adds the special3 label on a new line under the cell's existing text. trim drops the leading
     * newline when the cell was empty, and the whole text turns red.
     */
    private void appendClashNote(TextView tv1) {
		String originalMsg = tv1.getText().toString();
		tv1.setText((originalMsg + "\n" + getString(R.string.sq_jp_special3)).trim());
		tv1.setTextColor(Color.RED);
	}

	/**
	 * Sets the label alone when the view is empty, or joins it to the existing text with a
	 * separator character. It then shows the view, which fillViews had hidden.
	 */
	private static void appendLabel(TextView tv1, String originalMsg2) {
		String originalMsg = tv1.getText().toString();
    	if (originalMsg.equals("")) {
    		tv1.setText(originalMsg2);
    	}
    	else {
    		tv1.setText(originalMsg + "\u3001" + originalMsg2);
    	}
    	
    	tv1.setVisibility(View.VISIBLE);
	}

	/**
	 * The first view gets special2 and the second gets special2b, each appended straight onto the
	 * existing text with no separator. fillViews passes the branch cell first and its opposite
	 * cell second.
	 */
	private void markBranchPair(TextView tv1Obj, TextView tv2Obj) {
		String originalMsg = tv1Obj.getText().toString();
    	tv1Obj.setText(originalMsg + getString(R.string.sq_cn_special2));
    	tv1Obj.setVisibility(View.VISIBLE);
    	
    	String originalMsg2 = tv2Obj.getText().toString();
    	tv2Obj.setText(originalMsg2 + getString(R.string.sq_cn_special2b));
    	tv2Obj.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns 10 minus the input for 1 to 9, which is the cell opposite across the middle cell,
	 * with 5 mapping to itself; for example, 3 gives 7. Any other input, including the 0 from an
	 * unmatched branch, gives 1.
	 */
	private static int mirrorNumber(int num10) {
		int result = 5;
		if (num10 == 1) {
			result = 9;
		} else if (num10 == 2) {
			result = 8;
		} else if (num10 == 3) {
			result = 7;
		} else if (num10 == 4) {
			result = 6;
		} else if (num10 == 6) {
			result = 4;	
		} else if (num10 == 7) {
			result = 3;	
		} else if (num10 == 8) {
			result = 2;	
		} else if (num10 == 9) {
			result = 1;	
		}
		else if (num10 == 5) {
			result = 5;	
		}
		else {
			result = 1;
		}
		
		return result;
	}

	/**
	 * Runs contains checks on the branch text, and the first match in this order wins. Four single
	 * strings map to cells 8, 2, 4 and 6, and four pairs of strings map to 7, 1, 3 and 9, so 5 is
	 * never returned. No match returns 0. A null branch makes contains throw; the exception is
	 * printed and 0 is returned.
	 */
	private static int getBranchNumber(GanzhiYear ganzhiYear) {
		int result = 0;
        
		try {
            if (ganzhiYear.branch.contains("\u5b50")) {
                result = 8;
            } else if (ganzhiYear.branch.contains("\u5348")) {
            	result = 2;
            } else if (ganzhiYear.branch.contains("\u536f")) {
            	result = 4;
            } else if (ganzhiYear.branch.contains("\u9149")) {
            	result = 6;
            } else if (ganzhiYear.branch.contains("\u4e11") || ganzhiYear.branch.contains("\u5bc5")) {
            	result = 7;
            } else if (ganzhiYear.branch.contains("\u8fb0") || ganzhiYear.branch.contains("\u5df3")) {
            	result = 1;
            } else if (ganzhiYear.branch.contains("\u672a") || ganzhiYear.branch.contains("\u7533")) {
            	result = 3;
            } else if (ganzhiYear.branch.contains("\u620c") || ganzhiYear.branch.contains("\u4ea5")) {
            	result = 9;
            } 
       }
        catch (Exception e)
        {
			e.printStackTrace();
		}
     
		return result;
	}

	/**
	 * Maps cell numbers 1 to 9 to the sq_direction strings; every other value, including 0 and -1,
	 * gives an empty string.
	 */
	private String getDirectionName(int direction) {
		return direction == 1 ? this.getString(R.string.sq_direction1) : 
        			(direction == 2 ? this.getString(R.string.sq_direction2) : 
        				(direction == 3 ? this.getString(R.string.sq_direction3) : 
        					(direction == 4 ? this.getString(R.string.sq_direction4) : 
        						(direction == 5 ? this.getString(R.string.sq_direction5) : 
        							(direction == 6 ? this.getString(R.string.sq_direction6) : 
        								(direction == 7 ? this.getString(R.string.sq_direction7) : 
        									(direction == 8 ? this.getString(R.string.sq_direction8) : 
        										(direction == 9 ? this.getString(R.string.sq_direction9) : ""))))))));
	}

	/**
	 * Fills the header column (cell 0) and the twelve month cells 1 to 12 from one arr2 row. It
	 * also labels the extra header cell -1 and then hides it along with its icon.
	 */
	private void fillMonthColumn(int whichOne) {
        int i;
        TextView tvMonthCol0NameObj = this.getMonthNameView(0);
        TextView tvMonthCol0FirstObj = this.getMonthPunNumView(0);
        TextView tvMonthCol0SecondObj = this.getMonthNatureView(0);
        this.getMonthNatureIcon(0).setVisibility(View.GONE);

        tvMonthCol0NameObj.setText(this.getString(R.string.lunar_month));
        tvMonthCol0FirstObj.setText(this.getString(R.string.sq_direction5));
        tvMonthCol0SecondObj.setText(this.getString(R.string.sq_nature));
        tvMonthCol0FirstObj.setTypeface(tvMonthCol0FirstObj.getTypeface(), Typeface.BOLD);
        tvMonthCol0SecondObj.setTypeface(tvMonthCol0SecondObj.getTypeface(), Typeface.BOLD);

        TextView tvMonthCol00NameObj = this.getMonthNameView(-1);
        TextView tvMonthCol00FirstObj = this.getMonthPunNumView(-1);
        TextView tvMonthCol00SecondObj = this.getMonthNatureView(-1);
        
    	ImageView ivMonthCol00Obj = this.getMonthNatureIcon(-1);

    	ivMonthCol00Obj.setVisibility(View.GONE);
        tvMonthCol00NameObj.setText(this.getString(R.string.lunar_month));
       tvMonthCol00FirstObj.setText(this.getString(R.string.sq_direction5));
       tvMonthCol00SecondObj.setText(this.getString(R.string.sq_nature));
       tvMonthCol00FirstObj.setTypeface(tvMonthCol0FirstObj.getTypeface(), Typeface.BOLD);
       tvMonthCol00SecondObj.setTypeface(tvMonthCol0SecondObj.getTypeface(), Typeface.BOLD);
    	
       tvMonthCol00NameObj.setVisibility(View.GONE);
       tvMonthCol00FirstObj.setVisibility(View.GONE);
       tvMonthCol00SecondObj.setVisibility(View.GONE);
    	ivMonthCol00Obj.setVisibility(View.GONE);
        // Month i+1 takes the value at index i of the chosen row.
        for (i = 0; i != this.arr2[whichOne].length; ++i) {
            TextView tvMonthCenterPunNumObj = this.getMonthPunNumView(i + 1);
            TextView tvMonthCenterNatureObj = this.getMonthNatureView(i + 1);
            ImageView ivMonthCenterNatureObj = this.getMonthNatureIcon(i + 1);
            
            // Builds the resource name from the value, so row 0 in the first month looks up
            // "sq_short_name8".
            String shortName = this.getString(this.getStringId("sq_short_name" + this.arr2[whichOne][i]));

            TextView tvMonthCol99NameObj = this.getMonthNameView(i + 1);
            // The first month gets a fixed leading character plus the month unit instead of the
            // number 1; months 2 to 12 are numbered.
            if (i == 0) {
            	tvMonthCol99NameObj.setText("\u6b63" + this.getString(R.string.month_unit_short));
            }
            else {
                tvMonthCol99NameObj.setText((i + 1) + this.getString(R.string.month_unit_short));
            }
            tvMonthCenterPunNumObj.setText(shortName);
            tvMonthCenterNatureObj.setVisibility(View.GONE);
            
            // Values 1, 4, 6, 8 and 9 get the good icon without a tint. Values 5 and 2 get the
            // very-bad icon tinted #ff2200, the same red used in the table3 headers. The remaining
            // values, 3 and 7, get the bad icon tinted black.
            if (this.arr2[whichOne][i] == 1 || this.arr2[whichOne][i] == 4 ||
            		this.arr2[whichOne][i] == 6 || this.arr2[whichOne][i] == 8 ||
            		this.arr2[whichOne][i] == 9
            		) {
            	ivMonthCenterNatureObj.setImageResource(R.drawable.ic_sq_nature_good);
            }
            else if (this.arr2[whichOne][i] == 5 || this.arr2[whichOne][i] == 2
            		) {
            	Drawable drawable = this.getResources().getDrawable(R.drawable.ic_sq_nature_very_bad);
            	drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ff2200"), PorterDuff.Mode.SRC_ATOP));
            	ivMonthCenterNatureObj.setImageDrawable(drawable);
            }
            else {
            	Drawable drawable = this.getResources().getDrawable(R.drawable.ic_sq_nature_bad);
            	drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
            	ivMonthCenterNatureObj.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Joins the chosen row's twelve values with a space after each and ends with a newline.
     */
    private String formatMonthNumbers(int whichOne) {
        int i;
        StringBuffer stringBuffer;
        stringBuffer = new StringBuffer();
        for (i = 0; i != this.arr2[whichOne].length; ++i) {
            stringBuffer.append(this.arr2[whichOne][i]).append(" ");
        }
        stringBuffer.append("\n");
        return stringBuffer.toString();
    }

    /**
     * Reduces the year's digits to a number from 1 to 9, calls fillGrid with it, and returns the
     * year, the number and the three grid rows as text. Years of 1000 or less are skipped, return
     * an empty string and leave the grid as fillViews blanked it.
     */
    private String buildYearGrid(int p) {
        int secondDigit;
        StringBuffer stringBuffer = new StringBuffer();
        int val = 0;
        int sum = 0;
        String pStr = "";
        String tmp1 = "";
        int tmpVal = 0;
        // Reads exactly the first four characters of the decimal year.
        if (p > 1000) {
            pStr = String.valueOf(p);
            val = Integer.parseInt(pStr.charAt(0) + "");
            secondDigit = Integer.parseInt(pStr.charAt(1) + "");
            tmpVal = Integer.parseInt(pStr.charAt(2) + "");
            sum = val + secondDigit + tmpVal;
            tmpVal = Integer.parseInt(pStr.charAt(3) + "");
            sum += tmpVal;
            // reduce the digit sum until it is at most 11
            while (sum > 11) {
                // The sum of four digits is at most 36, and any two-digit sum from 12 to 36 has a
                // digit sum of at most 11, so this loop runs at most once. For example, 2019 gives
                // 12, which becomes 3.
                tmp1 = String.valueOf(sum);
                sum = Integer.parseInt(tmp1.charAt(0) + "");
                sum += Integer.parseInt(tmp1.charAt(1) + "");
            }
            // For four-digit years the sum is 2 to 11, so computedNum is 0 to 9, and 0 becomes 9.
            // Worked examples: 2024 gives 8 and so 3; 2019 gives 3 and so 8; 2018 gives 11, then
            // 0, then 9.
            int computedNum = 11 - sum;
            if (computedNum == 0) {
                computedNum = 9;
            }
            
            this.fillGrid(computedNum);
            // A computedNum of 9 selects row 0, matching the row fillGrid uses.
            int idx = computedNum % 9;
            StringBuffer stringBuffer2 = new StringBuffer();
            
            int[] currentArray = this.arr[idx % 9];
            stringBuffer2.append((currentArray[0] + ", "
                    + currentArray[1] + ", "
                    + currentArray[2])).append("\n");
            
            stringBuffer2.append((currentArray[3] + ", "
                    + currentArray[4] + ", "
                    + currentArray[5])).append("\n");
            
            stringBuffer2.append((currentArray[6] + ", "
                    + currentArray[7] + ", "
                    + currentArray[8])).append("\n");
            
            
            // For 2024 this gives "2024(3): " followed by the rows "2, 7, 9", "1, 3, 5" and "6, 8,
            // 4", one per line.
            stringBuffer.append(p + "(" + computedNum + "): \n" + stringBuffer2.toString());
        }
        return stringBuffer.toString();
    }

    /**
     * Writes row n % 9 of arr into cells 1 to 9: the star name and color come from the value, the
     * direction label is fixed per cell, and the description and nature text come from the value.
     * It also records the pos fields.
     */
    private void fillGrid(int n) {
        TextView tvDirection1Obj;
        TextView tvDirection2Obj;
        TextView tvDirection3Obj;
        TextView tvDirection4Obj;
        TextView tvDirection5Obj;
        TextView tvDirection6Obj;
        TextView tvDirection7Obj;
        TextView tvDirection8Obj;
        TextView tvDirection9Obj;
        int m = n % 9;
        
        int[] currentArray = this.arr[m % 9];
        // Each row holds each value once, so every pos field gets exactly one 1-based position.
        // For row 3, {2,7,9,1,3,5,6,8,4}: posTwo is 1, posNine 3, posOne 4, posFive 6, posSix 7,
        // posEight 8 and posFour 9.
        for (int j = 0; j != currentArray.length; ++j) {
            if (currentArray[j] == 1) {
                this.posOne = j + 1;
            }
            if (currentArray[j] == 5) {
                this.posFive = j + 1;
            }
            if (currentArray[j] == 2) {
                this.posTwo = j + 1;
            }
            if (currentArray[j] == 4) {
                this.posFour = j + 1;
            }
            if (currentArray[j] == 8) {
                this.posEight = j + 1;
            }
            if (currentArray[j] == 6) {
                this.posSix = j + 1;
            }
            if (currentArray[j] == 9) {
                this.posNine = j + 1;
            }
        }

        // On phones in portrait, each cell gets a minimum width of a third of the screen width
        // minus 30, as converted by AppUtils.toDp.
        if (this.useMinWidth) {
            int maxWidth = AppUtils.getScreenWidth(this) - 30;
            float dp = AppUtils.toDp(this, maxWidth);
            if (AppUtils.isPortrait(this) && !AppUtils.isTablet(this)) {
                int intWidth = (int)(dp / 3.0f);
                this.getCellLayout(1).setMinimumWidth(intWidth);
                this.getCellLayout(2).setMinimumWidth(intWidth);
                this.getCellLayout(3).setMinimumWidth(intWidth);
                this.getCellLayout(4).setMinimumWidth(intWidth);
                this.getCellLayout(5).setMinimumWidth(intWidth);
                this.getCellLayout(6).setMinimumWidth(intWidth);
                this.getCellLayout(7).setMinimumWidth(intWidth);
                this.getCellLayout(8).setMinimumWidth(intWidth);
                this.getCellLayout(9).setMinimumWidth(intWidth);
            }
        }
        TextView tvStarName1Obj = this.getStarNameView(1);
        TextView tvStarName2Obj = this.getStarNameView(2);
        TextView tvStarName3Obj = this.getStarNameView(3);
        TextView tvStarName4Obj = this.getStarNameView(4);
        TextView tvStarName5Obj = this.getStarNameView(5);
        TextView tvStarName6Obj = this.getStarNameView(6);
        TextView tvStarName7Obj = this.getStarNameView(7);
        TextView tvStarName8Obj = this.getStarNameView(8);
        TextView tvStarName9Obj = this.getStarNameView(9);
        // Star names come from "sq_name" plus the value and colors from "sq_color" plus the value;
        // getColorByName falls back to black.
        tvStarName1Obj.setText(this.getStringId("sq_name" + currentArray[0]));
        tvStarName2Obj.setText(this.getStringId("sq_name" + currentArray[1]));
        tvStarName3Obj.setText(this.getStringId("sq_name" + currentArray[2]));
        tvStarName4Obj.setText(this.getStringId("sq_name" + currentArray[3]));
        tvStarName5Obj.setText(this.getStringId("sq_name" + currentArray[4]));
        tvStarName6Obj.setText(this.getStringId("sq_name" + currentArray[5]));
        tvStarName7Obj.setText(this.getStringId("sq_name" + currentArray[6]));
        tvStarName8Obj.setText(this.getStringId("sq_name" + currentArray[7]));
        tvStarName9Obj.setText(this.getStringId("sq_name" + currentArray[8]));
        
        tvStarName1Obj.setTextColor(this.getColorByName("sq_color" + currentArray[0]));
        tvStarName2Obj.setTextColor(this.getColorByName("sq_color" + currentArray[1]));
        tvStarName3Obj.setTextColor(this.getColorByName("sq_color" + currentArray[2]));
        tvStarName4Obj.setTextColor(this.getColorByName("sq_color" + currentArray[3]));
        tvStarName5Obj.setTextColor(this.getColorByName("sq_color" + currentArray[4]));
        tvStarName6Obj.setTextColor(this.getColorByName("sq_color" + currentArray[5]));
        tvStarName7Obj.setTextColor(this.getColorByName("sq_color" + currentArray[6]));
        tvStarName8Obj.setTextColor(this.getColorByName("sq_color" + currentArray[7]));
        tvStarName9Obj.setTextColor(this.getColorByName("sq_color" + currentArray[8]));
        
        tvDirection1Obj = this.getDirectionView(1);
        tvDirection2Obj = this.getDirectionView(2);
        tvDirection3Obj = this.getDirectionView(3);
        tvDirection4Obj = this.getDirectionView(4);
        tvDirection5Obj = this.getDirectionView(5);
        tvDirection6Obj = this.getDirectionView(6);
        tvDirection7Obj = this.getDirectionView(7);
        tvDirection8Obj = this.getDirectionView(8);
        tvDirection9Obj = this.getDirectionView(9);
        // The direction labels never move; only the values change cells from year to year.
        tvDirection1Obj.setText(R.string.sq_direction1);
        tvDirection2Obj.setText(R.string.sq_direction2);
        tvDirection3Obj.setText(R.string.sq_direction3);
        tvDirection4Obj.setText(R.string.sq_direction4);
        tvDirection5Obj.setText(R.string.sq_direction5);
        tvDirection6Obj.setText(R.string.sq_direction6);
        tvDirection7Obj.setText(R.string.sq_direction7);
        tvDirection8Obj.setText(R.string.sq_direction8);
        tvDirection9Obj.setText(R.string.sq_direction9);

        TextView tv1 = this.getDescView(1);
        TextView tv2 = this.getDescView(2);
        TextView tv3 = this.getDescView(3);
        TextView tv4 = this.getDescView(4);
        TextView tv5 = this.getDescView(5);
        TextView tv6 = this.getDescView(6);
        TextView tv7 = this.getDescView(7);
        TextView tv8 = this.getDescView(8);
        TextView tv9 = this.getDescView(9);

        // In Japanese mode, after the normal descriptions, the cell holding 5 gets jp_special1 and
        // the opposite cell (10 minus its number) gets jp_special2, both in red. For row 3, 5 sits
        // in cell 6, so cell 6 gets special1 and cell 4 gets special2.
        if (AppSettings.japaneseMode) {
        	tv1.setText(this.getStringId("sq_desc" + currentArray[0]));
            tv2.setText(this.getStringId("sq_desc" + currentArray[1]));
            tv3.setText(this.getStringId("sq_desc" + currentArray[2]));
            tv4.setText(this.getStringId("sq_desc" + currentArray[3]));
            tv5.setText(this.getStringId("sq_desc" + currentArray[4]));
            tv6.setText(this.getStringId("sq_desc" + currentArray[5]));
            tv7.setText(this.getStringId("sq_desc" + currentArray[6]));
            tv8.setText(this.getStringId("sq_desc" + currentArray[7]));
            tv9.setText(this.getStringId("sq_desc" + currentArray[8]));
            if(currentArray[0] == 5){
                tv1.setText(this.getString(R.string.sq_jp_special1));
                tv9.setText(this.getString(R.string.sq_jp_special2));
                tv1.setTextColor(Color.RED);
                tv9.setTextColor(Color.RED);
            }
            else if(currentArray[1] == 5){
                tv2.setText(this.getString(R.string.sq_jp_special1));
                tv8.setText(this.getString(R.string.sq_jp_special2));
                tv2.setTextColor(Color.RED);
                tv8.setTextColor(Color.RED);
            }
            else if(currentArray[2] == 5){
                tv3.setText(this.getString(R.string.sq_jp_special1));
                tv7.setText(this.getString(R.string.sq_jp_special2));
                tv3.setTextColor(Color.RED);
                tv7.setTextColor(Color.RED);
            }
            
            else if(currentArray[3] == 5){
                tv4.setText(this.getString(R.string.sq_jp_special1));
                tv6.setText(this.getString(R.string.sq_jp_special2));
                tv4.setTextColor(Color.RED);
                tv6.setTextColor(Color.RED);
            }
            
           else if(currentArray[4] == 5){
                // Row 5 is the only row with 5 in the middle cell; that cell has no opposite, so
                // only its description is cleared.
                tv5.setText("");
               
            }
            
            else if(currentArray[5] == 5){
                tv6.setText(this.getString(R.string.sq_jp_special1));
                tv4.setText(this.getString(R.string.sq_jp_special2));
                tv6.setTextColor(Color.RED);
                tv4.setTextColor(Color.RED);
            }
            
            else if(currentArray[6] == 5){
                tv7.setText(this.getString(R.string.sq_jp_special1));
                tv3.setText(this.getString(R.string.sq_jp_special2));
                tv7.setTextColor(Color.RED);
                tv3.setTextColor(Color.RED);
            }
            
            else if(currentArray[7] == 5){
                tv8.setText(this.getString(R.string.sq_jp_special1));
                tv2.setText(this.getString(R.string.sq_jp_special2));
                tv8.setTextColor(Color.RED);
                tv2.setTextColor(Color.RED);
            }
            
            else if(currentArray[8] == 5){
                tv9.setText(this.getString(R.string.sq_jp_special1));
                tv1.setText(this.getString(R.string.sq_jp_special2));
                tv9.setTextColor(Color.RED);
                tv1.setTextColor(Color.RED);
            }
 
        }
        else {
            tv1.setText(this.getStringId("sq_desc" + currentArray[0]));
            tv2.setText(this.getStringId("sq_desc" + currentArray[1]));
            tv3.setText(this.getStringId("sq_desc" + currentArray[2]));
            tv4.setText(this.getStringId("sq_desc" + currentArray[3]));
            tv5.setText(this.getStringId("sq_desc" + currentArray[4]));
            // The center description was hidden by fillViews through tv2_5, so it is shown again
            // here.
            tv5.setVisibility(View.VISIBLE);
            tv6.setText(this.getStringId("sq_desc" + currentArray[5]));
            tv7.setText(this.getStringId("sq_desc" + currentArray[6]));
            tv8.setText(this.getStringId("sq_desc" + currentArray[7]));
            tv9.setText(this.getStringId("sq_desc" + currentArray[8]));

		}

        // Outside Japanese mode every description is colored by its value. In Japanese mode the
        // colors stay as fillViews set them, black, apart from the red special cells.
        if (!AppSettings.japaneseMode) {
            tv1.setTextColor(descColor(currentArray[0]));
            tv2.setTextColor(descColor(currentArray[1]));
            tv3.setTextColor(descColor(currentArray[2]));
            tv4.setTextColor(descColor(currentArray[3]));
            tv5.setTextColor(descColor(currentArray[4]));
            tv6.setTextColor(descColor(currentArray[5]));
            tv7.setTextColor(descColor(currentArray[6]));
            tv8.setTextColor(descColor(currentArray[7]));
            tv9.setTextColor(descColor(currentArray[8]));
        }

        TextView tvNature1 = this.getNatureView(1);
        TextView tvNature2 = this.getNatureView(2);
        TextView tvNature3 = this.getNatureView(3);
        TextView tvNature4 = this.getNatureView(4);
        TextView tvNature5 = this.getNatureView(5);
        TextView tvNature6 = this.getNatureView(6);
        TextView tvNature7 = this.getNatureView(7);
        TextView tvNature8 = this.getNatureView(8);
        TextView tvNature9 = this.getNatureView(9);
        // Nature text and colors are filled only outside Japanese mode, and then every nature view
        // is hidden in all modes.
        if (!AppSettings.japaneseMode) {
            tvNature1.setText(this.getNatureStringId(currentArray[0]));
            tvNature2.setText(this.getNatureStringId(currentArray[1]));
            tvNature3.setText(this.getNatureStringId(currentArray[2]));
            tvNature4.setText(this.getNatureStringId(currentArray[3]));
            tvNature5.setText(this.getNatureStringId(currentArray[4]));
            tvNature6.setText(this.getNatureStringId(currentArray[5]));
            tvNature7.setText(this.getNatureStringId(currentArray[6]));
            tvNature8.setText(this.getNatureStringId(currentArray[7]));
            tvNature9.setText(this.getNatureStringId(currentArray[8]));

            tvNature1.setTextColor(this.getNatureColor(currentArray[0]));
            tvNature2.setTextColor(this.getNatureColor(currentArray[1]));
            tvNature3.setTextColor(this.getNatureColor(currentArray[2]));
            tvNature4.setTextColor(this.getNatureColor(currentArray[3]));
            tvNature5.setTextColor(this.getNatureColor(currentArray[4]));
            tvNature6.setTextColor(this.getNatureColor(currentArray[5]));
            tvNature7.setTextColor(this.getNatureColor(currentArray[6]));
            tvNature8.setTextColor(this.getNatureColor(currentArray[7]));
            tvNature9.setTextColor(this.getNatureColor(currentArray[8]));
        }
        tvNature1.setVisibility(View.GONE);
        tvNature2.setVisibility(View.GONE);
        tvNature3.setVisibility(View.GONE);
        tvNature4.setVisibility(View.GONE);
        tvNature5.setVisibility(View.GONE);
        tvNature6.setVisibility(View.GONE);
        tvNature7.setVisibility(View.GONE);
        tvNature8.setVisibility(View.GONE);
        tvNature9.setVisibility(View.GONE);
        
    }

    /**
     * Red for stars 2 and 5, black for all others.
     */
    private static int descColor(int n) {
        int result = Color.BLACK;
        
        if (n == 2 || n == 5) {
            result = Color.RED;
        }
        return result;
    }

    /**
     * getIdentifier returns 0 when no string resource has that name.
     */
    private int getStringId(String pID) {
        return this.getResources().getIdentifier(pID, "string", this.getPackageName());
    }

    /**
     * Looks up "sq_nature_color" plus n and parses it. Unlike getColorByName it has no fallback,
     * so any exception from the lookup or the parse reaches the caller.
     */
    private int getNatureColor(int n) {
        int color = Color.parseColor(this.getString(this.getResources().getIdentifier("sq_nature_color" + n, "string", this.getPackageName())));
        return color;
    }

    private int getNatureStringId(int n) {
        return this.getResources().getIdentifier("sq_nature" + n, "string", this.getPackageName());
    }

    /**
     * Falls back to black when the name is missing or the string
     * is not a color Color.parseColor accepts.
     */
    private int getColorByName(String color) {
        int colorInt = Color.BLACK;
        try {
            colorInt = Color.parseColor(this.getString(this.getResources().getIdentifier(color, "string", this.getPackageName())));
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        return colorInt;
    }

    /**
     * Every month cell reuses the same child ids, so the child is looked up inside the cell
     * container chosen by getMonthCellId.
     */
    private TextView getMonthPunNumView(int whichOne) {
        View r = this.findViewById(getMonthCellId(whichOne));
        return (TextView)r.findViewById(R.id.tvMonthCenterPunNum);
    }

    private TextView getMonthNatureView(int whichOne) {
    	View r = this.findViewById(getMonthCellId(whichOne));
      return (TextView)r.findViewById(R.id.tvMonthCenterNature);
    }
    
    private ImageView getMonthNatureIcon(int whichOne) {
    	View r = this.findViewById(getMonthCellId(whichOne));
      return (ImageView)r.findViewById(R.id.ivMonthCenterNature);
    }

    private TextView getMonthNameView(int whichOne) {
        View r = this.findViewById(getMonthCellId(whichOne));
        return (TextView)r.findViewById(R.id.tvMonthName);
    }

    /**
     * The cell containers are cast to RelativeLayout, so the layout must declare them as that
     * type.
     */
    private RelativeLayout getCellLayout(int whichOne) {
        return (RelativeLayout)this.findViewById(getCellId(whichOne));
    }

    /**
     * Same scoped lookup as the month helpers: each grid cell repeats the same child ids, so the
     * search starts from the container given by getCellId.
     */
    private TextView getStarNameView(int whichOne) {
        View r = this.findViewById(getCellId(whichOne));
        return (TextView)r.findViewById(R.id.tvStarName);
    }

    private TextView getDescView(int whichOne) {
        View r = this.findViewById(getCellId(whichOne));
        return (TextView)r.findViewById(R.id.tvDesc);
    }

    private TextView getNatureView(int whichOne) {
        View r = this.findViewById(getCellId(whichOne));
        return (TextView)r.findViewById(R.id.tvNature);
    }

    private TextView getDesc2View(int whichOne) {
        View r = this.findViewById(getCellId(whichOne));
        return (TextView)r.findViewById(R.id.tvDesc2);
    }

    private TextView getDirectionView(int whichOne) {
        View r = this.findViewById(getCellId(whichOne));
        return (TextView)r.findViewById(R.id.tvDirection);
    }

    /**
     * -1 maps to sqm00, 0 to sqm0, and 1 to 12 to sqm1 to sqm12; any other value falls back to
     * sqm1.
     */
    private static int getMonthCellId(int n) {
        int mId = R.id.sqm1;
        switch (n) {
            case -1: {
                mId = R.id.sqm00;
                break;
            }
            case 0: {
                mId = R.id.sqm0;
                break;
            }
            case 1: {
                mId = R.id.sqm1;
                break;
            }
            case 2: {
                mId = R.id.sqm2;
                break;
            }
            case 3: {
                mId = R.id.sqm3;
                break;
            }
            case 4: {
                mId = R.id.sqm4;
                break;
            }
            case 5: {
                mId = R.id.sqm5;
                break;
            }
            case 6: {
                mId = R.id.sqm6;
                break;
            }
            case 7: {
                mId = R.id.sqm7;
                break;
            }
            case 8: {
                mId = R.id.sqm8;
                break;
            }
            case 9: {
                mId = R.id.sqm9;
                break;
            }
            case 10: {
                mId = R.id.sqm10;
                break;
            }
            case 11: {
                mId = R.id.sqm11;
                break;
            }
            case 12: {
                mId = R.id.sqm12;
            }
        }
        return mId;
    }

    /**
     * 1 to 9 map to sq1 to sq9; any other value falls back to sq1.
     */
    private static int getCellId(int n) {
        int mId = R.id.sq1;
        switch (n) {
            case 1: {
                mId = R.id.sq1;
                break;
            }
            case 2: {
                mId = R.id.sq2;
                break;
            }
            case 3: {
                mId = R.id.sq3;
                break;
            }
            case 4: {
                mId = R.id.sq4;
                break;
            }
            case 5: {
                mId = R.id.sq5;
                break;
            }
            case 6: {
                mId = R.id.sq6;
                break;
            }
            case 7: {
                mId = R.id.sq7;
                break;
            }
            case 8: {
                mId = R.id.sq8;
                break;
            }
            case 9: {
                mId = R.id.sq9;
            }
        }
        return mId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home: {
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The screen closes on every resume while Chinese mode is off, including when the user
        // returns to it from elsewhere.
        if (!AppSettings.chineseMode) {
            this.finish();
        }
    }

    /** A year chosen in the action-bar spinner: the screen is filled again for it. */
    static class YearSelectListener implements AdapterView.OnItemSelectedListener {
        /**
         * Keeps the activity so a pick can write its year and refill its views.
         */
        final Lunar9SqYearActivity activity;

        YearSelectListener(Lunar9SqYearActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The label is parsed back to a year and the screen is refilled. The spinner itself is
            // not rebuilt, so its range stays centered on the year from onCreate.
            activity.year = Integer.parseInt(activity.yearList.get(position));
            activity.fillViews();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // the shown year stays
        }
    }
}
