/*
 * Shows one Gregorian day in several calendar systems: its lunar date with festival or solar term,
 * the Buddhist, Japanese and optionally Islamic dates, the stem-branch pillars, the day's almanac
 * guidance, its lunar mansion and sign, and the nine stars of its year, month, day and hours.
 * onCreate reads the day from the intent into the static calendar and binds the static view
 * fields; updateDateViews then draws the date and time, and bindDayInfo fills every other row. The
 * step buttons and the date picker change that same calendar and call both again. The nested
 * listener classes are static and reach the screen only through those static fields, so they work
 * on whichever screen was created last. In pick mode the chosen day is returned to the caller as
 * the activity result.
 */
package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rili.kankan.R;

import java.time.LocalDate;
import java.time.chrono.HijrahChronology;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;

public class LunarDateCheckActivity extends BannerActivity {
	/**
	 * Passed as the Context to every static helper below.
	 */
	Context context = this;

	/**
	 * The view fields are static so that the static helpers and nested listener classes can reach
	 * them; onCreate reassigns each one, so they always point at the views of the most recently
	 * created screen.
	 */
	private static TextView dateWest;
	private static TextView timeWest;
	private static TextView lunarDate;
	private static TextView constellation;
	static TextView constellation12;

	private static TextView nineStarYear;
	private static TextView nineStarMonth;
	private static TextView nineStarDay;
	private static TextView nineStarHour;
	
	private static LinearLayout nineStarDayLayout;
	private static LinearLayout nineStarHourLayout;
	private static LinearLayout nineStarYearLayout;
	private static LinearLayout nineStarMonthLayout;
	
	private static TextView nineStarYearNature;
	private static TextView nineStarMonthNature;
	private static TextView nineStarDayNature;
	private static TextView nineStarHourNature;
	
	private static ImageView nineStarYearNatureIcon;
	private static ImageView nineStarMonthNatureIcon;
	private static ImageView nineStarDayNatureIcon;
	private static ImageView nineStarYearMore;
	private static ImageView constellation28More;
	private static ImageView constellation12More;
	

	private static TextView nineStarDesc;
	private static TextView eightZi;
	private static TextView goodHour;
	private static TextView goodDirection;
	private static TextView canDo;
	private static TextView cannotDo;
	private static TextView animal;
	private static TextView pangRule;

	private static TextView dateWestDesc;
	private static TextView lunarDesc;
	private static TextView constellationDesc;
	private static TextView constellation12Desc;
	private static TextView eightZiDesc;
	private static TextView goodDirectionDesc;
	private static TextView goodHourDesc;
	private static TextView pangRuleDesc;
	private static TextView sixYukDesc;
	private static TextView sixYuk;
	
	private static TextView japNameDesc;
	private static TextView japName;
	private static TextView japCal;
	private static TextView japCalDesc;

	private static TextView buddhaCal;
	private static TextView buddhaCalDesc;
	private static LinearLayout islamicCalendarLayout;
	private static TextView islamicCalendarDesc;
	private static TextView islamicCalendar;
	
	private TextView dummyRight;
	private ImageButton subtractStartDate;
	private ImageButton addStartDate;

	/**
	 * True when the caller asked for a day to be chosen; it switches the title and bar colours,
	 * adds the save and cancel menu and lets save return the day.
	 */
	private boolean pickMode = false;

	/**
	 * The day on screen, shared by every helper and listener: the step buttons, the pickers and
	 * bindDayInfo all read and change this one object rather than copies.
	 */
	static Calendar calendar = Calendar.getInstance();
	/**
	 * Gregorian year whose year star is shown: bindDayInfo sets it to the day's year, or to one
	 * less when the day's year pillar differs from that of 1 July.
	 */
	static int currentYear = 0;
	
	/**
	 * The sixty stem-branch names in cycle order, loaded once by whichever cycle method runs
	 * first; a name's index decides how far a cycle start is shifted.
	 */
	private static String[] sixtyGapZi = null;
	
	/**
	 * Fixed in onCreate from the settings; bindDayInfo hides the Islamic row whenever it is false.
	 */
	private static boolean showIslamic = false;

	/**
	 * Package-level route into the private icon rule, used by the hour-list adapter.
	 */
	static void applyNatureIcon(Context context, int star, ImageView iv) {
		setNatureIcon(context, star, iv);
	}

	/**
	 * Builds the 28-mansion chart into a dialog: the centre image, the mansion labels with the
	 * given mansion handed to Star28ShowActivity, and the inner ring. Without a context it does
	 * nothing.
	 */
	static void showConstellation28Dialog(Context context, String mansion) {
		if (context != null) {
			String title = context.getString(R.string.constellation);
			String okText = context.getString(R.string.ok);
			View view = LayoutInflater.from(context).inflate(R.layout.stars_28_dialog, null);
			ConstraintLayout holderLayout = (ConstraintLayout) view.findViewById(R.id.holderConstraintLayout);
			ImageView centerImage = (ImageView) view.findViewById(R.id.ivCenter);
			TextView sampleText = (TextView) view.findViewById(R.id.tvSample);
			centerImage.setImageResource(R.drawable.ic_stars_28_center);
			Star28ShowActivity.addConstellationLabels(context, holderLayout, sampleText, mansion, true);
			Star28ShowActivity.addInnerRing(context, holderLayout, sampleText, true);
			AppUtils.showCustomViewDialog(context, title, okText, new Constellation28DialogListener(), view);
		}
	}

	static void showNineStarHourDialog(Context context, int[] hourStars) {
		if (context != null && hourStars != null) {
			// Each hour name is paired with the star at the same index, so the star array has to
			// match the hour names in length and order; if hourStars is null or the lengths
			// differ, no dialog opens at all.
			String[] hourNames = context.getResources().getStringArray(R.array.shisunWithHourArray);
			// one star per listed hour is needed
			if (hourStars.length == hourNames.length) {
				ArrayList<NineStarHourItem> list = new ArrayList<>();
				for (int i = 0; i != hourNames.length; i++) {
					NineStarHourItem item = new NineStarHourItem();
					item.hourName = hourNames[i];
					item.star = hourStars[i];
					item.shortName = getNineStarShortName(context, hourStars[i]);
					list.add(item);
				}
				String title = context.getString(R.string.nine_star_hour_dialog_title);
				String okText = context.getString(R.string.ok);
				View view = LayoutInflater.from(context).inflate(R.layout.dialog_nine_star_hour_list, null);
				((ListView) view.findViewById(R.id.lvNinestarhour))
						.setAdapter(new NineStarHourAdapter(context, R.layout.lunar_ninestar_hour_dialog_list_row, list));
				AppUtils.showCustomViewDialog(context, title, okText, new NineStarHourDialogListener(), view);
			}
		}
	}

	/**
	 * Uses the same dialog layout as the mansion chart with an earth centre image. addSignNames
	 * returns an offset that addDateLabels needs to line up its dates with the signs, so the names
	 * must be added before the dates.
	 */
	static void showConstellation12Dialog(Context context, String mansion) {
		if (context != null) {
			String title = context.getString(R.string.constellation12);
			String okText = context.getString(R.string.ok);
			View view = LayoutInflater.from(context).inflate(R.layout.stars_28_dialog, null);
			ConstraintLayout holderLayout = (ConstraintLayout) view.findViewById(R.id.holderConstraintLayout);
			ImageView centerImage = (ImageView) view.findViewById(R.id.ivCenter);
			TextView sampleText = (TextView) view.findViewById(R.id.tvSample);
			centerImage.setImageResource(R.drawable.ic_stars_earth);
			int offset = Star28ShowActivity.addSignNames(context, holderLayout, sampleText, mansion, false);
			Star28ShowActivity.addSunriseIcons(context, holderLayout, sampleText, mansion, false);
			Star28ShowActivity.addDateLabels(context, holderLayout, sampleText, true, offset);
			AppUtils.showCustomViewDialog(context, title, okText, new Constellation12DialogListener(), view);
		}
	}

