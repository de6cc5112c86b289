/*
 * Shows one event from the platform calendar provider as a detail screen that also allows reminder
 * and colour changes. onCreate reads the event id and a day/month/year from the launching intent.
 * It loads the event through getCurrentEvent, which keeps it in the shared static
 * MainActivity.pendingDialog, then fills in the title, description, recurrence text, date and time
 * summary, location links and, when lunar display is on, the lunar date and almanac advice.
 * Reminder edits made in the embedded fragment are written back by saveEventChanges when the
 * screen finishes or the editor is opened. Returning from the editor (request code 4) clears the
 * cached event and closes this screen, and colour picks are written straight to the provider.
 */
package info.selmevia.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.colorpicker.ColorPickerDialog;
import com.rili.kankan.R;

import info.selmevia.calendar.alerts.LinkExtractor;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;

public class ViewGCalendarEventActivity extends BannerActivity 
{
	/**
	 * Set to this in the constructor; used wherever the code needs a Context or a string resource.
	 */
	Context activityContext;
	
	/**
	 * Created in onCreate in EDIT mode but only placed in the layout when the event has alarms;
	 * finish and the edit action still read its changed flag whenever it is non-null.
	 */
	private EventReminderFragment reminderFragment;


	public ViewGCalendarEventActivity()
	{		
		activityContext = this;
	}

	private MenuItem editMenuItem;
	private MenuItem removeMenuItem;
	private MenuItem colorMenuItem;


	private TextView titleView;
	private TextView summaryView;
	private TextView countdownView;
	private TextView addressView;
	private TextView lunarNameView;
	private TextView lunarSummaryView;
	private TextView canDoView;
	private TextView cannotDoView;
	private TextView goodHourView;
	private TextView calendarView;
	
	TextView descriptionView;
	
	private TextView descTitleView;
	
	LinearLayout ownerLayout;


	/**
	 * The requested day, month and year from the extras; getCurrentEvent can move them forward one
	 * day, and the shifted values are then used for display and passed to the editor.
	 */
	private int day 		= 0;
	private int month 		= 0;
	private int year 		= 0;

	/**
	 * -1 means no id was passed; any other value makes getCurrentEvent query the provider again on
	 * every call.
	 */
	long eventId	= -1;

	/**
	 * Set from CalendarHelper.isWritable in onCreate; when false, onCreateOptionsMenu hides edit,
	 * remove and colour.
	 */
	private boolean canEdit		= true;
	
	/**
	 * Always holds a colour already passed through AppUtils.toDisplayColor, which is what is
	 * painted on ownerLayout.
	 */
	int eventColor				= Color.GREEN;


	/**
	 * From the "clear" extra; when true, getCurrentEvent reloads even if a cached event exists.
	 */
	private boolean clearRequested 	= false;
	
	/**
	 * Turned off in onActivityResult just before finish, so that finish skips saveEventChanges
	 * after the editor has returned.
	 */
	private boolean saveOnFinish	= true;
	
	/**
	 * Created lazily by loadColorChoices; ColorSelectionListener reads its colorMap to turn a
	 * picked colour into a provider colour key.
	 */
	CalendarColorHelper colorManager	= null;

	/**
	 * Unit suffixes appended to the day count in appendDateInfo, e.g. "3" + dayUnit.
	 */
	private String yearUnit;
	private String monthUnit;
	private String dayUnit;
	
	int recurrenceIndex = -999;
	
	/**
	 * Placed between the start and end parts of the summary line; onCreate may swap it for an
	 * arrow string.
	 */
	private String separator 		= " - ";

	private int[] pickerColors;

	/**
	 * Palette loaded for the event's account; null when the account offers none, which hides the
	 * colour menu item.
	 */
	private int[] colorChoices;	

	private boolean dirty			= false;

	// Returns a view intent for the first "geo:" link, or null if there is none
	static Intent buildGeoIntent(Context context, URLSpan[] spans)
	{
		Intent intent;
		// Spans are checked in array order and the loop stops at the first URL starting with
		// "geo:"; the prefix match is case-sensitive.
		for (int i = 0; i < spans.length; i++)
		{
			String url = spans[i].getURL();
			if (url.startsWith("geo:"))
			{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}
		}
		intent = null;
		return intent;
	}

	// Returns a view intent for the first "tel:" link, or null if there is none
	static Intent buildTelIntent(Context context, URLSpan[] spans)
	{
		Intent intent;
		// Same scan as buildGeoIntent, but for the "tel:" prefix.
		for (int i = 0; i < spans.length; i++)
		{
			String url = spans[i].getURL();
			if (url.startsWith("tel:"))
			{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return intent;
			}
		}
		intent = null;
		return intent;
	}

	/**
	 * Builds the whole screen in one pass. The order matters: the intent extras must be read
	 * before getCurrentEvent runs, the views must be found before appendDateInfo writes into them,
	 * and the recurrence text must be in countdownView before appendDateInfo appends the
	 * relative-day label to it.
	 */
	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		// Later code reads static date formats from CalendarService, so the service is started
		// through the bridge when no instance exists yet.
		if(CalendarService.instance==null)
		{
			StarterBridgeCalendarService.startBridge(this);
		}

		// This must be called before setContentView()
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		if(this.getSupportActionBar()!=null)
		{
			// Semi-transparent backgrounds, so that the content under the overlaid action bar
			// stays visible.
			this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#330000ff")));  
			this.getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#550000ff")));
		}

