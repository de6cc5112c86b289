/*
 * Shows one calendar year as twelve MiniMonthView grids that carry markers for one chosen feed,
 * where a feed is a built-in festival table or a device calendar, plus a month summary dialog.
 * setup inflates the layout, links every month to this view and its EventBus, and starts
 * FestLoaderThread, which loads festival tables off the UI thread and then posts UiUpdateRunnable
 * to attach the layout, draw the months and clear busy. Year changes preload the target year in an
 * AsyncTask, then recompute the months, rebuild festivalMap and post YearChangedEvent, whose
 * subscriber re-runs the feed query. The static selectedEventIds table is filled from AppConfig
 * and shared by every instance; it decides which ids the event queries use and what is written
 * back to AppConfig.selectedFestIds.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.common.eventbus.Subscribe;
import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stays an empty LinearLayout with only a loading background until setup has run and
 * UiUpdateRunnable has attached the inflated content. The constructors only create the bus
 * subscriber and the event index.
 */
public class MiniYearView extends LinearLayout
{
	/**
	 * Set by setup, not by the constructors, so every method that uses it needs setup to have run
	 * first.
	 */
	Context context;
	private LayoutInflater inflater;
	View contentView;
	View summaryDialogView;
	public boolean enabled = true;
	/**
	 * Year changes keep this within bounds: setYear accepts 1961 to 2047, prevYear stops at 1960
	 * and nextYear can reach 2048.
	 */
	public int year = 0;
	private int startMonth = 0;
	private int displayMode = 0;
	private GestureDetector gestureDetector;
	MiniMonthView miniMonth1;
	MiniMonthView miniMonth2;
	MiniMonthView miniMonth3;
	MiniMonthView miniMonth4;
	MiniMonthView miniMonth5;
	MiniMonthView miniMonth6;
	MiniMonthView miniMonth7;
	MiniMonthView miniMonth8;
	MiniMonthView miniMonth9;
	MiniMonthView miniMonth10;
	MiniMonthView miniMonth11;
	MiniMonthView miniMonth12;
	private TextView yearTitleView;
	private TextView yearDescView;
	private ImageView moreImage;
	private ImageView loadingImage;
	private ImageButton prevYearButton;
	private ImageButton nextYearButton;
	private ViewAnimator		viewAnimator;
	private Animation 			inAnimation;
	private Animation 			rightInAnimation;
	/**
	 * Rows of the open month summary. Each open and each month step replaces the list, and
	 * SummaryEventAdapter reads this field directly instead of keeping its own copy.
	 */
	ArrayList<DayEvent> dayEvents;
	/**
	 * Private bus shared with the twelve months, so a month's MonthDate post reaches
	 * EventSubscriber.
	 */
	public com.google.common.eventbus.EventBus eventBus = new com.google.common.eventbus.EventBus();
    /**
     * Outside listener. It receives DayEventList from buildFestivalMap and RenderFinishedEvent
     * from UiUpdateRunnable, and null turns both posts off.
     */
    public com.google.common.eventbus.EventBus dataListener = null;
    ArrayList<FestEvent> festList;
	FestAdapter festAdapter;
	/**
	 * Maps a calendar or feed id to whether it is selected. Because it is static, every
	 * MiniYearView and both static query methods share it, and loadSelectedEventIds swaps in a new
	 * table instead of filling this one.
	 */
	public static Hashtable<Long, Boolean> selectedEventIds = new Hashtable<Long, Boolean>(); //storing all the selected event IDs
	int holidayColorA;
	int holidayColorB;
	int todayColor;
	int passedColor;
	int futureColor;
	/**
	 * Filled by toDayEvents so that a summary row's "[EVRX]<id>" text can be turned back into its
	 * EventRecord.
	 */
	public Hashtable<Long, EventRecord> eventsById;
	/**
	 * Id of the feed the months currently show. It is passed to MiniMonthView.reloadFest cast to
	 * int, and -9999 there means every selected id.
	 */
	public long selectedEventId = -999;
	private int festColor = YearActivity.generalFestColor;
	private ColorDrawable festBackground = new ColorDrawable(festColor);
	/**
	 * Set by FestLoaderThread before it loads and cleared by UiUpdateRunnable. prevYear, nextYear,
	 * setYear and reloadFestivalList do nothing to the year while it is set.
	 */
	boolean busy = false;
	public boolean initialized = false;
	public EventSubscriber eventSubscriber;
	ScrollView scrollView;
	private EventComparator eventComparator = new EventComparator(this);
	private boolean reloading = false;
	/**
	 * Text size handed to each month's renderCalendar. setup always replaces the 9 given here.
	 */
	float textScale = 9;
	/**
	 * "M/D" mapped to marker text for the shown year and feed. The months hold this same
	 * reference, so it must be handed to them again each time it is replaced.
	 */
	private Hashtable<String, String> festivalMap = new Hashtable<String, String>();
	boolean compactMode = false;
	private boolean showFests = false;
	private Spinner festSpinner;
	/**
	 * Feed chosen by queryEventsIfRequired. EventQueryTask reads it, and UiUpdateRunnable uses it
	 * to set the spinner's position.
	 */
	FestEvent selectedFest = null;
	/**
	 * Created on the first summary and reused for later ones. It is dismissed when the
	 * configuration changes.
	 */
	AlertDialog summaryDialog = null;
	Calendar todayCalendar = Calendar.getInstance();
	Drawable passedDrawable = getResources().getDrawable(R.drawable.calendar_passed);

	public MiniYearView(Context context)
	{
		super(context);
		eventSubscriber = new EventSubscriber(this);
		eventsById = new Hashtable<Long, EventRecord>();
	}