	/**
	 * Redraws only the date and time text; callers that change the day also call bindDayInfo.
	 */
	static void refreshDate() {
		updateDateViews();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppUtils.initActivity(context, this);
		// the date formats and lunar tables, also when restored without the main screen
		CalendarService.loadResources(context);
		
		Intent intent = this.getIntent();

		// The static day, year and Islamic flag outlive an earlier screen, so they are reset here
		// before the intent is read.
		calendar = Calendar.getInstance();
		currentYear = 0;
		showIslamic = false;

		if (AppSettings.lunarYearStyle1 || AppSettings.langGreek) {
			// shown only while one of these settings is on when the screen is created
			showIslamic = true;
		}

		if (intent != null) {
			// The extras carry a 1-based month and fall back to today's fields, so an intent
			// without them shows today; day 5, month 3, year 2024 sets Calendar month 2, that is 5
			// March 2024.
			int dday = intent.getIntExtra("day", calendar.get(Calendar.DATE));
			int dmonth = intent.getIntExtra("month", calendar.get(Calendar.MONTH) + 1);
			int dyear = intent.getIntExtra("year", calendar.get(Calendar.YEAR));

			pickMode = intent.getBooleanExtra("pick", false);

			calendar.set(Calendar.DATE, dday);
			calendar.set(Calendar.MONTH, dmonth - 1);
			calendar.set(Calendar.YEAR, dyear);

		}

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		AppUtils.onActionBarReady();

		// A normal screen keeps the usual title; pick mode gets its own title, a black action bar
		// and a dark grey status bar.
		if (!pickMode) {
			setTitle(context.getString(R.string.lunar_date_check));
		} else {
			setTitle(context.getString(R.string.select_day_by_lunar_check));
			if (ab != null) {
				ab.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
				AppUtils.setStatusBarColor(this, Color.DKGRAY);
			}
		}

		// The layout must be set before the lookups below, because findViewById finds nothing
		// before setContentView.
		setContentView(R.layout.activity_lunar_date_check);
		
		dummyRight = (TextView) findViewById(R.id.tvDummyRight);
		dateWest = (TextView) findViewById(R.id.tvDateWest);
		timeWest = (TextView) findViewById(R.id.tvTimeWest);
		lunarDate = (TextView) findViewById(R.id.tvLunarDate);
		constellation = (TextView) findViewById(R.id.tvConstellation);
		nineStarYear = (TextView) findViewById(R.id.tvNineStarYear);
		nineStarMonth = (TextView) findViewById(R.id.tvNineStarMonth);
		nineStarDay = (TextView) findViewById(R.id.tvNineStarDay);
		nineStarHour = (TextView) findViewById(R.id.tvNineStarHour);
		
		nineStarHourNature = (TextView) findViewById(R.id.tvNineStarHourNature);

		nineStarYearNature = (TextView) findViewById(R.id.tvNineStarYearNature);
		nineStarMonthNature = (TextView) findViewById(R.id.tvNineStarMonthNature);
		nineStarDayNature = (TextView) findViewById(R.id.tvNineStarDayNature);

		nineStarYearNatureIcon = (ImageView) findViewById(R.id.ivNineStarYearNature);
		nineStarMonthNatureIcon = (ImageView) findViewById(R.id.ivNineStarMonthNature);
		nineStarDayNatureIcon = (ImageView) findViewById(R.id.ivNineStarDayNature);
		
		findViewById(R.id.ivNineStarHourDropdown);
		
		nineStarDesc = (TextView) findViewById(R.id.tvNineStarDesc);
		nineStarDayLayout = (LinearLayout) findViewById(R.id.nineStarDayLayout);
		nineStarHourLayout = (LinearLayout) findViewById(R.id.nineStarHourLayout);
		nineStarYearLayout = (LinearLayout) findViewById(R.id.nineStarYearLayout);
		nineStarMonthLayout = (LinearLayout) findViewById(R.id.nineStarMonthLayout);
		findViewById(R.id.nineStarPanel);
		
		nineStarYearMore = (ImageView) findViewById(R.id.ivNineStarYearMore);
		eightZi = (TextView) findViewById(R.id.tvEightzi);
		goodHour = (TextView) findViewById(R.id.tvGoodHour);
		goodDirection = (TextView) findViewById(R.id.tvGoodDirection);
		canDo = (TextView) findViewById(R.id.tvCanDo);
		cannotDo = (TextView) findViewById(R.id.tvCannotDo);
		animal = (TextView) findViewById(R.id.tvAnimal);
		pangRule = (TextView) findViewById(R.id.tvPangRule);

		dateWestDesc = (TextView) findViewById(R.id.tvDateWestDesc);
		lunarDesc = (TextView) findViewById(R.id.tvLunarDesc);
		eightZiDesc = (TextView) findViewById(R.id.tvEightziDesc);
		constellationDesc = (TextView) findViewById(R.id.tvConstellationDesc);
		goodDirectionDesc = (TextView) findViewById(R.id.tvGoodDirectionDesc);
		goodHourDesc = (TextView) findViewById(R.id.tvGoodHourDesc);
		pangRuleDesc = (TextView) findViewById(R.id.tvPangRuleDesc);
		sixYukDesc = (TextView) findViewById(R.id.tvSixYukDesc);
		sixYuk = (TextView) findViewById(R.id.tvSixYuk);
		
		japNameDesc = (TextView) findViewById(R.id.tvJapNameDesc);
		japName = (TextView) findViewById(R.id.tvJapName);
		japCalDesc = (TextView) findViewById(R.id.tvJapCalDesc);
		japCal = (TextView) findViewById(R.id.tvJapCal);
		
		buddhaCal = (TextView) findViewById(R.id.tvBuddhaCal);
		buddhaCalDesc = (TextView) findViewById(R.id.tvBuddhaCalDesc);
		
		islamicCalendarLayout = (LinearLayout) findViewById(R.id.islamicCalendarLayout);
		islamicCalendarDesc = (TextView) findViewById(R.id.tvIslamicCalendarDesc);
		islamicCalendar = (TextView) findViewById(R.id.tvIslamicCalendar);
		
		
		constellation12Desc = (TextView) findViewById(R.id.tvConstellation12Desc);
		constellation12 = (TextView) findViewById(R.id.tvConstellation12);
		constellation28More = (ImageView) findViewById(R.id.ivConstellation28More);
		constellation12More = (ImageView) findViewById(R.id.ivConstellation12More);
		
		subtractStartDate = (ImageButton) findViewById(R.id.ivSubtractStartDate);
		addStartDate = (ImageButton) findViewById(R.id.ivAddStartDate);
		
		// Both buttons move the shown day by one and rebind everything.
		subtractStartDate.setOnClickListener(new SubtractStartDateListener(LunarDateCheckActivity.this));
		addStartDate.setOnClickListener(new AddStartDateListener(LunarDateCheckActivity.this));

		// Three sizes: 18 for the date rows and their labels, 16 for the almanac lists, and 14 for
		// the compact nine-star cells.
		if (context != null) {
			float sz = 18f;
			AppUtils.setTextSize(context, dummyRight, sz);
			AppUtils.setTextSize(context, dateWest, sz);
			AppUtils.setTextSize(context, timeWest, sz);
			AppUtils.setTextSize(context, lunarDate, sz);
			AppUtils.setTextSize(context, constellation, sz);
			AppUtils.setTextSize(context, eightZi, sz);
			
			AppUtils.setTextSize(context, dateWestDesc, sz);
			AppUtils.setTextSize(context, lunarDesc, sz);
			AppUtils.setTextSize(context, eightZiDesc, sz);
			AppUtils.setTextSize(context, constellationDesc, sz);
			AppUtils.setTextSize(context, nineStarDesc, sz);
			AppUtils.setTextSize(context, goodDirectionDesc, sz);
			AppUtils.setTextSize(context, goodHourDesc, sz);
			AppUtils.setTextSize(context, pangRuleDesc, sz);
			AppUtils.setTextSize(context, sixYuk, sz);
			AppUtils.setTextSize(context, sixYukDesc, sz);
			AppUtils.setTextSize(context, japNameDesc, sz);
			AppUtils.setTextSize(context, japName, sz);
			AppUtils.setTextSize(context, japCalDesc, sz);
			AppUtils.setTextSize(context, japCal, sz);
			
			AppUtils.setTextSize(context, buddhaCalDesc, sz);
			AppUtils.setTextSize(context, buddhaCal, sz);
			
			AppUtils.setTextSize(context, islamicCalendarDesc, sz);
			AppUtils.setTextSize(context, islamicCalendar, sz);
			
			AppUtils.setTextSize(context, constellation12Desc, sz);
			AppUtils.setTextSize(context, constellation12, sz);

			sz = 16f;
			AppUtils.setTextSize(context, goodHour, sz);
			AppUtils.setTextSize(context, goodDirection, sz);
			AppUtils.setTextSize(context, canDo, sz);
			AppUtils.setTextSize(context, cannotDo, sz);
			AppUtils.setTextSize(context, animal, sz);
			AppUtils.setTextSize(context, pangRule, sz);

			sz = 14f;
			AppUtils.setTextSize(context, nineStarYearNature, sz);
			AppUtils.setTextSize(context, nineStarMonthNature, sz);
			AppUtils.setTextSize(context, nineStarDayNature, sz);
			AppUtils.setTextSize(context, nineStarHourNature, sz);
			AppUtils.setTextSize(context, nineStarYear, sz);
			AppUtils.setTextSize(context, nineStarMonth, sz);
			AppUtils.setTextSize(context, nineStarDay, sz);
			AppUtils.setTextSize(context, nineStarHour, sz);
		}

		// Tapping the date opens a date picker that rebinds the whole day; tapping the time only
		// changes the time text.
		dateWest.setOnClickListener(new DateWestClickListener(LunarDateCheckActivity.this));
		timeWest.setOnClickListener(new TimeWestClickListener(LunarDateCheckActivity.this));

		// The date text is drawn first, then bindDayInfo fills the other rows from the same
		// calendar.
		updateDateViews();

		bindDayInfo(context);

		// Cancelled is the default result, so leaving by back or up returns no day; only save in
		// pick mode replaces it.
		setResult(RESULT_CANCELED);

		completeSetup(context);

	}

	/**
	 * With langGreek on, the date uses the long format; otherwise the system date format. The time
	 * format is the same in both cases.
	 */
	private static void updateDateViews() {
		if (AppSettings.langGreek) {
			dateWest.setText(CalendarService.dateFormatLong.format(calendar.getTime()));
			timeWest.setText(CalendarService.timeFormat.format(calendar.getTime()));
		} else {
			dateWest.setText(CalendarService.systemDateFormat.format(calendar.getTime()));
			timeWest.setText(CalendarService.timeFormat.format(calendar.getTime()));
		}

	}