		setTitle("");		
		
		initActionBarSize();

		AppUtils.setupActivity(activityContext, this);
		
		separator = " - ";
		try
		{
			// The current date is formatted with the system format; if that text contains "-", a
			// dash separator would blend into the dates, so the arrow string is used instead. Any
			// exception falls back to " - ".
			if(CalendarService.systemDateFormat!=null && activityContext!=null && 
					CalendarService.systemDateFormat.format(
					Calendar.getInstance().getTime()).contains("-"))
				separator = " " + activityContext.getString(R.string.arrow_code) + " ";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			separator = " - ";
		}

		ActionBar actionBar 	= this.getSupportActionBar(); 
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		AppUtils.prepareDisplay();

		final Intent	intent 		= getIntent();
		Bundle 			extras 		= null;

		// A missing intent or extras leaves the defaults: eventId -1, day, month and year 0, and
		// clear false.
		if(intent != null)
		{
			extras = intent.getExtras();

			if (extras != null)
			{				
				eventId			= extras.getLong("eventID");
				day				= extras.getInt("day");
				month			= extras.getInt("month");
				year			= extras.getInt("year");
				clearRequested 	= extras.getBoolean( "clear");
			}
		}

		setContentView(R.layout.activity_view_event);

		yearUnit		= this.activityContext.getString(R.string.year_unit_short);
		monthUnit		= this.activityContext.getString(R.string.month_unit_short);
		dayUnit			= this.activityContext.getString(R.string.day_unit_short);

		// The mode is set before the fragment is attached, so it is in place when the fragment
		// first shows.
		reminderFragment = EventReminderFragment.newInstance(false);
		reminderFragment.mode = EventMode.EDIT;	

		//setting up the widgets
		titleView				= (TextView)findViewById(R.id.tvTitle);
		summaryView				= (TextView)findViewById(R.id.tvSummary1);		
		countdownView			= (TextView)findViewById(R.id.tvSummary2);
		addressView				= (TextView)findViewById(R.id.tvAddress);		
		lunarNameView			= (TextView)findViewById(R.id.tvLunarName);
		lunarSummaryView		= (TextView)findViewById(R.id.tvLunarSummary);
		canDoView				= (TextView)findViewById(R.id.tvCanDo);
		cannotDoView			= (TextView)findViewById(R.id.tvCannotDo);
		goodHourView			= (TextView)findViewById(R.id.tvGoodHour);
		calendarView			= (TextView)findViewById(R.id.tvCalendar);
		descriptionView			= (TextView)findViewById(R.id.tvDescription);
		descTitleView			= (TextView)findViewById(R.id.tvDescTitle);
		
		ownerLayout				= (LinearLayout)findViewById(R.id.ownerAccountPreviewLayout);
		
		adjustOwnerLayoutPadding();
		
		AppUtils.applyFont(activityContext, titleView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, summaryView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, countdownView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, addressView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, calendarView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, lunarNameView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, lunarSummaryView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, goodHourView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, canDoView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, cannotDoView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, descriptionView, AppSettings.fontSize, true);
		AppUtils.applyFont(activityContext, descTitleView, AppSettings.fontSize, true);

		// All lunar rows are shown or hidden together here; appendDateInfo may later hide single
		// rows depending on the almanac.
		if(AppUtils.isLunarEnabled())
		{
			lunarSummaryView.setVisibility(View.VISIBLE);
			canDoView.setVisibility(View.VISIBLE);
			cannotDoView.setVisibility(View.VISIBLE);
			goodHourView.setVisibility(View.VISIBLE);
		}
		else
		{
			lunarSummaryView.setVisibility(View.GONE);
			canDoView.setVisibility(View.GONE);
			cannotDoView.setVisibility(View.GONE);
			goodHourView.setVisibility(View.GONE);
		}
		