	public MiniYearView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		eventSubscriber = new EventSubscriber(this);
		eventsById = new Hashtable<Long, EventRecord>();
	}

	/**
	 * Full (re)initialisation, which refresh and refreshForYear also run. The steps run in order:
	 * colours and text scale, inflating the content, linking the months, the title, the
	 * animations, the background load, the feed spinner, the saved selection, and finally the
	 * event query in full mode. The content is not added here; UiUpdateRunnable adds it once
	 * loading ends.
	 */
	public final void setup(Context context, int displayMode,  int year, boolean compactMode, boolean showFests)
	{
		this.context = context;
		this.year = year;
		this.displayMode = displayMode;
		this.year = year;
		this.compactMode = compactMode;
		this.showFests = showFests;
		
		// Empties the shared selection and the event index before loadSelectedEventIds reloads the
		// selection from AppConfig further down.
		selectedEventIds.clear();
		eventsById.clear();
		
		holidayColorA = ColorUtils.getHolidayColorA();
		holidayColorB = ColorUtils.getHolidayColorB();
		todayColor = ColorUtils.dimColor(ColorUtils.getTodayColor(), 200);
		passedColor = ColorUtils.dimColor(ColorUtils.getPassedColor(), 200);
		futureColor = ColorUtils.dimColor(ColorUtils.getFutureColor(), 200);
		int weekendColor = ColorUtils.dimColor(ColorUtils.getHighlightColor(), 200);
		
		int _alpha = 40;
		int _solarTermAlpha = 80;
		int _worshipAlpha = 50;
        ColorUtils.dimColor(YearActivity.generalFestColor, _alpha);
		ColorUtils.dimColor(YearActivity.chineseFestColor, _alpha);
		ColorUtils.dimColor(YearActivity.solarTermFestColor, _solarTermAlpha);
		ColorUtils.dimColor(YearActivity.worshipFestColor, _worshipAlpha);
		
		// Fed from dispatchTouchEvent, so a fling anywhere over the view, children included, can
		// change the year.
		gestureDetector = new GestureDetector(this.context, new YearGestureListener(this));
		
		int screenWidth = AppUtils.getScreenWidth(this.context);
		
		boolean isPortrait = AppUtils.isPortrait(this.context);
		boolean isLarge = AppUtils.isLargeScreen(this.context);
		
		// The scale is the screen width over 360, capped at 1.25, times 9, and both orientations
		// use the same formula. For example, 540 px gives a ratio of 1.5, which is capped to 1.25
		// for a scale of 11.25, and 320 px gives 8.0. Large screens always use 13.
		if(isPortrait)
		{
			float ratio = (float)screenWidth / 360.0f;
			
			if(ratio > 1.25)
				ratio = 1.25f;
			
			this.textScale = 9.0f * ratio;
			
			if(isLarge)
			{
				this.textScale = 13;
			}
		}
		else
		{
			float ratio = (float)screenWidth / 360.0f;
			
			if(ratio > 1.25)
				ratio = 1.25f;
			
			this.textScale = 9.0f * ratio;

			if(isLarge)
			{
				this.textScale = 13;
			}
		}
		
		// This background shows until the inflated content is added.
		setBackgroundResource(R.drawable.year_load_bg);
		
		if(compactMode)
		{
			initialized = false;
		}
			
		inflater = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		// The layout depends only on orientation; compact and full mode inflate the same two
		// layouts.
		if(compactMode)
		{
			if(AppUtils.isPortrait(this.context))
			{
				contentView = inflater.inflate(R.layout.yearview_mini, null);
			}
			else
			{
				contentView = inflater.inflate(R.layout.yearview_mini_land, null);
			}
		}
		else //full mode
		{
			if(AppUtils.isPortrait(this.context))
			{
				contentView = inflater.inflate(R.layout.yearview_mini, null);
			}
			else
			{
				contentView = inflater.inflate(R.layout.yearview_mini_land, null);
			}
		}
		
		// Each layout must contain all twelve month ids, because the assignments below dereference
		// every month without a null check.
		miniMonth1 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView1);
		miniMonth2 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView2);
		miniMonth3 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView3);
		miniMonth4 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView4);
		miniMonth5 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView5);
		miniMonth6 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView6);
		miniMonth7 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView7);
		miniMonth8 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView8);
		miniMonth9 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView9);
		miniMonth10 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView10);
		miniMonth11 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView11);
		miniMonth12 = (MiniMonthView) contentView.findViewById(R.id.miniMonthView12);
		
		prevYearButton = (ImageButton) contentView.findViewById(R.id.btnPrevYear);
		nextYearButton = (ImageButton) contentView.findViewById(R.id.btnNextYear);
		
		// The year arrows are optional in a layout, so a missing button is skipped.
		if(prevYearButton != null)
        {
			prevYearButton.setOnClickListener(new PrevYearClickListener(this));
        }
		
		if(nextYearButton != null)
        {
			nextYearButton.setOnClickListener(new NextYearClickListener(this));
        }
		
		miniMonth1.yearView = this;
		miniMonth2.yearView = this;
		miniMonth3.yearView = this;
		miniMonth4.yearView = this;
		miniMonth5.yearView = this;
		miniMonth6.yearView = this;
		miniMonth7.yearView = this;
		miniMonth8.yearView = this;
		miniMonth9.yearView = this;
		miniMonth10.yearView = this;
		miniMonth11.yearView = this;
		miniMonth12.yearView = this;
		
		// With the shared bus, a tapped day inside any month reaches
		// EventSubscriber.onMonthSelected, which opens the summary.
		miniMonth1.eventBus = this.eventBus;
		miniMonth2.eventBus = this.eventBus;
		miniMonth3.eventBus = this.eventBus;
		miniMonth4.eventBus = this.eventBus;
		miniMonth5.eventBus = this.eventBus;
		miniMonth6.eventBus = this.eventBus;
		miniMonth7.eventBus = this.eventBus;
		miniMonth8.eventBus = this.eventBus;
		miniMonth9.eventBus = this.eventBus;
		miniMonth10.eventBus = this.eventBus;
		miniMonth11.eventBus = this.eventBus;
		miniMonth12.eventBus = this.eventBus;
		
		// Gives the months the current table before any drawing. On a first setup this is the
		// empty initial table.
		applyFestivalMap();
		
		this.eventBus.register(this.eventSubscriber);
		
		yearTitleView = (TextView) contentView.findViewById(R.id.tvYear);
		moreImage = (ImageView) contentView.findViewById(R.id.ivYearMore);
		yearDescView = (TextView) contentView.findViewById(R.id.tvYearDesc);
		
		AppUtils.applyTextStyle(this.context, yearTitleView, AppConfig.fontName, true);
		AppUtils.applyTextStyle(this.context, yearDescView, AppConfig.fontName, true);
		
		// Needs yearTitleView and yearDescView, which are looked up just above.
		updateYearTitle();
		
		viewAnimator = (ViewAnimator) contentView.findViewById(R.id.viewAnimator);
		
		int leftDuration = 600;
		int rightDuration = 550;
		
		// Below Android M the next and previous years slide in over 600 ms and 550 ms. From M on,
		// a 50 ms fade is loaded but the ViewAnimator gets no in-animation, so the year load tasks
		// never call showNext.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			inAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_left_in);
		}
		else
		{
			inAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
			leftDuration = 50;
			rightDuration = 50;
		}
        
        inAnimation.setDuration(leftDuration);
        inAnimation.setAnimationListener(new InAnimationListener(this));
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
        	rightInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.slide_right_in);
        }
        else
        {
        	rightInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
        }

        rightInAnimation.setDuration(rightDuration);
        rightInAnimation.setAnimationListener(new RightInAnimationListener(this));
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
        	viewAnimator.setInAnimation(inAnimation);
        }
        else
        {
        	viewAnimator.setInAnimation(null);
        }
		
		// Runs on a worker thread. Its screen update goes through runOnUiThread; when setup runs
		// on the main thread, that update waits until setup returns and so sees the spinner and
		// festList built below.
		startLoadingThread();
		
		festSpinner = (Spinner) contentView.findViewById(R.id.spinnerFestSelect);
		
		// The feed spinner and the year description take the same place in the layout, so exactly
		// one of them is shown.
		if(showFests)
		{
			festSpinner.setVisibility(View.VISIBLE);
			yearDescView.setVisibility(View.GONE);
			
			loadFestivals();
		}
		else
		{
			festSpinner.setVisibility(View.GONE);
			yearDescView.setVisibility(View.VISIBLE);
		}

		if(moreImage != null)
        {
			if(AppConfig.showLunar && AppConfig.chineseMode)
			{
				moreImage.setVisibility(View.VISIBLE);
			}
			else
			{
				moreImage.setVisibility(View.GONE);
			}
        }
		
		yearTitleView.setOnClickListener(new YearTitleClickListener(this));
		moreImage.setOnClickListener(new MoreClickListener(this));
		
		// Rebuilds selectedEventIds from AppConfig after the clear above.
		loadSelectedEventIds();
		
		// A date string from the system format containing "-" makes the separator the arrow_code
		// string padded with spaces. Any error while formatting falls back to " - ".
		separator = " - ";

		try
		{
			if(CalendarService.systemDateFormat != null && context != null)
			{
				String dateStr = CalendarService.systemDateFormat.format(Calendar.getInstance().getTime());
				
				if(dateStr.contains("-"))
				{
					separator = " " + context.getString(R.string.arrow_code) + " ";
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			separator = " - ";
		}
		
		// Compact views never pick a feed by themselves; only full views run the query.
		if(!compactMode)
		{
			queryEventsIfRequired();
		}
	}
	
	/**
	 * Chooses the feed to show: the first id, in the order the Hashtable enumeration yields, that
	 * is selected in selectedEventIds and also appears in the spinner list. If a match is found,
	 * it loads that feed on a new thread. Nothing happens when festList is null (showFests off) or
	 * when no fest ids are saved.
	 */
	private void queryEventsIfRequired()
	{
		try
		{
			Log.d("calendar", "queryEventIfRequired Internal(1)");
			if(this.festList != null && !AppConfig.selectedFestIds.equals(""))
			{
				// Ids are kept as strings so that both Long keys and long fest ids can be looked
				// up by String.valueOf.
				Hashtable<String, Boolean> eventIds = new Hashtable<String, Boolean>();
				
				try
				{
					for(int i = 0; i != this.festList.size(); i++)
					{
						FestEvent fest = this.festList.get(i);
						
						if(!eventIds.containsKey(String.valueOf(fest.eventId)))
						{
							eventIds.put(String.valueOf(fest.eventId), true);
						}
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				// Starts at 0, so when no selected id is in the list, selectedFest stays null
				// unless a fest has id 0, and no task starts.
				Enumeration<Long> keys = MiniYearView.selectedEventIds.keys();
				Long latestSelectedEventId = (long)0;
		        
				while(keys.hasMoreElements())
				{
				  Long key = keys.nextElement();
				  
				  boolean exist = MiniYearView.selectedEventIds.get(key) && eventIds.containsKey(String.valueOf(key));
				  
				  if(exist)
				  {
					  latestSelectedEventId = key;
					  break;
				  }
				}
				
				this.selectedFest = null;
				
				for(int i = 0; i != this.festList.size(); i++)
				{
					FestEvent fest = this.festList.get(i);
					
					if(latestSelectedEventId == fest.eventId)
					{
						this.selectedFest = fest;
						break;
					}
				}

				// The task sets selectedEventId and the colour off the UI thread, then hands the
				// drawing back through updateUiOnMainThread.
				try
				{
					if(this.selectedFest != null)
					{
						EventQueryTask task = new EventQueryTask(this);
						
						Thread t = new Thread(task);
					    t.start();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			Log.d("calendar", "queryEventIfRequired exception.");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds festList according to AppConfig mode. Chinese mode gives holiday, general, Chinese,
	 * term, plus worship (holidayMode 2) or HK holiday (holidayMode 1). Japanese mode gives
	 * holiday, general and term. Other modes give holiday and general. The holiday entry appears
	 * only when CalendarService is enabled and holidayMode > 0. Each enabled device calendar is
	 * then appended, the list is sorted, and a new adapter is set.
	 */
	private void loadFestivals()
	{
		festSpinner = (Spinner) contentView.findViewById(R.id.spinnerFestSelect);
		
		festSpinner.setPadding(0, 0, 0, 0);
		festSpinner.setBackgroundColor(Color.TRANSPARENT);
		
		festList = new ArrayList<FestEvent>();
		
		String westText;
		String chineseText;
		String holidayText = "";
		String termText = "";
		String hkHolidayText = "";
		
		FestEvent holidayFest = null;
		FestEvent termFest = null;
		FestEvent generalFest = null;
		FestEvent chineseFest = null;
		FestEvent worshipFest = null;
		FestEvent hkHolidayFest = null;
		
		// Built-in feeds get fixed negative ids (-999 to -994), which stay apart from device
		// calendar ids; FestLoaderThread.load and addFestivals switch on these same ids.
		if(AppConfig.chineseMode)
		{
			westText = context.getString(R.string.year_common_western_fest);
			chineseText = context.getString(R.string.year_chinese_fest);
			termText = context.getString(R.string.year_solar_term_fest);
			
			holidayText = context.getString(R.string.holiday);

			generalFest = new FestEvent();
			generalFest.eventId = -999;
			generalFest.title = westText;
			generalFest.color = YearActivity.generalFestColor;
			
			chineseFest = new FestEvent();
			chineseFest.eventId = -998;
			chineseFest.title = chineseText;
			chineseFest.color = YearActivity.chineseFestColor;
			
			termFest = new FestEvent();
			termFest.eventId = -997;
			termFest.title = termText;
			termFest.color = YearActivity.solarTermFestColor;
			
			holidayFest = new FestEvent();
			holidayFest.eventId = -995;
			holidayFest.title = holidayText;
			holidayFest.color = YearActivity.publicHolidayColor;
			
			
			if(CalendarService.isEnabled && AppConfig.holidayMode > 0)
			{
				festList.add(holidayFest);
			}
			
			festList.add(generalFest);
			festList.add(chineseFest);
			festList.add(termFest);
			
			if(AppConfig.holidayMode == 2)
			{
				
				String worshipText = context.getString(R.string.taiwan_worship);
				
				worshipFest = new FestEvent();
				worshipFest.eventId = -996;
				worshipFest.title = worshipText;
				worshipFest.color = YearActivity.worshipFestColor;
				
				festList.add(worshipFest);
			}
			else if(AppConfig.holidayMode == 1)
			{
				hkHolidayText = context.getString(R.string.stat_holiday_hk);
				
				hkHolidayFest = new FestEvent();
				hkHolidayFest.eventId = -994;
				hkHolidayFest.title = hkHolidayText;
				hkHolidayFest.color = YearActivity.hkStatColor;
				
				festList.add(hkHolidayFest);
			}
		}
		else if(AppConfig.japaneseMode)
		{
			westText = context.getString(R.string.year_common_western_fest);
			termText = context.getString(R.string.year_solar_term_fest);
			holidayText = context.getString(R.string.holiday_jp);
			
			generalFest = new FestEvent();
			generalFest.eventId = -999;
			generalFest.title = westText;
			generalFest.color = YearActivity.generalFestColor;
			
			termFest = new FestEvent();
			termFest.eventId = -997;
			termFest.title = termText;
			termFest.color = YearActivity.solarTermFestColor;
			
			holidayFest = new FestEvent();
			holidayFest.eventId = -995;
			holidayFest.title = holidayText;
			holidayFest.color = YearActivity.publicHolidayColor;
			
			if(CalendarService.isEnabled && AppConfig.holidayMode > 0)
			{
				festList.add(holidayFest);
			}
			
			festList.add(generalFest);
			festList.add(termFest);
		}
		else
		{
			westText = context.getString(R.string.year_common_western_fest);
			holidayText = context.getString(R.string.holiday);

			generalFest = new FestEvent();
			generalFest.eventId = -999;
			generalFest.title = westText;
			generalFest.color = YearActivity.generalFestColor;
			
			holidayFest = new FestEvent();
			holidayFest.eventId = -995;
			holidayFest.title = holidayText;
			holidayFest.color = YearActivity.publicHolidayColor;
			
			if(CalendarService.isEnabled && AppConfig.holidayMode > 0)
			{
				festList.add(holidayFest);
			}
			
			festList.add(generalFest);
		}
		
		// Only device calendars whose id is among the enabled ids are offered, using their display
		// name and parsed colour.
		Hashtable<String, Boolean> enabledIds = CalendarHelper.getEnabledIds(context);
		
		// An empty or null cache is refilled first, so the spinner is not left with only the
		// built-in feeds.
		if(CalendarHelper.calendarCache == null || CalendarHelper.calendarCache.size() == 0)
		{
			Log.d("calendar", "CalendarHelper.calendarCache is EMPTY, let's refil.");
			CalendarHelper.refillCache(context, true);
		}
		
		if(CalendarHelper.calendarCache != null)
		{
			Enumeration<String> keys = CalendarHelper.calendarCache.keys();
			
			while(keys.hasMoreElements())
			{
			  String key = keys.nextElement();
			  
			  CalendarInfo ci = CalendarHelper.calendarCache.get(key);
			  
			  boolean exist = enabledIds.containsKey(String.valueOf(ci.calendarId));
			  
			  if(exist)
			  {
				  FestEvent f = new FestEvent();
		    		  f.eventId = ci.calendarId;
		    		  f.title = ci.displayName;
		    		  f.color = ColorUtils.parseColor(ci.colorCode);
		    		  
		    		  this.festList.add(f);
			  }
			}
		}
		
		try
		{
			// A sort failure is only logged, and the list keeps the order in which it was built.
			Collections.sort(this.festList, YearActivity.yearFestListComparator);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// The FestAdapter constructor makes itself the spinner's selection listener.
		festAdapter = new FestAdapter(this, this.context);
		
		festSpinner.setAdapter(festAdapter);
	}
	
	/**
	 * Removes the attached content and reruns setup with the stored settings. The view stays empty
	 * until the new load finishes.
	 */
	public final void refresh()
	{
		this.removeAllViews();
		
		this.setup(this.context, this.displayMode, this.year, this.compactMode, this.showFests);
	}
	
	/**
	 * Same as refresh but for another year. It does not check the year bounds or busy the way
	 * setYear does.
	 */
	public final void refreshForYear(int year)
	{
		this.removeAllViews();
		
		this.setup(this.context, this.displayMode, year, this.compactMode, this.showFests);
	}
	
	/**
	 * The reused summary dialog is closed on a configuration change; the next showMonthSummary
	 * opens it again.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		try
		{
			if(summaryDialog != null && summaryDialog.isShowing())
	        {
				summaryDialog.dismiss();
	        }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Gives all twelve months the same festivalMap reference, so buildFestivalMap must call this
	 * after each replacement.
	 */
	private void applyFestivalMap()
	{
		miniMonth1.crossDayEvents = festivalMap;
		miniMonth2.crossDayEvents = festivalMap;
		miniMonth3.crossDayEvents = festivalMap;
		miniMonth4.crossDayEvents = festivalMap;
		miniMonth5.crossDayEvents = festivalMap;
		miniMonth6.crossDayEvents = festivalMap;
		miniMonth7.crossDayEvents = festivalMap;
		miniMonth8.crossDayEvents = festivalMap;
		miniMonth9.crossDayEvents = festivalMap;
		miniMonth10.crossDayEvents = festivalMap;
		miniMonth11.crossDayEvents = festivalMap;
		miniMonth12.crossDayEvents = festivalMap;
	}
	
	/**
	 * Sets the title and the description line. Compact mode shows only the year number. Full mode
	 * shows the number and then may replace it: the Japanese era name; for a Taiwan country code,
	 * a Taipei time zone or holidayMode 2, the Taiwan year name with ganzhi; or in Chinese mode
	 * the ganzhi with leap and double-spring notes.
	 */
	private void updateYearTitle()
	{
		if(compactMode)
		{
			yearTitleView.setText(String.valueOf(year));
		}
		else
		{
			boolean isTaiwanLunar = false;

			String countryCode = AppUtils.getCountryCode(context);
			String timezoneId = LunarDate.getTimeZoneId();
			
			if(countryCode.equals("TW"))
			{
				isTaiwanLunar = true;
			}
			
			boolean isTaiwanTimezone = false;
			
			if(timezoneId.contains("Taipei"))
			{
				isTaiwanTimezone = true;
			}
			
			yearTitleView.setText(String.valueOf(year));
			
			if(AppConfig.japaneseMode)
			{
				String jpYear = JapaneseCalendarHelper.getYearName(this.year);
				yearTitleView.setText(jpYear);
				yearTitleView.setTextSize(18);
			}
			else if(isTaiwanLunar || isTaiwanTimezone || AppConfig.holidayMode == 2)
			{
				if(this.context != null)
				{
					String y = AppUtils.getTaiwanYearName(this.year, this.context);
					
					// Only year, month and day are set, so the calendar keeps the current time of
					// day. 15 June always comes after Lunar New Year, so lc.lunarYear is the lunar
					// year that begins in this Gregorian year.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, this.year);
					cal.set(Calendar.MONTH, Calendar.JUNE);
					cal.set(Calendar.DAY_OF_MONTH, 15);
					
					LunarDate lc = new LunarDate(cal);
					
					GanzhiYear gz = GanzhiProvider.getGanzhi(this.context, lc.lunarYear);
					
					String dzString = gz.stem + gz.branch + " " + gz.animal;
					
					// For example: Taiwan year name, " / ", stem and branch, a space and the
					// animal, and then " / " with the first two characters of the
					// double_spring_year label when SpringYearRules reports a double spring.
					String __d = y + " / " + dzString;

					boolean isDoubleSpringYear = SpringYearRules.hasDoubleSpring(this.year);
					
					String doubleSpringLabel = context.getString(R.string.double_spring_year);
					doubleSpringLabel = doubleSpringLabel.substring(0, 2);
					
					if(isDoubleSpringYear)
					{
						__d += " / " + doubleSpringLabel;
						yearTitleView.setText(__d);
					}
					else
					{
						yearTitleView.setText(__d);
					}
					
					yearTitleView.setTextSize(18);
				}
			}
			else if(AppConfig.chineseMode)
			{
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, this.year);
				cal.set(Calendar.MONTH, Calendar.JUNE);
				cal.set(Calendar.DAY_OF_MONTH, 15);
				
				LunarDate lc = new LunarDate(cal);
				
				GanzhiYear gz = GanzhiProvider.getGanzhi(this.context, lc.lunarYear);
				
				String dzString = gz.stem + gz.branch + " " + gz.animal;
				
				// 366 marks a Gregorian leap year, such as 2024, and adds the leap_year label.
				int daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR); // 365 or 366
				
				if(daysInYear == 366)
				{
					dzString += " / " + context.getString(R.string.leap_year);
				}
				
				// A value above 0 is the leap lunar month's number, which is formatted into the
				// leap_month string.
				int leapMonth = LunarDate.getLeapMonth(this.year);

				if(leapMonth > 0)
				{
					dzString += " / " + context.getString(R.string.leap_month, leapMonth);
				}
				
				boolean isDoubleSpringYear = SpringYearRules.hasDoubleSpring(this.year);
				String doubleSpringLabel = context.getString(R.string.double_spring_year);
				
				doubleSpringLabel = doubleSpringLabel.substring(0, 2);

				if(isDoubleSpringYear)
				{
					dzString += " / " + doubleSpringLabel;

					yearTitleView.setText(dzString);
				}
				else
				{
					yearTitleView.setText(dzString);
				}
				
				yearTitleView.setTextSize(18);
			}
		}
		
		// The description line is built separately from the title and always uses the 15 June date
		// of this year.
		String t = "";
		
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.YEAR, this.year);
		cal.set(Calendar.MONTH, Calendar.JUNE);
		cal.set(Calendar.DAY_OF_MONTH, 15);
		
		// The lunar description is ganzhi plus an optional leap-year label and double-spring
		// label; it has no leap-month note.
		if(AppConfig.chineseMode && AppConfig.showLunar)
		{
			LunarDate lc = new LunarDate(cal);
			
			GanzhiYear gz = GanzhiProvider.getGanzhi(this.context, lc.lunarYear);
			
			String dzString = gz.stem + gz.branch + " " + gz.animal;
			
			int daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR); // 365 or 366
			
			if(daysInYear == 366)
			{
				dzString += " " + context.getString(R.string.leap_year);
			}

			t = dzString;
			
			boolean isDoubleSpringYear = SpringYearRules.hasDoubleSpring(this.year);
			String doubleSpringLabel = context.getString(R.string.double_spring_year);
			doubleSpringLabel = doubleSpringLabel.substring(0, 2);

			if(isDoubleSpringYear)
			{
				t += " / " + doubleSpringLabel;
			}
			
			yearDescView.setText(t);
		}
		else if(AppConfig.japaneseMode)
		{
			int daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR); // 365 or 366
			
			String jpYear = JapaneseCalendarHelper.getYearName(this.year);
			
			if(daysInYear == 366)
			{
				yearDescView.setText(jpYear + " / " + context.getString(R.string.leap_year));
			}
			else
			{
				yearDescView.setText(jpYear);
			}
		}
		else
		{
			// Outside Chinese and Japanese modes the description is the leap_year label or empty.
			int daysInYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR); // 365 or 366
			
			if(daysInYear == 366)
			{
				t += context.getString(R.string.leap_year);
			}
			
			yearDescView.setText(t);
		}
		
	}
	
	/**
	 * Redraws for this.year. The new year's festival table is built first so every month draws
	 * with it; then the title is updated, the scroll is posted and the loading image is hidden.
	 */
	private void refreshMonths()
	{
		buildFestivalMap();
		
		this.miniMonth1.recomputeCalendar(1, 1, this.year);
		this.miniMonth2.recomputeCalendar(1, 2, this.year);
		this.miniMonth3.recomputeCalendar(1, 3, this.year);
		this.miniMonth4.recomputeCalendar(1, 4, this.year);
		this.miniMonth5.recomputeCalendar(1, 5, this.year);
		this.miniMonth6.recomputeCalendar(1, 6, this.year);
		this.miniMonth7.recomputeCalendar(1, 7, this.year);
		this.miniMonth8.recomputeCalendar(1, 8, this.year);
		this.miniMonth9.recomputeCalendar(1, 9, this.year);
		this.miniMonth10.recomputeCalendar(1, 10, this.year);
		this.miniMonth11.recomputeCalendar(1, 11, this.year);
		this.miniMonth12.recomputeCalendar(1, 12, this.year);
		
		updateYearTitle();
		
		scrollView = (ScrollView) contentView.findViewById(R.id.scrollView);
		
		if(scrollView != null)
		{
			// The 200 ms delay lets the new layout measure before ScrollToTodayRunnable reads the
			// months' positions.
			ScrollToTodayRunnable runnable = new ScrollToTodayRunnable(this);
			scrollView.postDelayed(runnable, 200);
		}
		
		hideLoadingIndicator();
	}
	
	/**
	 * A start failure is only logged. In that case busy is never set and the content is never
	 * added.
	 */
	private void startLoadingThread()
	{
		try
		{
			FestLoaderThread thread = new FestLoaderThread(this);
			thread.start();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * True only when all twelve months exist and each has been given a year, meaning
	 * renderCalendar or recomputeCalendar has already run.
	 */
	public final boolean allMonthsLoaded()
	{
		boolean result = false;
		
		if(this.miniMonth1 != null && this.miniMonth2 != null
				&& this.miniMonth3 != null && this.miniMonth4 != null
				&& this.miniMonth5 != null && this.miniMonth6 != null
				&& this.miniMonth7 != null && this.miniMonth8 != null
				&& this.miniMonth9 != null && this.miniMonth10 != null
				&& this.miniMonth11 != null && this.miniMonth12 != null)
		{
			if(this.miniMonth1.hasYear()
					&& this.miniMonth2.hasYear()
					&& this.miniMonth3.hasYear()
					&& this.miniMonth4.hasYear()
					&& this.miniMonth5.hasYear()
					&& this.miniMonth6.hasYear()
					&& this.miniMonth7.hasYear()
					&& this.miniMonth8.hasYear()
					&& this.miniMonth9.hasYear()
					&& this.miniMonth10.hasYear()
					&& this.miniMonth11.hasYear()
					&& this.miniMonth12.hasYear())
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Rebuilds festivalMap for the current feed and makes each month redraw its markers with the
	 * current background. The AppUtils.beginRefresh and endRefresh calls bracket the twelve
	 * redraws.
	 */
	public final void reloadFestivals()
	{
		Log.d("calendar", "^^^ reloadFest @ MiniYearView");
		
		AppUtils.beginRefresh();
		
		buildFestivalMap();

		this.miniMonth1.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth2.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth3.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth4.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth5.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth6.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth7.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth8.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth9.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth10.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth11.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth12.reloadFest(this.festBackground, (int)selectedEventId);
		
		AppUtils.endRefresh();
	}
	
	public final void reloadFestivalsWithColor(long eventId, int color)
	{
		Log.d("calendar", " >>> reloadFest @ MiniYearView");
		
		// The months then show this feed (-9999: every selected id) in this colour.
		this.selectedEventId = eventId;
		this.festColor = color;
		
		this.festBackground = new ColorDrawable(this.festColor);
		
		buildFestivalMap();

		this.miniMonth1.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth2.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth3.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth4.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth5.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth6.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth7.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth8.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth9.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth10.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth11.reloadFest(this.festBackground, (int)selectedEventId);
		this.miniMonth12.reloadFest(this.festBackground, (int)selectedEventId);
	}
	
	String separator = " - ";
	
	final void buildFestivalMap()
	{
		// This replaces the table instead of clearing it, so the months still hold the old one
		// until applyFestivalMap hands them the new reference. That call must stay right after the
		// replacement. It holds the selected built-in feed's days (empty for a device calendar).
		festivalMap = new Hashtable<String, String>(FestLoaderThread.load(context, selectedEventId, year));
		
		applyFestivalMap();
		
		// The entries are also sent to dataListener as a DayEventList sorted by month and day.
		if(this.dataListener != null)
		{
			DayEventList msg = new DayEventList();
			
			Enumeration<String> keys = this.festivalMap.keys();
			String key;
			String value;
			
			ArrayList<DayEvent> list = new ArrayList<DayEvent>();
			
			while(keys.hasMoreElements())
			{
				key = keys.nextElement().toString();
				value = festivalMap.get(key);
				
				// Text for device calendars goes through AppUtils.localize; text for the built-in
				// feeds -999 to -994 is used as stored.
				if(selectedEventId != -999 && selectedEventId != -998 && selectedEventId != -997
						&& selectedEventId != -996 && selectedEventId != -995
						 && selectedEventId != -994)
				{
					value = AppUtils.localize(context, value);
				}
				
				DayEvent event = new DayEvent();
				// Keys have the form "M/D"; for example "2/14" gives month 2, day 14.
				event.month = Integer.parseInt(key.split("/")[0]);
				event.day = Integer.parseInt(key.split("/")[1]);
				event.key = key;
				event.text = value;
				
				list.add(event);
			}
			
			Collections.sort(list, eventComparator);
			
			msg.items = list;
			
			this.dataListener.post(msg);
		}
	}

	/**
	 * Turns event records into summary rows keyed "M/D", with text "[EVRX]" followed by the event
	 * id and festId copied into status. It also indexes each record in eventsById so the row can
	 * be resolved later, then sorts the rows by month and day. Null input gives an empty list.
	 */
	private ArrayList<DayEvent> toDayEvents(ArrayList<EventRecord> monthEvents)
	{
		ArrayList<DayEvent> result = new ArrayList<DayEvent>();

		DayEvent dayEvent;
		Calendar eventCal = Calendar.getInstance();
		long startMillis;
		String key;
		String value;
		
		int m = 0;
		int d = 0;
		int y = 0;
		
		if(monthEvents != null)
		{
			for(int i = 0; i != monthEvents.size(); i++)
			{
				EventRecord event = monthEvents.get(i);
				
				startMillis = event.startMillis;
				// all-day events start at UTC midnight
				eventCal.setTimeZone(event.allDay == 1 ? java.util.TimeZone.getTimeZone("UTC") : java.util.TimeZone.getDefault());
				eventCal.setTimeInMillis(startMillis);
				
				m = eventCal.get(Calendar.MONTH) + 1;
				d = eventCal.get(Calendar.DATE);
				y = eventCal.get(Calendar.YEAR);
				
				// A lunar record with a numeric lunarDateCode takes its date from that Julian day
				// code. A code that does not parse falls back to the start time read just above.
				if(event.isLunar == 1 && event.lunarDateCode != null && !event.lunarDateCode.equals(""))
				{
					try
					{
						int dateCode = Integer.parseInt(event.lunarDateCode);
						
						eventCal = AppUtils.calendarFromJulian(dateCode);
						
						m = eventCal.get(Calendar.MONTH) + 1;
						d = eventCal.get(Calendar.DATE);
						y = eventCal.get(Calendar.YEAR);
					}
					catch(NumberFormatException ex)
					{
						ex.printStackTrace();
						
						eventCal.setTimeInMillis(startMillis);
						
						m = eventCal.get(Calendar.MONTH) + 1;
						d = eventCal.get(Calendar.DATE);
						y = eventCal.get(Calendar.YEAR);
					}
				}
				
				key = m + "/" + d;
				// The six-character prefix is what openDayEvent and SummaryEventAdapter test for
				// and strip with substring(6).
				value = "[EVRX]" + event.eventId;

				dayEvent = new DayEvent();
				dayEvent.month = m;
				dayEvent.day = d;
				dayEvent.key = key;
				dayEvent.text = value;
				dayEvent.status = event.festId;

				result.add(dayEvent);
				
				if(eventsById != null)
				{
					eventsById.put(event.eventId, event);
				}
			}
			
			Collections.sort(result, this.eventComparator);
		}
		
		return result;
	}
	
	/**
	 * Queries the selected ids' events for the whole year. The range runs from 1 January to 1
	 * January of the next year minus one second, that is 31 December 23:59:59. On the way it saves
	 * the selected ids, in ascending numeric order and joined by ';', to AppConfig when they
	 * differ from the saved value.
	 */
	public static ArrayList<EventRecord> getEventsForYear(Context context, int year)
	{
		Calendar startCal = AppUtils.createCalendar(1, 0, year);
		Calendar endCal = AppUtils.createCalendar(1, 0, year + 1);
		
		endCal.add(Calendar.SECOND, -1);
		
		String[] eventIdStrArr = null;
		
		try
		{
			Enumeration<Long> keys = MiniYearView.selectedEventIds.keys();
			String idStr = "";
			Long longVal;
			
	        while(keys.hasMoreElements())
	        {
	        	longVal = keys.nextElement();
	        	
	        	boolean selected = MiniYearView.selectedEventIds.get(longVal);
	        	
	        	if(selected)
	        	{
	        		idStr += longVal + ";";
	        	}
	        }
	        
	        if(idStr.endsWith(";"))
			{
	        	idStr = idStr.substring(0, idStr.length() - 1);
			}
			
	        // With nothing selected, the split gives a single empty string. Sorting one element
	        // makes no comparison, so it stays, and the saved value becomes "".
	        eventIdStrArr = idStr.split(";");
	        
	    	// sort this list
	     	try
	     	{
	     		// Sorting puts the ids in a fixed order, so the saved string compares equal across
	     		// calls. For example {12, -999, 5} becomes "-999;5;12".
	     		Arrays.sort(eventIdStrArr, new EventIdComparator());
	     	}
	     	catch(Exception ex)
	     	{
	     		ex.printStackTrace();
	     	}
	    	
			idStr = "";
			
			for(int i = 0; i != eventIdStrArr.length; i++)
			{
				idStr += eventIdStrArr[i] + ";";
			}
			
	     	if(idStr.endsWith(";"))
			{
	     		idStr = idStr.substring(0, idStr.length() - 1);
			}

			// if the selection changed, save it
			if(!AppConfig.selectedFestIds.equals(idStr))
			{
				// Settings are reloaded before writing, so the change is made on current values.
				AppConfig.loadSettings(context);
				AppConfig.setSelectedFestIds(idStr);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
        
        // -9999 asks CalendarHelper for the events of all ids in eventIdStrArr.
        ArrayList<EventRecord> result = CalendarHelper.queryEvents(context.getContentResolver(),
				context, -9999, eventIdStrArr, startCal, endCal);
        
        Log.d("calendar", "getCalendarRangeQuery4Year: " + year + " SIZE: " + result.size());
		
		return result;
	}
	
	/**
	 * With eventId -9999 it queries all selected ids and saves them like getEventsForYear. Any
	 * other id is passed with a null id array.
	 */
	public static ArrayList<EventRecord> getEventsForMonth(Context context, int startMonth, int year, int eventId)
	{
		Calendar startCal = AppUtils.createCalendar(1, startMonth, year);
		// The end is the last second of the month's last day (29 February 2024 23:59:59), as in
		// getEventsForYear. startMonth is 0-based.
		Calendar endCal = AppUtils.createCalendar(startCal.getActualMaximum(Calendar.DATE) + 1, startMonth, year);
		endCal.add(Calendar.SECOND, -1);

		String[] eventIdStrArr = null;

		if (eventId == -9999) //all
        {
			try
			{
				Enumeration<Long> keys = MiniYearView.selectedEventIds.keys();
				String idStr = "";
				Long longVal;
				
		        while(keys.hasMoreElements())
		        {
		        	longVal = keys.nextElement();
		        	
		        	boolean selected = MiniYearView.selectedEventIds.get(longVal);
		        	
		        	if(selected)
		        	{
		        		idStr += longVal + ";";
		        	}
		        }
		        
		        if(idStr.endsWith(";"))
				{
		        	idStr = idStr.substring(0, idStr.length() - 1);
				}
				
		        eventIdStrArr = idStr.split(";");
		        
		    	// sort this list
		     	try
		     	{
		     		// The order here is descending, so {12, -999, 5} is saved as "12;5;-999".
		     		// getEventsForYear saves the ascending form, so with two or more ids selected,
		     		// alternating the two methods rewrites AppConfig.selectedFestIds each time.
		     		Arrays.sort(eventIdStrArr, new EventIdReverseComparator());
		     	}
		     	catch(Exception ex)
		     	{
		     		ex.printStackTrace();
		     	}
		    	
				idStr = "";
				
				for(int i = 0; i != eventIdStrArr.length; i++)
				{
					idStr += eventIdStrArr[i] + ";";
				}
				
		     	if(idStr.endsWith(";"))
				{
		     		idStr = idStr.substring(0, idStr.length() - 1);
				}
				
				// if the selection changed, save it
				if(!AppConfig.selectedFestIds.equals(idStr))
				{
					AppConfig.loadSettings(context);
					AppConfig.setSelectedFestIds(idStr);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
        }
        
        ArrayList<EventRecord> result = CalendarHelper.queryEvents(context.getContentResolver(),
				context, eventId, eventIdStrArr, startCal, endCal);
        
        Log.d("calendar", "getCalendarRangeQuery4Month: " + (startMonth + 1) + "/" + year + " SIZE: " + result.size());
		
		return result;
	}

	/**
	 * Returns null for an id that toDayEvents has not indexed since the last setup.
	 */
	public final EventRecord getEventById(long eventId)
	{
		EventRecord result = null;
		
		if(this.eventsById != null && this.eventsById.containsKey(eventId))
		{
			result = this.eventsById.get(eventId);
		}
		
		return result;
	}
	
	/**
	 * Preloads next year's table for the shown feed, then moves the year in onPostExecute on the
	 * UI thread. If the task cannot start, it moves the year at once without preloading.
	 */
	public final void loadNextYearAsync()
	{
		try
		{
			NextYearLoadTask task = new NextYearLoadTask(this);
			task.execute(new Void[]{});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			nextYear();
		}
	}
	
	public final void loadPrevYearAsync()
	{
		try
		{
			PrevYearLoadTask task = new PrevYearLoadTask(this);
			task.execute(new Void[]{});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			prevYear();
		}
	}
	
	/**
	 * Stops at 1960 and does nothing while loading is busy. Unlike nextYear, it does not show the
	 * loading image.
	 */
	public final void prevYear()
	{
		if(this.year > 1960 && !this.busy)
		{
			this.year--;
			refreshMonths();
			
			notifyYearChanged();
		}
	}
	
	/**
	 * Detaches the spinner adapter, rebuilds festList and a new adapter, then redraws the months
	 * when the year change rules allow it.
	 */
	public final void reloadFestivalList()
	{
		if(this.festSpinner != null)
		{
			this.festSpinner.setAdapter(null);
		}
		
		loadFestivals();
		
		if(this.festAdapter != null)
		{
			this.festAdapter.notifyDataSetChanged();
		}
		
		if(this.year > 1960 && !this.busy)
		{
			this.refreshMonths();
			
			notifyYearChanged();
			
			if(this.festAdapter != null)
			{
				this.festAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Looks up the loading image on first use. hideLoadingIndicator can only hide it after this
	 * lookup has happened.
	 */
	final void showLoadingIndicator()
	{
		if(this.contentView != null)
        {
			this.loadingImage = (ImageView) contentView.findViewById(R.id.ivLoadingFling);
        }
		
		if(this.loadingImage != null)
        {
            this.loadingImage.setVisibility(View.VISIBLE);
        }
	}
	
	final void hideLoadingIndicator()
	{
		if(this.loadingImage != null)
        {
            this.loadingImage.setVisibility(View.GONE);
        }
	}
	
	final boolean isLoadingShown()
	{
		boolean result = false;
		
		try
		{
			if(this.loadingImage != null)
	        {
				if(this.loadingImage.getVisibility() == View.VISIBLE)
				{
					result = true;
				}
				else
				{
					result = false;
				}
	        }
			else
			{
				result = false;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Accepts only 1961 to 2047 and only while not busy; other values are ignored silently.
	 */
	public final void setYear(int year)
	{
		if(year > 1960 && year < 2048 && !this.busy)
		{
			this.year = year;
			
			refreshMonths();
			
			notifyYearChanged();
		}
	}
	
	/**
	 * Can go as far as 2048. The loading image is shown first, and refreshMonths hides it again.
	 */
	public final void nextYear()
	{
		if(this.year < 2048 && !this.busy)
		{
			showLoadingIndicator();
			
			this.year++;
			
			refreshMonths();
			
			notifyYearChanged();
		}
	}
	
	/**
	 * Compact views post nothing, so their subscriber never re-runs the feed query on a year
	 * change.
	 */
	private void notifyYearChanged()
	{
		if(!this.compactMode)
		{
			YearChangedEvent msg = new YearChangedEvent();

			msg.year = this.year;
			
			this.eventBus.post(msg);
		}
	}
	
	/**
	 * The gesture detector sees every event first, but the result comes from the normal dispatch,
	 * so child views still receive their touches.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (gestureDetector != null)
		{
			gestureDetector.onTouchEvent(ev);
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	// opens the event (or lunar date info for festivals) behind a row of the month summary list
	private void openDayEvent(AlertDialog dialog, int position)
	{
		// The position is used as an index into dayEvents, which the summary list shows.
		DayEvent dayEvent = this.dayEvents.get(position);
		
		if(dayEvent != null && this.context != null)
		{
			boolean isEvent = dayEvent.text.contains("[EVRX]");
			
			try
			{
				if(isEvent)
				{
					EventRecord event = getEventById(Long.parseLong(dayEvent.text.substring(6)));
					
					// A negative festId marks a festival row added by addFestivals. Outside
					// Chinese and Japanese modes it shows a "no info" toast; otherwise it opens
					// LunarDateCheckActivity with a 1-based month.
					if(event != null && event.festId < 0)
					{
						if(this.context != null)
						{
							if(!AppConfig.chineseMode && !AppConfig.japaneseMode)
							{
								Toast.makeText(this.context, this.context.getString(R.string.no_info_available), Toast.LENGTH_SHORT).show();
							}
							else
							{
								Calendar cal = AppUtils.getCalendarByMillis(event.startMillis);
								
								Intent intent = new Intent();
								intent.setClass(this.context, LunarDateCheckActivity.class);
								intent.putExtra("day", cal.get(Calendar.DATE));
								intent.putExtra("month", cal.get(Calendar.MONTH) + 1);
								intent.putExtra("year", cal.get(Calendar.YEAR));
								
								this.context.startActivity(intent);
							}
						}
					}
					else if(event != null && Appi.mainActivity != null)
					{
						// A device event opens for editing through the main activity with request
						// code 8. This intent carries a 0-based month, unlike the lunar-date one
						// above.
						MainActivity.pendingDialog = null;
						
						Intent intent = new Intent();
						intent.putExtra("mode", "edit");
						intent.putExtra("eventID", event.eventId);
						
						int eventYear;
						
						try
						{
							// The year comes from the lunar date code; any failure, such as a
							// missing or non-numeric code, falls back to the shown year.
							eventYear = AppUtils.calendarFromJulian(Integer.parseInt(event.lunarDateCode)).get(Calendar.YEAR);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							eventYear = this.year;
						}
						
						intent.putExtra("day", dayEvent.day);
						intent.putExtra("month", dayEvent.month - 1);
						intent.putExtra("year", eventYear);
						intent.setClass(this.context, ViewGCalendarEventActivity.class);
						
						Appi.mainActivity.startActivityForResult(intent, 8);
						
						dialog.dismiss();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	// shows the month summary dialog with the month's events and festivals
	private void showMonthSummary(MonthDate monthDate, boolean forceRefresh)
	{
		// Opens or reopens the summary for the tapped month. The dialog and its view are created
		// once and reused, while the list, listeners, button states and titles are set fresh on
		// each call. Nothing happens when there is no context or no date.
		if(this.context != null && monthDate != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, monthDate.year);
			cal.set(Calendar.MONTH, monthDate.month - 1);
			cal.set(Calendar.DAY_OF_MONTH, monthDate.day);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			LayoutInflater dialogInflater = LayoutInflater.from(this.context);
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			
			if(this.summaryDialogView == null)
			{
				this.summaryDialogView = dialogInflater.inflate(R.layout.year_monthview_event_summary_dialog_with_month, null);
			}
			
			// The builder's view only matters for the first create; later calls reuse the existing
			// dialog.
			builder.setView(this.summaryDialogView);
			
			if(this.summaryDialog == null)
			{
				this.summaryDialog = builder.create();
			}
			
			RelativeLayout monthHolderLayout = (RelativeLayout) summaryDialogView.findViewById(R.id.monthHolderLayout);
			TextView yearNameView = (TextView) summaryDialogView.findViewById(R.id.tvYearName);
			TextView monthNameView = (TextView) summaryDialogView.findViewById(R.id.tvMonthName);
			ListView eventListView = (ListView) summaryDialogView.findViewById(R.id.lvMain);
			eventListView.setEmptyView((TextView) summaryDialogView.findViewById(R.id.emptyView));
			ImageButton prevMonthButton = (ImageButton) summaryDialogView.findViewById(R.id.btnPrev);
			ImageButton nextMonthButton = (ImageButton) summaryDialogView.findViewById(R.id.btnNext);
			MiniMonthView monthView = (MiniMonthView) summaryDialogView.findViewById(R.id.miniMonthViewCurrent);
			
			setupMonthView(monthDate, monthView);
			updateNavButtons(monthDate, prevMonthButton, nextMonthButton);
			
			this.dayEvents = getDayEventsForMonth(monthDate);
			
			SummaryEventAdapter adapter = new SummaryEventAdapter(this, this.context, R.layout.year_monthview_event_row);
			eventListView.setAdapter(adapter);
			eventListView.setOnItemClickListener(new SummaryItemClickListener(this));
			
			// Both month buttons share this Calendar and change it, so month steps build on each
			// other until the next open creates a new one.
			prevMonthButton.setOnClickListener(new PrevMonthClickListener(this, cal, yearNameView, monthNameView, monthView, prevMonthButton, nextMonthButton, adapter));
			nextMonthButton.setOnClickListener(new NextMonthClickListener(this, cal, yearNameView, monthNameView, monthView, prevMonthButton, nextMonthButton, adapter));
			
			monthHolderLayout.setBackgroundColor(Color.WHITE);
			yearNameView.setTextColor(Color.BLACK);
			yearNameView.setText(formatYear(cal));
			monthNameView.setText(formatMonth(cal));
			
			this.summaryDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.context.getString(R.string.close), new CloseDialogClickListener(this));
			this.summaryDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.context.getString(R.string.goto_date), new GotoDateClickListener(this, monthDate));
			this.summaryDialog.setCancelable(true);
			this.summaryDialog.show();
		}
	}
	
	private void openLunarYearGrid()
	{
		// Opens in Chinese mode with showLunar on, or in Japanese mode with showJapaneseLunar on.
		// It also needs a main activity that is not finishing.
		if(AppConfig.showLunar && AppConfig.chineseMode || AppConfig.japaneseMode && AppConfig.showJapaneseLunar)
		{
			try
			{
				MainActivity mainActivity = Appi.mainActivity;
				
				if(mainActivity != null && !mainActivity.isFinishing())
				{
					Intent intent = new Intent();
					intent.setClass(this.context, Lunar9SqYearActivity.class);
					intent.putExtra("year", this.year);
					
					mainActivity.startActivity(intent);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	private void updateUiOnMainThread()
	{
		// The context must be an Activity. If it is not, the exception is only logged, the months
		// are never drawn and busy stays set.
		try
		{
			((Activity) this.context).runOnUiThread(new UiUpdateRunnable(this));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws the summary's month using this.year, with font size 10, or 12 on large screens. It
	 * hides the month's title and gives its markers a white background for all selected ids
	 * (-9999).
	 */
	private void setupMonthView(MonthDate monthDate, MiniMonthView mv) {

        if (mv != null) {
        	mv.yearView = this;
        	
        	boolean isLarge = AppUtils.isLargeScreen(this.context);
        	
        	int fontSize = 10;
        	
        	if(isLarge)
        	{
        		fontSize = 12;
        	}
        	
        	mv.renderCalendar(this.context, 1, monthDate.month, this.year, true, fontSize, false, false);
        	mv.hideMonthTitle();
            mv.setBackgroundColor(Color.WHITE);
            
            mv.reloadFest(new ColorDrawable(Color.WHITE), -9999);
        }
    }
	
	/**
	 * The arrows are only dimmed at January and December; the month listeners themselves refuse to
	 * leave the year.
	 */
	static void updateNavButtons(MonthDate activeDate, ImageButton prevMonthButton,
            ImageButton nextMonthButton) {
		
        if (activeDate.month == 1) {
            prevMonthButton.setAlpha(0.2f);
        } else {
        	prevMonthButton.setAlpha(1.0f);
        }

        if (activeDate.month == 12) {
            nextMonthButton.setAlpha(0.2f);
        } else {
        	nextMonthButton.setAlpha(1.0f);
        }
    }
	
	private static String formatYear(Calendar obj) {

        return String.valueOf(obj.get(Calendar.YEAR));
    }
	
	private static String formatMonth(Calendar obj) {

        // JANUARY which is 0 so month wil be month + 1
        return String.valueOf(obj.get(Calendar.MONTH) + 1);
    }
 
    private ArrayList<DayEvent> getDayEventsForMonth(MonthDate monthDate) {
        // Load the events for the month for the given mini calendar view.
        
    	ArrayList<EventRecord> monthDayEventsList = getEventsForMonth(context, monthDate.month - 1, monthDate.year, (int)selectedEventId);
        // A prefix such as "3/" matches keys like "3/8". Key "11/5" does not match "1/", because
        // its second character is not '/'.
        String monthStr = monthDate.month + "/";
		
	    // Each built-in feed is added when its id appears in the saved id string, the mode allows
	    // it, and MiniMonthView already holds that year's table.
	    boolean hasWest = AppConfig.selectedFestIds != null && AppConfig.selectedFestIds.contains("-999");
	    
	    if(hasWest && MiniMonthView.westFestCache != null && MiniMonthView.westFestCache.containsKey(monthDate.year))
	    {
	    	addFestivals(monthDate, monthDayEventsList, MiniMonthView.westFestCache.get(monthDate.year), monthStr, -999);
	    }
	    
	    // chinese festival
	    boolean hasChineseFest = AppConfig.selectedFestIds != null && AppConfig.selectedFestIds.contains("-998");
	    
	    if(AppConfig.chineseMode && hasChineseFest && MiniMonthView.chineseFestCache != null && MiniMonthView.chineseFestCache.containsKey(monthDate.year))
	    {
	    	addFestivals(monthDate, monthDayEventsList, MiniMonthView.chineseFestCache.get(monthDate.year), monthStr, -998);
	    }
	    
	    // term
	    boolean hasTermFest = AppConfig.selectedFestIds != null && AppConfig.selectedFestIds.contains("-997");
	    
	    if((AppConfig.chineseMode || AppConfig.japaneseMode) && hasTermFest && MiniMonthView.solarTermsCache != null && MiniMonthView.solarTermsCache.containsKey(monthDate.year))
	    {
	    	addFestivals(monthDate, monthDayEventsList, MiniMonthView.solarTermsCache.get(monthDate.year), monthStr, -997);
	    }
	    
	  	// worship
	    boolean hasWorshipFest = AppConfig.selectedFestIds != null && AppConfig.selectedFestIds.contains("-996");
	    
	    if(AppConfig.chineseMode && hasWorshipFest && MiniMonthView.twWorshipCache != null && MiniMonthView.twWorshipCache.containsKey(monthDate.year))
	    {
	    	addFestivals(monthDate, monthDayEventsList, MiniMonthView.twWorshipCache.get(monthDate.year), monthStr, -996);
	    }
	    
	    // hk holiday
	    boolean hasHkHolidayFest = AppConfig.selectedFestIds != null && AppConfig.selectedFestIds.contains("-994");
	    
	    if(AppConfig.chineseMode && hasHkHolidayFest && MiniMonthView.hkHolidayCache != null && MiniMonthView.hkHolidayCache.containsKey(monthDate.year))
	    {
	    	addFestivals(monthDate, monthDayEventsList, MiniMonthView.hkHolidayCache.get(monthDate.year), monthStr, -994);
	    }
	    
	    // public holiday
	    boolean hasHoliday = AppConfig.selectedFestIds != null && AppConfig.selectedFestIds.contains("-995");

	    if(hasHoliday && MiniMonthView.publicHolidayCache != null && MiniMonthView.publicHolidayCache.containsKey(monthDate.year))
	    {
	    	addFestivals(monthDate, monthDayEventsList, MiniMonthView.publicHolidayCache.get(monthDate.year), monthStr, -995);
	    }
        
        // Festival records are then turned into rows together with the queried events and sorted
        // by day.
        return toDayEvents(monthDayEventsList);
    }

	/**
	 * Adds one EventRecord for each festival entry of the month. Each gets a negative festId, the
	 * festival text as label, the feed's colour (0 for any other id), and a start at midnight of
	 * that day in monthDate.year. isLunar is set but lunarDateCode is not, so toDayEvents dates
	 * these records from startMillis.
	 */
	private static void addFestivals(MonthDate monthDate, ArrayList<EventRecord> monthDayEventsList, Hashtable<String, String> festDateMap, String monthStr, long festId)
	{
		for (String key : festDateMap.keySet())
		{
			if(key.startsWith(monthStr))
			{
				String day = festDateMap.get(key);
				
				int color = 0;
				
				if (festId == -999)
				{
					color = YearActivity.generalFestColor;
				}
				else if (festId == -998)
				{
					color = YearActivity.chineseFestColor;
				}
				else if (festId == -997)
				{
					color = YearActivity.solarTermFestColor;
				}
				else if (festId == -996)
				{
					color = YearActivity.worshipFestColor;
				}
				else if (festId == -995)
				{
					color = YearActivity.publicHolidayColor;
				}
				else if (festId == -994)
				{
					color = YearActivity.hkStatColor;
				}
				
				EventRecord event = new EventRecord();
				
				event.festId = festId;
				event.label = day;
				event.isLunar = 1;
				
				event.color = color;
				
				// A generated id lets the row's "[EVRX]<id>" text resolve through eventsById like
				// a real event.
				event.eventId = AppUtils.generateId();
				
				String _m = key.split("/")[0];
				String _d = key.split("/")[1];
				
				Calendar c = AppUtils.createCalendar(Integer.parseInt(_d), Integer.parseInt(_m) - 1, monthDate.year);
				
				event.startMillis = c.getTimeInMillis();
				
				event.endMillis = 0;
				
				monthDayEventsList.add(event);
			}
		}
	}

	/**
	 * Rebuilds selectedEventIds from AppConfig. Each built-in id -999 to -994 found in
	 * selectedFestIds is added as true, with -995 only when CalendarService is enabled. Every
	 * device calendar in AppConfig.calendarIds is added as true if it is in selectedFestIds, else
	 * false.
	 */
	public static void loadSelectedEventIds() {
		try {
			MiniYearView.selectedEventIds = new Hashtable<Long, Boolean>();

			String ids = AppConfig.calendarIds;

			String[] s = ids.split(";");

			// A non-numeric entry here throws into the outer catch, which leaves the new table
			// empty.
			String[] s_fest = AppConfig.selectedFestIds.split(";");

			Hashtable<Long, Boolean> enabledFestIds = new Hashtable<Long, Boolean>();

			for (int i = 0; i != s_fest.length; i++) {
				if (s_fest[i].equals("")) {
					continue;
				}

				enabledFestIds.put(Long.parseLong(s_fest[i]), true);
			}

			if (enabledFestIds.containsKey((long) (-999))) {
				MiniYearView.selectedEventIds.put((long) (-999), true);
			}

			if (enabledFestIds.containsKey((long) (-998))) {
				MiniYearView.selectedEventIds.put((long) (-998), true);
			}

			if (enabledFestIds.containsKey((long) (-997))) {
				MiniYearView.selectedEventIds.put((long) (-997), true);
			}

			if (enabledFestIds.containsKey((long) (-996))) {
				MiniYearView.selectedEventIds.put((long) (-996), true);
			}

			if (enabledFestIds.containsKey((long) (-995)) && CalendarService.isEnabled) {
				MiniYearView.selectedEventIds.put((long) (-995), true);
			}
			
			if (enabledFestIds.containsKey((long) (-994))) {
				MiniYearView.selectedEventIds.put((long) (-994), true);
			}

			Long longVal;
			try {
				// A bad calendar id stops the loop at that id, and the ids read before it stay in
				// the table.
				for (int i = 0; i != s.length; i++) {
					String temp = s[i].trim();

					if (temp.equals("")) {
						continue;
					}

					longVal = Long.parseLong(temp);

					if (enabledFestIds.containsKey(longVal)) {
						MiniYearView.selectedEventIds.put(longVal, true);
					} else {
						MiniYearView.selectedEventIds.put(longVal, false);
					}
				}

			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/** On the view's own bus: a day tapped in a month opens the month summary; a new year re-runs the event query. */
	static class EventSubscriber
	{
		private final MiniYearView view;

		EventSubscriber(MiniYearView view)
		{
			this.view = view;
		}

		@Subscribe
		public void onMonthSelected(MonthDate date)
		{
			view.showMonthSummary(date, false);
		}

		/**
		 * Runs on whatever thread posted YearChangedEvent; notifyYearChanged posts it from the
		 * year change methods.
		 */
		@Subscribe
		public void onYearChanged(YearChangedEvent event)
		{
			view.queryEventsIfRequired();
			if (CalendarState.instance != null) {
				CalendarState.instance.updateNavigationText();
			}
		}
	}

	/** By month, then day. */
	static class EventComparator implements Comparator<DayEvent>
	{
		EventComparator(MiniYearView view)
		{
		}

		@Override
		public int compare(DayEvent a, DayEvent b)
		{
			// Months 1 to 12 and days 1 to 31 are small, so these differences cannot overflow.
			return a.month != b.month ? a.month - b.month : a.day - b.day;
		}
	}

	/** A horizontal fling moves to the next (leftwards) or previous year. */
	static class YearGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		private final MiniYearView view;

		YearGestureListener(MiniYearView view)
		{
			this.view = view;
		}

		/**
		 * A fling counts only if it moves at least 80 dp sideways and more sideways than
		 * vertically. For example, dx of -200 px with dy of 40 px moves to the next year when 80
		 * dp is under 200 px. e1 can be null, which returns false.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if(e1 == null)
			{
				return false;
			}
			float dx = e2.getX() - e1.getX();
			if(Math.abs(dx) < AppUtils.dpToPx(view.context, 80) || Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
			{
				return false;
			}
			if(dx < 0)
			{
				view.loadNextYearAsync();
			}
			else
			{
				view.loadPrevYearAsync();
			}
			return true;
		}
	}

	/**
	 * Goes through the preloading task instead of calling prevYear directly.
	 */
	static class PrevYearClickListener implements View.OnClickListener
	{
		private final MiniYearView view;

		PrevYearClickListener(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void onClick(View v)
		{
			view.loadPrevYearAsync();
		}
	}

	static class NextYearClickListener implements View.OnClickListener
	{
		private final MiniYearView view;

		NextYearClickListener(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void onClick(View v)
		{
			view.loadNextYearAsync();
		}
	}

	/** The next year's slide-in (below M) ends with the loading image hidden. */
	static class InAnimationListener implements Animation.AnimationListener
	{
		private final MiniYearView view;

		InAnimationListener(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			view.hideLoadingIndicator();
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	}

	/** The previous year's slide-in (below M) ends with the loading image hidden. */
	static class RightInAnimationListener extends InAnimationListener
	{
		RightInAnimationListener(MiniYearView view)
		{
			super(view);
		}
	}

	/** The year title goes back to this year. */
	static class YearTitleClickListener implements View.OnClickListener
	{
		private final MiniYearView view;

		YearTitleClickListener(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void onClick(View v)
		{
			// A current year outside 1961 to 2047, or a busy view, leaves the shown year
			// unchanged.
			view.setYear(Calendar.getInstance().get(Calendar.YEAR));
		}
	}

	static class MoreClickListener implements View.OnClickListener
	{
		private final MiniYearView view;

		MoreClickListener(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void onClick(View v)
		{
			view.openLunarYearGrid();
		}
	}

	/** Makes selectedFest the shown feed, loads its days and redraws the months on the UI thread. */
	static class EventQueryTask implements Runnable
	{
		private final MiniYearView view;

		EventQueryTask(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void run()
		{
			FestEvent fest = view.selectedFest;
			view.selectedEventId = fest.eventId;
			view.festColor = fest.color;
			view.festBackground = new ColorDrawable(fest.color);
			// The returned table is thrown away here. The call only fills MiniMonthView's cache,
			// which reloadFestivals in UiUpdateRunnable reads again through buildFestivalMap.
			FestLoaderThread.load(view.context, fest.eventId, view.year);
			view.updateUiOnMainThread();
		}
	}

	/** Scrolls to the current month when this year is shown, else to the top. */
	static class ScrollToTodayRunnable implements Runnable
	{
		private final MiniYearView view;

		ScrollToTodayRunnable(MiniYearView view)
		{
			this.view = view;
		}

		/**
		 * Runs on the UI thread through postDelayed, after refreshMonths has drawn the year.
		 */
		@Override
		public void run()
		{
			MiniMonthView[] months = {view.miniMonth1, view.miniMonth2, view.miniMonth3, view.miniMonth4, view.miniMonth5, view.miniMonth6,
					view.miniMonth7, view.miniMonth8, view.miniMonth9, view.miniMonth10, view.miniMonth11, view.miniMonth12};
			Calendar now = Calendar.getInstance();
			int y = 0;
			if(view.year == now.get(Calendar.YEAR))
			{
				// Adds each view's top, climbing parents up to the ScrollView, which gives the
				// month's offset inside the scroll content. For example, a month at top 120 inside
				// a row at top 900 scrolls to 1020.
				for(View v = months[now.get(Calendar.MONTH)]; v != null && v != view.scrollView; v = (View) v.getParent())
				{
					y += v.getTop();
				}
			}
			view.scrollView.smoothScrollTo(0, y);
		}
	}

	/**
	 * Loads the festival tables of the shown feed and the selected feeds in the background, then
	 * draws the months on the UI thread. Moving to another year waits until then.
	 */
	static class FestLoaderThread extends Thread
	{
		private final MiniYearView view;

		FestLoaderThread(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void run()
		{
			// Set before loading, so year changes are ignored until UiUpdateRunnable clears it.
			view.busy = true;
			// The saved ids plus the shown feed; for example "-999;-995" and -998 give
			// "-999;-995;-998". The pattern -99[4-9] keeps only the six built-in feeds and skips
			// device calendar ids.
			for(String id : (AppConfig.selectedFestIds + ";" + view.selectedEventId).split(";"))
			{
				try
				{
					if(id.matches("-99[4-9]"))
					{
						load(view.context, Long.parseLong(id), view.year);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			view.updateUiOnMainThread();
		}

		/** "M/D" to name of a built-in feed (-999 .. -994) in the year, cached by MiniMonthView; empty for others. */
		static Hashtable<String, String> load(Context context, long feedId, int year)
		{
			Hashtable<String, String> table = null;
			if(feedId == -999)
			{
				table = MiniMonthView.getWestFestivals(year);
			}
			else if(feedId == -998)
			{
				table = MiniMonthView.getChineseFestivals(context, year);
			}
			else if(feedId == -997)
			{
				table = MiniMonthView.getSolarTerms(context, year);
			}
			else if(feedId == -996)
			{
				table = MiniMonthView.getTwWorship(year);
			}
			else if(feedId == -995)
			{
				table = MiniMonthView.getPublicHolidays(year);
			}
			else if(feedId == -994)
			{
				table = MiniMonthView.getHkHolidays(context, year);
			}
			// Never returns null: an unknown id or a missing table gives a new empty table.
			return table == null ? new Hashtable<String, String>() : table;
		}
	}

	/**
	 * Shows the year: attaches the inflated layout, draws the twelve months once, shows the
	 * queried feed in the spinner, loads the markers and tells the data listener.
	 */
	static class UiUpdateRunnable implements Runnable
	{
		private final MiniYearView view;

		UiUpdateRunnable(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void run()
		{
			// Adds the content only once, so later runs, such as one from EventQueryTask, do not
			// add it again.
			if(view.contentView.getParent() == null)
			{
				view.addView(view.contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			// Months are fully rendered only while some month lacks a year; later years go through
			// recomputeCalendar in refreshMonths.
			if(!view.allMonthsLoaded())
			{
				MiniMonthView[] months = {view.miniMonth1, view.miniMonth2, view.miniMonth3, view.miniMonth4, view.miniMonth5, view.miniMonth6,
						view.miniMonth7, view.miniMonth8, view.miniMonth9, view.miniMonth10, view.miniMonth11, view.miniMonth12};
				for(int i = 0; i != 12; i++)
				{
					months[i].renderCalendar(view.context, 1, i + 1, view.year, true, view.textScale, false, false);
				}
			}
			view.initialized = true;
			view.busy = false;
			// Setting the spinner can fire FestAdapter.onItemSelected, which reloads only when the
			// chosen id differs from selectedEventId.
			if(view.festList != null && view.festList.indexOf(view.selectedFest) >= 0)
			{
				view.festSpinner.setSelection(view.festList.indexOf(view.selectedFest));
			}
			view.reloadFestivals();
			view.hideLoadingIndicator();
			if(view.dataListener != null)
			{
				view.dataListener.post(new RenderFinishedEvent());
			}
		}
	}

	/** Loads the next year's festival tables in the background, then shows that year. */
	static class NextYearLoadTask extends AsyncTask<Void, Void, Void>
	{
		private final MiniYearView view;

		NextYearLoadTask(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			FestLoaderThread.load(view.context, view.selectedEventId, view.year + 1);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			view.nextYear();
			// An in-animation is set only below Android M, so newer devices switch the year
			// without an animated view change.
			if(view.viewAnimator.getInAnimation() != null)
			{
				view.viewAnimator.setInAnimation(view.inAnimation);
				view.viewAnimator.showNext();
			}
		}
	}

	/** Loads the previous year's festival tables in the background, then shows that year. */
	static class PrevYearLoadTask extends AsyncTask<Void, Void, Void>
	{
		private final MiniYearView view;

		PrevYearLoadTask(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			FestLoaderThread.load(view.context, view.selectedEventId, view.year - 1);
			return null;
		}

		/**
		 * Runs on the UI thread. prevYear may refuse while busy or at 1960; the animation is still
		 * played.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			view.prevYear();
			if(view.viewAnimator.getInAnimation() != null)
			{
				view.viewAnimator.setInAnimation(view.rightInAnimation);
				view.viewAnimator.showNext();
			}
		}
	}

	/** The feed spinner: each feed's title on its colour; choosing one shows it in the months. */
	static class FestAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener
	{
		private final MiniYearView view;
		private final Context context;

		/**
		 * Building the adapter also registers it as the spinner's selection listener, so
		 * festSpinner must already be found.
		 */
		FestAdapter(MiniYearView view, Context context)
		{
			this.view = view;
			this.context = context;
			view.festSpinner.setOnItemSelectedListener(this);
		}

		@Override
		public int getCount()
		{
			return view.festList == null ? 0 : view.festList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return view.festList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return view.festList.get(position).eventId;
		}

		/**
		 * BaseAdapter's drop-down view defaults to this method, so the closed spinner and its list
		 * look the same: black text on the feed's colour.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView text = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
			FestEvent fest = view.festList.get(position);
			text.setText(fest.title);
			text.setTextColor(Color.BLACK);
			text.setBackgroundColor(fest.color);
			return text;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			FestEvent fest = view.festList.get(position);
			// Choosing the feed already shown does nothing, which also covers the selection set by
			// UiUpdateRunnable.
			if(fest.eventId != view.selectedEventId)
			{
				view.reloadFestivalsWithColor(fest.eventId, fest.color);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	/** The month summary's rows: date, then the festival or event title on its colour. */
	static class SummaryEventAdapter extends BaseAdapter
	{
		private final MiniYearView view;
		private final Context context;
		private final int layoutId;

		SummaryEventAdapter(MiniYearView view, Context context, int layoutId)
		{
			this.view = view;
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount()
		{
			return view.dayEvents == null ? 0 : view.dayEvents.size();
		}

		@Override
		public Object getItem(int position)
		{
			return view.dayEvents.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * "[EVRX]" rows show a festival's label or an event's title on its colour. Rows whose id
		 * is not in eventsById show the raw text on a transparent background.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
			DayEvent dayEvent = view.dayEvents.get(position);
			String title = dayEvent.text;
			int color = Color.TRANSPARENT;
			if(dayEvent.text.startsWith("[EVRX]"))
			{
				EventRecord event = view.getEventById(Long.parseLong(dayEvent.text.substring(6)));
				if(event != null)
				{
					title = event.festId < 0 ? event.label : event.title;
					color = event.color;
				}
			}
			((TextView) row.findViewById(R.id.tvEventDate)).setText(dayEvent.key);
			((TextView) row.findViewById(R.id.tvEventTitle)).setText(title);
			row.findViewById(R.id.vEventColor).setBackgroundColor(color);
			return row;
		}
	}

	static class SummaryItemClickListener implements AdapterView.OnItemClickListener
	{
		private final MiniYearView view;

		SummaryItemClickListener(MiniYearView view)
		{
			this.view = view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			view.openDayEvent(view.summaryDialog, position);
		}
	}

	/** Steps the month summary by one month within the shown year. */
	static class PrevMonthClickListener implements View.OnClickListener
	{
		final MiniYearView view;
		final Calendar cal;
		final TextView yearName;
		final TextView monthName;
		final MiniMonthView monthView;
		final ImageButton prev;
		final ImageButton next;
		final SummaryEventAdapter adapter;
		/**
		 * -1 steps to the previous month; NextMonthClickListener sets +1.
		 */
		int step = -1;

		PrevMonthClickListener(MiniYearView view, Calendar cal, TextView yearName, TextView monthName, MiniMonthView monthView,
				ImageButton prev, ImageButton next, SummaryEventAdapter adapter)
		{
			this.view = view;
			this.cal = cal;
			this.yearName = yearName;
			this.monthName = monthName;
			this.monthView = monthView;
			this.prev = prev;
			this.next = next;
			this.adapter = adapter;
		}

		@Override
		public void onClick(View v)
		{
			// The target month is 1-based and is checked before the shared Calendar moves, so a
			// step from January or December does nothing.
			int month = cal.get(Calendar.MONTH) + 1 + step;
			if(month < 1 || month > 12)
			{
				return;
			}
			// Calendar clamps the day into the new month; for example, a step back from 31 March
			// 2024 gives 29 February, and that day is stored in date.day.
			cal.add(Calendar.MONTH, step);
			MonthDate date = new MonthDate();
			date.year = cal.get(Calendar.YEAR);
			date.month = month;
			date.day = cal.get(Calendar.DAY_OF_MONTH);
			view.setupMonthView(date, monthView);
			updateNavButtons(date, prev, next);
			yearName.setText(formatYear(cal));
			monthName.setText(formatMonth(cal));
			// Replaces the shared row list, and the adapter shows it after the notify.
			view.dayEvents = view.getDayEventsForMonth(date);
			adapter.notifyDataSetChanged();
		}
	}

	static class NextMonthClickListener extends PrevMonthClickListener
	{
		NextMonthClickListener(MiniYearView view, Calendar cal, TextView yearName, TextView monthName, MiniMonthView monthView,
				ImageButton prev, ImageButton next, SummaryEventAdapter adapter)
		{
			super(view, cal, yearName, monthName, monthView, prev, next, adapter);
			step = 1;
		}
	}

	static class CloseDialogClickListener implements DialogInterface.OnClickListener
	{
		CloseDialogClickListener(MiniYearView view)
		{
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	}

	/** Opens the go-to-date picker of the main calendar at the summary's month. */
	static class GotoDateClickListener implements DialogInterface.OnClickListener
	{
		private final MiniYearView view;
		private final MonthDate date;

		GotoDateClickListener(MiniYearView view, MonthDate date)
		{
			this.view = view;
			this.date = date;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The static gotoDate is set before the dialog opens. view.context must be a
			// FragmentActivity for the cast to succeed.
			MainActivity.gotoDate = AppUtils.createCalendar(date.day, date.month - 1, date.year);
			GotoDateDialog.newInstance().show(((FragmentActivity) view.context).getSupportFragmentManager(), "goto_date");
		}
	}

	/** Numeric id strings, ascending. */
	static class EventIdComparator implements Comparator<String>
	{
		/**
		 * A non-numeric id throws NumberFormatException out of Arrays.sort, and both callers catch
		 * and log it, leaving the ids in their earlier order.
		 */
		@Override
		public int compare(String a, String b)
		{
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		}
	}

	/** Numeric id strings, descending. */
	static class EventIdReverseComparator implements Comparator<String>
	{
		@Override
		public int compare(String a, String b)
		{
			return Long.compare(Long.parseLong(b), Long.parseLong(a));
		}
	}
}