	@SuppressWarnings("deprecation")
	static void bindDayInfo(Context context) {
		if (context == null) {
			return;
		}

		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		// The lunar table for the year is loaded before the LunarDate is built, since the
		// conversion depends on it.
		LunarDate.loadYear(year);
		LunarDate lunarCalendar = new LunarDate(calendar);

		String lunarDateStr = lunarCalendar.getLunarDateString();
 
		String festival = lunarCalendar.getFestival(year, month, dayOfMonth);
		String solarTerm = lunarCalendar.getSolarTerm(month, dayOfMonth);

		// get year info
		GanzhiYear ganzi = GanzhiProvider.getGanzhi(context, lunarCalendar.lunarYear);
		
		//Buddhist info
		if (context != null) {			
			Calendar cal  = calendar;

			String buddhaStr = getBuddhistDateString(context, cal);
			buddhaCal.setText(buddhaStr);
			
			// The Islamic row shows only when showIslamic is set, the platform supports it, and
			// getHijriDateString returns a non-empty string; every other case hides it.
			if (showIslamic) {
				if (AppUtils.isIslamicSupported()) {
					String islamicStr = getHijriDateString(context, cal);
					if (!islamicStr.equals("")) {					
						islamicCalendar.setText(islamicStr);						
						islamicCalendarLayout.setVisibility(View.VISIBLE);
					} else
					{						
						islamicCalendarLayout.setVisibility(View.GONE);
					}
						
				} else {					
					islamicCalendarLayout.setVisibility(View.GONE);
				}
			} else {				
				islamicCalendarLayout.setVisibility(View.GONE);
			}
			
		}

		String canghi = "";
		// In year style 1 the line is the year pillar plus the day label, and the Japanese rows
		// are filled and shown; otherwise the pillar is followed by the animal in brackets and the
		// lunar date, and the Japanese rows are hidden.
		if (AppSettings.lunarYearStyle1) {
			String daytermName = lunarCalendar.getDayLabel();

			canghi = ganzi.stem + ganzi.branch + "年 " + daytermName + "日 ";

			
			// This pillar comes from the Gregorian year, unlike the lunar-year pillar above.
			GanzhiYear jgz = GanzhiProvider.getGanzhi(context, year);
			String japNameStr = jgz.stem + jgz.branch + "年 " + JapaneseCalendarHelper.formatMonthDay(month + 1, dayOfMonth);
			
			japName.setText(japNameStr);
			
			String japCalStr = JapaneseCalendarHelper.formatDate(year, month, dayOfMonth);
			
			japCal.setText(japCalStr);
			
			japName.setVisibility(View.VISIBLE);
			japCal.setVisibility(View.VISIBLE);
			japNameDesc.setVisibility(View.VISIBLE);
			japCalDesc.setVisibility(View.VISIBLE);
			
		} else {
			canghi = ganzi.stem + ganzi.branch + "年 (" + ganzi.animal + ") " + lunarDateStr + "日 ";
			
			japName.setVisibility(View.GONE);
			japCal.setVisibility(View.GONE);
			japNameDesc.setVisibility(View.GONE);
			japCalDesc.setVisibility(View.GONE);
		}


		// make the chinese date text to show....
		String printText = AppUtils.localize(context, canghi);

		// Appends at most one bracket: the solar term alone, the festival alone, or both joined by
		// " / ". When the solar term text already contains the festival text, only the festival is
		// shown.
		if (!solarTerm.equals("") || !festival.equals("")) {
			if (!solarTerm.equals("") && festival.equals("")) {
				printText += " (" + solarTerm + ")";
			} else if (solarTerm.equals("") && !festival.equals("")) {
				printText += " (" + festival + ")";
			} else {
				if (!solarTerm.contains(festival)) {
					printText += " (" + festival + " / " + solarTerm + ")";
				} else {
					printText += " (" + festival + ")";
				}			
			}
		}
		
		lunarDate.setText(printText);

		// A separate Calendar is handed to DayInfoLoader, so the shared calendar is not passed to
		// it directly.
		Calendar dayCalendar = Calendar.getInstance();
		dayCalendar.setTime(calendar.getTime());

		DayInfoLoader dayInfoLoader = new DayInfoLoader();
		DayInfo dayInfo = dayInfoLoader.getDayInfo(dayCalendar);

		if (dayInfo != null) {
			String canDoStr = context.getString(R.string.cando) + ": ";
			String cannotDoStr = context.getString(R.string.cannotdo) + ": ";

			
			// ganZhiDay holds four two-character pillars, and only an eight-character value is
			// split: characters 0–2 are the year, 2–4 the month and 4–6 the day. Any other length
			// leaves the pillar row and the nine-star cells as they were.
			if (!dayInfoLoader.ganZhiDay.equals("") && dayInfoLoader.ganZhiDay.length() == 8) {
			
				String ganZhiText;
				ganZhiText = dayInfoLoader.ganZhiDay.substring(0, 2) + "年  " +dayInfoLoader.ganZhiDay.substring(2, 4) +"月  " + dayInfoLoader.ganZhiDay.substring(4, 6) +"日";
				
				eightZi.setText(ganZhiText);
				
				if (AppSettings.langGreek || AppSettings.lunarYearStyle1) {
					
					// The year pillar changes during the year, so compare it with the pillar of 1 July
					currentYear = year;
					
					// This is 1 July of the same Gregorian year (MONTH 6) at today's time of day.
					// Its lunar-year pillar is compared with the day's own year pillar.
					Calendar cal2 = Calendar.getInstance();
					cal2.set(Calendar.YEAR, year);
					cal2.set(Calendar.MONTH, 6);
					cal2.set(Calendar.DATE, 1);
					
					LunarDate lunarCalendarTemp = new LunarDate(cal2);
					GanzhiYear ganziTemp = GanzhiProvider.getGanzhi(context, lunarCalendarTemp.lunarYear);

					String brachCurrent = ganziTemp.stem + ganziTemp.branch;
					String brachNow = dayInfoLoader.ganZhiDay.substring(0, 2);
					
					// A mismatch means the day's year pillar belongs to the previous year, so that
					// year's star is used; for a day in 2024 with a mismatch, currentYear becomes
					// 2023.
					if (!brachNow.equals(brachCurrent)) {
						currentYear = currentYear - 1;
					}				
					
					// substring(1) keeps the second character of a two-character pillar, the
					// branch; the year and month branches then pick the month star.
					String yearBranch = dayInfoLoader.ganZhiDay.substring(0, 2).substring(1);
									
					String monthBranch = dayInfoLoader.ganZhiDay.substring(2, 4).substring(1);
					
										
					// getStarByBranches returns 0 for a branch it does not list, and 0 later shows
					// as "-".
					int starOfMonth = getStarByBranches(yearBranch, monthBranch);

					
					// calcNineStarNumber returns -1 only for years up to 1000.
					int starOfYear = calcNineStarNumber(currentYear);
					
					
					String dayBranch = dayInfoLoader.ganZhiDay.substring(4, 6).substring(1);

					// Besides the star, this call sets the shared calendar's time to midnight plus
					// 1 ms, so the time held for the day changes here.
					NineStarResult nineStarResult =
						    computeNineStarInfo(context, dayInfoLoader.ganZhiDay.substring(4, 6), calendar);
					
					// The direction of the day's cycle decides the order of the hour stars, so the
					// hour list depends on the day result.
					int[] listHour = NineStarCalculator.getHourList(dayBranch, nineStarResult.ascending);
					nineStarHourLayout.setOnClickListener(new NineStarHourClickListener(context, listHour));
					
					// For langGreek, the hour row is hidden only when all six display settings are
					// off.
					if (AppSettings.langGreek) {
						
						if (!AppSettings.showYearNature && !AppSettings.showMonthNature && !AppSettings.showHourDropdown && !AppSettings.showNineStarPanel && !AppSettings.showStarChart && !AppSettings.showHourNature) {
							nineStarHourLayout.setVisibility(View.GONE);
						} else {
							nineStarHourLayout.setVisibility(View.VISIBLE);
						}
					} else if (AppSettings.lunarYearStyle1) {		
						nineStarHourLayout.setVisibility(View.VISIBLE);
						nineStarYearMore.setVisibility(View.GONE);
					} else {
						nineStarHourLayout.setVisibility(View.GONE);
						nineStarYearMore.setVisibility(View.GONE);
					}
					
					// Set listener
					setHelpListener(context, nineStarDesc);
					setHelpListener(context, nineStarYearMore);
					setHelpListener(context, nineStarMonthLayout);
					setHelpListener(context, nineStarDayLayout);
					setHelpListener(context, nineStarYearLayout);

					
					String yearS = "";
					String monthS = "";
					String dayS = "";
					// -1 leaves the short name empty; 0 from getStarByBranches still passes the
					// test and shows as "-".
					if (starOfYear != -1) {
						yearS = getNineStarShortName(context, starOfYear);
					}
					
					if (starOfMonth != -1) {
						monthS = getNineStarShortName(context, starOfMonth);
					}
					
					if (nineStarResult.star != -1) {
						dayS = getNineStarShortName(context, nineStarResult.star);
					}
					
					// setNatureIcon sends -1, 0, 3 and 7 all to the plain bad icon.
					setNatureIcon(context, starOfYear, nineStarYearNatureIcon);
					setNatureIcon(context, starOfMonth, nineStarMonthNatureIcon);
					setNatureIcon(context, nineStarResult.star, nineStarDayNatureIcon);
					
					nineStarYearNature.setText(yearS);
					nineStarMonthNature.setText(monthS);
					// The colour is the string resource named sq_color plus the star number; for
					// -1 the name is sq_color-1, and parseColorResource falls back to black when
					// such a lookup fails.
					nineStarYearNature.setTextColor(parseColorResource(context, "sq_color" + starOfYear));
					nineStarMonthNature.setTextColor(parseColorResource(context, "sq_color" + starOfMonth));
					nineStarDayNature.setTextColor(parseColorResource(context, "sq_color" + nineStarResult.star));
					
					// Without a day star, both the day label and the day name are hidden instead
					// of showing an empty cell.
					if (!dayS.equals("")) {
						nineStarDayNature.setText(dayS);
						nineStarDayNature.setVisibility(View.VISIBLE);						
						nineStarDay.setVisibility(View.VISIBLE);
					} else {
						nineStarDayNature.setVisibility(View.GONE);
						nineStarDay.setVisibility(View.GONE);
					}
					
					nineStarYear.setText(context.getString(R.string.year_unit_short));
					nineStarMonth.setText(context.getString(R.string.month_unit_short));
					nineStarDay.setText(context.getString(R.string.day_unit_short));
					
				}
				
			}
			
			// These flags pick the guidance text further down.
			boolean hasCanDo = !dayInfo.canDo.equals("");
			boolean hasCannotDo = !dayInfo.cannotDo.equals("");
			boolean no_year = dayInfo.yearBreak;
			boolean big_4split = dayInfo.fourSplit;
			boolean big_4end = dayInfo.fourEnd;
			boolean upsor = dayInfo.upsor;

			// Decided from the lunar month and day, not from DayInfo.
			boolean isYueng = AlmanacRules.isYeungDay(lunarCalendar.getLunarMonth(), lunarCalendar.getLunarDay());

			String sixYukText = "";
			
			// Localised in place on the loader's objects before any of them is drawn.
			dayInfo.conflictDay = AppUtils.localize(context, dayInfo.conflictDay);
			dayInfo.canDo = AppUtils.localize(context, dayInfo.canDo);
			dayInfo.cannotDo = AppUtils.localize(context, dayInfo.cannotDo);
			
			dayInfoLoader.pangRule = AppUtils.localize(context, dayInfoLoader.pangRule);

			// The six-value text is only computed in year style 1, which is the only style that
			// shows it.
			if (AppSettings.lunarYearStyle1) {
				sixYukText = lunarCalendar.getSixYukText();
						
			}
			
			String good_hour1 = dayInfo.formatHour(context.getString(R.string.hour_unit));
			
			goodHour.setText(good_hour1);
			
			// The direction text gets five labels, each followed by ": ".
			String good_direction1 = DayDetailFormatter.format(dayInfo.directions,
				context.getString(R.string.fook) + ": ",
				context.getString(R.string.hey) + ": ",
				context.getString(R.string.choi) + ": ",
				context.getString(R.string.qperson1) + ": ",
				context.getString(R.string.qperson2) + ": ");

			goodDirection.setText(good_direction1);
			constellation.setText(dayInfoLoader.starMansion + "宿 ");
			
			// The plain mansion name is passed to the chart listeners so they can mark it.
			final String lunarDatePureStr = dayInfoLoader.starMansion;
			
			constellation.setOnClickListener(new ConstellationClickListener(context, lunarDatePureStr));
			constellation28More.setOnClickListener(new Constellation28MoreClickListener(context, lunarDatePureStr));

			pangRule.setText(dayInfoLoader.pangRule);

			// A failure here only blanks the sign row instead of aborting the rest of the bind.
			try {
				String strConstellation12 = ConstellationTextProvider.getConstellationText(calendar, context) ;
				constellation12.setText(strConstellation12);
			} catch (Exception e) {
				e.printStackTrace();
				constellation12.setText("");
			}
			constellation12.setOnClickListener(new Constellation12ClickListener(context));
			constellation12More.setOnClickListener(new Constellation12MoreClickListener(context));
			
			// An index of -1 means no conflict, and the animal text is not set.
			if (dayInfo.conflictIndex != -1) {
				animal.setText(dayInfo.conflictDay
			    + context.getString(R.string.conflict_day_postfix) + " "
					+ context.getString(R.string.conflict_with) + " "
			    + dayInfo.conflictAnimal + context.getString(R.string.conflict_animal_postfix));
			}

			// The first matching restriction wins, in this order: yeung, four-split, four-end,
			// year break, upsor. Each shows only its fixed warning and hides the can-do line. The
			// activity lists show only when none of them holds.
			if (isYueng) {
				cannotDo.setText(context.getString(R.string.not_do_big_thing_yeung));
				canDo.setVisibility(View.GONE);
				cannotDo.setVisibility(View.VISIBLE);
			} else if (big_4split) {
				cannotDo.setText(context.getString(R.string.not_do_big_thing_4split));
				canDo.setVisibility(View.GONE);
				cannotDo.setVisibility(View.VISIBLE);
			} else if (big_4end) {
				cannotDo.setText(context.getString(R.string.not_do_big_thing_4end));
				canDo.setVisibility(View.GONE);
				cannotDo.setVisibility(View.VISIBLE);
			} else if (no_year) {
				cannotDo.setText(context.getString(R.string.not_do_big_thing_year_break));
				canDo.setVisibility(View.GONE);
				cannotDo.setVisibility(View.VISIBLE);
			} else if (upsor) {
				cannotDo.setText(context.getString(R.string.not_do_big_thing_upsor));
				canDo.setVisibility(View.GONE);
				cannotDo.setVisibility(View.VISIBLE);
			} else if (hasCanDo && hasCannotDo) {
				canDo.setText(canDoStr + dayInfo.canDo);
				cannotDo.setText(cannotDoStr + dayInfo.cannotDo);
				canDo.setVisibility(View.VISIBLE);
				cannotDo.setVisibility(View.VISIBLE);
			} else if (hasCanDo) {
				canDo.setText(canDoStr + dayInfo.canDo);
				canDo.setVisibility(View.VISIBLE);
				cannotDo.setVisibility(View.GONE);
			} else if (hasCannotDo) {
				cannotDo.setText(cannotDoStr + dayInfo.cannotDo);
				canDo.setVisibility(View.GONE);
				cannotDo.setVisibility(View.VISIBLE);
			}			
			
			// The pang-rule row and its label are hidden in every style, even though the text is
			// set above.
			pangRuleDesc.setVisibility(View.GONE);
			pangRule.setVisibility(View.GONE);
			
			// langGreek hides the six-value row. Year style 1 fills it and hides the Chinese
			// guidance rows instead.
			if (AppSettings.langGreek) {
				sixYukDesc.setVisibility(View.GONE);				
				sixYuk.setVisibility(View.GONE);				
			} else if (AppSettings.lunarYearStyle1) {

				sixYuk.setText(sixYukText);		
				
				// Text containing 大安 is drawn in red; anything else is grey.
				if(sixYukText.contains("大安")) {
					sixYuk.setTextColor(Color.RED);
				} else {
					sixYuk.setTextColor(Color.GRAY);
				}
				
				goodHour.setVisibility(View.GONE);	
				goodHourDesc.setVisibility(View.GONE);	
				canDo.setVisibility(View.GONE);
				cannotDo.setVisibility(View.GONE);
				pangRule.setVisibility(View.GONE);
				animal.setVisibility(View.GONE);	
				goodDirection.setVisibility(View.GONE);
				goodDirectionDesc.setVisibility(View.GONE);				
			} 
		} else {
			// Without day info, the guidance and six-value rows are hidden.
			canDo.setVisibility(View.GONE);
			cannotDo.setVisibility(View.GONE);
			pangRule.setVisibility(View.GONE);
			sixYukDesc.setVisibility(View.GONE);				
			sixYuk.setVisibility(View.GONE);
		}		

	}