		EventRecord event = this.getCurrentEvent();
		if(event == null)
		{
			// finish only schedules closing, so execution still continues to refreshLayout below.
			finish();
		}
		else
		{
			this.canEdit = CalendarHelper.isWritable(event.calendarId);
			CalendarInfo calendar = CalendarHelper.getCalendarInfo(event.calendarId);
			if(calendar!=null)
			{
				calendarView.setText(calendar.displayName);
				calendarView.setTextColor(Color.GRAY);
			}
			else
			{
				calendarView.setVisibility(View.GONE);
			}
			
			// The reminder fragment is attached only when the event has at least one alarm; commit
			// applies the transaction asynchronously.
			if(event.hasAlarm>0)
			{
				FragmentManager fragmentMgr	= getSupportFragmentManager();
				FragmentTransaction ft 		= fragmentMgr.beginTransaction();
				ft.replace(R.id.reminderFrame, reminderFragment);

				ft.commit();			
			}

			String title		= event.getTitle().trim();
			String displayTitle	= AppUtils.formatTitle(activityContext, title);
			
			StringBuffer s	= new StringBuffer();

			this.recurrenceIndex = event.recurrenceIndex;
			
			this.eventColor	= event.color;
			// The raw event colour is replaced by its display form before it is painted, matching
			// what ColorSelectionListener does after a pick.
			this.eventColor = AppUtils.toDisplayColor(this.eventColor);
			ownerLayout.setBackgroundColor(this.eventColor);			

			titleView.setText(displayTitle);

			String description = event.getDescription();
			// Chooses between 1000 lines, which acts as unlimited, and 5. DescriptionClickListener
			// toggles between exactly these two values, so changing one means changing both.
			if( AppSettings.expandDescription )
			{
				descriptionView.setMaxLines(1000);
			}
			else
			{
				descriptionView.setMaxLines(5);
			}
			descriptionView.setOnClickListener( new DescriptionClickListener(this));
			
			if(description!=null && !description.equals(""))
			{
				String desc	= description.trim();
				descriptionView.setText(desc);
				descriptionView.setVisibility(View.VISIBLE);
			}
			else
			{
				descriptionView.setVisibility(View.GONE);
			}

			// The recurrence text goes into countdownView; appendDateInfo later appends the "(x
			// later/ago)" label to the same view.
			if( event.isRecurring() ) 
			{
				StringBuffer buffer 	= new StringBuffer();				
				RecurrenceRule rule 	= new RecurrenceRule();
				rule.parse(event.rrule);

				String[] repeatTypeArray 	= this.getResources().getStringArray( R.array.repeatTypeArray );				
				// An interval of 0 counts as 1. For example, weekly with interval 2 uses
				// for_x_week with 2, while weekly with interval 0 or 1 uses the plain weekly
				// entry.
				int repCount			= rule.interval;
				if(repCount==0)
					repCount	= 1;
				// frequency codes: 4 daily, 5 weekly, 6 monthly, 7 yearly
				switch( rule.freq )
				{
					case 4:
						if(repCount==1)
							buffer.append( repeatTypeArray[0] ).append("; ");
						else
							buffer.append( getString( R.string.for_x_day, repCount ) ).append("; ");
						break;
					case 5:
						if(repCount==1)
							buffer.append( repeatTypeArray[1] ).append("; ");
						else
							buffer.append( getString( R.string.for_x_week, repCount ) ).append("; ");
						break;
					case 6:
						if(repCount==1)
							buffer.append( repeatTypeArray[2] ).append("; ");
						else
							buffer.append( getString( R.string.for_x_month, repCount ) ).append("; ");
						break;
					case 7:
						if(repCount==1)
							buffer.append( repeatTypeArray[3] ).append("; ");
						else
							buffer.append( getString( R.string.for_x_year, repCount ) ).append("; ");
						break;
					// Any frequency code outside 4 to 7 is shown with the daily label.
					default:
						buffer.append( repeatTypeArray[0] ).append("; ");
						break;
				}

				// A count takes precedence over an end date; e.g. count 10 gives "10 " plus
				// xtime_unit, and a rule with neither shows only the frequency.
				if( rule.count > 0 )
				{
					buffer.append( rule.count ).append( " " ).append( this.activityContext.getString(R.string.xtime_unit) );
				}
				else
				{
					if( rule.until != null && !rule.until.equals("") )
					{
						// The UNTIL string is parsed with Time, and its fields are copied one by
						// one into a Calendar that is formatted with the full or system date
						// format, according to AppSettings.
						Calendar cc = Calendar.getInstance();
						Time t = new Time();
						t.parse( rule.until );

						cc.set(Calendar.YEAR, t.year);
						cc.set(Calendar.MONTH, t.month);
						cc.set(Calendar.DAY_OF_MONTH, t.monthDay);
						cc.set(Calendar.HOUR_OF_DAY, t.hour);
						cc.set(Calendar.MINUTE, t.minute);
						cc.set(Calendar.SECOND, t.second);

						cc.setTimeZone( TimeZone.getTimeZone("UTC") );

						buffer.append( activityContext.getString(R.string.until) )
						.append( " " )
						.append( AppSettings.useFullDateFormat ? CalendarService.fullDateFormat.format( cc.getTime() ) : CalendarService.systemDateFormat.format( cc.getTime() ) );
					}
				}


				// Trims the text and drops one trailing semicolon, e.g. "Weekly; " becomes
				// "Weekly".
				String countdownStr	= buffer.toString().trim();
				if(countdownStr.endsWith(";"))
					countdownStr	= countdownStr.substring(0,countdownStr.length()-1);

				countdownView.setText( countdownStr );
			}

			if(event.allDay == 1L)
				this.appendDateInfo(event, s, true);
			else
				this.appendDateInfo(event, s, false);			

			summaryView.setText( s.toString() );

		}

