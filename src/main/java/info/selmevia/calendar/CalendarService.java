/*
 * Runs a long-lived Android service that keeps the app's ongoing status notification, its
 * home-screen widgets, its pinned sticky-note notifications and its spoken reminders up to date.
 * onCreate loads settings, date formats and resources through initialize, then starts a thread
 * that reloads the calendars, draws the notifications and registers receivers for time, screen and
 * locale broadcasts. On Oreo or later it also schedules two periodic jobs and a delayed widget
 * redraw. The status notification is a seven-day row built by setupBackground from the shared
 * static events list, with lunar and festival labels cached in dayCache and colours chosen from
 * AppSettings indexes. Nearly all state is static, so other classes call the static helpers
 * directly and read instance to learn whether the service is alive. Clock ticks redraw only the
 * clocks; a new day, a set time or zone, or a new locale rebuilds formats and caches and redraws
 * everything through refreshAll.
 */
package info.selmevia.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.rili.kankan.R;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CalendarService extends Service {
	/**
	 * Date formats shared across the app; initDateFormats builds them, and they stay null until it
	 * has run once with a non-null context.
	 */
	public static SimpleDateFormat dateTimeFormat;
	public static SimpleDateFormat monthFormat;
	public static SimpleDateFormat timeFormat;
	public static SimpleDateFormat amPmFormat ;
	/**
	 * The single shared speech engine: initTts creates it, it becomes usable only once
	 * TtsInitListener sets ttsReady, and onDestroy shuts it down and clears it.
	 */
	public static TextToSpeech tts = null;
	
	public static String defaultTitle;
	
	/**
	 * First and last day of the week shown in the status notification, recomputed on every
	 * setupBackground run; the end is 23:59:59 of the seventh day.
	 */
	public static Calendar weekStartCalendar = null;
	public static Calendar weekEndCalendar = null;
	
	public static String lastText;
	
	public static SimpleDateFormat koreanDateFormat;
	public static SimpleDateFormat dottedDateFormat;
	private static SharedPreferences prefs;
	/**
	 * Kept in a static field because SharedPreferences holds registered listeners only weakly, and
	 * a listener referenced nowhere else could be collected and stop firing.
	 */
	private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	/**
	 * Fetched lazily by whichever notification method runs first, then reused by all of them.
	 */
	private static NotificationManager notificationManager;
	private static Notification notification;
	private static WidgetUpdater widgetUpdater;
	
	public static String[] extraStrings = null;
	public static SimpleDateFormat monthDayFormat;
	public static SimpleDateFormat yearMonthFormat;
	public static SimpleDateFormat fullDateFormat;
	public static SimpleDateFormat shortDateFormat ;
	public static SimpleDateFormat shortYearDateFormat;
	public static SimpleDateFormat dottedYearMonthFormat;
	public static DateFormat systemDateFormat ;
	public static DateFormat localeDateFormat;
	public static DateFormat dateFormatLong;
	public static SimpleDateFormat yearFormat;
	public static SimpleDateFormat monthYearFormat;
	public static SimpleDateFormat dayFormat;
	public static SimpleDateFormat weekdayShortFormat;
	public static SimpleDateFormat weekdayFormat;
	public static SimpleDateFormat weekdayLongFormat;
	public static SimpleDateFormat monthLongFormat;
	public static SimpleDateFormat monthLongYearFormat;
	public static SimpleDateFormat timeOfDayFormat;
	
	public static boolean initialized = false;
	/**
	 * Set in onCreate and cleared in onDestroy. Static helpers and receivers test it to learn
	 * whether the service is alive, and DelayedWidgetRefresh compares it with the service it was
	 * made for.
	 */
	public static CalendarService instance = null;
	public static boolean running = false;
	private static GoogleApiClient apiClient = null;
	private static LocationListener locationListener = null;
	
	public static String[] textCache = null;
	public static String dataFileName = "Calendar-data";
	/**
	 * An empty noEventText marks the locale texts as not loaded yet; loadResources fills them, and
	 * LocaleChangeReceiver empties noEventText again to force a reload.
	 */
	public static String noEventText = "";
	public static String noTitleText = "";
	public static int firstDayOfWeek = 0;
	public static boolean is24Hour = false;
	/**
	 * Null until loadResources reads the string array; LocaleChangeReceiver sets it back to null
	 * so the names are reloaded in the new language.
	 */
	public static String[] season24Names = null;
	static String cachedText = "";
	/**
	 * Day last seen by TimeChangeReceiver. A tick on a different day or year than this one
	 * triggers a full redraw instead of a clock-only redraw.
	 */
	static Calendar today = Calendar.getInstance();
	public static String cachedLabel = "";
	/**
	 * Event occurrences that findDayEvent matches against the seven days of the status row by
	 * their "MM/DD" key; the year is not part of that key.
	 */
	public static ArrayList<EventItem> events = new ArrayList<EventItem>();
	/**
	 * Lunar and festival labels keyed by a date string, with a "ja" prefix for the Japanese
	 * variant; it is emptied only when the locale changes.
	 */
	private static Hashtable<String, DayCacheEntry> dayCache = new Hashtable<String, DayCacheEntry>();
	
	/**
	 * Notification background colour chosen by setupBackground. getTextColor,
	 * getSecondaryTextColor and setTodayMarker read it, so setupBackground must set it before any
	 * of them runs.
	 */
	private static int backgroundColor = 0;
	/**
	 * Box colour arrays, loaded together the first time loadResources runs while boxColorBgs is
	 * still null.
	 */
	public static String[] boxColorBgs = null;
	public static String[] boxColorTexts = null;
	public static String[] selectedBoxColorBgs = null;
	
	public static boolean isEnabled = false;
	
	PowerManager powerManager;
	private boolean startedByUser = false;
	private boolean startedByWidget = false;
	private ScreenReceiver screenReceiver = null;
	private IntentFilter screenOnFilter = null;
	private IntentFilter screenOffFilter = null;
	private IntentFilter timeFilter = null;
	private IntentFilter localeFilter = null;
	/**
	 * Both receivers are kept in fields so that onDestroy unregisters the same objects onCreate
	 * registered.
	 */
	private BroadcastReceiver localeReceiver = new LocaleChangeReceiver(this);
	private final BroadcastReceiver timeReceiver = new TimeChangeReceiver(this);
	
	static void rebuildStatusNotification(boolean changed, Context context) {
		updateStatusNotification(context);
	}
	
	static void doneTtsSpeak(String utteranceId) {
		Log.d("calendar", "doneTTSSpeak: shutdown TTS engine");
	}
	
	// Reload the calendar list and refresh the widgets when the number of calendars changed
	static void reloadCalendarsIfChanged(Context context) {
		// The size is read before the forced reload so the two counts can be compared. Only a
		// change in the number of calendars redraws the widgets; a list that keeps the same count
		// is not checked further.
		int calendarCount = CalendarHelper.calendarList.size();
		CalendarHelper.loadCalendars(context, true);
		if (calendarCount != CalendarHelper.calendarList.size()) {
			refreshAllWidgets(context);
		}
	}
	
	/**
	 * Reloads AppSettings first so every widget draws with the current preferences, then redraws
	 * each widget family with the flag that family receives. Nothing happens when the context is
	 * null or WidgetSupport reports no placed widgets, and exceptions are printed rather than
	 * thrown.
	 */
	public static void refreshAllWidgets(Context context) {
		try {
			if (context == null || WidgetSupport.hasWidgets(context) == false) {
				return;
			}

			AppSettings prefs = AppSettings.getInstance(context);
			prefs.load();

			MonthWidget.updateWidgets(context, true);
			DaytimeWidget.updateWidgets(context, true);
			DayWidget.updateWidgets(context, false);
			ClockdayWidget.updateWidgets(context, true);
			LuckyWidget.updateWidgets(context, false);
			DigitalclockWidget.updateWidgets(context);
			WorldclockWidget.updateWidgets(context, true);
			WeekWidget.updateWidgets(context, true);
			Week2Widget.updateWidgets(context, true);
			GoodhourWidget.updateWidgets(context, false);
			MonthbarWidget.updateWidgets(context, false);
			PointWidget.updateWidgets(context, false);
			StickynoteWidget.updateWidgets(context, false);
			MinimonthWidget.updateWidgets(context, false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like refreshAllWidgets, except that every family that takes a flag receives true. There is
	 * no try block here, so an exception from any widget reaches the caller.
	 */
	public static void refreshAllWidgetsForced(Context context) {
		if (context == null || WidgetSupport.hasWidgets(context) == false) {
			return;
		}

		AppSettings prefs = AppSettings.getInstance(context);
		prefs.load();

		MonthWidget.updateWidgets(context, true);
		DaytimeWidget.updateWidgets(context, true);
		DayWidget.updateWidgets(context, true);
		ClockdayWidget.updateWidgets(context, true);
		LuckyWidget.updateWidgets(context, true);
		DigitalclockWidget.updateWidgets(context);
		WorldclockWidget.updateWidgets(context, true);
		WeekWidget.updateWidgets(context, true);
		Week2Widget.updateWidgets(context, true);
		GoodhourWidget.updateWidgets(context, true);
		MonthbarWidget.updateWidgets(context, true);
		MinimonthWidget.updateWidgets(context, true);
	}
	
	/**
	 * Redraws only the two clock families. TimeChangeReceiver calls this on every minute tick
	 * within the same day, so it touches nothing else.
	 */
	public static void refreshClockWidgets(Context context) {
		if (context == null) {
			return;
		}

		DigitalclockWidget.updateWidgets(context);
		WorldclockWidget.updateWidgets(context, true);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("calendar", "***** Calendar Service RESTARTED BY SYSTEM ******");

		// running and instance are set before initialize and the startup thread run, because
		// StartupThread and the scheduling code below read instance.
		running = true;
		instance = this;
		
		initialize(this);
		
		// The calendar reload and alarm setup run off the main thread. StartupThread returns at
		// once if instance is null again by the time it runs.
		Thread thread = new StartupThread();
		thread.start();

		// These draw right away with whatever data is already loaded; StartupThread redraws the
		// status notification again after it has reloaded the calendars.
		showStickyNotes(instance);
		updateNotifications(instance);
		updateStatusNotification(instance);
		
		isEnabled = AppUtils.checkEnabled(instance);
		
		// Register time change broadcast receiver
		timeFilter = new IntentFilter();
		// ACTION_TIME_TICK is delivered only to receivers registered at run time, which is why
		// these filters are registered here rather than in the manifest.
		timeFilter.addAction(Intent.ACTION_TIME_TICK);
		timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(timeReceiver, timeFilter);
		
		// Register screen on/off receiver
		screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		// One receiver is registered under two filters; the single unregisterReceiver call in
		// onDestroy removes both registrations.
		registerReceiver(screenReceiver, screenOnFilter);
		registerReceiver(screenReceiver, screenOffFilter);
		
		// Register locale change receiver
		localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		registerReceiver(localeReceiver, localeFilter);
		
		scheduleUpdate(instance);
		
		if (AppUtils.isOreoOrLater()) {
			ListenCalendarProviderChange4Oreo.scheduleProviderJob(this);
			
			Context appContext = CalendarService.instance;
			if (appContext != null) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Cancelling this id and then scheduling under the same id replaces any
						// job left from an earlier run, and setPersisted keeps the job across
						// reboots. The period is 20 × 60 × 1000 = 1,200,000 ms, or 20 minutes, and
						// a failed run backs off linearly from 60 seconds.
						int jobId = 19099;
						JobScheduler s = (JobScheduler)appContext.getSystemService(JOB_SCHEDULER_SERVICE);
						s.cancel(jobId);
						
						JobInfo.Builder joBuilder = new JobInfo.Builder(jobId, new ComponentName(appContext, UpdateWidgetJobService.class));
						joBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
						joBuilder.setBackoffCriteria(60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
						joBuilder.setPeriodic(20 * 60 * 1000);
						joBuilder.setRequiresCharging(false);
						joBuilder.setPersisted(true);
						s.schedule(joBuilder.build());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Context context_UpdateAllWeatherJobService = CalendarService.instance;
			if (context_UpdateAllWeatherJobService != null) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Same pattern under a second id for the weather job: the period is 8 × 60
						// × 60 × 1000 = 28,800,000 ms, or 8 hours, with a linear back-off starting
						// at 15 minutes.
						int jobId = 18088;
						JobScheduler s = (JobScheduler)context_UpdateAllWeatherJobService.getSystemService(JOB_SCHEDULER_SERVICE);
						s.cancel(jobId);
						
						JobInfo.Builder joBuilder = new JobInfo.Builder(jobId, new ComponentName(context_UpdateAllWeatherJobService, UpdateAllWeatherJobService.class));
						joBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
						joBuilder.setBackoffCriteria(15 * 60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
						joBuilder.setPeriodic(8 * 60 * 60 * 1000);
						joBuilder.setRequiresCharging(false);
						joBuilder.setPersisted(true);
						s.schedule(joBuilder.build());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			WakeupDozeReceiver.scheduleDozeWakeup(CalendarService.instance);
		
			// Schedule a delayed widget refresh after 30s
			CalendarService context_DelayedWidgetRefresh = CalendarService.instance;
			if (context_DelayedWidgetRefresh != null) {
				try {
					if (AppUtils.isOreoOrLater()) {
						// Posted to the main looper so the redraw runs on the UI thread 30,000 ms
						// after startup. DelayedWidgetRefresh skips the redraw if this service has
						// been destroyed or replaced in the meantime.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.postDelayed(new DelayedWidgetRefresh(this, context_DelayedWidgetRefresh), 30 * 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * onCreate calls this before anything is drawn. AppUtils and the notification channels are set
	 * up first, loadResources then loads AppSettings and the formats, and initTts runs last and
	 * checks the speech settings.
	 */
	public static void initialize(Context context) {
		if (context == null) {
			return;
		}

		AppUtils.init(context);
		AppUtils.initNotificationChannels(context);
		LunarDate.init(context);
		loadResources(context);
		initTts(context);
	}
	
	public static void cancelStickyNotes(Context context) {
		if (context == null) {
			return;
		}

		try {
			// Notes that belong to a StickynoteWidget no longer on the home screen are skipped.
			// Widget ids are stored as strings so they can be compared with each note's string id.
			ComponentName thisWidget = new ComponentName(context.getApplicationContext(), StickynoteWidget.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			Hashtable<String, Boolean> activeWidgetIds = new Hashtable<String, Boolean>();
			for (int i = 0; i != widgetIds.length; ++i) {
				activeWidgetIds.put(String.valueOf(widgetIds[i]), true);
			}
			
			StickynoteDbHelper dbHelper = new StickynoteDbHelper(instance);
			List<StickynoteItem> allItems = dbHelper.queryAll();
			for (int i = 0; i != allItems.size(); ++i) {
				StickynoteItem item = allItems.get(i);
				if (item == null) {
					continue;
				}
				if (!activeWidgetIds.containsKey(item.id)) {
					continue;
				}
				
				// Only notes whose notifyFlag starts with "1" have a pinned notification to
				// cancel. A non-numeric note id makes Integer.parseInt throw, which ends the loop;
				// the exception is printed.
				if (item.notifyFlag != null && item.notifyFlag.startsWith("1")) {
					int id = Integer.parseInt(item.id);
					cancelStickyNotification(id, instance);
				}
			}
			
			dbHelper.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showStickyNotes(Context context) {
		if (context == null) {
			return;
		}

		try {
			// Uses the same selection as cancelStickyNotes, limited to placed widgets and to notes
			// whose notifyFlag starts with "1", but posts each note's notification instead of
			// cancelling it.
			ComponentName thisWidget = new ComponentName(context.getApplicationContext(), StickynoteWidget.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			Hashtable<String, Boolean> activeWidgetIds = new Hashtable<String, Boolean>();
			for (int i = 0; i != widgetIds.length; ++i) {
				activeWidgetIds.put(String.valueOf(widgetIds[i]), true);
			}
			
			StickynoteDbHelper dbHelper = new StickynoteDbHelper(instance);
			List<StickynoteItem> allItems = dbHelper.queryAll();
			for (int i = 0; i != allItems.size(); ++i) {
				StickynoteItem item = allItems.get(i);
				if (item == null) {
					continue;
				}
				if (!activeWidgetIds.containsKey(item.id)) {
					continue;
				}

				if (item.notifyFlag != null && item.notifyFlag.startsWith("1")) {
					int id = Integer.parseInt(item.id);
					showStickyNotification(id, item, instance);
				}
			}
			
			dbHelper.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// A configuration change can change language or layout settings, so AppSettings is
		// reloaded here; nothing is redrawn at this point.
		AppSettings prefs = AppSettings.getInstance(instance);
		prefs.load();
	}
	
	/**
	 * Each block below loads once and is skipped while its marker is set: season24Names non-null,
	 * noEventText non-empty, or boxColorBgs non-null. LocaleChangeReceiver clears the first two
	 * markers to force a reload in the new language.
	 */
	public static void loadResources(Context context) {
		if (context == null) {
			return;
		}

		AppSettings prefs = AppSettings.getInstance(context);
		prefs.load();
		initDateFormats(context, false);
		DataLoader.load();
		
		if (season24Names == null) {
			if (context != null) {
				season24Names = context.getResources().getStringArray(R.array.season24Array);
				LunarDate.loadStrings(context);
			}
		}
		
		try {
			// With holidaySetting 1 and an empty table, this loads the current year, then the
			// previous year, then the next one, reassigning the table returned by each loadYear
			// call, and finally calls finish. In 2025, for example, that covers 2024 to 2026.
			if (AppSettings.holidaySetting == 1) {
				if (context != null) {
					if (HolidayLoader.holidays == null) {
						HolidayLoader.holidays = new Hashtable<>();
					}
			
					if (HolidayLoader.holidays.size() == 0) {
						int currentYear = Calendar.getInstance().get(Calendar.YEAR);
						HolidayLoader.holidays = HolidayLoader.loadYear(instance, HolidayLoader.holidays, currentYear);
						HolidayLoader.holidays = HolidayLoader.loadYear(instance, HolidayLoader.holidays, currentYear - 1);
						HolidayLoader.holidays = HolidayLoader.loadYear(instance, HolidayLoader.holidays, currentYear + 1);
						HolidayLoader.finish();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (context != null) {
			if (noEventText.equals("")) {
					noEventText = context.getString(R.string.no_event);
					String allDayText = context.getString(R.string.all_day);
					firstDayOfWeek = ColorUtils.getFirstDayOfWeek();
					noTitleText = context.getString(R.string.no_title);
			}
		}
		
		if (context != null) {
			
			if (boxColorBgs == null) {
				boxColorBgs = context.getResources().getStringArray(R.array.boxColorBgArray);
				boxColorTexts = context.getResources().getStringArray(R.array.boxColorTextArray);
				selectedBoxColorBgs = context.getResources().getStringArray(R.array.selectedBoxColorBgArray);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppUtils.init(this);

		try {
			if (intent == null) {
				startedByUser = false;
				startedByWidget = false;
			} else {
				startedByUser = intent.getBooleanExtra("startbyuser", false);
				startedByWidget = intent.getBooleanExtra("startbywidget", false);
			}
			
			// startbyuser takes precedence over startbywidget when both are true.
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
			// context.
			if (startedByUser) {
				Intent assistant = new Intent();
				assistant.setClass(this, MainActivity.class);
				assistant.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(assistant);
				Log.d("calendar", "### START BY USER Request...");
			} else if (startedByWidget) {
				Intent addEventIntent = ShortcutAddEventActivity.createIntent(this);
				addEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(addEventIntent);						
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d("calendar", "@@@ 2. CalendarService onStartCommand....");
		return START_STICKY;
	}
	
	/**
	 * Chinese uses its own update schedule from AppUtils; every other language uses the default
	 * one.
	 */
	public static void scheduleUpdate(Context context) {
		if (AppSettings.isChinese ) {
			AppUtils.scheduleUpdateForChinese(context);
		} else {
			AppUtils.scheduleUpdateDefault(context);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// instance is cleared first, so DelayedWidgetRefresh and onAppResumed treat the service as
		// gone from this point on. Each unregister has its own try block, so a failure on one
		// receiver does not prevent the others from being unregistered.
		running = false;
		instance = null;

		try {
			unregisterReceiver(timeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (screenReceiver != null) {
			    unregisterReceiver(screenReceiver);
			}
			screenReceiver = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (localeReceiver != null) {
			    unregisterReceiver(localeReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// the engine is bound to this service: a new one is built on the next initTts
		if (tts != null) {
			tts.shutdown();
			tts = null;
			ttsReady = false;
		}
	}

	/**
	 * Formats are built in two tiers. The first block is built only while fullDateFormat is null.
	 * The second is built only when systemDateFormat is null or forced is true, so a full rebuild
	 * needs fullDateFormat set to null and forced set to true, as the time and locale receivers
	 * do. shortDateFormat and shortYearDateFormat are rebuilt on every call.
	 */
	public static void initDateFormats(Context context, boolean forced) {
		if (context == null) {
			return;
		}

		if (fullDateFormat == null) {
			// Every format takes the default locale current when it is built and keeps that locale
			// until it is rebuilt.
			Locale currentLocale = Locale.getDefault();
			fullDateFormat = new SimpleDateFormat("yyyy年M月d日 EEE", currentLocale);
			yearMonthFormat = new SimpleDateFormat("yyyy年M月", currentLocale);
			SimpleDateFormat shortMonthFormat = new SimpleDateFormat("M月", currentLocale);
			monthDayFormat = new SimpleDateFormat("M月d日", currentLocale);
			weekdayShortFormat = new SimpleDateFormat("EEE", currentLocale);
		}

		shortDateFormat = new SimpleDateFormat("M月d日 EEE", Locale.getDefault());
		shortYearDateFormat = new SimpleDateFormat("yy年M月d日 EEE", Locale.getDefault());

		if (systemDateFormat == null || forced == true) {
			AppSettings prefs = AppSettings.getInstance(context);
			prefs.load();

			// Follows the system's 24-hour setting as it is when this runs; the time receiver
			// rebuilds the formats after a time change.
			is24Hour = android.text.format.DateFormat.is24HourFormat(context);
			Locale currentLocale = Locale.getDefault();
			dottedYearMonthFormat = new SimpleDateFormat("yyyy.MM", currentLocale);
			SimpleDateFormat koreanYearMonthFormat = new SimpleDateFormat("yyyy 년 M 월", currentLocale);
			koreanDateFormat = new SimpleDateFormat("yyyy 년 M 월 d 일", currentLocale);
			dottedDateFormat = new SimpleDateFormat("yyyy.M.dd", currentLocale);
			dateFormatLong = android.text.format.DateFormat.getLongDateFormat(context);
			SimpleDateFormat dayOnlyFormat = new SimpleDateFormat("M", currentLocale);

			// Chinese and Japanese get fixed 年/月/日 patterns. Other languages use the system short
			// date format and AppUtils' month-day format for the current locale.
			if (AppSettings.isChinese == true
					|| AppSettings.isJapanese == true) {
				systemDateFormat = new SimpleDateFormat("yyyy年M月d日", currentLocale);
				monthYearFormat = new SimpleDateFormat("MMM yyyy", currentLocale);
				weekdayShortFormat = new SimpleDateFormat("EEE", currentLocale);
				yearFormat = new SimpleDateFormat("yyyy年", currentLocale);
				dayFormat = new SimpleDateFormat("d日", currentLocale);
				weekdayLongFormat = new SimpleDateFormat("EEEE", currentLocale);
				monthLongFormat = new SimpleDateFormat("MMMM", currentLocale);
				monthLongYearFormat = new SimpleDateFormat("MMMM yyyy", currentLocale);

				// The 24-hour patterns use H (0 to 23), and the 12-hour ones use h with the a
				// marker. timeFormat has no marker either way: 15:05 in 12-hour mode formats as
				// "3:05", so amPmFormat must be shown next to it.
				if (is24Hour) {
					SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy年M月d日 H:mm", currentLocale);
					SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("M月d日 H:mm", currentLocale);
					timeOfDayFormat = new SimpleDateFormat("H:mm", currentLocale);
					dateTimeFormat = new SimpleDateFormat("H:mm (M月d日)", currentLocale);
					timeFormat = new SimpleDateFormat("H:mm", currentLocale);
				} else {
					SimpleDateFormat fullDateTimeFormat12 = new SimpleDateFormat("yyyy年M月d日 a h:mm", currentLocale);
					SimpleDateFormat shortDateTimeFormat12 = new SimpleDateFormat("M月d日 a h:mm", currentLocale);
					timeOfDayFormat = new SimpleDateFormat("a h:mm", currentLocale);
					dateTimeFormat = new SimpleDateFormat("a h:mm (M月d日)", currentLocale);
					timeFormat = new SimpleDateFormat("h:mm", currentLocale);
				}

				amPmFormat = new SimpleDateFormat("a", currentLocale);
				monthFormat = new SimpleDateFormat("MMM", currentLocale);
				localeDateFormat = new SimpleDateFormat("M月d日", currentLocale);
				weekdayFormat = new SimpleDateFormat("E", currentLocale);
			} else {
				systemDateFormat = android.text.format.DateFormat.getDateFormat(context);
				monthYearFormat = new SimpleDateFormat("MMM yyyy", currentLocale);
				weekdayShortFormat = new SimpleDateFormat("EEE", currentLocale);
				yearFormat = new SimpleDateFormat("yyyy", currentLocale);
				dayFormat = new SimpleDateFormat("d", currentLocale);
				weekdayLongFormat = new SimpleDateFormat("EEEE", currentLocale);
				monthLongFormat = new SimpleDateFormat("MMMM", currentLocale);
				monthLongYearFormat = new SimpleDateFormat("MMMM yyyy", currentLocale);

				if (is24Hour) {
					SimpleDateFormat systemFullDateTime = new SimpleDateFormat("MMM dd yyyy H:mm", currentLocale);
					SimpleDateFormat systemShortDateTime = new SimpleDateFormat("MMM dd H:mm", currentLocale);
					timeOfDayFormat = new SimpleDateFormat("H:mm", currentLocale);
					dateTimeFormat = new SimpleDateFormat("H:mm (MMM dd)", currentLocale);
					timeFormat = new SimpleDateFormat("H:mm", currentLocale);
				} else {
					SimpleDateFormat systemFullDateTime12 = new SimpleDateFormat("MMM dd yyyy h:mm a", currentLocale);
					SimpleDateFormat systemShortDateTime12 = new SimpleDateFormat("MMM dd h:mm a", currentLocale);
					timeOfDayFormat = new SimpleDateFormat("h:mm a", currentLocale);
					dateTimeFormat = new SimpleDateFormat("h:mm a (MMM dd)", currentLocale);
					timeFormat = new SimpleDateFormat("h:mm", currentLocale);
				}

				amPmFormat = new SimpleDateFormat("a", currentLocale);
				monthFormat = new SimpleDateFormat("MMM", currentLocale);
				localeDateFormat = AppUtils.getMonthDayFormat(currentLocale);
				weekdayFormat = new SimpleDateFormat("E", currentLocale);
			}
		}
	}
	
	/**
	 * The reminder rewrite runs on a new thread. Only a failure to start that thread is caught
	 * here; errors inside the thread are handled by EventSyncThread itself.
	 */
	public static void startEventSync(Context context, EventRecord data, ArrayList<SavedReminder> savedReminders, ArrayList<ReminderEntry> reminders, ContentValues options) {
		try {
			Thread thread = new EventSyncThread(data, context, savedReminders, reminders, options);
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void handleEventUpdate(ReminderEntry reminder, EventRecord parent, ContentValues extras, Context context) {
		try {
			// Reschedules every reminder alarm from the provider data.
			AppUtils.updateAlarms();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void refreshEvent(Context context, long eventId) {
		try {
			AppUtils.updateAlarms();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes one row of the provider's Reminders table by id and returns the number of rows
	 * removed, which is 0 when no row has that id.
	 */
	public static int deleteReminder(Context context, long reminderId) {
		ContentResolver cr = context.getContentResolver();
		Uri deleteUri = null;
		deleteUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId);

		int rows = cr.delete(deleteUri, null, null);
		return rows;
	}
	
	public static void insertReminder(Context context, long eventId, int minutes, int method) {
		// Insert reminder
		try {
			// Nothing happens without WRITE_CALENDAR. minutes is the lead time before the event,
			// and method is a CalendarContract.Reminders method constant.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

				ContentResolver cr = context.getContentResolver();
				ContentValues values = new ContentValues();
				values.put(CalendarContract.Reminders.MINUTES, minutes);
				values.put(CalendarContract.Reminders.EVENT_ID, eventId);
				values.put(CalendarContract.Reminders.METHOD, method);
				Uri uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, values);

				if (uri != null) {
					// The new row's id is the last path segment of the returned Uri, so a Uri
					// ending in 42 gives 42; the id is only logged.
					long reminderID = Long.parseLong(uri.getLastPathSegment());
					Log.d("calendar", "reminderID: " + reminderID);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void registerPrefsListener(Context context) {
		try {
			// Registers a new PrefsChangeListener on the default preferences; the static fields
			// keep both objects reachable while the registration lasts.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    prefsListener = new PrefsChangeListener(context);
		    prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void unregisterPrefsListener() {
		try {
			// prefs is null until registerPrefsListener has run, and in that case there is nothing
			// to unregister.
			if (prefs != null) {
				prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the text as the title of an otherwise empty EventRecord so that the same display rules
	 * used for events apply to it.
	 */
	public static String formatText(String text) {
		EventRecord item = new EventRecord();
		item.title = text;
		return item.getDisplayText();
	}
	
	/**
	 * Attach the utterance progress listener to the TTS engine
	 * (API 15+)
	 */
	public static void setupTtsListener() {
		// Nothing happens while tts is null; TtsInitListener calls this once the engine has
		// initialised.
		if (tts != null && Build.VERSION.SDK_INT >= 15) {
			tts.setOnUtteranceProgressListener(new TtsProgressListener());
		}
	}
	
	public static void initTts(Context context) {
		try {
			if (context != null) {
				// The engine is created only when both speech settings are on and none exists yet.
				// The constructor returns before initialisation has finished, so the engine must
				// not be used until onInit sets ttsReady.
				if (AppSettings.ttsEnabled && AppSettings.ttsReminderEnabled) {
					if (tts == null) {
						tts = new TextToSpeech(context, new TtsInitListener());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void updateNotifications(Context context) {
		// With the status notification on, the widget data is rebuilt through refreshWidgetData.
		// Otherwise only the calendars are refreshed, using the running instance rather than the
		// context passed in.
		if (AppSettings.showStatusNotification) {
			CalendarService.refreshWidgetData(context);
		} else {
			try {
				CalendarHelper.refreshCalendars(CalendarService.instance);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void refreshStatusNotification(Context context) {
		updateStatusNotification(context);
	}
	
	@SuppressLint("NewApi")
	static void updateStatusNotification(Context context) {
		if (context == null) {
			return;
		}

		if (notificationManager == null) {
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		// The same id is used to cancel and to notify, so each call replaces the single status
		// notification instead of adding another one.
		if (AppSettings.showStatusNotification == false) {
			notificationManager.cancel(10011);
		} else {
			Intent intent = new Intent(context, StartActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// FLAG_CANCEL_CURRENT discards the previous PendingIntent for this intent and creates
			// a new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			RemoteViews remoteViews = null;
			// Layouts below KITKAT_WATCH (API 20) differ from those for newer versions. The detail
			// layouts are chosen exactly when setupBackground will write lunar or Japanese
			// day-info texts into the txtH row.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
				if((AppSettings.showLunar == true &&
						AppSettings.isChinese == true)
						|| (AppSettings.isJapanese == true &&
						AppSettings.showJapaneseDayInfo == true)
						) {
				    remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_detail_num);
				} else {
					remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_num);
				}
			} else {
				if((AppSettings.showLunar == true &&
						AppSettings.isChinese == true)
						|| (AppSettings.isJapanese == true &&
						AppSettings.showJapaneseDayInfo == true)
						) {
				    remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_detail_20_num);
				} else {
					remoteViews = new RemoteViews(context.getPackageName(), R.layout.notify_weekview_20_num);
				}
			}
			// Must run before build: it fills the views and sets backgroundColor, which the colour
			// helpers read.
			setupBackground(remoteViews, context);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppUtils.getStatusChannelId());
			builder.setSmallIcon(R.drawable.ic_blank);
			builder.setTicker(context.getString(R.string.app_name));
			builder.setWhen(0);
			builder.setOngoing(true);
			builder.setOnlyAlertOnce(true); // redrawn often: a high priority must not pop up each time
			
			// Disable the launcher badge for this notification
			builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
			
			builder.setContentIntent(pendingIntent);
			builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			builder.setCustomContentView(remoteViews);
			
			// Style 1 renumbers the weekday so that Monday is 1 and Sunday is 7. Calendar gives
			// SUNDAY 1 and MONDAY 2, so Sunday becomes 7 and Monday becomes 2 − 1 = 1. Style 0 and
			// any unknown style use the day of the month, so the 7th looks up "day_7". If a lookup
			// throws, the ic_blank icon set above stays in place.
			int drawableId;
			String packageName = context.getPackageName();
			try {
				Calendar currentCal = Calendar.getInstance();
				int date = currentCal.get(Calendar.DATE);
				int iDayOfWeek = currentCal.get(Calendar.DAY_OF_WEEK);
				switch (AppSettings.notificationIconStyle) {
	            	case 0:
	            		drawableId = context.getResources().getIdentifier("day_" + date, "drawable", packageName);
	            		break;
	            	case 1:
						iDayOfWeek = (iDayOfWeek == Calendar.SUNDAY ? 7 : iDayOfWeek - 1);
	            		if (AppSettings.isChinese) {
    						drawableId = context.getResources().getIdentifier("cwday_" + iDayOfWeek, "drawable", packageName);
	            		} else if (AppSettings.isJapanese) {
    						drawableId = context.getResources().getIdentifier("jwday_" + iDayOfWeek, "drawable", packageName);
	            		} else {
    						drawableId = context.getResources().getIdentifier("wday_" + iDayOfWeek, "drawable", packageName);
	            		}
	            		break;
	            	default:
	            		drawableId = context.getResources().getIdentifier("day_" + date, "drawable", packageName);
	            		break;
	    		}
	            builder.setSmallIcon(drawableId);
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// This far-future time is the timestamp the notification keeps; it overwrites the
			// setWhen(0) set earlier.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, 102);
			builder.setWhen(c.getTimeInMillis());

			// Index 0 is the highest priority and 4 the lowest; any other index falls back to
			// PRIORITY_MAX.
			int priority = NotificationCompat.PRIORITY_DEFAULT;
			switch (AppSettings.notificationPriority) {
	            case 0:
	            	priority = NotificationCompat.PRIORITY_MAX;
	                break;
	            case 1:
	            	priority = NotificationCompat.PRIORITY_HIGH;
	                break;
	            case 2:
	            	priority = NotificationCompat.PRIORITY_DEFAULT;
	                break;
	            case 3:
	            	priority = NotificationCompat.PRIORITY_LOW;
	                break;
	            case 4:
	            	priority = NotificationCompat.PRIORITY_MIN;
	                break;
	            default:
	            	priority = NotificationCompat.PRIORITY_MAX;
	                break;
	    	}

			builder.setPriority(priority);
			
			notification = builder.build();
			
			// The extra field is attached to the built object, so this call has to come after
			// build and before notify.
			attachMiuiExtra(notification);
			notificationManager.notify(10011, notification);
		}
	}
	
	private static void cancelStickyNotification(int id, Context context) {
        // Each note's notification id is 10012 plus the note id, so note 5 gives 10017;
        // showStickyNotification uses the same formula.
        int notificationId = 10012 + id;

		if (notificationManager == null) {
			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

      	notificationManager.cancel(notificationId);                                
	}
	
	public static void showStickyNotification(int id, StickynoteItem item, Context context) {
        int notificationId = 10012 + id;
        if (context == null) {
        	return;
        }

        try {        
        	// A null item removes any notification already posted for this id instead of posting a
        	// new one.
        	if (item == null) {
        		cancelStickyNotification(id, context);
        		return;
        	}

    		if (notificationManager == null) {
    			notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		}
 
 			// The action combines the current time and the id, so each intent differs under
 			// Intent.filterEquals. Because of that, FLAG_UPDATE_CURRENT with the shared request
 			// code 0 does not make one note's PendingIntent overwrite another note's "id" extra.
 			Intent pinEditIntent = new Intent(context, StickynoteEditActivity.class);
 			pinEditIntent.putExtra("id", id);
 			pinEditIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
 			pinEditIntent.setAction(Long.toString(System.currentTimeMillis()) + "-" + id);
 			PendingIntent openIntent = PendingIntent.getActivity(context, 0, pinEditIntent, PendingIntent.FLAG_UPDATE_CURRENT);

 			// Same scheme for the close button: request code 1 is shared, and the unique action
 			// keeps each note's close broadcast separate.
 			Intent closeIntent = new Intent(context, CloseStickynoteReceiver.class);
 			closeIntent.putExtra("id", id);
 			closeIntent.setAction(Long.toString(System.currentTimeMillis()) + "-" + id);
 			PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 1, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

 			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.sticky_notification);
 			remoteViews.setOnClickPendingIntent(R.id.ivClose, closePendingIntent);
 			remoteViews.setOnClickPendingIntent(R.id.noteBgHolder, openIntent);
        
        	// A null content leaves the layout's text unchanged, and text that is blank after
        	// trimming shows the placeholder string instead.
        	if (item.content != null) {
				if (item.content.trim().equals("")) {
					remoteViews.setTextViewText(R.id.tvText, context.getString(R.string.no_content_notification));
				} else {
					remoteViews.setTextViewText(R.id.tvText, item.content.trim());
				}
        	}
    
        	try {
            	// A missing text colour, or one Color.parseColor rejects, falls back to black.
            	if (item.textColor != null) {
            		remoteViews.setTextColor(R.id.tvText, Color.parseColor(item.textColor));
            	} else {
            		remoteViews.setTextColor(R.id.tvText, Color.BLACK);
            	}

            	
        	} catch (Exception ex) {
        		ex.printStackTrace();
        		remoteViews.setTextColor(R.id.tvText, Color.BLACK);
        	}
        	
        	// Fallback background used when item.bgColor cannot be parsed.
        	String defaultColor = "#fff9c4";
        	int parsedColor = Color.parseColor(defaultColor);
        	try {
            	remoteViews.setInt(R.id.noteBgHolder, "setBackgroundColor", Color.parseColor(item.bgColor));
        	} catch (Exception ex1) {
            	remoteViews.setInt(R.id.noteBgHolder, "setBackgroundColor", Color.parseColor(defaultColor));
            	ex1.printStackTrace();
        	}

        	// setTextViewTextSize with sp units is used from JELLY_BEAN on. Older versions call
        	// TextView.setTextSize(float) through RemoteViews reflection, which also treats the
        	// value as sp.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                remoteViews.setTextViewTextSize(R.id.tvText, TypedValue.COMPLEX_UNIT_SP, item.textSize);

        	} else {
        		try {
            		remoteViews.setFloat(R.id.tvText, "setTextSize", item.textSize);
        		} catch (Exception ex3) {
        			ex3.printStackTrace();
        		}
        	}
        	
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppUtils.getStickyChannelId());
			builder.setSmallIcon(R.drawable.ic_pin_stat);
			builder.setTicker(context.getString(R.string.action_pin));
			builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			Calendar c = Calendar.getInstance();
			c.add(Calendar.YEAR, 100);
			builder.setWhen(c.getTimeInMillis());
			
			// An ongoing notification is not cleared by swiping; the ivClose button's broadcast to
			// CloseStickynoteReceiver is the way to dismiss it.
			builder.setOngoing(true);
			
			builder.setContentIntent(openIntent);
			builder.setCustomContentView(remoteViews);
			// The same view is used for the collapsed and the expanded state, so the note looks
			// the same either way.
			builder.setCustomBigContentView(remoteViews);
			
			Notification notification = builder.build();
			
            attachMiuiExtra(notification);
	      	notificationManager.notify(notificationId, notification);                    
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	/**
	 * When AppUtils.isMiui() is true, this creates an android.app.MiuiNotification by reflection,
	 * sets its customizedIcon field to true and stores the object in the notification's
	 * extraNotification field. If any class or field is missing, every Exception and Error is
	 * swallowed and the notification is posted as built.
	 */
	private static void attachMiuiExtra(Notification notification) {
		try {
			if (notification != null && AppUtils.isMiui()) {
			    Object miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
   				Field miuiFlags = miuiNotification.getClass().getDeclaredField("customizedIcon");
   				miuiFlags.setAccessible(true);
   				miuiFlags.set(miuiNotification, true);
   				Field field = notification.getClass().getField("extraNotification");
   				field.setAccessible(true);
   				field.set(notification, miuiNotification);
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
	
	/**
	 * Fills the status notification's seven columns. Column n uses txtDWn for the weekday name,
	 * festival or event title, txtWn for the day number, txtHn for the lunar or day-info text,
	 * txtDWnNum for the event count and barn for the today bar. Colours are applied in stages, and
	 * each later call overrides the earlier ones, so reordering the stages changes the result.
	 */
	private static void setupBackground(RemoteViews v, Context context) {
		String[] bgColors = context.getResources().getStringArray(R.array.notificationBgColorArray);
		// Stored in the static field because getTextColor and the other helpers called below read
		// it.
		backgroundColor = Color.parseColor(bgColors[AppSettings.notificationBgColorIndex]);
		
		try {
			v.setInt(R.id.notifyLayout, "setBackgroundColor", backgroundColor);
		} catch (Exception e) {
			v.setInt(R.id.notifyLayout, "setBackgroundColor", android.R.color.white);

			e.printStackTrace();
		}
		
		// Normalised to midnight so each column's Calendar describes a whole day.
		Calendar currentCal = Calendar.getInstance();
		currentCal.set(Calendar.HOUR_OF_DAY, 0);
		currentCal.clear(Calendar.MINUTE);
		currentCal.clear(Calendar.SECOND);
		currentCal.clear(Calendar.MILLISECOND);
		int today = currentCal.get(Calendar.DATE);
		int currentMonth = currentCal.get(Calendar.MONTH);
		int firstWeekday = MiniMonthView.getWeekStartDay();
		
		// Setting DAY_OF_WEEK moves the date within the Calendar's own locale week, which can
		// start on a different day than firstWeekday. For example, in a Sunday-start locale with
		// firstWeekday MONDAY and today Sunday the 14th, this gives Monday the 15th, so the week
		// 15–21 misses today.
		currentCal.set(Calendar.DAY_OF_WEEK, firstWeekday);
		
		int date1 = currentCal.get(Calendar.DATE);
		int month1 = currentCal.get(Calendar.MONTH);
		int year1 = currentCal.get(Calendar.YEAR);
		int weekDay1 = currentCal.get(Calendar.DAY_OF_WEEK);
		weekStartCalendar = (Calendar)currentCal.clone();

		currentCal.add(Calendar.DATE, 1);
		int date2 = currentCal.get(Calendar.DATE);
		int month2 = currentCal.get(Calendar.MONTH);
		int year2 = currentCal.get(Calendar.YEAR);
		int weekDay2 = currentCal.get(Calendar.DAY_OF_WEEK);

		currentCal.add(Calendar.DATE, 1);	
		int date3 = currentCal.get(Calendar.DATE);
		int month3 = currentCal.get(Calendar.MONTH);
		int year3 = currentCal.get(Calendar.YEAR);
		int weekDay3 = currentCal.get(Calendar.DAY_OF_WEEK);

		currentCal.add(Calendar.DATE, 1);
		int date4 = currentCal.get(Calendar.DATE);
		int month4 = currentCal.get(Calendar.MONTH);
		int year4 = currentCal.get(Calendar.YEAR);
		int weekDay4 = currentCal.get(Calendar.DAY_OF_WEEK);

		currentCal.add(Calendar.DATE, 1);
		int date5 = currentCal.get(Calendar.DATE);
		int month5 = currentCal.get(Calendar.MONTH);
		int year5 = currentCal.get(Calendar.YEAR);
		int weekDay5 = currentCal.get(Calendar.DAY_OF_WEEK);

		currentCal.add(Calendar.DATE, 1);	
		int date6 = currentCal.get(Calendar.DATE);
		int month6 = currentCal.get(Calendar.MONTH);
		int year6 = currentCal.get(Calendar.YEAR);
		int weekDay6 = currentCal.get(Calendar.DAY_OF_WEEK);

		currentCal.add(Calendar.DATE, 1);
		int date7 = currentCal.get(Calendar.DATE);
		int month7 = currentCal.get(Calendar.MONTH);
		int year7 = currentCal.get(Calendar.YEAR);
		int weekDay7 = currentCal.get(Calendar.DAY_OF_WEEK);
		
		// The seventh day at 23:59:59, with milliseconds still cleared from above, marks the
		// inclusive end of the week.
		currentCal.set(Calendar.HOUR_OF_DAY, 23);
		currentCal.set(Calendar.MINUTE, 59);
		currentCal.set(Calendar.SECOND, 59);
		weekEndCalendar = (Calendar)currentCal.clone();
		
		// Comparing day-of-month numbers is enough here, because seven consecutive days never
		// repeat one. In the example above the week 15–21 has no 14, so the week is rebuilt seven
		// days earlier as 8–14.
		boolean weekContainsToday = (date1 == today || date2 == today || date3 == today || date4 == today || date5 == today ||
									date6 == today || date7 == today);
		
		if (!weekContainsToday) {
			currentCal = Calendar.getInstance();
			currentCal.set(Calendar.HOUR_OF_DAY, 0);
			currentCal.clear(Calendar.MINUTE);
			currentCal.clear(Calendar.SECOND);
			currentCal.clear(Calendar.MILLISECOND);
			currentCal.set(Calendar.DAY_OF_WEEK, firstWeekday);
			currentCal.add(Calendar.DATE, -7);
			
			weekStartCalendar = (Calendar)currentCal.clone();

			date1 = currentCal.get(Calendar.DATE);
			month1 = currentCal.get(Calendar.MONTH);
			year1 = currentCal.get(Calendar.YEAR);
			weekDay1 = currentCal.get(Calendar.DAY_OF_WEEK);
			
			currentCal.add(Calendar.DATE, 1);
			date2 = currentCal.get(Calendar.DATE);
			month2 = currentCal.get(Calendar.MONTH);
			year2 = currentCal.get(Calendar.YEAR);
			weekDay2 = currentCal.get(Calendar.DAY_OF_WEEK);

			currentCal.add(Calendar.DATE, 1);	
			date3 = currentCal.get(Calendar.DATE);
			month3 = currentCal.get(Calendar.MONTH);
			year3 = currentCal.get(Calendar.YEAR);
			weekDay3 = currentCal.get(Calendar.DAY_OF_WEEK);

			currentCal.add(Calendar.DATE, 1);
			date4 = currentCal.get(Calendar.DATE);
			month4 = currentCal.get(Calendar.MONTH);
			year4 = currentCal.get(Calendar.YEAR);
			weekDay4 = currentCal.get(Calendar.DAY_OF_WEEK);

			currentCal.add(Calendar.DATE, 1);
			date5 = currentCal.get(Calendar.DATE);
			month5 = currentCal.get(Calendar.MONTH);
			year5 = currentCal.get(Calendar.YEAR);
			weekDay5 = currentCal.get(Calendar.DAY_OF_WEEK);

			currentCal.add(Calendar.DATE, 1);	
			date6 = currentCal.get(Calendar.DATE);
			month6 = currentCal.get(Calendar.MONTH);
			year6 = currentCal.get(Calendar.YEAR);
			weekDay6 = currentCal.get(Calendar.DAY_OF_WEEK);

			currentCal.add(Calendar.DATE, 1);
			date7 = currentCal.get(Calendar.DATE);
			month7 = currentCal.get(Calendar.MONTH);
			year7 = currentCal.get(Calendar.YEAR);
			weekDay7 = currentCal.get(Calendar.DAY_OF_WEEK);
			
			currentCal.set(Calendar.HOUR_OF_DAY, 23);
			currentCal.set(Calendar.MINUTE, 59);
			currentCal.set(Calendar.SECOND, 59);
			weekEndCalendar = (Calendar)currentCal.clone();
		}

		boolean hasEvent1 = false;
		boolean hasEvent2 = false;
		boolean hasEvent3 = false;
		boolean hasEvent4 = false;
		boolean hasEvent5 = false;
		boolean hasEvent6 = false;
		boolean hasEvent7 = false;

		// The first argument is the column index from 0 to 6; findDayEvent treats index 0
		// differently when choosing among several events.
		DaySummary notify1 = findDayEvent(0, date1, month1, events);
		DaySummary notify2 = findDayEvent(1, date2, month2, events);
		DaySummary notify3 = findDayEvent(2, date3, month3, events);
		DaySummary notify4 = findDayEvent(3, date4, month4, events);
		DaySummary notify5 = findDayEvent(4, date5, month5, events);
		DaySummary notify6 = findDayEvent(5, date6, month6, events);
		DaySummary notify7 = findDayEvent(6, date7, month7, events);
		
		// A day counts as having an event exactly when its summary text is non-empty.
		if (!notify1.text.equals("")) {
			hasEvent1 = true;
		}
		if (!notify2.text.equals("")) {
			hasEvent2 = true;
		}
		if (!notify3.text.equals("")) {
			hasEvent3 = true;
		}
		if (!notify4.text.equals("")) {
			hasEvent4 = true;
		}
		if (!notify5.text.equals("")) {
			hasEvent5 = true;
		}
		if (!notify6.text.equals("")) {
			hasEvent6 = true;
		}
		if (!notify7.text.equals("")) {
			hasEvent7 = true;
		}
		
		// Base colour: light gray on a dark background, dark gray on a light one.
		int textColor = getTextColor();

		v.setTextColor(R.id.txtW1, textColor);
		v.setTextColor(R.id.txtW2, textColor);
		v.setTextColor(R.id.txtW3, textColor);
		v.setTextColor(R.id.txtW4, textColor);
		v.setTextColor(R.id.txtW5, textColor);
		v.setTextColor(R.id.txtW6, textColor);
		v.setTextColor(R.id.txtW7, textColor);

		// Only Sunday and Monday starts write weekday names here; any other firstWeekday leaves
		// the layout's txtDW texts as they are.
		if (firstWeekday == Calendar.SUNDAY) {
			if (AppSettings.isChinese) {
				v.setTextViewText(R.id.txtDW1, context.getString(R.string.sun));
				v.setTextViewText(R.id.txtDW2, context.getString(R.string.mon));
				v.setTextViewText(R.id.txtDW3, context.getString(R.string.tue));
				v.setTextViewText(R.id.txtDW4, context.getString(R.string.wed));
				v.setTextViewText(R.id.txtDW5, context.getString(R.string.thu));
				v.setTextViewText(R.id.txtDW6, context.getString(R.string.fri));
				v.setTextViewText(R.id.txtDW7, context.getString(R.string.sat));
			} else if (AppSettings.isJapanese) {
				v.setTextViewText(R.id.txtDW1, context.getString(R.string.sun));
				v.setTextViewText(R.id.txtDW2, context.getString(R.string.mon));
				v.setTextViewText(R.id.txtDW3, context.getString(R.string.tue));
				v.setTextViewText(R.id.txtDW4, context.getString(R.string.wed));
				v.setTextViewText(R.id.txtDW5, context.getString(R.string.thu));
				v.setTextViewText(R.id.txtDW6, context.getString(R.string.fri));
				v.setTextViewText(R.id.txtDW7, context.getString(R.string.sat));
			} else if (AppSettings.isEnglish) {
				v.setTextViewText(R.id.txtDW1, "SUN");
				v.setTextViewText(R.id.txtDW2, "MON");
				v.setTextViewText(R.id.txtDW3, "TUE");
				v.setTextViewText(R.id.txtDW4, "WED");
				v.setTextViewText(R.id.txtDW5, "THU");
				v.setTextViewText(R.id.txtDW6, "FRI");
				v.setTextViewText(R.id.txtDW7, "SAT");
			} else {
				// Other languages format a Calendar set to each weekday with
				// AppUtils.getWeekdayFormat, so the labels follow the locale.
				SimpleDateFormat dateFormat = AppUtils.getWeekdayFormat();

				Calendar tempCal = Calendar.getInstance();
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				String sun = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				String mon = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
				String tue = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
				String wed = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
				String thu = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
				String fri = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
				String sat = dateFormat.format(tempCal.getTime());
				
				v.setTextViewText(R.id.txtDW1, sun);
				v.setTextViewText(R.id.txtDW2, mon);
				v.setTextViewText(R.id.txtDW3, tue);
				v.setTextViewText(R.id.txtDW4, wed);
				v.setTextViewText(R.id.txtDW5, thu);
				v.setTextViewText(R.id.txtDW6, fri);
				v.setTextViewText(R.id.txtDW7, sat);
			}
			
			v.setTextColor(R.id.txtDW1, getPrimaryColor());
			v.setTextColor(R.id.txtW1, getPrimaryColor());
			
		} else if (firstWeekday == Calendar.MONDAY) {
			if (AppSettings.isChinese) {
				v.setTextViewText(R.id.txtDW1, context.getString(R.string.mon));
				v.setTextViewText(R.id.txtDW2, context.getString(R.string.tue));
				v.setTextViewText(R.id.txtDW3, context.getString(R.string.wed));
				v.setTextViewText(R.id.txtDW4, context.getString(R.string.thu));
				v.setTextViewText(R.id.txtDW5, context.getString(R.string.fri));
				v.setTextViewText(R.id.txtDW6, context.getString(R.string.sat));
				v.setTextViewText(R.id.txtDW7, context.getString(R.string.sun));
			} else if (AppSettings.isJapanese) {
				v.setTextViewText(R.id.txtDW1, context.getString(R.string.mon));
				v.setTextViewText(R.id.txtDW2, context.getString(R.string.tue));
				v.setTextViewText(R.id.txtDW3, context.getString(R.string.wed));
				v.setTextViewText(R.id.txtDW4, context.getString(R.string.thu));
				v.setTextViewText(R.id.txtDW5, context.getString(R.string.fri));
				v.setTextViewText(R.id.txtDW6, context.getString(R.string.sat));
				v.setTextViewText(R.id.txtDW7, context.getString(R.string.sun));
			} else if (AppSettings.isEnglish) {
				v.setTextViewText(R.id.txtDW1, "MON");
				v.setTextViewText(R.id.txtDW2, "TUE");
				v.setTextViewText(R.id.txtDW3, "WED");
				v.setTextViewText(R.id.txtDW4, "THU");
				v.setTextViewText(R.id.txtDW5, "FRI");
				v.setTextViewText(R.id.txtDW6, "SAT");
				v.setTextViewText(R.id.txtDW7, "SUN");
			} else {
				SimpleDateFormat dateFormat = AppUtils.getWeekdayFormat();

				Calendar tempCal = Calendar.getInstance();
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				String sun = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				String mon = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
				String tue = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
				String wed = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
				String thu = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
				String fri = dateFormat.format(tempCal.getTime());
				tempCal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
				String sat = dateFormat.format(tempCal.getTime());
				
				v.setTextViewText(R.id.txtDW1, mon);
				v.setTextViewText(R.id.txtDW2, tue);
				v.setTextViewText(R.id.txtDW3, wed);
				v.setTextViewText(R.id.txtDW4, thu);
				v.setTextViewText(R.id.txtDW5, fri);
				v.setTextViewText(R.id.txtDW6, sat);
				v.setTextViewText(R.id.txtDW7, sun);				
			}
			
			v.setTextColor(R.id.txtDW7, getPrimaryColor());
			v.setTextColor(R.id.txtW7, getPrimaryColor());
		}

		boolean lunarFestival1 = false;
		boolean lunarFestival2 = false;
		boolean lunarFestival3 = false;
		boolean lunarFestival4 = false;
		boolean lunarFestival5 = false;
		boolean lunarFestival6 = false;
		boolean lunarFestival7 = false;

		
		// The txtH row shows lunar days for Chinese or Japanese day info, matching the detail
		// layout that updateStatusNotification chose.
		if(AppSettings.isChinese && AppSettings.showLunar) {
			setLunarDayText(year1, month1, date1, v, R.id.txtH1);
			setLunarDayText(year2, month2, date2, v, R.id.txtH2);
			setLunarDayText(year3, month3, date3, v, R.id.txtH3);
			setLunarDayText(year4, month4, date4, v, R.id.txtH4);
			setLunarDayText(year5, month5, date5, v, R.id.txtH5);
			setLunarDayText(year6, month6, date6, v, R.id.txtH6);
			setLunarDayText(year7, month7, date7, v, R.id.txtH7);
		} else if (AppSettings.isJapanese && AppSettings.showJapaneseDayInfo) {
			setLunarText(year1, month1, date1, v, R.id.txtH1);
			setLunarText(year2, month2, date2, v, R.id.txtH2);
			setLunarText(year3, month3, date3, v, R.id.txtH3);
			setLunarText(year4, month4, date4, v, R.id.txtH4);
			setLunarText(year5, month5, date5, v, R.id.txtH5);
			setLunarText(year6, month6, date6, v, R.id.txtH6);
			setLunarText(year7, month7, date7, v, R.id.txtH7);
		}
		
		// With festivalMode above 0 and festival data loaded, a festival name overwrites the lunar
		// row when that row is shown and the weekday label otherwise. The flags returned feed the
		// colouring below.
		if (AppSettings.festivalMode > 0) {
			if (LunarDate.festivalData != null) {
				if (AppSettings.isChinese && AppSettings.showLunar) {
					lunarFestival1 = setFestivalText(year1, month1, date1, v, R.id.txtH1);
					lunarFestival2 = setFestivalText(year2, month2, date2, v, R.id.txtH2);
					lunarFestival3 = setFestivalText(year3, month3, date3, v, R.id.txtH3);
					lunarFestival4 = setFestivalText(year4, month4, date4, v, R.id.txtH4);
					lunarFestival5 = setFestivalText(year5, month5, date5, v, R.id.txtH5);
					lunarFestival6 = setFestivalText(year6, month6, date6, v, R.id.txtH6);
					lunarFestival7 = setFestivalText(year7, month7, date7, v, R.id.txtH7);
				} else {
					lunarFestival1 = setFestivalText(year1, month1, date1, v, R.id.txtDW1);
					lunarFestival2 = setFestivalText(year2, month2, date2, v, R.id.txtDW2);
					lunarFestival3 = setFestivalText(year3, month3, date3, v, R.id.txtDW3);
					lunarFestival4 = setFestivalText(year4, month4, date4, v, R.id.txtDW4);
					lunarFestival5 = setFestivalText(year5, month5, date5, v, R.id.txtDW5);
					lunarFestival6 = setFestivalText(year6, month6, date6, v, R.id.txtDW6);
					lunarFestival7 = setFestivalText(year7, month7, date7, v, R.id.txtDW7);
				}
			}
		}

		// Resets every weekday label to the base colour, undoing the primary colour set above;
		// setEventCell and the later stages colour them again.
		v.setTextColor(R.id.txtDW1, getTextColor());
		v.setTextColor(R.id.txtDW2, getTextColor());
		v.setTextColor(R.id.txtDW3, getTextColor());
		v.setTextColor(R.id.txtDW4, getTextColor());
		v.setTextColor(R.id.txtDW5, getTextColor());
		v.setTextColor(R.id.txtDW6, getTextColor());
		v.setTextColor(R.id.txtDW7, getTextColor());
		
		setEventCell(v, R.id.txtDW1, R.id.txtW1, R.id.txtDW1Num, hasEvent1, notify1.text, weekDay1, notify1.color, notify1.count);
		setEventCell(v, R.id.txtDW2, R.id.txtW2, R.id.txtDW2Num, hasEvent2, notify2.text, weekDay2, notify2.color, notify2.count);
		setEventCell(v, R.id.txtDW3, R.id.txtW3, R.id.txtDW3Num, hasEvent3, notify3.text, weekDay3, notify3.color, notify3.count);
		setEventCell(v, R.id.txtDW4, R.id.txtW4, R.id.txtDW4Num, hasEvent4, notify4.text, weekDay4, notify4.color, notify4.count);
		setEventCell(v, R.id.txtDW5, R.id.txtW5, R.id.txtDW5Num, hasEvent5, notify5.text, weekDay5, notify5.color, notify5.count);
		setEventCell(v, R.id.txtDW6, R.id.txtW6, R.id.txtDW6Num, hasEvent6, notify6.text, weekDay6, notify6.color, notify6.count);
		setEventCell(v, R.id.txtDW7, R.id.txtW7, R.id.txtDW7Num, hasEvent7, notify7.text, weekDay7, notify7.color, notify7.count);

		applyDimColor(v, R.id.txtW1, currentMonth, month1, hasEvent1);
		applyDimColor(v, R.id.txtW2, currentMonth, month2, hasEvent2);
		applyDimColor(v, R.id.txtW3, currentMonth, month3, hasEvent3);
		applyDimColor(v, R.id.txtW4, currentMonth, month4, hasEvent4);
		applyDimColor(v, R.id.txtW5, currentMonth, month5, hasEvent5);
		applyDimColor(v, R.id.txtW6, currentMonth, month6, hasEvent6);
		applyDimColor(v, R.id.txtW7, currentMonth, month7, hasEvent7);
		
		String packageName = context.getPackageName();
		// Bar styles 0 to 3 map to todaybar1 through todaybar4, and any other value uses
		// todaybar1.
		int barResourceId = 0;
		switch (AppSettings.todayBarStyle) {
        	case 0:
        		barResourceId = context.getResources().getIdentifier("todaybar1", "drawable", packageName);
        		break;
        	case 1:
        		barResourceId = context.getResources().getIdentifier("todaybar2", "drawable", packageName);
        		break;
        	case 2:
        		barResourceId = context.getResources().getIdentifier("todaybar3", "drawable", packageName);
        		break;
        	case 3:
        		barResourceId = context.getResources().getIdentifier("todaybar4", "drawable", packageName);
        		break;
        	default:
        		barResourceId = context.getResources().getIdentifier("todaybar1", "drawable", packageName);
        		break;
		}

		// Writes the day numbers into the txtW labels and marks today's column.
		setTodayMarker(v, R.id.txtW1, R.id.bar1, today, date1, hasEvent1, barResourceId);
		setTodayMarker(v, R.id.txtW2, R.id.bar2, today, date2, hasEvent2, barResourceId);
		setTodayMarker(v, R.id.txtW3, R.id.bar3, today, date3, hasEvent3, barResourceId);
		setTodayMarker(v, R.id.txtW4, R.id.bar4, today, date4, hasEvent4, barResourceId);
		setTodayMarker(v, R.id.txtW5, R.id.bar5, today, date5, hasEvent5, barResourceId);
		setTodayMarker(v, R.id.txtW6, R.id.bar6, today, date6, hasEvent6, barResourceId);
		setTodayMarker(v, R.id.txtW7, R.id.bar7, today, date7, hasEvent7, barResourceId);

		// Column one is Sunday in this layout and always takes the primary colour. Its number is
		// dimmed when the day falls in the next month: month1 0 with currentMonth 11 gives (0 + 12
		// − 11) % 12 = 1. Otherwise Saturday, the seventh column, takes the weekend colour if it
		// has no event.
		if (firstWeekday == Calendar.SUNDAY) {
			v.setTextColor(R.id.txtDW1, getPrimaryColor());
			v.setTextColor(R.id.txtW1, getPrimaryColor());
			
			if ((month1 + 12 - currentMonth) % 12 == 1) { // 다음달 (also January after December)
				v.setTextColor(R.id.txtW1, getDimmedAccentColor());
			} else {
				if (!hasEvent7) {
					v.setTextColor(R.id.txtDW7, getWeekendColor());
					v.setTextColor(R.id.txtW7, getWeekendColor());
				}
			}
		} else if (firstWeekday == Calendar.MONDAY) {
			// With a Monday start, Sunday is the seventh column, and Saturday, the sixth, takes
			// the weekend colour under the same conditions.
			v.setTextColor(R.id.txtDW7, getPrimaryColor());
			v.setTextColor(R.id.txtW7, getPrimaryColor());
			
			if ((month7 + 12 - currentMonth) % 12 == 1) { //  다음달
				v.setTextColor(R.id.txtW7, Color.LTGRAY);
			} else {
				if (!hasEvent6) {
					v.setTextColor(R.id.txtDW6, getWeekendColor());
					v.setTextColor(R.id.txtW6, getWeekendColor());
				}
			}
		}
		
		boolean weekendFestival1 = false;
		boolean weekendFestival2 = false;
		boolean weekendFestival3 = false;
		boolean weekendFestival4 = false;
		boolean weekendFestival5 = false;
		boolean weekendFestival6 = false;
		boolean weekendFestival7 = false;
		
		// isSpecialDay is checked only for days that received a festival label; every other day
		// keeps false.
		if (lunarFestival1) {
			weekendFestival1 = AppUtils.isSpecialDay(date1, month1, year1);
		}
		if (lunarFestival2) {
			weekendFestival2 = AppUtils.isSpecialDay(date2, month2, year2);
		}
		if (lunarFestival3) {
			weekendFestival3 = AppUtils.isSpecialDay(date3, month3, year3);
		}
		if (lunarFestival4) {
			weekendFestival4 = AppUtils.isSpecialDay(date4, month4, year4);
		}
		if (lunarFestival5) {
			weekendFestival5 = AppUtils.isSpecialDay(date5, month5, year5);
		}
		if (lunarFestival6) {
			weekendFestival6 = AppUtils.isSpecialDay(date6, month6, year6);
		}
		if (lunarFestival7) {
			weekendFestival7 = AppUtils.isSpecialDay(date7, month7, year7);
		}

		// Final colouring stage, which overrides all earlier colours for festival days and
		// Sundays.
		applyDayStyle(v, R.id.txtH1, R.id.txtDW1, R.id.txtW1, currentMonth, month1, lunarFestival1, weekendFestival1, weekDay1);
		applyDayStyle(v, R.id.txtH2, R.id.txtDW2, R.id.txtW2, currentMonth, month2, lunarFestival2, weekendFestival2, weekDay2);
		applyDayStyle(v, R.id.txtH3, R.id.txtDW3, R.id.txtW3, currentMonth, month3, lunarFestival3, weekendFestival3, weekDay3);
		applyDayStyle(v, R.id.txtH4, R.id.txtDW4, R.id.txtW4, currentMonth, month4, lunarFestival4, weekendFestival4, weekDay4);
		applyDayStyle(v, R.id.txtH5, R.id.txtDW5, R.id.txtW5, currentMonth, month5, lunarFestival5, weekendFestival5, weekDay5);
		applyDayStyle(v, R.id.txtH6, R.id.txtDW6, R.id.txtW6, currentMonth, month6, lunarFestival6, weekendFestival6, weekDay6);
		applyDayStyle(v, R.id.txtH7, R.id.txtDW7, R.id.txtW7, currentMonth, month7, lunarFestival7, weekendFestival7, weekDay7);
	}
	
	/**
	 * Last colouring step for one column. A festival day that AppUtils.isSpecialDay marks turns
	 * all three labels gray. Otherwise a festival or a Sunday turns them to the primary colour,
	 * with the day number dimmed when the day is in the next month. All other days keep the
	 * colours set by earlier steps.
	 */
	private static void applyDayStyle(RemoteViews views, int lunarTextId, int dayTextId, int weekdayTextId,
			int currentMonth, int dayMonth, boolean hasFestival, boolean isFestivalRed, int dayOfWeek) {
		if (isFestivalRed) {
			views.setTextColor(lunarTextId, Color.GRAY);
			views.setTextColor(dayTextId, Color.GRAY);
			views.setTextColor(weekdayTextId, Color.GRAY);
		} else if (hasFestival || dayOfWeek == Calendar.SUNDAY) {
			views.setTextColor(lunarTextId, getPrimaryColor());
			views.setTextColor(dayTextId, getPrimaryColor());
			views.setTextColor(weekdayTextId, getPrimaryColor());

			if((dayMonth + 12 - currentMonth) % 12 == 1) {
				views.setTextColor(weekdayTextId, getDimmedAccentColor());
			}
		}
	}
	
	private static DaySummary findDayEvent(int dayIndex, int day, int month, ArrayList<EventItem> allEvents) {
		// The key uses a 1-based month, so month 0 and day 5 give "01/05"; every event with that
		// key is collected.
		String dateKey = pad(month + 1) + "/" + pad(day);
		DaySummary notifyItem = new DaySummary();
		
		ArrayList<EventItem> filtered = new ArrayList<EventItem>();
		for (int i = 0; i != allEvents.size(); ++i) {
			EventItem event = allEvents.get(i);
			if (event.dateKey.equals(dateKey)) {
				filtered.add(event);
			}
		}
		
		// Takes the first event that is not excluded. On columns after the first, when the day has
		// several events, a cross-day event without isSkipped is passed over, but the last event
		// is never passed over, so a non-empty list always yields an event. count includes the
		// passed-over events; with no match the summary keeps DaySummary's defaults and a count of
		// 0.
		for (int i = 0; i != filtered.size(); ++i) {
			// Cross-day events are skipped except on the first day or as the last entry
			EventItem event = filtered.get(i);
			boolean excluded = false;
			
			if (filtered.size() == 1) {
				excluded = false;
			} else if (dayIndex == 0) {
				excluded = false;
			} else if (event.isCrossDay && !event.isSkipped) {
				excluded = true;
			} else {
				excluded = false;
			}
			
			if (i == filtered.size() - 1) {
				excluded = false;
			}
			
			if (excluded) {
				continue;
			} else {
				int color = event.color;
				
				// 0 and -999 mean the event has no colour of its own, so the calendar's colour is
				// used. If calendarList is null, -999 is kept, and setEventCell then uses the bar
				// colour.
				if(color == 0 || color == -999) {
					try {
						if (CalendarHelper.calendarList != null) {
							color = CalendarHelper.getCalendar(event.calendarId).color;
						}
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
				
				notifyItem.color = color;
				notifyItem.text = event.title;
				if(event.isRed) {
					notifyItem.color = Color.RED;
				}
				// isGray is checked after isRed, so gray wins when both are set.
				if(event.isGray) {
					notifyItem.color = Color.GRAY;
				}
				
				break;
			}
		}
		
		notifyItem.count = filtered.size();
		return notifyItem;
	}

	/**
	 * Two-digit padding for the date keys: 7 gives "07" and 12 gives "12".
	 */
	private static String pad(int no) {
		return ((no < 10) ? "0" + no : "" + no);
	}
	
	/**
	 * The primary colour at half alpha, used for days in the next month.
	 */
	private static int getDimmedAccentColor() {
		int primaryColor = getPrimaryColor();
		return ColorUtils.adjustAlpha(primaryColor, 0.5);
	}

	private static int getTextColor() {
		boolean isDark = ColorUtils.isDarkColor(backgroundColor);
		return (isDark) ? Color.LTGRAY : Color.DKGRAY;
	}

	/**
	 * Light gray on a dark background, plain gray on a light one.
	 */
	private static int getSecondaryTextColor() {
		boolean isDark = ColorUtils.isDarkColor(backgroundColor);
		return (isDark) ? Color.LTGRAY : Color.GRAY;
	}
	
	/**
	 * The color comes from holidayColorIndex (WeekcalColorActivity). Values outside 0–6 get their own default.
	 */
	private static int getBarColor() {
		int barColor = Color.RED;
        switch (AppSettings.holidayColorIndex) {
        	case 0:
        		barColor = Color.RED;
        		break;
        	case 1:
        		barColor = Color.argb(255, 255, 136, 0);
        		break;
        	case 2:
        		barColor = Color.argb(255, 211, 211, 41);
        		break;
        	case 3:
        		barColor = Color.argb(255, 82, 167, 82);
        		break;
        	case 4:
        		barColor = Color.argb(255, 2, 148, 199);
        		break;
        	case 5:
        		barColor = Color.argb(255, 128, 0, 255);
        		break;
        	case 6:
				barColor = Color.BLACK;
				break;
    		default:
            	barColor = Color.argb(255, 255, 85, 0); 
            	break;
        }
        return barColor;
	}
	
	/**
	 * Index 0 and any unlisted index keep the initial red.
	 */
	private static int getPrimaryColor() {
		int primaryColor = Color.RED;

        switch (AppSettings.primaryColorIndex) {
        	case 1:
        		primaryColor = Color.argb(255, 255, 136, 0);
        		break;           
        	case 2:
        		primaryColor = Color.argb(255, 211, 211, 41);
        		break;
        	case 3:
        		primaryColor = Color.argb(255, 82, 167, 82);
        		break;
        	case 4:
        		primaryColor = Color.argb(255, 2, 148, 199);
        		break;
        	case 5:
        		primaryColor = Color.argb(255, 128, 0, 255);
        		break;
        	case 6:
        		primaryColor = Color.BLACK;
        		break;
        	default:
        		break;
		}
		
		return primaryColor;
	}

	private static int getWeekendColor() {
		int weekendColor = Color.RED;
        switch (AppSettings.weekendColorIndex) {
        	case 0:
        		weekendColor = Color.RED;
        		break;
        	case 1:
        		weekendColor = Color.argb(255, 255, 136, 0);
        		break;
        	case 2:
        		weekendColor = Color.argb(255, 211, 211, 41);
        		break;
        	case 3:
        		weekendColor = Color.argb(255, 82, 167, 82);
        		break;
        	case 4:
        		weekendColor = Color.argb(255, 2, 148, 199);
        		break;
        	case 5:
        		weekendColor = Color.argb(255, 128, 0, 255);
        		break;
        	case 6:
        		weekendColor = Color.BLACK;
        		break;
        	default:
        		weekendColor = Color.argb(255, 82, 167, 82); // GREEN
        		break;
		}
        return weekendColor;
	}

	/**
	 * Overwrites the label with the festival name from AppUtils and reports whether there was one;
	 * when there is none, the label is left untouched.
	 */
	private static boolean setFestivalText(int year, int month, int day, RemoteViews views, int labelResId){
		HolidayInfo festivalInfo = AppUtils.getFestivalInfo(day, month, year);
		
		boolean hasFestival = false;
		if (festivalInfo != null) {
			views.setTextViewText(labelResId, festivalInfo.name);
			views.setTextColor(labelResId, getPrimaryColor());
			hasFestival = true;
		}
		
		return hasFestival;
	}

	/**
	 * Japanese day-info variant: shows the cached lunar day text, or the festival in a fixed
	 * festival colour, in which case it returns true.
	 */
	private static boolean setLunarText(int year, int month, int day, RemoteViews views, int labelResId) {
		String lunarSolar = "";
		String festival = "";
		// The key uses a 1-based month: year 2024, month index 2, day 5 gives "ja2024/3/5". Entries
		// are never removed, so the cache grows by one entry per distinct date shown.
		String cacheKey = "ja" + year + "/" + (month + 1) + "/" + day;
		LunarDate lunarCalendar = null;
		
		DayCacheEntry cache = null;
		
		// setLunarDayText uses the same dayCache without the "ja" prefix, so neither method reuses
		// an entry filled with the other's lunar day text.
		if (dayCache != null && dayCache.containsKey(cacheKey)) {
			cache = dayCache.get(cacheKey);
		} else {			
			// Calendar.getInstance keeps the current time of day; only the year, month and day are
			// replaced before LunarDate reads the date.
			Calendar solarCalendar = Calendar.getInstance();
			solarCalendar.set(Calendar.YEAR, year);
			solarCalendar.set(Calendar.MONTH, month);
			solarCalendar.set(Calendar.DAY_OF_MONTH, day);
			lunarCalendar = new LunarDate(solarCalendar);
			
			lunarSolar = lunarCalendar.getLunarDayText();
			festival = lunarCalendar.getFestival(year, month, day);
			
			cache = new DayCacheEntry();
			cache.lunarDay = lunarSolar;
			cache.festival = festival;
			cache.festType = lunarCalendar.getFestivalType();
			
			// getSimpleLabel is called only after reset(), so altLabel is read from the reset
			// LunarDate; keep this order when editing.
			lunarCalendar.reset();
			cache.altLabel = lunarCalendar.getSimpleLabel();	
			
			dayCache.put(cacheKey, cache);
		}
			
		boolean hasFestival = false;
			
		if (cache.festival.equals("")) {
			views.setTextViewText(labelResId, cache.lunarDay);
			views.setTextColor(labelResId, getSecondaryTextColor());
		} else {
			views.setTextViewText(labelResId, cache.festival);
			views.setTextColor(labelResId, Color.parseColor("#4c9900"));
			hasFestival = true;
		}
			
		return hasFestival;
	}
	
	/**
	 * Chinese variant: keys have no prefix, so 2024, month index 2, day 5 gives "2024/3/5". With
	 * no festival, a festType of 1 shows altLabel instead of lunarDay unless the language is
	 * Japanese.
	 */
	private static boolean setLunarDayText(int year, int month, int day, RemoteViews views, int labelResId) {
		String lunarSolar = "";
		String festival = "";
		String cacheKey = year + "/" + (month + 1) + "/" + day;
		LunarDate lunarCalendar = null;
		DayCacheEntry cache = null;
		
		if (dayCache != null && dayCache.containsKey(cacheKey)) {
			cache = dayCache.get(cacheKey);
		} else {			
			Calendar solarCalendar = Calendar.getInstance();
			solarCalendar.set(Calendar.YEAR, year);
			solarCalendar.set(Calendar.MONTH, month);
			solarCalendar.set(Calendar.DAY_OF_MONTH, day);
			lunarCalendar = new LunarDate(solarCalendar);
			
			lunarSolar = lunarCalendar.getLunarDayLabel();
			festival = lunarCalendar.getFestival(year, month, day);
			
			cache = new DayCacheEntry();
			cache.lunarDay = lunarSolar;
			cache.festival = festival;
			cache.festType = lunarCalendar.getFestivalType();
			
			lunarCalendar.reset();
			cache.altLabel = lunarCalendar.getSimpleLabel();	
			
			dayCache.put(cacheKey, cache);
		}
		
		boolean hasFestival = false;
		
		if (cache.festival.equals("")) {
			if (cache.festType == 1 && AppSettings.isJapanese == false) {
				views.setTextViewText(labelResId, cache.altLabel);
			} else {
				views.setTextViewText(labelResId, cache.lunarDay);				
			}
			views.setTextColor(labelResId, getSecondaryTextColor());
		} else {
			views.setTextViewText(labelResId, cache.festival);
			views.setTextColor(labelResId, Color.parseColor("#4c9900"));
			hasFestival = true;
		}
		
		return hasFestival;
	}

	/**
	 * -999 means no colour was resolved, so the bar colour is used; any other value goes through
	 * ColorUtils.parseBoxColor. The count badge appears only for two or more events, so 3 shows
	 * "3" and a single event hides it.
	 */
	private static void setEventCell(RemoteViews views, int dayLabelId, int weekdayLabelId, int eventCountId,
			boolean hasEvent, String eventTitle, int dayOfWeek, int eventColorRaw, int eventCount) {
		if (hasEvent) {
			if(eventColorRaw == -999) {
				views.setTextColor(dayLabelId, getBarColor());
			} else {
				int eventColor = ColorUtils.parseBoxColor(eventColorRaw);
				views.setTextColor(dayLabelId, eventColor);
			}
			
			views.setTextColor(weekdayLabelId, getBarColor());
			views.setTextViewText(dayLabelId, eventTitle);
			
			if(eventCount > 1) {
	            views.setTextViewText(eventCountId, String.valueOf(eventCount));
	            views.setViewVisibility(eventCountId, View.VISIBLE);
			} else {
	            views.setViewVisibility(eventCountId, View.GONE);
			}

		} else {
			if (dayOfWeek != Calendar.SUNDAY) { // Sundays keep the primary color
				views.setTextColor(dayLabelId, Color.GRAY);
				views.setTextColor(weekdayLabelId, ColorUtils.adjustAlpha(Color.GRAY, 0.8));
			} else {
				views.setTextColor(dayLabelId, getPrimaryColor());
				views.setTextColor(weekdayLabelId, getPrimaryColor());
			}
			
            views.setViewVisibility(eventCountId, View.GONE);
		}
	}
	
	/**
	 * Days from another month that have no event get their number in half-alpha gray; days with an
	 * event keep the colour setEventCell gave them.
	 */
	private static void applyDimColor(RemoteViews views, int weekdayTextId, int currentMonth, int dayMonth, boolean hasEvent) {
		if (currentMonth != dayMonth) {
			if (!hasEvent) {
				int adjusted = ColorUtils.adjustAlpha(Color.GRAY, 0.5);
				views.setTextColor(weekdayTextId, adjusted);
			}
		}
	}

	/**
	 * Every column first gets the plain bar and its day number. Only the column whose number
	 * equals today gets barResourceId and a colour that contrasts with the background, replaced by
	 * the bar colour when that day has an event.
	 */
	private static void setTodayMarker(RemoteViews views, int dayLabelId, int barImageId, int today,
			int dayNumber, boolean hasEvent, int barResourceId) {
		views.setImageViewResource(barImageId, R.drawable.notodaybar);
		views.setTextViewText(dayLabelId, String.valueOf(dayNumber));
		
		if (dayNumber == today) {
			views.setImageViewResource(barImageId, barResourceId);
            if (ColorUtils.isDarkColor(backgroundColor)) {
                views.setTextColor(dayLabelId, Color.LTGRAY);
            } else {
                views.setTextColor(dayLabelId, Color.BLACK);
            }
            
            if (hasEvent) {
                views.setTextColor(dayLabelId, getBarColor());
            }
		}
	}
	
	/**
	 * A single WidgetUpdater is created on first use, kept in the static field and reused by later
	 * calls.
	 */
	public static void refreshWidgetData(Context parent) {
		if (widgetUpdater == null) {
			widgetUpdater = new WidgetUpdater();
		} 
		
		widgetUpdater.start(parent);
		WidgetUpdater.stop();
	}
	
	public static void refreshPointWidget(Context parent) {		
		CalendarService service = CalendarService.instance;
		// Redraws only PointWidget, with its flag set to true.
		PointWidget.updateWidgets(parent, true);
	}
	
	public static void resetWidgetFlags() {
        // Raise the refresh flag for every pending counter, then clear the counters
        if (AppWidgetSupport.REFRESH_FLAG != 0) {
        	AppWidgetSupport.FLAG_REFRESH_ACTION_REFRESH_NOW = true;
        }
        
        if (WidgetRefreshTracker.REFRESH_FLAG != 0) {
        	WidgetRefreshTracker.FLAG_REFRESH_ACTION_REFRESH = true;
        }
        
        if (ViewRefreshTracker.REFRESH_FLAG != 0) {
        	ViewRefreshTracker.FLAG_REFRESH_ACTION_REFRESH = true;
        }
        
        if (PendingRefreshTracker.REFRESH_FLAG != 0) {
        	PendingRefreshTracker.FLAG_REFRESH_ACTION_REFRESH = true;
        }

        // The counters are zeroed only after all four checks, so each raised flag reflects the
        // counter value at the time of the call.
        ViewRefreshTracker.REFRESH_FLAG = 0;
        AppWidgetSupport.REFRESH_FLAG = 0;
        WidgetRefreshTracker.REFRESH_FLAG = 0;
        PendingRefreshTracker.REFRESH_FLAG = 0;
	}
	
	public static void cancelStickyNote(int noteId, Context context) {
		if (context == null) {
			return;
		}
		
		// Null context is checked here because cancelStickyNotification fetches the manager from
		// the context.
		cancelStickyNotification(noteId, context);
	}
	
	public static void onWidgetIdle(Context context) {
	}
	
	public static void startCalendarService(Context context) {
		if (context == null) {
			return;
		}

		// startService runs onCreate only when the service is not already running; otherwise only
		// onStartCommand runs.
		Intent serviceIntent = new Intent();
		serviceIntent.setClass(context, CalendarService.class);
		context.startService(serviceIntent);
	}

	public static void startServiceIntent(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}

		context.startService(intent);
	}

	/**
	 * ttsReady becomes true only in TtsInitListener after a successful init and returns to false
	 * in onDestroy. pendingSpeech holds a single text, so a second reminder arriving before init
	 * replaces the first.
	 */
	static boolean ttsReady = false;
	static String pendingSpeech = null;

	/** Speaks a reminder title when speech is on; a title given before the engine is ready waits for onInit. */
	public static void speakReminder(Context context, String text) {
		if (!AppSettings.ttsEnabled || !AppSettings.ttsReminderEnabled) {
			return;
		}
		// Uses the application context, so an engine created from a short-lived activity does not
		// hold on to that activity.
		initTts(context.getApplicationContext());
		if (tts != null && ttsReady) {
			// The text also serves as the utterance id, which TtsProgressListener logs.
			tts.speak(text, TextToSpeech.QUEUE_ADD, null, text);
		} else {
			pendingSpeech = text;
		}
	}

	/** Reloads the events and redraws the status notification and the widgets. */
	static void refreshAll(Context context) {
		// Events are reloaded first so that the notification and the widgets drawn after them use
		// the new data.
		updateNotifications(context);
		updateStatusNotification(context);
		refreshAllWidgets(context);
	}

	/** Stops and starts the service, so it rebuilds its notifications from the cleared caches. */
	public static void restartNotificationService(Context context) {
		// Stopping runs onDestroy, which clears instance, and startCalendarService then runs a
		// fresh onCreate.
		context.stopService(new Intent(context, CalendarService.class));
		startCalendarService(context);
	}

	/** The app came to the front: starts the service if it is not running, else redraws the notification. */
	public static void onAppResumed(MainActivity activity) {
		if (instance == null) {
			startCalendarService(activity);
		} else {
			updateStatusNotification(activity);
		}
	}

	/** One event occurrence on one day of the status notification's rows, keyed "MM/DD". */
	public static class EventItem {
		/**
		 * The "MM/DD" key has a 1-based month and no year. A color of 0 or -999 makes findDayEvent
		 * use the calendar's colour instead.
		 */
		public String dateKey = "";
		public String title = "";
		public long calendarId;
		public int color;
		/** The occurrence spans several days; isSkipped marks the item of its first day. */
		public boolean isCrossDay, isSkipped;
		/** From a holiday calendar / already ended. */
		public boolean isRed, isGray;
	}

	/** Sets the reminder alarms (on the main thread), reloads the calendars and redraws with their colours. */
	static class StartupThread extends Thread {
		@Override
		public void run() {
			// instance is read once at the start; null means the service was destroyed before this
			// thread ran.
			Context context = instance;
			if (context == null) {
				return;
			}
			info.selmevia.calendar.alerts.AlertReceiver.simulateProviderChange(context);
			reloadCalendarsIfChanged(context);
			updateStatusNotification(context);
		}
	}

	/** Minute ticks redraw the clocks; a new day, a set time or a new time zone redraws everything. */
	static class TimeChangeReceiver extends BroadcastReceiver {
		private final CalendarService service;

		TimeChangeReceiver(CalendarService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Calendar now = Calendar.getInstance();
			// A tick on the same day and year as today only redraws the clocks. Anything else
			// makes now the new today. A set time or a new zone, meaning any action other than a
			// tick, also rebuilds both format tiers, which is why fullDateFormat is nulled, and
			// reschedules the alarms. A tick that crosses midnight skips that rebuild and goes
			// straight to refreshAll.
			boolean tick = Intent.ACTION_TIME_TICK.equals(intent.getAction());
			if (tick && now.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
					&& now.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
				refreshClockWidgets(context);
				return;
			}
			today = now;
			if (!tick) {
				// formats keep the time zone and 24-hour setting they were made with; all-day
				// reminders move with the zone
				fullDateFormat = null;
				initDateFormats(service, true);
				AppUtils.updateAlarms();
			}
			refreshAll(service);
		}
	}

	/** Ticks stop while the screen is off: on screen on the clocks (or, on a new day, everything) are redrawn. */
	static class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && instance != null) {
				// Ticks are not delivered while the screen is off, so a synthetic tick sent to
				// timeReceiver either redraws the clocks or, after midnight has passed, redraws
				// everything.
				instance.timeReceiver.onReceive(context, new Intent(Intent.ACTION_TIME_TICK));
			}
		}
	}

	/** Rebuilds the texts and formats loaded once per language, then redraws everything. */
	static class LocaleChangeReceiver extends BroadcastReceiver {
		private final CalendarService service;

		LocaleChangeReceiver(CalendarService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The markers and caches are cleared before reloading, because loadResources,
			// initDateFormats and the lunar methods skip any work whose result is still cached.
			season24Names = null;
			noEventText = "";
			fullDateFormat = null;
			dayCache.clear();
			initDateFormats(service, true);
			loadResources(service);
			LunarDate.loadYear(Calendar.getInstance().get(Calendar.YEAR)); // the festival tables dropped with the old names
			refreshAll(service);
		}
	}

	/** Redraws the widgets once the startup work has had time to finish, unless the service has gone. */
	static class DelayedWidgetRefresh implements Runnable {
		private final CalendarService service;
		private final Context context;

		DelayedWidgetRefresh(CalendarService service, Context context) {
			this.service = service;
			this.context = context;
		}

		@Override
		public void run() {
			// Compares with the service that posted this runnable, so a redraw posted by an
			// earlier, destroyed instance is skipped.
			if (instance == service) {
				refreshAllWidgets(context);
			}
		}
	}

	/** Replaces the stored reminders of an event (savedReminders rows) by the edited ones, then reschedules the alarms. */
	static class EventSyncThread extends Thread {
		private final EventRecord event;
		private final Context context;
		private final ArrayList<SavedReminder> savedReminders;
		private final ArrayList<ReminderEntry> reminders;

		EventSyncThread(EventRecord event, Context context, ArrayList<SavedReminder> savedReminders,
				ArrayList<ReminderEntry> reminders, ContentValues values) {
			this.event = event;
			this.context = context;
			this.savedReminders = savedReminders;
			this.reminders = reminders;
		}

		@Override
		public void run() {
			// All previously saved reminders are deleted first, then every entry not marked
			// deleted is inserted, with method 1 mapped to email and anything else to alert. The
			// alarms are rescheduled last so that they see the new rows.
			for (SavedReminder saved : savedReminders) {
				deleteReminder(context, saved.id);
			}
			for (ReminderEntry r : reminders) {
				if (!r.deleted) {
					insertReminder(context, event.eventId, r.minutes, r.method == 1
							? CalendarContract.Reminders.METHOD_EMAIL : CalendarContract.Reminders.METHOD_ALERT);
				}
			}
			AppUtils.updateAlarms();
		}
	}

	static class TtsInitListener implements TextToSpeech.OnInitListener {
		@Override
		public void onInit(int status) {
			// A failed init, or an engine already cleared by onDestroy, leaves ttsReady false, so
			// speakReminder keeps queueing into pendingSpeech.
			if (status != TextToSpeech.SUCCESS || tts == null) {
				// a failed engine is dropped so the next reminder creates a new one
				tts = null;
				return;
			}
			// The language is the default locale at init time; the engine keeps it until it is
			// rebuilt.
			tts.setLanguage(Locale.getDefault());
			setupTtsListener();
			ttsReady = true;
			if (pendingSpeech != null) {
				tts.speak(pendingSpeech, TextToSpeech.QUEUE_ADD, null, pendingSpeech);
				pendingSpeech = null;
			}
		}
	}

	static class TtsProgressListener extends UtteranceProgressListener {
		@Override
		public void onStart(String utteranceId) {
			Log.d("calendar", "TTS speaking: " + utteranceId);
		}

		/**
		 * Completion and errors both end in doneTtsSpeak, which logs the event.
		 */
		@Override
		public void onDone(String utteranceId) {
			doneTtsSpeak(utteranceId);
		}

		@Override
		public void onError(String utteranceId) {
			doneTtsSpeak(utteranceId);
		}
	}

	/** While registered (from the settings screen on), a changed setting reloads and redraws the notification. */
	static class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final Context context;

		PrefsChangeListener(Context context) {
			this.context = context;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Settings are reloaded first so that both redraws below read the new values.
			AppSettings.getInstance(context).load();
			updateNotifications(context); // the events, when the notification was off before
			updateStatusNotification(context);
		}
	}
}