	private static String getBuddhistDateString(Context context, Calendar cal) {
		if (context == null) {
			return "";
		}

		// LunarDate supplies the lunar month and day; the Gregorian fields come straight from cal.
		LunarDate lunar = new LunarDate(cal);
		int lunarMonth = lunar.getLunarMonth();
		int lunarDay = lunar.getLunarDay();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);

		// The Buddhist year advances after the 8th day of the 4th lunar month
		int yearOffset;
		// Examples: lunar month 3 gives 0; month 4 day 7 gives 0; month 4 day 8 or any later month
		// gives 1.
		if (lunarMonth < 4) {
			yearOffset = 0;
		} else if (lunarMonth <= 4 && lunarDay < 8) {
			yearOffset = 0;
		} else {
			yearOffset = 1;
		}
		// A lunar month more than six away from the Gregorian month cancels the offset. In January
		// 2024 with lunar month 12, the difference is 11, so the offset is 0 and the year is 2024
		// + 543 = 2567. In June with lunar month 5, it stays 1, giving 2568.
		if (Math.abs(lunarMonth - month) > 6) {
			yearOffset = 0;
		}
		// Year style 1 always uses the plain year plus 543.
		if (AppSettings.lunarYearStyle1) {
			yearOffset = 0;
		}

		String yearUnit = context.getString(R.string.year_unit_short);
		String monthUnit = context.getString(R.string.month_unit_short);
		String dayUnit = context.getString(R.string.day_unit_short);