		// Runs whether or not an event was found.
		refreshLayout();
		
	}

	/**
	 * Called from onCreate and onConfigurationChanged, and ends by re-applying the owner layout
	 * padding.
	 */
	private void initActionBarSize()
	{
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}

		adjustOwnerLayoutPadding();
	}
	
	private void adjustOwnerLayoutPadding()
	{
		// The first call comes from onCreate before setContentView, when ownerLayout is still
		// null, so it does nothing then; onCreate calls this again after finding the view.
		if(ownerLayout!=null)
		{
			int bottomP	= ownerLayout.getPaddingBottom();
			int leftP	= ownerLayout.getPaddingLeft();
			int rightP	= ownerLayout.getPaddingRight();

			// Top padding is always 40dp. Left, right and bottom keep their current values.
			int topP	= (int) AppUtils.dpToPx(this.activityContext, 40.0f);

			ownerLayout.setPadding(leftP, topP, rightP, bottomP);
		}
	}

	/**
	 * Returns the shared cached event. It reloads from the provider when nothing is cached, when
	 * an id was passed or when clear was requested; otherwise it hands back the event cached by
	 * another screen. Each load uses the same Julian day as both the start and the end of the
	 * query range.
	 */
	private EventRecord getCurrentEvent()
	{
		if( ( MainActivity.pendingDialog == null || 
				this.eventId != -1 ) || this.clearRequested )
		{
			int julianDay			= AppUtils.toJulianDay(day, month, year);
			EventRecord event	= CalendarHelper.loadEvent(activityContext.getContentResolver(), 
					this.activityContext, 
					eventId, 
					julianDay, 
					julianDay);

			// When no instance falls on the requested day, the next calendar day is tried. The
			// last day of a month rolls into the first day of the next, and the day, month and
			// year fields are overwritten with the new date.
			if( event == null )
			{
				Calendar c = AppUtils.buildCalendar(day, month, year);
				c.add( Calendar.DAY_OF_MONTH, 1 );

				day				= c.get( Calendar.DAY_OF_MONTH );
				month			= c.get( Calendar.MONTH );
				year			= c.get( Calendar.YEAR );

				julianDay			= AppUtils.toJulianDay(day, month, year);

				event			= CalendarHelper.loadEvent(activityContext.getContentResolver(), 
						this.activityContext, 
						eventId, 
						julianDay, 
						julianDay);
			}

			// The result is stored even when it is null, which clears any earlier cached event.
			MainActivity.pendingDialog		= event;
		}


		return MainActivity.pendingDialog;
	}

	/**
	 * Fills the relative-day label, the location, the lunar rows and, through s, the date and time
	 * summary. It expects countdownView to already hold the recurrence text.
	 */
	private void appendDateInfo( EventRecord 	event, StringBuffer s, boolean isAllDay )
	{
		boolean isRepeat		= event.isRecurring();
		boolean isDuration		= event.isMultiDay();

		Calendar firstDate		= Calendar.getInstance();
		try
		{
			Integer.parseInt(event.startDay);
			Integer.parseInt(event.endDay);
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}

		// All-day events take their first date from the Julian startDay; timed events, or a
		// startDay that does not parse, use the instance begin millis.
		try
		{
			if(event.allDay == 1L)
				firstDate	= AppUtils.fromJulianDay( Integer.parseInt(event.startDay) );
			else
				firstDate.setTimeInMillis( event.begin );
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			firstDate.setTimeInMillis( event.begin );
		}

		// The requested day, possibly shifted by getCurrentEvent. It decides the "today" case and
		// is the date shown for recurring timed events.
		Calendar thisCal	= AppUtils.buildCalendar(day, this.month, this.year);

		Calendar todayCal		= Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 	   0);
		todayCal.set(Calendar.SECOND, 	   0);
		todayCal.set(Calendar.MILLISECOND, 0);
		
		// Integer division truncates toward zero. An event starting 36 hours after today's
		// midnight gives 1 ("later"), and one starting 10 hours before it gives 0, so no label.
		long timeDiffMillis		= firstDate.getTimeInMillis()-todayCal.getTimeInMillis();
		long dayDiff			= timeDiffMillis / (1000 * 60 * 60 * 24);
		int dayDiffInt			= (int) dayDiff;
		boolean isLater			= dayDiffInt>0;

		// A rough breakdown using 365-day years and 30-day months, where only the largest unit is
		// shown. dd=400 gives "1" + yearUnit and drops the 35-day remainder; dd=45 gives "1" +
		// monthUnit; dd=12 gives "12" + dayUnit.
		int dd					= Math.abs(dayDiffInt);
		int year				= (dd) / 365;
		int month				= ((dd))  % 365 / 30;
		int day 				= (((dd)) % 365) %  30;

		String daysText			= "";
		if(dd>365)
			daysText			= year + yearUnit;
		else if(dd==365)
			daysText			= year + yearUnit;
		else if(dd>30)
			daysText			= month + monthUnit;
		else if(dd==30)
			daysText			= month + monthUnit;
		else
			daysText			= day + dayUnit;			

		boolean sameDay		= AppUtils.isSameDay(thisCal, todayCal);

		String days				= daysText;
		if(dd==0)
			days				= ""; 
		else
			days				= "(" + (isLater ? this.activityContext.getString(R.string.x_later, days) : this.activityContext.getString(R.string.x_ago, days)) + ")";

		// The label is also dropped when the requested day is today, even if the event itself
		// began on another day.
		if(sameDay)
			days				= "";
		else if(dayDiff==0)
			days				= "";

		// The label is appended after the recurrence text, and the row is hidden only when both
		// are empty.
		String countdown		= countdownView.getText().toString() + " " + days;
		countdownView.setText( countdown.trim() );
		if(countdown.trim().equals(""))
			countdownView.setVisibility(View.GONE);

		if(event.location.trim().equals(""))
		{
			addressView.setVisibility(View.GONE);
		}
		else
		{
			addressView.setVisibility(View.VISIBLE);
			addressView.setText(event.location);
			
			
			String pattern 	= event.location;
	        
			try
			{
				// When TextFilter says the location needs conversion, the converted text is both
				// shown and searched for links; any failure falls back to the raw location.
				if(TextFilter.needsConversion(event.location))
		        {
					pattern 		= AppUtils.convertText(event.location);
					addressView.setText(pattern);
		        }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				pattern			= event.location;
			}
			
			URLSpan[] urls	= LinkExtractor.extractLinks(pattern);
			if(urls.length>0)
			{
				// Any link found makes the whole address clickable, and the underline marks it as
				// such.
				addressView.setOnClickListener(new UrlClickListener(this, urls));
				addressView.setPaintFlags(addressView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
		}
		
		
		if(AppUtils.isLunarEnabled())
		{
			try
			{
				// The date fields of firstDate are copied and rebuilt through buildCalendar, so
				// the lunar date is computed for that day only.
				Calendar cc				= Calendar.getInstance();

				cc.set(Calendar.DAY_OF_MONTH, firstDate.get(Calendar.DAY_OF_MONTH));
				cc.set(Calendar.MONTH, 		  firstDate.get(Calendar.MONTH));
				cc.set(Calendar.YEAR, 	      firstDate.get(Calendar.YEAR));
				cc	= AppUtils.buildCalendar(
						cc.get(Calendar.DAY_OF_MONTH), 
						cc.get(Calendar.MONTH), 
						cc.get(Calendar.YEAR));

				LunarDate lunar		= new LunarDate( cc );
				String lunarDayName			= lunar.getLunarDateText();

				// The this. prefix matters here: the local year, month and day above hold the
				// countdown breakdown and shadow the fields, so holidays follow the requested day,
				// not firstDate.
				String chineseDayName		= lunar.getHolidayText(this.year, this.month, this.day);			

				if(!chineseDayName.equals(""))
					lunarDayName				= chineseDayName + " / " + lunarDayName;

				lunarSummaryView.setText(lunarDayName);

				// The almanac is looked up for local midnight of the event's first day.
				Calendar dateToProcess	= Calendar.getInstance();
				dateToProcess.setTime(firstDate.getTime());
				dateToProcess.set(Calendar.HOUR_OF_DAY, 0);
				dateToProcess.set(Calendar.MINUTE, 	   0);
				dateToProcess.set(Calendar.SECOND, 	   0);
				dateToProcess.set(Calendar.MILLISECOND, 0);

				LunarConverter lc = new LunarConverter();
				AlmanacDay ad = lc.getAlmanac(dateToProcess);
				if(ad!=null)
				{

					String canDoText	= this.activityContext.getString(R.string.cando) + ": ";
					String cannotDoText	= this.activityContext.getString(R.string.cannotdo) + ": ";

					// These flags are taken from the raw text before localisation below, so they
					// reflect whether the almanac had any entries at all.
					boolean canDoExists				= false;
					boolean notDoExists				= false;
					if(!ad.goodThings.equals(""))
						canDoExists		= true;
					if(!ad.badThings.equals(""))
						notDoExists		= true;

					boolean isYearBreak			= ad.yearBreak;
					boolean is4SplitDay			= ad.fourSplit;
					boolean is4End				= ad.fourEnd;
					boolean isUpSor				= ad.upsor;
					boolean isYeungDay			= AlmanacRules.isYeungDay(lunar.getLunarMonth(), lunar.getLunarDay());

					String goodHourText			= ad.getGoodHours( this.activityContext.getString(R.string.hour_unit) );
					this.goodHourView.setText(this.activityContext.getString(R.string.good_hour) + ": " + goodHourText);
					
					ad.conflictDay		= AppUtils.localize(this.activityContext, ad.conflictDay);
					ad.conflictAnimal	= AppUtils.localize(this.activityContext, ad.conflictAnimal);
					ad.goodThings		= AppUtils.localize(this.activityContext, ad.goodThings);
					ad.badThings		= AppUtils.localize(this.activityContext, ad.badThings);

					// A conflictIndex of -1 means there is no conflict, and the lunar line keeps
					// only the date and holiday text.
					if(ad.conflictIndex != -1)
					{
						String conflictDay1	= ad.conflictDay + this.activityContext.getString(R.string.conflict_day_postfix) + " " + this.activityContext.getString(R.string.conflict_with) + " " + ad.conflictAnimal + this.activityContext.getString(R.string.conflict_animal_postfix);
						lunarSummaryView.setText(lunarDayName + " / " + conflictDay1);
					}

					// The special days are checked in a fixed priority (yeung, four-split,
					// four-end, year-break, upsor); the first match shows its own warning and
					// hides the can-do row. With none of them and both lists empty, the rows keep
					// the state set in onCreate.
					if(isYeungDay)
					{
						cannotDoView.setText(this.activityContext.getString(R.string.not_do_big_thing_yeung));
						canDoView.setVisibility(View.GONE);
						cannotDoView.setVisibility(View.VISIBLE);
					}
					else if(is4SplitDay)
					{
						cannotDoView.setText(this.activityContext.getString(R.string.not_do_big_thing_4split));
						canDoView.setVisibility(View.GONE);
						cannotDoView.setVisibility(View.VISIBLE);
					}
					else if(is4End)
					{
						cannotDoView.setText(this.activityContext.getString(R.string.not_do_big_thing_4end));
						canDoView.setVisibility(View.GONE);
						cannotDoView.setVisibility(View.VISIBLE);
					}
					else if(isYearBreak)
					{
						cannotDoView.setText(this.activityContext.getString(R.string.not_do_big_thing_year_break));
						canDoView.setVisibility(View.GONE);
						cannotDoView.setVisibility(View.VISIBLE);
					}
					else if(isUpSor)
					{
						cannotDoView.setText(this.activityContext.getString(R.string.not_do_big_thing_upsor));
						canDoView.setVisibility(View.GONE);
						cannotDoView.setVisibility(View.VISIBLE);
					}
					else if(canDoExists && notDoExists)
					{
						canDoView.setText(canDoText + ad.goodThings);
						cannotDoView.setText(cannotDoText + ad.badThings);

						canDoView.setVisibility(View.VISIBLE);
						cannotDoView.setVisibility(View.VISIBLE);
					}
					else if(canDoExists)
					{
						canDoView.setText(canDoText + ad.goodThings);

						canDoView.setVisibility(View.VISIBLE);
						cannotDoView.setVisibility(View.GONE);
					}
					else if(notDoExists)
					{
						cannotDoView.setText(cannotDoText + ad.badThings);

						canDoView.setVisibility(View.GONE);
						cannotDoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					canDoView.setVisibility(View.GONE);
					cannotDoView.setVisibility(View.GONE);
				}
			}
			catch(Exception e)
			{
				// Any failure in the lunar code hides the lunar name, summary, can-do and
				// cannot-do rows.
				e.printStackTrace();

				lunarNameView.setVisibility(View.GONE);
				lunarSummaryView.setVisibility(View.GONE);
				canDoView.setVisibility(View.GONE);
				cannotDoView.setVisibility(View.GONE);
			}		
		}

		// A timed single-day event gets a date (or "today") followed by its start time. All-day
		// and multi-day events get only the start date from appendEventTime.
		if(!isAllDay && !isDuration)
		{
			if(isRepeat)
			{
				appendDate( s, thisCal, sameDay );
			}
			else
			{
				appendDate( s, firstDate, sameDay );
			}
			
			appendEventTime( s, firstDate, event, false );
		}
		else
		{
			appendEventTime( s, firstDate, event, isDuration );
		}

		Calendar c	= Calendar.getInstance();
		// An end part is added only for timed or multi-day events, so a single-day all-day event
		// shows just its start date.
		if( !isAllDay || isDuration )
		{
			boolean isEndRepeat		= (event.duration != null && !event.duration.equals(""));
			// With no dtEnd but a duration, the end is dtStart plus the parsed duration; if
			// parsing fails the length stays 0 and the end equals dtStart.
			if(event.dtEnd==0 && isEndRepeat)
			{
				s.append( separator );
				DurationParser dp = new DurationParser();
				long workingLengthMillis = 0;
				try 
				{
					dp.parse( event.duration );
					workingLengthMillis = dp.getMillis();
				} 
				catch (DurationException e) 
				{
					e.printStackTrace();
				}

				c.setTimeInMillis( workingLengthMillis + event.dtStart );
				appendEventTime( s, c, event, isDuration );
			}
			else if(event.dtEnd!=0)
			{
				s.append( separator );

				try
				{
					// All-day ends come from the Julian endDay, and an unparsable endDay falls
					// back to dtEnd.
					if(event.allDay == 1L)
					{
						c	= AppUtils.fromJulianDay( Integer.parseInt(event.endDay) );
						c.setTimeInMillis( c.getTimeInMillis() );
					}
					else
						c.setTimeInMillis( event.dtEnd );					
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
					c.setTimeInMillis( event.dtEnd );
				}

				appendEventTime( s, c, event, isDuration );
			}
		}
	}


	/**
	 * Writes "today" or the formatted date, and in both cases adds ", ", which appendEventTime
	 * then follows.
	 */
	private void appendDate( final StringBuffer s, final Calendar c, boolean today )
	{
		if(today)
			s.append(this.activityContext.getString(R.string.today)).append( ", " );
		else
			s.append( AppSettings.useFullDateFormat ? CalendarService.fullDateFormat.format( c.getTime() ) : CalendarService.systemDateFormat.format( c.getTime() ) ).append( ", " );
	}

	/**
	 * Multi-day and all-day events print a date in the full or system format; only a timed
	 * single-day event prints a time of day.
	 */
	private static void appendEventTime( final StringBuffer 	s, 
			final Calendar 		c, 
			EventRecord 	event,
			boolean				isDuration)
	{
		if(isDuration)
		{
			if(event.allDay == 1L)
				s.append( AppSettings.useFullDateFormat ? CalendarService.fullDateFormat.format( c.getTime() ) : CalendarService.systemDateFormat.format( c.getTime() ) );
			else
				s.append( AppSettings.useFullDateFormat ? CalendarService.fullDateFormat.format( c.getTime() ) : CalendarService.systemDateFormat.format( c.getTime() ) );					
		}
		else
		{
			if(event.allDay == 1L)
				s.append( AppSettings.useFullDateFormat ? CalendarService.fullDateFormat.format( c.getTime() ) : CalendarService.systemDateFormat.format( c.getTime() ) );
			else
				s.append( AppSettings.useFullDateFormat ? CalendarService.timeOfDayFormat.format( c.getTime() ) : CalendarService.timeOfDayFormat.format( c.getTime() ) );		
		}
		
	}

	/**
	 * Edit first saves pending reminder changes, then opens the editor with request code 4 and the
	 * current, possibly shifted, date; onActivityResult handles the return. Remove passes the
	 * event to EventDeleter, which uses a separate path for recurring events. Exceptions are
	 * printed, and the item is still reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.action_color:
			this.showColorPicker();
			break;
		case android.R.id.home:
			finish();
			break;
		case R.id.action_edit:

			try
			{
				if(reminderFragment!=null && reminderFragment.changed==true)
				{
					this.saveEventChanges( true );
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				EventRecord curEvent	= this.getCurrentEvent();
				if(curEvent!=null)
				{
					Intent intent			= new Intent();
					intent.putExtra("mode", "edit");
					intent.putExtra("eventID", curEvent.id);
					intent.putExtra("day", 	  this.day);
					intent.putExtra("month",   this.month);
					intent.putExtra("year", 	  this.year);

					intent.setClass(activityContext, AddGCalendarEventActivity.class);				
					startActivityForResult(intent, 4);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			break;
		case R.id.action_remove:
			try
			{
				EventRecord curEvent	= this.getCurrentEvent();
				if(curEvent!=null)
				{
					final long eventID		= curEvent.id;

					if( curEvent.isRecurring() ) 
					{
						EventDeleter.deleteRecurringEvent(activityContext, curEvent, eventID, this);
					} 
					else 
					{
						EventDeleter.deleteEvent(activityContext, curEvent.getTitle(), eventID, this);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Overridden so that every way out, including the up button and the null-event path in
	 * onCreate, writes changed reminders unless saveOnFinish was turned off.
	 */
	@Override
	public void finish()
	{
		if(saveOnFinish)
		{
			try
			{
				if(reminderFragment!=null && reminderFragment.changed==true)
				{
					this.saveEventChanges( true );
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		super.finish();
	}

	/**
	 * Builds the event times and rewrites the reminders. An all-day start is cut to local midnight
	 * of begin, or of dtStart when begin is 0. Timed events use the instance begin and end when
	 * begin is set, otherwise dtStart and dtEnd. The times are not written here; they go to
	 * CalendarService.handleEventUpdate along with each reminder.
	 */
	private void saveEventChanges(boolean reAddReminders)
	{
		EventRecord curEvent	= this.getCurrentEvent();
		if(curEvent!=null)
		{
			ContentValues values = new ContentValues();
			if(curEvent.allDay == 1L)
			{
				Calendar beginTime		= Calendar.getInstance();
				if(curEvent.begin!=0)
					beginTime.setTimeInMillis(curEvent.begin);
				else
					beginTime.setTimeInMillis(curEvent.dtStart);
				beginTime.set(Calendar.HOUR_OF_DAY, 0);
				beginTime.set(Calendar.MINUTE, 0);
				beginTime.set(Calendar.SECOND, 0);
				beginTime.set(Calendar.MILLISECOND, 0);
				values.put(CalendarContract.Events.DTSTART, 			beginTime.getTimeInMillis());
				values.put(CalendarContract.Events.DTEND, 				curEvent.end);
			}
			else
			{
				if(curEvent.begin!=0)
				{
					values.put(CalendarContract.Events.DTSTART, 				curEvent.begin);
					values.put(CalendarContract.Events.DTEND, 					curEvent.end);
				}
				else
				{
					values.put(CalendarContract.Events.DTSTART, 				curEvent.dtStart);
					values.put(CalendarContract.Events.DTEND, 					curEvent.dtEnd);						
				}
			}

			// Reminders are only rewritten when the event had alarms, which is also the only case
			// in which the fragment is shown.
			if( curEvent != null && curEvent.hasAlarm>0)
			{
				try
				{
					// remove the stored reminders before adding the edited ones
					for (int i = 0; i != reminderFragment.savedReminders.size(); i++)
					{
						long rID			= reminderFragment.savedReminders.get(i).id;

						getContentResolver().delete(
								ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, rID),
								null,
								null);
					}

					CalendarService.refreshEvent(this, curEvent.id);

					for (int i = 0; i != reminderFragment.reminders.size(); i++)
					{
						ReminderEntry re = reminderFragment.reminders.get(i);
						// Entries marked deleted are skipped; their stored rows were already
						// removed by the loop above.
						if (!re.deleted)
						{
							long eventID		= curEvent.id;								
							int minutes			= re.minutes;
							int menthod			= re.method;

							// The reminder row is inserted only with WRITE_CALENDAR permission,
							// while handleEventUpdate still runs either way.
							if (android.support.v4.content.ContextCompat.checkSelfPermission(this.activityContext, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) 
							{
								ContentResolver cr 	= this.getContentResolver();
								ContentValues values2	= new ContentValues();
								values2.put(CalendarContract.Reminders.MINUTES, 	minutes);
								values2.put(CalendarContract.Reminders.EVENT_ID, 	eventID);

								//0–Default; 1–Alert; 2–Email; 3–SMS			
								if(menthod==0)
								{
									values2.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
								}
								else if(menthod==1)
									values2.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_EMAIL);									
								else
									values2.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);									

								cr.insert(CalendarContract.Reminders.CONTENT_URI, values2);									
							}

							CalendarService.handleEventUpdate(re, curEvent, values, this);
						}
					}
				}
				catch(Exception e2)
				{
					// Any exception ends the whole loop, so reminders after the failing one are
					// not processed.
					e2.printStackTrace();
				}
			}

		}		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Re-applies the owner padding and the layout for the new configuration.
		initActionBarSize();
		refreshLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) 
		{
		case 4:
			// Returning from the editor clears the cached event so the next screen reloads it. It
			// also stops finish from writing this screen's reminder state, then closes and has
			// MainActivity reload using the editor's result code.
			MainActivity.pendingDialog = null;
			saveOnFinish = false;
			finish();
			MainActivity.reloadAfterChange(resultCode, activityContext);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater	= new MenuInflater(this);   
		inflater.inflate(R.menu.event_view, menu);
		
		editMenuItem	= menu.findItem(R.id.action_edit);
		removeMenuItem	= menu.findItem(R.id.action_remove);
		colorMenuItem	= menu.findItem(R.id.action_color);

		// hasColorOptions also loads colorChoices and creates colorManager as a side effect, which
		// ColorSelectionListener relies on.
		if(!hasColorOptions())
		{
			this.colorMenuItem.setVisible(false);
		}
		
		// For a read-only calendar, all three actions are hidden and the app name is shown as the
		// title.
		if(!this.canEdit)
		{
			editMenuItem.setVisible(false);
			removeMenuItem.setVisible(false);
			this.colorMenuItem.setVisible(false);
			setTitle(this.activityContext.getString(R.string.app_name));
		}

		return true;
	}

	private void loadColorChoices(String accountName, String accountType)
	{
		// A single helper is kept for the activity, and its colorMap stays available to
		// ColorSelectionListener after loading.
		if(colorManager==null)
		{
			colorManager = new CalendarColorHelper();
		}

		this.colorChoices		= colorManager.loadColors(activityContext.getContentResolver(), 
				this.activityContext,
				accountName, 
				accountType);	
	}

	private boolean hasColorOptions()
	{
		EventRecord curEvent	= this.getCurrentEvent();

		if(CalendarHelper.calendars==null || curEvent==null)
			return false;

		// Searches the shared calendar table for the event's calendar id; the first match decides,
		// and an event whose calendar is not in the table has no colour options.
		Enumeration<String> e = CalendarHelper.calendars.keys();
		while(e.hasMoreElements()) 
		{
			String key = e.nextElement();
			CalendarInfo cal	= CalendarHelper.calendars.get( key );
			if(cal.id==curEvent.calendarId)
			{
				loadColorChoices(cal.accountName, cal.accountType);				
				return this.colorChoices != null;
			}
		}

		return false;
	}

	private void showColorPicker()
	{
		EventRecord curEvent	= this.getCurrentEvent();

		if(CalendarHelper.calendars==null || curEvent==null)
			return;

		// Same search as hasColorOptions; if no calendar matches, colorChoices keeps whatever an
		// earlier load left there.
		Enumeration<String> e = CalendarHelper.calendars.keys();
		while(e.hasMoreElements()) 
		{
			String key = e.nextElement();
			CalendarInfo cal	= CalendarHelper.calendars.get( key );
			if(cal.id==curEvent.calendarId)
			{
				loadColorChoices(cal.accountName, cal.accountType);
				break;
			}
		}

		pickerColors	= colorChoices;

		boolean b = ColorUtils.isDarkTheme(this.activityContext);

		// A dark theme gets 5 columns and size argument 1; a light theme gets 4 columns and 2.
		int columns = b ? 5 : 4;

		// The picker marks the swatch of this colour.
		int selectedIndex 		= curEvent.color;

		ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
				pickerColors,
				selectedIndex,
				columns,
				b ? 1 : 2);

		colorPickerDialog.setOnColorSelectedListener(new ColorSelectionListener(this));

		colorPickerDialog.show(getFragmentManager(), "cal");
	}
	/** Shows the whole description, or again its first five lines. */
	static class DescriptionClickListener implements View.OnClickListener
	{
		private final ViewGCalendarEventActivity activity;

		DescriptionClickListener(ViewGCalendarEventActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			TextView t = activity.descriptionView;
			// Flips between 5 and 1000 lines; any other value, which the shown code never sets,
			// becomes 5.
			t.setMaxLines(t.getMaxLines() == 5 ? 1000 : 5);
		}
	}

	/** Opens the location's place in a map app, or else dials its phone number. */
	static class UrlClickListener implements View.OnClickListener
	{
		private final ViewGCalendarEventActivity activity;
		private final URLSpan[] urls;

		UrlClickListener(ViewGCalendarEventActivity activity, URLSpan[] urls)
		{
			this.activity = activity;
			this.urls = urls;
		}

		@Override
		public void onClick(View v)
		{
			// A geo link is preferred over a tel link regardless of which appears first in the
			// location.
			Intent intent = buildGeoIntent(activity, urls);
			if (intent == null)
				intent = buildTelIntent(activity, urls);
			try
			{
				if (intent != null)
					activity.startActivity(intent);
			}
			catch (android.content.ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	/** Stores the picked colour as the event's colour key and shows it. */
	static class ColorSelectionListener implements com.android.colorpicker.ColorPickerSwatch.OnColorSelectedListener
	{
		private final ViewGCalendarEventActivity activity;

		ColorSelectionListener(ViewGCalendarEventActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onColorSelected(int color)
		{
			// colorMap turns the displayed colour into the provider's colour key; a colour without
			// a key is ignored and nothing is written.
			Integer key = activity.colorManager.colorMap.get(color);
			if (key == null)
				return;
			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.EVENT_COLOR_KEY, key);
			// The update uses the id from the launching intent, not the id of the loaded event.
			activity.getContentResolver().update(
					ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, activity.eventId), values, null, null);
			// The new colour is converted the same way as in onCreate, and MainActivity is then
			// told to reload with RESULT_OK.
			activity.eventColor = AppUtils.toDisplayColor(color);
			activity.ownerLayout.setBackgroundColor(activity.eventColor);
			MainActivity.reloadAfterChange(RESULT_OK, activity);
		}
	}
}