		// Java adds yearOffset and year + 543 as numbers before the first string joins, giving for
		// example 2568/6/1. The other branch uses the year, month and day unit strings instead of
		// slashes.
		if (!AppSettings.langGreek && !AppSettings.lunarYearStyle1) {
			return yearOffset + (year + 543) + "/" + month + "/" + day;
		}
		return (yearOffset + year + 543) + yearUnit + month + monthUnit + day + dayUnit;
	}
	
	private static void setHelpListener(Context context, View view) {
		// Attaches the copy listener, so tapping the view copies the year, month and day stars.
		if (view != null && context != null) {
			view.setOnClickListener(new CopyClickListener(context));
		}
	}
	
	private static void setNatureIcon(Context context, int zero2eight, ImageView iv) {
		if (iv == null) {
			return;
		}
		
		// 9 gets the good icon in purple; 1, 4, 6 and 8 the good icon in black; 2 and 5 the
		// very-bad icon in red; any other value, including -1 and 0, the bad icon in black.
		if (zero2eight == 9) {
			Drawable imageR = context.getResources().getDrawable(R.drawable.ic_sq_nature_good);
			imageR.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#7e3ff2"),PorterDuff.Mode.SRC_ATOP));
			iv.setImageDrawable(imageR);
		} else if (zero2eight == 1 || zero2eight == 4 || zero2eight == 6 || zero2eight == 8) {
			Drawable imageR = context.getResources().getDrawable(R.drawable.ic_sq_nature_good);
			imageR.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"),PorterDuff.Mode.SRC_ATOP));
			iv.setImageDrawable(imageR);
		} else if (zero2eight == 5 || zero2eight == 2) {
			Drawable imageR = context.getResources().getDrawable(R.drawable.ic_sq_nature_very_bad);
			imageR.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#ff2200"),PorterDuff.Mode.SRC_ATOP));
			iv.setImageDrawable(imageR);
		} else {
			Drawable imageR = context.getResources().getDrawable(R.drawable.ic_sq_nature_bad);
			imageR.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"),PorterDuff.Mode.SRC_ATOP));
			iv.setImageDrawable(imageR);
		}		
	}
	
	private static String getHijriDateString(Context context, Calendar c1) {
		String hijriDate = "";
        LocalDate localDate = null;
        
        try {
        
			// java.time is only available from API 26, so older devices get an empty string and
			// the caller hides the row.
			if (android.os.Build.VERSION.SDK_INT >= 26)
			{
				
				// The Gregorian fields are converted with Calendar's month shifted to 1-based,
				// then read in the Hijrah chronology.
				localDate = LocalDate.of(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH));
				HijrahDate hDate = HijrahChronology.INSTANCE.date(localDate);		
				int day = hDate.get(ChronoField.DAY_OF_MONTH);
				int month = hDate.get(ChronoField.MONTH_OF_YEAR);
				int year = hDate.get(ChronoField.YEAR);
			
				hijriDate = year + context.getString(R.string.year_unit_short) + month + context.getString(R.string.month_unit_short) + day + context.getString(R.string.day_unit_short);
			
			} 
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return hijriDate;
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	
	public static String getNineStarShortName(Context context, int starOfYear) {
		// Stars 1 to 9 map to their short-name strings; 0, a null context or any other value, such
		// as -1, gives "-".
		if (starOfYear == 0 || context == null) {
			return "-";
		} else if (starOfYear == 1) {
			return context.getString(R.string.sq_short_name1);
		} else if (starOfYear == 2) {
			return context.getString(R.string.sq_short_name2);
		} else if (starOfYear == 3) {
			return context.getString(R.string.sq_short_name3);
		} else if (starOfYear == 4) {
			return context.getString(R.string.sq_short_name4);
		} else if (starOfYear == 5) {
			return context.getString(R.string.sq_short_name5);
		} else if (starOfYear == 6) {
			return context.getString(R.string.sq_short_name6);
		} else if (starOfYear == 7) {
			return context.getString(R.string.sq_short_name7);
		} else if (starOfYear == 8) {
			return context.getString(R.string.sq_short_name8);
		} else if (starOfYear == 9) {
			return context.getString(R.string.sq_short_name9);
		} else {
			return "-";
		}
	}
	
	
	/**
	 * Descending cycle starting at the 甲子 day around the summer solstice.
	 */
	private static CycleRange computeFanCycle(Context context, Calendar calendar) {
		CycleRange result = new CycleRange();
		
		// Loaded on first use from resources; later calls reuse the same array.
		if (sixtyGapZi == null) {
			sixtyGapZi = context.getResources().getStringArray(R.array.sixtyGapZiArray);
		}
		Calendar birthCalendar = Calendar.getInstance();
		birthCalendar.setTimeInMillis(calendar.getTimeInMillis());
		
		// A copy of the day is passed, so the caller's calendar is not handed on. With no 甲子 date
		// found, an invalid range is returned.
		JiaZiDateResult jiaZiCalendar = NineStarCalculator.getJiaZiDate(birthCalendar);
		if (jiaZiCalendar == null) {
			return result;
		}
		
		// Finds the index of the returned stem-branch name among the sixty. A name that is not
		// found is treated as index 0.
		int j = 0;
		for (j = 0; j < sixtyGapZi.length; ++j) {				
			if (sixtyGapZi[j].equals(jiaZiCalendar.ganZhi)) {
				break;
			}
		}
		if (j == sixtyGapZi.length) {
			j = 0;
		}
		
		// Indexes below 30 move the start back by j days, and the rest move it forward by 60 − j
		// days, so the start lands on the nearest cycle day of index 0. For example, j = 5 moves
		// back 5 days and j = 45 moves forward 15 days.
		boolean isShun = j < 30;
		result.start.setTimeInMillis(jiaZiCalendar.date.getTimeInMillis());
		
		Log.d("calendar", "~~~~~ [PART B - 反]");
		if (isShun) {
			result.start.add(Calendar.DATE, -j);
			AppUtils.logState();
			result.end.setTimeInMillis(result.start.getTimeInMillis());
			// The end is 179 days after the start, so the range spans 180 days, twenty full
			// sixty-day cycles.
			result.end.add(Calendar.DATE, 179);
			AppUtils.logState();
		} else {
			int delta = 60 - j;
			result.start.add(Calendar.DATE, delta);
			AppUtils.logState();
			result.end.setTimeInMillis(result.start.getTimeInMillis());
			result.end.add(Calendar.DATE, 179);
			AppUtils.logState();
		}

		// The range is only marked valid if DayInfoLoader confirms that the start's day pillar
		// (characters 4–6) really is 甲子.
		DayInfoLoader dir = new DayInfoLoader();
		DayInfo d11 = dir.getDayInfo(result.start);
		if (d11 != null && !dir.ganZhiDay.equals("") && dir.ganZhiDay.length() == 8 && dir.ganZhiDay.substring(4, 6).equals("甲子")) {
			result.valid = true;
		}
		return result;
	}
	
	/**
	 * Ascending cycle starting at the 甲子 day around the winter solstice.
	 */
	private static CycleRange computeShunCycle(Context context, Calendar calendar) {
		CycleRange result = new CycleRange();

		if (sixtyGapZi == null) {
			sixtyGapZi = context.getResources().getStringArray(R.array.sixtyGapZiArray);
		}
		
		// Same shifting and check as computeFanCycle, but anchored on the date from
		// NineStarCalculator.getJiaZiGap.
		Calendar birthCalendar = Calendar.getInstance();
		birthCalendar.setTimeInMillis(calendar.getTimeInMillis());
		
		JiaZiGapResult jiaZiCalendar = NineStarCalculator.getJiaZiGap(birthCalendar);
		if (jiaZiCalendar == null) {
			return result;
		}

		int j = 0;
		for (j = 0; j < sixtyGapZi.length; ++j) {				
			if (sixtyGapZi[j].equals(jiaZiCalendar.ganZhi)) {
				break;
			}
		}
		// A name that is not found counts as index 0, leaving the start on the returned date.
		if (j == sixtyGapZi.length) {
			j = 0;
		}
		
		boolean isShun = j < 30;
		result.start.setTimeInMillis(jiaZiCalendar.date.getTimeInMillis());
		
		Log.d("calendar", "~~~~~ [PART A - 順]");
		if (isShun) {
			result.start.add(Calendar.DATE, -j);
			AppUtils.logState();
			result.end.setTimeInMillis(result.start.getTimeInMillis());
			// An 180-day span, the same length as the descending cycle.
			result.end.add(Calendar.DATE, 179);
			AppUtils.logState();
		} else {
			int delta = 60 - j;
			result.start.add(Calendar.DATE, delta);
			AppUtils.logState();
			result.end.setTimeInMillis(result.start.getTimeInMillis());
			result.end.add(Calendar.DATE, 179);
			AppUtils.logState();

		}
		
		// valid stays false unless the shifted start is confirmed as a 甲子 day.
		DayInfoLoader dir = new DayInfoLoader();
		DayInfo d11 = dir.getDayInfo(result.start);
		if (d11 != null && !dir.ganZhiDay.equals("") && dir.ganZhiDay.length() == 8 && dir.ganZhiDay.substring(4, 6).equals("甲子")) {
			result.valid = true;
		}
		return result;
	}
	
	
	/**
	 * True when c2 is the day after c1, meaning two ranges meet without a gap. Both calendars are
	 * copied before the shift. Only the day of the year is compared, not the year, so 31 December
	 * followed by 1 January counts as adjacent.
	 */
	private static boolean isTomorrowSameDayOfYear(Calendar c1, Calendar c2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(c1.getTimeInMillis());
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(c2.getTimeInMillis());

		cal1.add(Calendar.DATE, 1);

		return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) ? true: false;
		
		
	}
	/**
	 * Splits the gap between the end of a descending cycle and the start of the
	 * next ascending cycle into two halves (B1 descending, B2 ascending).
	 */
	private static CycleBoundaries computeBoundaryCycles(Context context, Calendar  fillerPart1_reverseStart2, Calendar yangStart) {
				
		// Splits the days between c1 and c3 into a descending half and an ascending half. With 10
		// days in the gap, half is 5: the first part covers gap days 0–4 and the second covers
		// days 5–9.
		final Calendar c1 = fillerPart1_reverseStart2, c3 = yangStart;

		final CycleBoundaries result = new CycleBoundaries();
		final CycleRange fillerPart1 = new CycleRange(), fillerPart2 = new CycleRange();

		result.first = fillerPart1;
		result.second = fillerPart2;

		Log.d("calendar", "~~~~~ [補B1, B2]");

		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(c1.getTimeInMillis());
		
		cal1.add(Calendar.DATE, 1);//+1 since c1 is no need to be included
		
		// The count starts on the day after c1.
		long diff = AppUtils.daysBetween(cal1, c3);

		fillerPart1.start.setTimeInMillis(cal1.getTimeInMillis());
		AppUtils.logState();
		
	    // diff is cast to int before the division, so the halves are whole days.
	    int half = (int)diff/2;

		fillerPart1.end.setTimeInMillis(cal1.getTimeInMillis());
		fillerPart1.end.add(Calendar.DATE, half-1);
		AppUtils.logState();
				
		// A new Calendar replaces the one the CycleRange created, and it is copied from the first
		// part's end.
		fillerPart2.start = Calendar.getInstance();
		fillerPart2.start.setTimeInMillis(fillerPart1.end.getTimeInMillis());
		fillerPart2.start.add(Calendar.DATE, 1);
		AppUtils.logState();

		fillerPart2.end = Calendar.getInstance();
		fillerPart2.end.setTimeInMillis(fillerPart2.start.getTimeInMillis());
		fillerPart2.end.add(Calendar.DATE, half-1);
		AppUtils.logState();

		return result;
	}
	
	public static NineStarResult computeNineStarInfo(Context context, String dayTgDg, Calendar calendar) {
		
		// The star stays -1 when the main cycles are invalid or no range holds the day.
		NineStarResult info = new NineStarResult();
		
		if (sixtyGapZi == null) {
			sixtyGapZi = context.getResources().getStringArray(R.array.sixtyGapZiArray);
		}

		// normalize
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		// The caller's calendar is set to 1 ms past midnight. If a range starts exactly at
		// midnight, the strict after(start) below still holds on that day.
		calendar.set(Calendar.MILLISECOND, 1);

		AppUtils.logState();

		Calendar nineStarYearTemp = Calendar.getInstance();
		nineStarYearTemp.setTimeInMillis(calendar.getTimeInMillis());

		// Four cycles are built around the day: the ascending and descending cycles found from it,
		// the descending cycle found from 1 June of the previous year, and the ascending cycle
		// found from the same day a year later.
		CycleRange aShun = computeShunCycle(context, calendar);

		CycleRange bFan = computeFanCycle(context, calendar);

		Calendar thisYear = Calendar.getInstance();
		// MONTH 5 is June; the time of day stays at the current time.
		thisYear.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 1);
		thisYear.set(Calendar.MONTH, 5);
		thisYear.set(Calendar.DATE, 1);

		CycleRange bFan2 = computeFanCycle(context, thisYear);
		
		CycleSegments f_aShunRange = null;
		CycleBoundaries f_bFanBoundaryRange = null;
		CycleBoundaries f_bFanBoundaryExtRange = null;
		
		Calendar nextYear = Calendar.getInstance();
		nextYear.setTimeInMillis(calendar.getTimeInMillis());
		nextYear.add(Calendar.YEAR, 1);
		CycleRange aShun1ForExt = computeShunCycle(context, nextYear);
		
		// Without valid main cycles, the method gives up and the star stays -1. The previous-year
		// and next-year cycles are not checked here.
		if (!aShun.valid || !bFan.valid) {
			return info;
		}
		
		// A gap is only filled where one range does not end the day before the next begins: A1/A2
		// between the ascending and descending cycles, B1/B2 before the ascending cycle, and
		// NB1/NB2 after the descending cycle.
		if (!isTomorrowSameDayOfYear(aShun.end, bFan.start)) {
			f_aShunRange = computeAShunRange(context, aShun.end, bFan.start);

		}

		if (!isTomorrowSameDayOfYear(bFan2.end, aShun.start)) {			
			f_bFanBoundaryRange = computeBoundaryCycles(context, bFan2.end, aShun.start);						
		}

		if (!isTomorrowSameDayOfYear(bFan.end, aShun1ForExt.start)) {			
			f_bFanBoundaryExtRange = computeBoundaryCycles(context, bFan.end, aShun1ForExt.start);
		}
		
		// move every end one second forward so that before() includes the last day
		if (aShun.end != null) {
			aShun.end.add(Calendar.SECOND, 1);
		}
		
		if (bFan.end != null) {
			bFan.end.add(Calendar.SECOND, 1);
		}		
		
		if (f_aShunRange != null) {

			if (f_aShunRange.first != null && f_aShunRange.first.end != null) {
				f_aShunRange.first.end.add(Calendar.SECOND, 1);
			}

			if (f_aShunRange.second != null && f_aShunRange.second.end != null) {
				f_aShunRange.second.end.add(Calendar.SECOND, 1);
			}

		}
	
		if (bFan2.end != null) {
			bFan2.end.add(Calendar.SECOND, 1);
		}
		
		if (aShun1ForExt.end != null) {
			aShun1ForExt.end.add(Calendar.SECOND, 1);
		}
		
		if (f_bFanBoundaryRange != null) {
			
			if (f_bFanBoundaryRange.first != null && f_bFanBoundaryRange.first.end != null) {
				f_bFanBoundaryRange.first.end.add(Calendar.SECOND, 1);
			}

			if (f_bFanBoundaryRange.second != null && f_bFanBoundaryRange.second.end != null) {
				f_bFanBoundaryRange.second.end.add(Calendar.SECOND, 1);
			}
		}
		
		if (f_bFanBoundaryExtRange != null) {
			
			if (f_bFanBoundaryExtRange.first != null && f_bFanBoundaryExtRange.first.end != null) {
				f_bFanBoundaryExtRange.first.end.add(Calendar.SECOND, 1);
			}

			if (f_bFanBoundaryExtRange.second != null && f_bFanBoundaryExtRange.second.end != null) {
				f_bFanBoundaryExtRange.second.end.add(Calendar.SECOND, 1);
			}
		}
		
		// Ranges are tried in a fixed order and the first one holding the day wins. Both tests are
		// strict, so the day must fall after the start and before the extended end.
		if (calendar.after(aShun.start) && calendar.before(aShun.end)) {
		 
			Log.d("calendar", "~~~~~ A (ASC)");
			info.star = computeStarAscending(dayTgDg, calendar, aShun.start);
			info.ascending = true;
			
		} else if (calendar.after(bFan.start) && calendar.before(bFan.end)) {
			
			Log.d("calendar", "~~~~~ B (DESC)");
			info.star = computeStarDescending(dayTgDg, calendar, bFan.start);
			info.ascending = false;
			
		} else if (f_aShunRange != null && f_aShunRange.first != null && f_aShunRange.first.start !=null && calendar.after(f_aShunRange.first.start) && calendar.before(f_aShunRange.first.end)) {
			// The first half after the ascending cycle keeps counting upward from its own start.
			Log.d("calendar", "~~~~~ A1 (ASC)");
			info.star = computeStarAscending(dayTgDg, calendar, f_aShunRange.first.start);
			info.ascending = true;
			
		} else if (f_aShunRange != null && f_aShunRange.second != null && f_aShunRange.second.start != null && calendar.after(f_aShunRange.second.start) && calendar.before(f_aShunRange.second.end)) {
			Log.d("calendar", "~~~~~ A2 (DESC)");

			final Calendar a2Start = f_aShunRange.second.start;
			final Calendar a2End = f_aShunRange.second.end;
			long a2Diff1 = AppUtils.daysBetween(a2End, calendar);
			long a2Diff2 = AppUtils.daysBetween(a2End, a2Start);
			long a2DiffReversed = a2Diff2 - a2Diff1;
			Log.d("calendar", "~~~~~ Diff date to end:" + a2Diff1);
			Log.d("calendar", "~~~~~ Diff start to end:" + a2Diff2);
			Log.d("calendar", "~~~~~ Diff (Reversed):" + a2DiffReversed);
			
			// The count from the range end gives the star directly, with 0 giving 1 and 10 giving
			// 2; the reversed count is only logged.
			int m1 = ((int) a2Diff1)%9 + 1;
			Log.d("calendar", "~~~~~ Method 1 (Computation): " + m1);

			info.star = m1;
			info.ascending = false;

		} else if (f_bFanBoundaryRange != null && f_bFanBoundaryRange.first != null && f_bFanBoundaryRange.first.start != null && calendar.after(f_bFanBoundaryRange.first.start) && calendar.before(f_bFanBoundaryRange.first.end)) {
			Log.d("calendar", "~~~~~ B1 (DESC)");

			// The first half before the ascending cycle counts downward from its start.
			info.star = computeStarDescending(dayTgDg, calendar, f_bFanBoundaryRange.first.start);
			info.ascending = false;
			
		} else if (f_bFanBoundaryRange != null && f_bFanBoundaryRange.second != null && f_bFanBoundaryRange.second.start != null && calendar.after(f_bFanBoundaryRange.second.start) && calendar.before(f_bFanBoundaryRange.second.end)) {
			Log.d("calendar", "~~~~~ B2 (ASC)");

			// The second half of the gap is counted from its end through nineStarFromDays.
			info.star = computeStarFromRange(calendar, f_bFanBoundaryRange.second.start, f_bFanBoundaryRange.second.end);
			info.ascending = true;
			
		} else if (f_bFanBoundaryExtRange != null && f_bFanBoundaryExtRange.first != null && f_bFanBoundaryExtRange.first.start != null && calendar.after(f_bFanBoundaryExtRange.first.start) && calendar.before(f_bFanBoundaryExtRange.first.end)) {
			Log.d("calendar", "~~~~~ NB1 (DESC)");
			info.star = computeStarDescending(dayTgDg, calendar, f_bFanBoundaryExtRange.first.start);
			info.ascending = false;
			
		} else if (f_bFanBoundaryExtRange != null && f_bFanBoundaryExtRange.second != null && f_bFanBoundaryExtRange.second.start != null && calendar.after(f_bFanBoundaryExtRange.second.start) && calendar.before(f_bFanBoundaryExtRange.second.end)) {
			Log.d("calendar", "~~~~~ NB2 (ASC)");
			info.star = computeStarFromRange(calendar, f_bFanBoundaryExtRange.second.start, f_bFanBoundaryExtRange.second.end);
			info.ascending = true;
			
		} else if (bFan2.start != null && bFan2.end != null && calendar.after(bFan2.start) && calendar.before(bFan2.end)) {
			
			// These last two cases cover days that fall in the previous year's descending cycle or
			// the next year's ascending cycle.
			info.star = computeStarDescending(dayTgDg, calendar, bFan2.start);
			info.ascending = false;

		} else if (aShun1ForExt.start != null && aShun1ForExt.end != null && calendar.after(aShun1ForExt.start) && calendar.before(aShun1ForExt.end)) {

			info.star = computeStarAscending(dayTgDg, calendar, aShun1ForExt.start);
			info.ascending = true;
			
		} else {
			// No range matched, so the star stays -1 and the day cells are hidden.
			Log.d("calendar", "~~~~~ WARNING: Cannot find the range, please check it.");

			AppUtils.logState();
		}
		
		return info;
	}
	

	private static int computeStarFromRange(Calendar cxt, Calendar start, Calendar end) {
		
		// Only diff1, the count between the range end and the day, decides the star; the other
		// counts are logged.
		long diff1 = AppUtils.daysBetween(end, cxt);
		long diff2 = AppUtils.daysBetween(end, start);
		long diff3 = AppUtils.daysBetween(cxt, start) - diff1;
		long diffReversed = diff2 - diff1;
		Log.d("calendar", "~~~~~ Diff date to end:" + diff1);
		Log.d("calendar", "~~~~~ Diff start to end:" + diff2);
		Log.d("calendar", "~~~~~ Diff (Reversed):" + diffReversed);
		Log.d("calendar", "~~~~~ dayDiff:" + diff3);

		int m1 = nineStarFromDays((int) diff1);
		Log.d("calendar", "~~~~~ Method 1 (Computation): " + m1);
		return m1;
	}
	
	/**
	 * Star of a day in a descending range, counted from the range start.
	 */
	private static int computeStarDescending(String dayTgDg, Calendar cxt, Calendar a) {
		// The count from the start goes through nineStarFromDays: a count of 0 gives 9, 1 gives 8
		// and 9 gives 9 again.
		long dayDiff = AppUtils.daysBetween(cxt, a);
		Log.d("calendar", "~~~~~  Difference " + dayDiff);
		Log.d("calendar", "~~~~~  dayTgDg " + dayTgDg);

		int z = nineStarFromDays((int) dayDiff);
		Log.d("calendar", "~~~~~ Method 1 (Computation): " + z);
		return z;
	}
	
	/**
	 * Star of a day in an ascending range, counted from the range start.
	 */
	private static int computeStarAscending(String dayTgDg, Calendar cxt, Calendar a) {

		long dayDiff = AppUtils.daysBetween(cxt, a);
		Log.d("calendar", "~~~~~  Difference " + dayDiff);
		Log.d("calendar", "~~~~~  dayTgDg: " + dayTgDg);
		
		// Stars rise from the start: a count of 0 gives 1, 8 gives 9 and 9 wraps to 1.
		int z = ((int) dayDiff)%9 + 1;

		Log.d("calendar", "~~~~~ Method 1 (Computation): " + z);
		
		return z;
	}
	
	private static int nineStarFromDays(int days) {		
		// This equals 9 minus days mod 9, so for a non-negative count the result runs 9, 8, … 1
		// and then repeats.
		return (10 - ((days + 0) % 9 + 1));
	}
	
	
	private static CycleSegments computeAShunRange(Context context, Calendar start, Calendar end) {
		// Splits the gap after the ascending cycle the same way computeBoundaryCycles does: from
		// the day after start, two halves of (days to end) / 2 each.
		final Calendar a1 = start;
		final Calendar a2 = end;

		final CycleSegments result = new CycleSegments();
		final CycleRange fa1 = new CycleRange(), fa2 = new CycleRange();
		result.first = fa1;
		result.second = fa2;

		Log.d("calendar", "~~~~~ [補A1, A2]");
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(a1.getTimeInMillis());
		
		// The first half begins the day after a1.
		cal1.add(Calendar.DATE, 1);//+1 since a1 is no need to be included	
		
		long adiff = AppUtils.daysBetween(cal1, a2);
		
		fa1.start.setTimeInMillis(cal1.getTimeInMillis());
		AppUtils.logState();
		
		int a_half = (int)adiff/2;
		
		fa1.end.setTimeInMillis(cal1.getTimeInMillis());
		
		fa1.end.add(Calendar.DATE, a_half-1);
		AppUtils.logState();
		
		fa2.start = Calendar.getInstance();
		fa2.start.setTimeInMillis(fa1.end.getTimeInMillis());
		fa2.start.add(Calendar.DATE, 1);
		AppUtils.logState();
		
		fa2.end = Calendar.getInstance();
		fa2.end.setTimeInMillis(fa2.start.getTimeInMillis());
		fa2.end.add(Calendar.DATE, a_half-1);
		AppUtils.logState();

		return result;
	}
	
	public static int getStarByBranches(String a, String b) {
		// The year branch chooses one of three groups, and the month branch then counts down
		// through the months starting from 寅. For a 寅 month, a year in the 子 group gives 8, a year
		// in the 辰 group gives 5, and any other year gives 2. An unlisted month branch gives 0.
		if (a.equals("子") || a.equals("午") || a.equals("卯") || a.equals("酉")) {
			if (b.equals("寅")) {
				return 8;
			} else if (b.equals("卯")) {
				return 7;
			} else if (b.equals("辰")) {
				return 6;
			} else if (b.equals("巳")) {
				return 5;
			} else if (b.equals("午")) {
				return 4;
			} else if (b.equals("未")) {
				return 3;
			} else if (b.equals("申")) {
				return 2;
			} else if (b.equals("酉")) {
				return 1;
			} else if (b.equals("戌")) {
				return 9;
			} else if (b.equals("亥")) {
				return 8;
			} else if (b.equals("子")) {
				return 7;
			} else if (b.equals("丑")) {
				return 6;
			} 
		} else if (a.equals("辰") || a.equals("戌") || a.equals("丑") || a.equals("未")) {
			if (b.equals("寅")) {
				return 5;
			} else if (b.equals("卯")) {
				return 4;
			} else if (b.equals("辰")) {
				return 3;
			} else if (b.equals("巳")) {
				return 2;
			} else if (b.equals("午")) {
				return 1;
			} else if (b.equals("未")) {
				return 9;
			} else if (b.equals("申")) {
				return 8;
			} else if (b.equals("酉")) {
				return 7;
			} else if (b.equals("戌")) {
				return 6;
			} else if (b.equals("亥")) {
				return 5;
			} else if (b.equals("子")) {
				return 4;
			} else if (b.equals("丑")) {
				return 3;
			} 
		} else {
			if (b.equals("寅")) {
				return 2;
			} else if (b.equals("卯")) {
				return 1;
			} else if (b.equals("辰")) {
				return 9;
			} else if (b.equals("巳")) {
				return 8;
			} else if (b.equals("午")) {
				return 7;
			} else if (b.equals("未")) {
				return 6;
			} else if (b.equals("申")) {
				return 5;
			} else if (b.equals("酉")) {
				return 4;
			} else if (b.equals("戌")) {
				return 3;
			} else if (b.equals("亥")) {
				return 2;
			} else if (b.equals("子")) {
				return 1;
			} else if (b.equals("丑")) {
				return 9;
			} 
		}
		return 0;
	}
	
	private static int calcNineStarNumber(int checkYear) {
		StringBuffer yearString = new StringBuffer();
		int nineStarNumber = -1;
		// Sums the four digits and repeats the digit sum while it is above 11, then subtracts from
		// 11. 2024 gives 8, so the star is 3. 1999 gives 28, then 10, so the star is 1. A sum of
		// exactly 11, as in 2027, gives 0, which becomes 9. Years up to 1000 return -1.
		if(checkYear > 1000){
			//Four digits
			int year = checkYear;
			String yearStr = String.valueOf(year);

			int a = Integer.parseInt(""+yearStr.charAt(0));
			int b = Integer.parseInt(""+yearStr.charAt(1));
			int c = Integer.parseInt(""+yearStr.charAt(2));
			int d = Integer.parseInt(""+yearStr.charAt(3));

			int total = a + b + c + d;

			while (total > 11) {
				String sStr = String.valueOf(total);
				int s1n = Integer.parseInt(""+sStr.charAt(0));
				int s2n = Integer.parseInt(""+sStr.charAt(1));

				total = s1n + s2n;
			}

			nineStarNumber = 11 - total;

			if (nineStarNumber == 0) {
				nineStarNumber = 9;
			}	
		}
		return nineStarNumber;
	}
	
	public static String getNineStarName(Context context, int checkYear) {
		StringBuffer yearString = new StringBuffer();
		int nineStarNumber;
		String shortName;		
		// Uses the same digit-sum rule as calcNineStarNumber but returns the short name. Years up
		// to 1000 get an empty string from the unused buffer.
		if(checkYear > 1000){
			//Four digits
			int year = checkYear;
			String yearStr = String.valueOf(year);

			int a = Integer.parseInt(""+yearStr.charAt(0));
			int b = Integer.parseInt(""+yearStr.charAt(1));
			int c = Integer.parseInt(""+yearStr.charAt(2));
			int d = Integer.parseInt(""+yearStr.charAt(3));

			int total = a + b + c + d;

			while (total > 11) {
				String sStr = String.valueOf(total);
				int s1n = Integer.parseInt(""+sStr.charAt(0));
				int s2n = Integer.parseInt(""+sStr.charAt(1));

				total = s1n + s2n;
			}

			nineStarNumber = 11 - total;

			if (nineStarNumber == 0) {
				nineStarNumber = 9;
			}
			
			if (nineStarNumber == 1) {
				shortName = context.getString(R.string.sq_short_name1);
			} else if (nineStarNumber == 2) {
				shortName = context.getString(R.string.sq_short_name2);
			} else if (nineStarNumber == 3) {
				shortName = context.getString(R.string.sq_short_name3);
			} else if (nineStarNumber == 4) {
				shortName = context.getString(R.string.sq_short_name4);
			} else if (nineStarNumber == 5) {
				shortName = context.getString(R.string.sq_short_name5);
			} else if (nineStarNumber == 6) {
				shortName = context.getString(R.string.sq_short_name6);
			} else if (nineStarNumber == 7) {
				shortName = context.getString(R.string.sq_short_name7);
			} else if (nineStarNumber == 8) {
				shortName = context.getString(R.string.sq_short_name8);
			} else if (nineStarNumber == 9) {
				shortName = context.getString(R.string.sq_short_name9);
			} else {
				shortName = "";
			}	
		} else {
			shortName = yearString.toString();
			
		}
		
		return shortName;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only pick mode gets the save and cancel actions; returning true still shows the
		// (possibly empty) menu.
		if (pickMode) {
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.lunar_check_pick, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

		switch (item.getItemId()) {
			// Up leaves the screen with the current result, cancelled unless save already replaced
			// it.
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.action_save: {
				if (pickMode) {
					Intent intent = new Intent();
					// The result is the year followed by the two strings AppUtils.formatTwoDigits
					// makes for the month (1-based) and the day, placed in the "date" extra.
					String day = AppUtils.formatTwoDigits((long) calendar.get(Calendar.DAY_OF_MONTH));
					String month = AppUtils.formatTwoDigits((long) (calendar.get(Calendar.MONTH) + 1));
					String year = "" + calendar.get(Calendar.YEAR);
					intent.putExtra("date", year + month + day);
					setResult(RESULT_OK, intent);
				}
				finish();
				break;
			}
			case R.id.action_cancel: {
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			default: {
				isHandled = super.onOptionsItemSelected(item);
				break;
			}
		}

		return isHandled;
	}
	
	static int parseColorResource(Context context, String colorCode) {
		// Looks up a string resource by name and parses it as a colour. Any failure, such as a
		// name without a resource, keeps black.
		int color = Color.BLACK;
		
		try {
			color = Color.parseColor(context.getString(context.getResources().getIdentifier(colorCode, "string", context.getPackageName())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return color;
    }
	

	/** One dated span of the day-star cycles; start and end are set in place. */
	static class CycleRange {
		/**
		 * The nine-star methods add days or seconds to these Calendars in place, so a range is
		 * never shared between computations.
		 */
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		/**
		 * Set only when the start has been confirmed as a 甲子 day.
		 */
		boolean valid;
	}

	/** The two halves of the gap after a descending cycle. */
	static class CycleBoundaries {
		CycleRange first;
		CycleRange second;
	}

	/** The two halves of the gap after an ascending cycle. */
	static class CycleSegments {
		CycleRange first;
		CycleRange second;
	}

	/** The day star (-1 when no cycle holds the day) and whether the stars ascend. */
	static class NineStarResult {
		/**
		 * Holds the star that computeNineStarInfo found; -1 stays until a range matches.
		 */
		int star = -1;
		boolean ascending;
	}

	/**
	 * One row of the hour dialog: the hour label, its star and that star's short name.
	 */
	static class NineStarHourItem {
		String hourName;
		int star;
		String shortName;
	}

	/** Rows of the hour-star dialog: hour, nature icon and the star's short name in its colour. */
	static class NineStarHourAdapter extends ArrayAdapter<NineStarHourItem> {
		private final int layout;

		NineStarHourAdapter(Context context, int layout, ArrayList<NineStarHourItem> items) {
			super(context, layout, items);
			this.layout = layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every field is set again on each call so no earlier
			// value stays.
			View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
			NineStarHourItem item = getItem(position);
			((TextView) row.findViewById(R.id.tvHourName)).setText(item.hourName);
			TextView shortName = (TextView) row.findViewById(R.id.tvStarShortName);
			shortName.setText(item.shortName);
			shortName.setTextColor(parseColorResource(getContext(), "sq_color" + item.star));
			applyNatureIcon(getContext(), item.star, (ImageView) row.findViewById(R.id.ivStarNature));
			return row;
		}
	}

	/** OK of the chart and list dialogs: closes the dialog. */
	static class Constellation28DialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Shares the same dismiss behaviour under a separate name for the sign chart.
	 */
	static class Constellation12DialogListener extends Constellation28DialogListener {
	}

	static class NineStarHourDialogListener extends Constellation28DialogListener {
	}

	/** Moves the shown day by step days and shows it. */
	static class SubtractStartDateListener implements View.OnClickListener {
		final LunarDateCheckActivity activity;
		/**
		 * Subtract uses -1; AddStartDateListener overrides it with 1.
		 */
		int step = -1;

		SubtractStartDateListener(LunarDateCheckActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Changes the shared calendar, then redraws the date and rebinds the whole day.
			calendar.add(Calendar.DATE, step);
			refreshDate();
			bindDayInfo(activity);
		}
	}

	static class AddStartDateListener extends SubtractStartDateListener {
		AddStartDateListener(LunarDateCheckActivity activity) {
			super(activity);
			step = 1;
		}
	}

	/** Picks another day. */
	static class DateWestClickListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
		final LunarDateCheckActivity activity;

		DateWestClickListener(LunarDateCheckActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH)).show();
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			// The picker's month is 0-based, like Calendar's, so it is stored as given; the time
			// of day is kept.
			calendar.set(year, month, dayOfMonth);
			refreshDate();
			bindDayInfo(activity);
		}
	}

	/** Picks another time of the shown day. */
	static class TimeWestClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
		final LunarDateCheckActivity activity;

		TimeWestClickListener(LunarDateCheckActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			new TimePickerDialog(activity, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
					android.text.format.DateFormat.is24HourFormat(activity)).show();
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only the time text is redrawn; the almanac rows depend on the day, so they are not
			// rebound.
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			refreshDate();
		}
	}

	static class NineStarHourClickListener implements View.OnClickListener {
		final Context context;
		final int[] hourStars;

		NineStarHourClickListener(Context context, int[] hourStars) {
			this.context = context;
			this.hourStars = hourStars;
		}

		@Override
		public void onClick(View v) {
			// The hour stars were computed during the bind that created this listener, so the
			// dialog shows the stars of that day.
			showNineStarHourDialog(context, hourStars);
		}
	}

	/** The 28-mansion chart with the day's mansion marked. */
	static class ConstellationClickListener implements View.OnClickListener {
		final Context context;
		final String mansion;

		ConstellationClickListener(Context context, String mansion) {
			this.context = context;
			this.mansion = mansion;
		}

		@Override
		public void onClick(View v) {
			showConstellation28Dialog(context, mansion);
		}
	}

	static class Constellation28MoreClickListener extends ConstellationClickListener {
		Constellation28MoreClickListener(Context context, String mansion) {
			super(context, mansion);
		}
	}

	/** The 12-sign chart dialog with the day's sign marked. */
	static class Constellation12ClickListener implements View.OnClickListener {
		final Context context;

		Constellation12ClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// The sign is read from the view at tap time, so the dialog marks whatever text the
			// row currently shows.
			showConstellation12Dialog(context, constellation12.getText().toString());
		}
	}

	/** The 12-sign chart on its own screen. */
	static class Constellation12MoreClickListener extends Constellation12ClickListener {
		Constellation12MoreClickListener(Context context) {
			super(context);
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, Star28ShowActivity.class);
			// Opens the chart screen with the current sign text in the "selection" extra.
			intent.putExtra("selection", constellation12.getText().toString());
			context.startActivity(intent);
		}
	}

	/** Copies the day's year, month and day stars as shown. */
	static class CopyClickListener implements View.OnClickListener {
		final Context context;

		CopyClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// Joins the year, month and day labels with their star names as they appear on screen,
			// trims the result and puts it on the clipboard, then shows a short toast.
			String text = nineStarYear.getText() + " " + nineStarYearNature.getText() + "  "
					+ nineStarMonth.getText() + " " + nineStarMonthNature.getText() + "  "
					+ nineStarDay.getText() + " " + nineStarDayNature.getText();
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.nine_star), text.trim()));
			Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
		}
	}
}
