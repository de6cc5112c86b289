/*
 * Runs the main screen: one calendar fragment whose view type (positions 0 to 3) is chosen in the
 * action bar list, the options menu, and the results of permission requests and child screens.
 * onCreate loads settings and data, binds the billing service and registers for the app's own
 * refresh broadcast; onResume listens for clock ticks and loads calendars off the main thread.
 * Most refreshes go through reloadAfterChange, which clears caches, sends that broadcast after 10
 * ms and reloads calendars a second later. Retry flags, spinner slots, executors and the last
 * location are static, shared with the nested listeners and tasks.
 */
package info.selmevia.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.SearchRecentSuggestions;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.common.eventbus.EventBus;
import com.rili.kankan.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity {
    /**
     * Reassigned to this in onCreate; most methods still test it for null before building dialogs,
     * intents or settings calls.
     */
    public Context context = this;
    /**
     * Each activity has its own bus: contentObserver is registered in onCreate and unregistered in
     * onDestroy, so posted RenderFinishedEvents reach hideProgress only in between.
     */
    public EventBus eventBus = new EventBus();
    /**
     * Listens only for the package's REQUEST_MONTH_VIEW_CHANGE action; registered in onCreate and
     * unregistered in onDestroy, where the null check covers an onCreate that stopped before
     * creating it.
     */
    private TimeTickReceiver timeTickReceiver;
    /**
     * Created on first use by updateTodayIcon; onPrepareOptionsMenu replaces it with a new
     * drawable each time it runs.
     */
    private TodayIconDrawable todayIconDrawable;
    /**
     * Instance used by refreshAppNameWidget for the app-name title; recreated there if it is null.
     */
    private CalendarHelper calendarHelper = new CalendarHelper();
    SearchView searchView;
    MenuItem searchMenuItem;
    private MainContentObserver contentObserver = new MainContentObserver(this);
    String emptyQuery = "";
    /**
     * Set when onCreate consumes the pending first-launch setting and cleared by the first
     * onResume after it has called CalendarHelper.onFirstLaunch, so that call happens once per
     * first launch.
     */
    private boolean firstLaunch = false;
    /**
     * Requested with code 9 from every calendar entry point; onRequestPermissionsResult passes the
     * answer to CalendarPermissionCallback. Without them the new-event shortcut is disabled.
     */
    public static final String[] calendarPermissions = new String[]{
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR};
    /**
     * Requested under codes 11 and 16; both results go to handleLocationPermissionResult, each
     * with its own callback.
     */
    public static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] audioStoragePermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] storagePermissionsCopy = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Checked by showImportExport and requested with code 15, whose grant calls showImportExport
     * again.
     */
    private static String[] importExportPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public static boolean resyncFlag = false;
    /**
     * Set when location permission is refused; each onResume then tries refreshLocationIfMissing,
     * which clears it after starting a reload once permission exists and a saved coordinate is
     * empty.
     */
    public static boolean locationRetryFlag = false;
    /**
     * Set when calendar permission is refused; cleared by refreshAfterPermission once the
     * permission is present and a full reload has been started.
     */
    public static boolean permissionRetryFlag = false;
    public static ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    /**
     * Set after the billing connection has synced purchases; onResume consumes it with one full
     * reload when no purchase data or signature is stored.
     */
    public static boolean billingReadyFlag = false;
    /**
     * Created in onCreate; updateSpinnerItems calls notifyDataSetChanged on it, so that method
     * must run after onCreate.
     */
    private static DateSpinnerAdapter navigationAdapter;
    public static String dataFolderName = "calendar-data";
    /**
     * Replaced in onCreate: 2033 in Chinese calendar mode, 2100 otherwise.
     */
    public static int maxYear = 2033;

    /**
     * Once a source has been asked, requestLocation skips it: coarse covers the network provider,
     * fine the fused client. Result code 10101 clears both and LocationFailureHandler clears the
     * fine one, so the next call asks again.
     */
    private static boolean locationRequestedCoarse = false;
    private static boolean locationRequestedFine = false;
    /**
     * One thread, so DelayedRefreshTask passes queued by several reloads run one at a time in
     * scheduling order.
     */
    private static final ScheduledExecutorService delayedExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * A separate single thread for BroadcastRefreshTask, so a calendar reload running on
     * delayedExecutor never holds back the 10 ms broadcast.
     */
    private static final ScheduledExecutorService immediateExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Recomputed by loadPlatformFlags in onCreate and on every clearEventCaches call with a
     * non-null context.
     */
    public static boolean lunarHolidayFlag = false;
    public static boolean platformFlag = false;

    PowerManager powerManager;

    /**
     * Set to the current time just before the Go to date dialog is shown.
     */
    static Calendar gotoDate;

    /**
     * The list handed to navigationAdapter; navigation position n shows slot n of
     * dateSpinnerSlots.
     */
    public static List<DateSpinnerItem> dateSpinnerItems;

    /**
     * Four slots, one per calendar type position 0 to 3. onCreate fills them with blank items and
     * updateSpinnerItems replaces the ones it is given.
     */
    private static DateSpinnerItem[] dateSpinnerSlots = new DateSpinnerItem[4];
    /**
     * True from onResume until onPause.
     */
    public static boolean resumed = false;
    /**
     * Cleared when most child screens return: request codes 3, 4, 5, 8 and 10101, and 17 to 20 on
     * RESULT_OK.
     */
    public static EventRecord pendingDialog = null;
    /**
     * Passed to switchView on the next calendar type change, then reset to false.
     */
    public static boolean fullscreenMode = false;
    /**
     * Bound to the main looper; DelayedRefreshTask posts its second pass here so the list adapter
     * is notified on the UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the billing connection comes up and nulled on disconnect; onDestroy unbinds only
     * while it is non-null.
     */
    com.android.vending.billing.IInAppBillingService billingService;
    /**
     * calendarMenuItem, addMenuItem and storeMenuItem come from onCreateOptionsMenu and stay null
     * until the menu exists; opening search hides all three, and SearchCloseListener or the back
     * key shows them again.
     */
    MenuItem calendarMenuItem;
    MenuItem addMenuItem;
    MenuItem storeMenuItem;
    private MenuItem hkHolidayMenuItem;
    private MenuItem fullscreenMenuItem;
    private MenuItem logMenuItem;
    private MenuItem batteryMenuItem;
    private MenuItem weatherHkMenuItem;
    private MenuItem weatherTwMenuItem;
    private MenuItem weatherMoMenuItem;
    private MenuItem weatherSgMenuItem;

    /**
     * Looked up and hidden in onCreate; showProgress and hideProgress change only its visibility
     * and skip a null bar.
     */
    ProgressBar masterProgressBar;
    private FragmentManager fragmentManager;
    /**
     * Created once by showCalendarFragment; later type changes call switchView on it, so
     * switchCalendarType needs it non-null.
     */
    CalendarState currentFragment;
    ActionBar actionBar;
    /**
     * Latest fix from any source: the network listener, the fused callbacks or a last-known
     * lookup.
     */
    public static Location lastLocation = null;
    /**
     * Created by requestLocation; startLocationUpdates and LocationSuccessListener use it and so
     * need that call to have run first.
     */
    static FusedLocationProviderClient fusedLocationClient;

    private IntentFilter timeFilter;

    private ServiceConnection billingConnection = new BillingServiceConnection(this);

    /**
     * Registered in onResume and unregistered in onPause and again in onDestroy;
     * unregisterTimeReceiver absorbs the second call.
     */
    private final BroadcastReceiver timeBroadcastReceiver = new TimeBroadcastReceiver(this);

    /**
     * Time of the last back press that reached the exit check; a second one within 3 seconds
     * finishes the activity.
     */
    private Date lastBackPressed = null;
    /**
     * loadCalendarsIfEmpty does nothing while this is false.
     */
    private boolean searchEnabled = true;
    /**
     * onCreate adds the dynamic shortcut only while this is true and on API 25 or later.
     */
    private boolean shortcutsEnabled = true;
    private boolean pendingRefresh = false;

    @Override
    public void setTitle(CharSequence title) {
        // The cast needs a String or null; any other CharSequence throws ClassCastException.
        // actionBar must already be set, which onCreate does at its getSupportActionBar call.
        titleText = (String) title;
        actionBar.setTitle(titleText);
    }

    private String titleText;

    /**
     * Called on resume and on every minute tick or clock change. Setting the day alone does not
     * redraw the menu; invalidateOptionsMenu makes onPrepareOptionsMenu run again and put a fresh
     * today icon on the calendar item.
     */
    final void updateTodayIcon() {
        if (todayIconDrawable == null) {
            todayIconDrawable = new TodayIconDrawable(context);
        }

        Calendar cal = Calendar.getInstance();
        // Day of the month, 1 to 31; on the 7th the icon shows 7.
        int date = cal.get(Calendar.DATE);
        todayIconDrawable.setDay(date);

        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView further down, or the platform
        // throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);
        Log.d("calendar", "MainActivity onCreate");
        Log.d("calendar", "@@@ 3. MainActivity onCreate....");
        this.context = this;
        DataLoader.load();
        // The last argument is true only for a fresh start, not for a recreation with saved state.
        AppUtils.init(context, this, savedInstanceState == null);
        AppUtils.prepareActivity(this);

        if (AppSettings.chineseCalendarMode == false) {
            maxYear = 2100;
        } else {
            maxYear = 2033;
        }

        // decide whether platform and lunar holiday calculation required
        loadPlatformFlags(this);

        // Runs once: the pending first-launch flag and the setup flag are both cleared here. The
        // lite refresh is switched on only when isLiteRefreshDone() is false and either
        // isMigratedFromLite() or both hasLiteData() and isAffectedDevice() hold.
        if (AppSettings.firstLaunchPending && context != null) {
            firstLaunch = true;
            if (AppUtils.isLiteRefreshDone() == false &&
                    (AppUtils.isMigratedFromLite() || (AppUtils.hasLiteData() && AppUtils.isAffectedDevice()))) {
                AppSettings.getInstance(context);
                AppSettings.setLiteRefreshEnabled(true);
            }
            AppSettings.getInstance(context);
            AppSettings.setFirstLaunchPending(false);
            AppSettings.getInstance(context);
            AppSettings.setSetupRequired(false);
        }

        // bind billing service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The package is set so the intent is explicit; from Android 5.0 bindService rejects
        // implicit intents with IllegalArgumentException.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        if (context != null) {
            // Launch count read once for the rate prompt below.
            int launchCnt = AppUtils.getLaunchCount(context);

            // While ratePromptEnabled holds, the prompt appears on every launch from the second
            // on: count 1 shows nothing, count 2 shows it. Both of its buttons turn the setting
            // off.
            if (AppSettings.ratePromptEnabled) {
                if (launchCnt >= 2) {
                    if (context != null) {
                        String title = context.getString(R.string.rate);
                        String message = context.getString(R.string.do_you_rate);
                        String yesText = context.getString(R.string.yes);
                        String neverText = context.getString(R.string.no);

                        DialogInterface.OnClickListener yesClickListener = new RateYesListener(MainActivity.this);
                        DialogInterface.OnClickListener neverClickListener = new RateNoListener(MainActivity.this);

                        AppUtils.showConfirmDialog(context, title, message, yesText, neverText, yesClickListener, neverClickListener);
                    }
                }
            } else {
                boolean showDonationFlag = (AppUtils.isEngagedUser(context)) &&
                        AppSettings.donationPromptEnabled == true &&
                        AppSettings.purchasedAdFree == false &&
                        AppSettings.purchasedGift == false &&
                        AppSettings.purchasedSupporter == false &&
                        AppSettings.purchasedCoffee == false &&
                        AppSettings.purchasedLunch == false &&
                        AppSettings.purchasedDinner == false &&
                        AppSettings.purchasedGift == false &&
                        AppSettings.purchasedSponsor == false;
            }
        }

        // BroadcastRefreshTask sends its broadcast through this reference; onDestroy clears it,
        // after which that task sends nothing.
        Appi.mainActivity = this;

        // Get the fragment manager
        fragmentManager = getSupportFragmentManager();
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();
        AppUtils.setupActionBar(actionBar);

        // Blank items give the adapter one entry per position before updateSpinnerItems supplies
        // real ones.
        DateSpinnerItem yearItem = new DateSpinnerItem();
        DateSpinnerItem yearItem2 = new DateSpinnerItem();
        DateSpinnerItem yearItem3 = new DateSpinnerItem();
        DateSpinnerItem yearItem4 = new DateSpinnerItem();

        dateSpinnerSlots[0] = yearItem;
        dateSpinnerSlots[1] = yearItem2;
        dateSpinnerSlots[2] = yearItem3;
        dateSpinnerSlots[3] = yearItem4;

        // The list is a fixed-size view over dateSpinnerSlots. It cannot grow, and writes to the
        // array show through it.
        dateSpinnerItems = Arrays.asList(dateSpinnerSlots);


        masterProgressBar = (ProgressBar) findViewById(R.id.masterProgressbar);
        masterProgressBar.setVisibility(View.GONE);

        // The themed context makes the dropdown rows match the action bar's theme.
        navigationAdapter = new DateSpinnerAdapter(
                MainActivity.this,
                actionBar.getThemedContext(),
                R.layout.date_select_spinner,
                R.id.tvFromTime,
                dateSpinnerItems);


        // Implementation of ActionBar.OnNavigationListener for listening to
        // navigation events
        ActionBar.OnNavigationListener navigationListener = new NavigationListener(MainActivity.this);
        // The list is wired here but the bar stays in standard mode; restoreNavigationState later
        // switches to list mode and selects the saved type.
        actionBar.setListNavigationCallbacks(navigationAdapter, navigationListener);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        try {
            eventBus.register(contentObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        timeTickReceiver = new TimeTickReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts of this action reach the receiver; BroadcastRefreshTask sends exactly
        // this action, restricted to this package.
        intentFilter.addAction(getPackageName() + ".REQUEST_MONTH_VIEW_CHANGE");
        registerReceiver(timeTickReceiver, intentFilter);

        // handle a search intent
        handleSearchIntent(getIntent());
        // currentFragment is still null here, so this first call creates the fragment even when
        // the saved type is the year view.
        refreshNavigation();

        // public holiday selection
        Context contextTemp = context;
        // Three exclusive cases. With Chinese calendar mode, a pending prompt and no holiday set
        // (id 0), both flags are cleared before the dialog opens; a pending reselect opens the
        // dialog first and clears them after; otherwise refreshPreferencesOnStart resets caches
        // and starts a full reload, since -1 equals RESULT_OK.
        try {
            if (AppSettings.chineseCalendarMode == true &&
                    AppSettings.holidayPromptPending == true &&
                    AppSettings.publicHolidayId == 0) {
                if (contextTemp != null) {
                    AppSettings.getInstance(contextTemp);
                    AppSettings.setHolidayPromptPending(false);
                    AppSettings.getInstance(contextTemp);
                    AppSettings.setHolidayReselectPending(false);
                    try {
                        showPublicHolidayDialog(contextTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else if (AppSettings.holidayReselectPending == true) {
                showPublicHolidayDialog(contextTemp);
                AppSettings.getInstance(contextTemp);
                AppSettings.setHolidayPromptPending(false);
                AppSettings.getInstance(contextTemp);
                AppSettings.setHolidayReselectPending(false);
            } else if (AppSettings.refreshPreferencesOnStart == true) {
                // refresh preference
                resetDataCaches();
                reloadAfterChange(-1, contextTemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        CalendarService.initialize(context);

        // check android 8.0 or above for autofill manager
        try {
            // setImportantForAutofill exists only from API 26, hence the version check; on
            // affected devices the whole window tree is excluded from autofill.
            if (AppUtils.isAffectedDevice() && Build.VERSION.SDK_INT >= 26) {
                getWindow().getDecorView().setImportantForAutofill(
                        View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only non-ad-free builds that support ads and have no ad-free purchase ask for the ad
        // link; the two listeners then set AdManager.adLink or AdManager.requestBlocked.
        if (AppUtils.isAdFreeBuild() == false &&
                AppUtils.isAdSupported() == true &&
                AppSettings.purchasedAdFree == false) {
            AdManager.loadAdLink(this, "https://links.example/ad",
                    new AdLinkLoadedListener(this), new AdLinkFailedListener(this));
        }

        // dialog for battery optimization
        try {
            // The prompt needs all of: platform support, prompt not suppressed, the app not exempt
            // from battery optimizations, at least 7 launches, batteryPromptEnabled and
            // notificationServiceEnabled. At launch 6 nothing shows; at launch 7 the dialog
            // appears with its Never button, since checkBoxFlag is false.
            if (AppUtils.supportsBatteryOptimization() &&
                    !AppUtils.isBatteryPromptSuppressed(this)) {

                int launchCnt = AppUtils.getLaunchCount(context);
                boolean isMiui = (AppUtils.isIgnoringBatteryOptimizations(context) == false);
                boolean launchCntCheckFlag = false;
                if (isMiui) {
                    launchCntCheckFlag = (launchCnt >= 7);
                }
                boolean launchCntFlag = (isMiui && launchCntCheckFlag);
                boolean globalFlag = (AppSettings.batteryPromptEnabled);
                boolean androidFlag = (AppUtils.supportsBatteryOptimization());
                boolean flag = (androidFlag && globalFlag && launchCntFlag);


                if (flag && AppSettings.notificationServiceEnabled) {
                    showBatteryOptimizationDialog(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestWeatherUpdates();

        // add dynamic shortcuts
        if (shortcutsEnabled) {
            // ShortcutManager exists from API 25.
            if (Build.VERSION.SDK_INT >= 25) {
                addDynamicShortcuts();
            }
        }
    }


    /**
     * A null context leaves both flags as they were.
     */
    private static void loadPlatformFlags(Context context) {
        if (context != null) {
            lunarHolidayFlag = LunarHolidayCheck.isEnabled(context);
            platformFlag = PlatformCheck.isEnabled(context);
        }
    }


    /**
     * Replaces the app's dynamic shortcuts with the single new-event shortcut, then disables it by
     * id when calendar permission is missing, so the launcher shows calPermissionText instead of
     * opening it.
     */
    @TargetApi(25)
    private void addDynamicShortcuts() {
        try {
            Context appContext = getApplicationContext();
            if (appContext != null) {

                String calPermissionText = appContext.getString(R.string.require_calendar_permission);

                ShortcutManager shortcutManager =
                        getSystemService(ShortcutManager.class);

                Intent intent = new Intent(appContext, ShortcutAddEventActivity.class);
                // ShortcutInfo requires its intent to carry an action, so ACTION_VIEW is set even
                // though the target activity is named.
                intent.setAction(Intent.ACTION_VIEW);

                // name the shortcut
                String shortcutName = getString(R.string.new_event);

                //noinspection ArraysAsListWithZeroOrOneArgument
                shortcutManager.setDynamicShortcuts(Arrays.asList(
                        new ShortcutInfo.Builder(this, "shortcut_new_event")
                                .setIntent(intent)
                                .setShortLabel(shortcutName)
                                .setLongLabel(shortcutName)
                                .setIcon(Icon.createWithResource(this, R.drawable.ic_action_add_event_shortcut))
                                .setDisabledMessage(calPermissionText)
                                .build()
                ));

                if (PermissionUtils.hasPermissions(appContext, calendarPermissions) == false) {
                    //noinspection ArraysAsListWithZeroOrOneArgument
                    shortcutManager.disableShortcuts(Arrays.asList("shortcut_new_event"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the four regional updaters in a fixed order with the same two arguments; which weather
     * items the menu shows is decided separately in onCreateOptionsMenu.
     */
    final void requestWeatherUpdates() {

        // weather hk
        AppUtils.updateWeatherHk(this, false, null);

        // weather mo
        AppUtils.updateWeatherMo(this, false, null);

        // weather tw
        AppUtils.updateWeatherTw(this, false, null);

        // weather sg
        AppUtils.updateWeatherSg(this, false, null);
    }

    /**
     * Called from ResumeThread off the main thread and from CalendarPermissionCallback. Loads only
     * when the cached list exists and is empty; a null list is left alone. After a load the
     * app-name title and helper are refreshed.
     */
    public final void loadCalendarsIfEmpty() {
        try {
            if (searchEnabled && context != null) {
                if (PermissionUtils.hasPermissions(this, calendarPermissions)) {

                    // initialize cache
                    if (CalendarHelper.calendars != null && CalendarHelper.calendars.size() == 0) {
                        CalendarSyncHelper.loadCalendars(this, this.getContentResolver());
                        refreshAppNameWidget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds two parallel arrays, display names and ids as strings, so PublicHolidayOkListener can
     * turn the chosen index back into an id. The preselected row is the saved id's index, or 0
     * when no id is saved or it is not listed: for ids 1, 5, 7 and a saved 5 the dialog opens on
     * row 1.
     */
    private void showPublicHolidayDialog(Context contextTemp) {
        if (contextTemp != null) {
            String title = contextTemp.getString(R.string.set_public_holiday);
            String okText = contextTemp.getString(R.string.ok);
            String cancelText = contextTemp.getString(R.string.cancel);

            DialogInterface.OnClickListener okListener = null;
            DialogInterface.OnClickListener cancelListener = null;

            boolean cn = false;
            boolean tw = false;
            boolean en = false;
            // Name column: simplified for lang zh-cn, traditional for zh-hk, the alternative name
            // for other languages when lunar dates are on, else the plain name.
            if (contextTemp.getString(R.string.lang).equals("zh-cn")) {
                cn = true;
                tw = false;
                en = false;
            } else if (contextTemp.getString(R.string.lang).equals("zh-hk")) {
                tw = true;
                cn = false;
                en = false;
            } else if (AppSettings.lunarDateEnabled == true) {
                cn = false;
                tw = false;
                en = true;
            }

            String[] oldValues = new String[LunarCalendarHelper.publicHolidays.size()];
            String[] optionNames = new String[LunarCalendarHelper.publicHolidays.size()];

            for (int i = 0; i != LunarCalendarHelper.publicHolidays.size(); i++) {
                PublicHoliday ph = LunarCalendarHelper.publicHolidays.get(i);
                if (cn) {
                    optionNames[i] = ph.nameSimplified;
                } else if (tw) {
                    optionNames[i] = ph.nameTraditional;
                } else if (en) {
                    optionNames[i] = ph.nameAlternative;
                } else {
                    optionNames[i] = ph.name;
                }
                oldValues[i] = String.valueOf(ph.id);
            }

            okListener =
                    new PublicHolidayOkListener(
                            MainActivity.this,
                            oldValues,
                            contextTemp);

            cancelListener =
                    new PublicHolidayCancelListener(MainActivity.this);

            // show dialog
            int selectedIndex = 0;
            if (AppSettings.publicHolidayId != 0) {
                for (int i = 0; i != LunarCalendarHelper.publicHolidays.size(); i++) {
                    PublicHoliday ph = LunarCalendarHelper.publicHolidays.get(i);
                    if (ph.id == AppSettings.publicHolidayId) {
                        selectedIndex = i;
                        break;
                    }
                }
                AppUtils.showChoiceDialog(contextTemp, title, okText, cancelText, okListener, cancelListener, optionNames, selectedIndex);
            } else {
                AppUtils.showChoiceDialog(contextTemp, title, okText, cancelText, okListener, cancelListener, optionNames, 0);
            }
        }
    }

    /**
     * Clears the six event caches (day, week, month, year, agenda, widget) so views load their
     * events again, then recomputes the platform flags.
     */
    public static void clearEventCaches(Context contextTemp) {
        EventDeleter.resetDayCache();
        EventDeleter.resetWeekCache();
        EventDeleter.resetMonthCache();
        EventDeleter.resetYearCache();
        EventDeleter.resetAgendaCache();
        EventDeleter.resetWidgetCache();

        loadPlatformFlags(contextTemp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }
        // After onPause the time receiver is already off; unregisterTimeReceiver absorbs that.
        unregisterTimeReceiver();

        try {
            eventBus.unregister(contentObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unbinds only while a connection is live.
        try {
            if (billingService != null) {
                unbindService(billingConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Appi.mainActivity = null;
    }

    /**
     * Without calendar permission it only requests it with code 9; a grant runs
     * CalendarPermissionCallback, which loads and reloads but does not repeat the add.
     */
    public final void addEvent() {
        if (PermissionUtils.hasPermissions(context, calendarPermissions)) {
            if (CalendarState.instance != null) {
                CalendarState.instance.addEvent();
            }
        } else {
            ActivityCompat.requestPermissions(MainActivity.this, calendarPermissions, 9);
        }
    }

    /**
     * AppPreferenceActivity.resetFlags runs before the screen opens; onActivityResult case 6 then
     * reads the static changed flags AppPreferenceActivity holds.
     */
    final void openSettings() {
        if (context != null) {

            AppPreferenceActivity.resetFlags();
            CalendarService.registerPrefsListener(context);

            Intent openAppPreferenceIntent = new Intent();
            openAppPreferenceIntent.setClass(MainActivity.this, AppPreferenceActivity.class);
            startActivityForResult(openAppPreferenceIntent, 6);
        }
    }

    final void openStore() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, UpgradeActivity.class);
        startActivity(intent);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, as
     * when onDestroy follows onPause or registration in onResume failed.
     */
    private void unregisterTimeReceiver() {
        try {
            unregisterReceiver(timeBroadcastReceiver);
        } catch (IllegalArgumentException iae) {
            // receiver was not registered
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showProgress() {
        if (masterProgressBar != null) {
            masterProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public final void hideProgress() {
        if (masterProgressBar != null) {
            masterProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Request codes: 6 settings, 2 calendar selection, 7 speech input, 17 to 20 the HK, TW, MO and
     * SG weather screens. The other codes handled here clear pendingDialog and reload; unknown
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 6: // app preference
                if (AppPreferenceActivity.bPreferenceChanged == true) {
                    Log.d("calendar", "onActivityResult: REQUEST_APP_PREFERENCE: bPreferenceChanged TRUE");
                }
                if (AppPreferenceActivity.bWidgetPreferenceChanged == true) {
                    Log.d("calendar", "onActivityResult: REQUEST_APP_PREFERENCE: bWidgetPreferenceChanged TRUE");

                }

                if (AppPreferenceActivity.bWeekStartChanged == true) {
                    Log.d("calendar", "onActivityResult: REQUEST_APP_PREFERENCE: bWeekStartChanged TRUE");

                }
                // Color changes drop the cached month drawings and ask for the one-second delayed
                // reload; this flag is reset here, the other three are not reset in this method.
                if (AppPreferenceActivity.bColorChanged == true) {
                    Log.d("calendar", "onActivityResult: REQUEST_APP_PREFERENCE: bColorChanged TRUE");
                    MiniMonthView.clearCaches();
                    scheduleCalendarReload(false, context);
                    AppPreferenceActivity.bColorChanged = false;
                }

                if (AppPreferenceActivity.bPreferenceChanged == true ||
                        AppPreferenceActivity.bWidgetPreferenceChanged == true ||
                        AppPreferenceActivity.bWeekStartChanged == true) {
                    AppPreferenceActivity.applyChanges();
                }

                // Calendar data changes rebuild the lunar caches and recreate the activity through
                // AppUtils.refreshActivity.
                if (AppPreferenceActivity.bCalendarDataChanged == true) {
                    // refresh preference
                    resetDataCaches();

                    AppUtils.refreshActivity(MainActivity.this);
                    AppPreferenceActivity.bCalendarDataChanged = false;

                }

                // Widgets are refreshed after every return from settings, changed or not.
                CalendarService.refreshAllWidgets(context);
                break;
            case 2: // calendar selection
                // Only an accepted selection reloads. The year view (type 3) reloads the helper
                // and redraws the year; the list (type 0) is redrawn at once and then reloaded;
                // other types only reload. reloadForPosition gets RESULT_OK here, so each reload
                // is the full one.
                if (resultCode == RESULT_OK) {
                    if (CalendarState.instance != null && CalendarState.instance.miniYearView != null) {
                        MiniYearView.loadSelectedEventIds();
                    }
                    if (CalendarState.calendarType == 3) {

                        CalendarHelper.reload(this, true);

                        if (CalendarState.instance != null && CalendarState.instance.miniYearView != null) {
                            CalendarState.instance.miniYearView.refresh();
                        }

                    } else if (CalendarState.calendarType == 0) {

                        try {
                            if (CalendarState.instance != null && CalendarState.instance.listAdapter != null) {
                                CalendarState.instance.listAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        reloadForPosition(resultCode);
                    } else {
                        final int position = CalendarState.calendarType;
                        reloadForPosition(resultCode);
                    }

                    pendingRefresh = false;
                }
                break;
            // resultCode passes straight through: RESULT_OK (-1) gives the full reload,
            // RESULT_CANCELED (0) only the one-second calendar reload.
            case 4:
                pendingDialog = null;
                reloadForPosition(resultCode);
                break;
            case 3:
                reloadForPosition(resultCode);
                pendingDialog = null;
                if (resultCode == RESULT_OK) {
                    refreshYearlyCalendar();
                }
                break;
            case 8:
                pendingDialog = null;
                refreshYearlyCalendar();
                break;
            case 5:
                pendingDialog = null;
                break;
            case 7: // speech input
                // Only the first recognition result is used, and an empty string leaves the input
                // text unchanged.
                if (resultCode == RESULT_OK && CalendarState.instance != null && CalendarState.instance.voicePanel != null) {
                    ArrayList<String> result = intent.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS);

                    if (result.size() > 0) {
                        String searchTerm = result.get(0);
                        if (!searchTerm.equals("")) {
                            CalendarState.instance.voicePanel.inputText.setText(searchTerm);
                        }
                    }
                }
                break;
            case 17: // weather screens
            case 18:
            case 19:
            case 20:
                if (resultCode == RESULT_OK) {
                    pendingDialog = null;
                    reloadForPosition(resultCode);
                }
                break;
            // Both requested flags are cleared so the next requestLocation asks both sources
            // again; then the lookup reopens and a full reload starts.
            case 10101:
                Toast.makeText(this, getString(R.string.lookup_location), Toast.LENGTH_LONG).show();
                pendingDialog = null;
                locationRequestedCoarse = false;
                locationRequestedFine = false;
                DayExtraInfoView.showLocationLookup(context);
                reloadAfterChange(-1, context);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: caches are cleared and loadedYear zeroed before the current year's lunar
     * data, holidays and festivals load again. The notification service is restarted only when
     * enabled. An exception stops the remaining steps and is printed.
     */
    private void resetDataCaches() {
        try {
            LunarCalendarHelper.clearCache();
            LunarCalendar.clearCache();
            LunarCalendarHelper.loadedYear = 0;
            LunarDate.loadYear(Calendar.getInstance().get(Calendar.YEAR));
            LunarCalendarHelper.reloadHolidays(true);
            LunarCalendarHelper.reloadFestivals(true);
            if (AppSettings.notificationServiceEnabled) {
                CalendarService.restartNotificationService(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards with the activity's context; the result code matters only through
     * reloadAfterChange's RESULT_OK test.
     */
    private void reloadForPosition(final int resultCode) {
        reloadAfterChange(resultCode, context);
    }

    /**
     * Clears month caches when week start or color changed; a general preference change reloads
     * calendars at once on the calling thread rather than after the one-second delay.
     */
    public static void applyPreferenceChanges(int position, Context context) {

        if (AppPreferenceActivity.bWeekStartChanged ||
                AppPreferenceActivity.bColorChanged) {
            MiniMonthView.clearCaches();
        }

        if (AppPreferenceActivity.bPreferenceChanged) {
            scheduleCalendarReload(true, context);
        }
    }

    /**
     * immediate true reloads on the calling thread; false schedules a new DelayedRefreshTask one
     * second ahead on delayedExecutor. A null context does nothing.
     */
    private static void scheduleCalendarReload(boolean immediate, Context context) {
        if (context != null) {
            if (immediate) {
                reloadCalendars(context);
            } else {
                // with 1 second delay
                Runnable runnable = new DelayedRefreshTask(context);
                delayedExecutor.schedule(runnable, 1L, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Clears the helper's cache before CalendarService decides whether the calendars changed.
     */
    static void reloadCalendars(Context context) {
        if (context != null) {
            CalendarHelper.clearCache();
            CalendarService.reloadCalendarsIfChanged(context);
        }
    }

    /**
     * With RESULT_OK (-1) the helper and event caches are cleared, the refresh broadcast goes out
     * 10 ms later and TimeTickReceiver redraws the views; a second later calendars reload and the
     * list adapter is notified. With any other code, such as RESULT_CANCELED (0), only the delayed
     * reload runs. A null context still gets the cache clearing and broadcast but skips the
     * delayed reload.
     */
    public static void reloadAfterChange(int resultCode, Context context) {
        try {
            if (resultCode == RESULT_OK) {
                CalendarHelper.clearCache();
                clearEventCaches(context); // the lists load their events again
                Runnable runnable = new BroadcastRefreshTask();
                immediateExecutor.schedule(runnable, 10L, TimeUnit.MILLISECONDS);
            }

            if (context != null) {
                scheduleCalendarReload(false, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the fragment and places it in contentFrame; later calls refresh the
     * existing CalendarState instance instead.
     */
    private void showCalendarFragment() {
        boolean needCreateFragment = (currentFragment == null);
        if (context != null) {
            if (needCreateFragment) {
                currentFragment = CalendarState.newInstance();
                fragmentManager = getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.contentFrame, currentFragment)
                        .commit();
            } else {
                if (CalendarState.instance != null) {
                    CalendarState.instance.refresh(context);
                }
            }
        }
    }

    /**
     * The selection screen answers with code 2 in onActivityResult; without permission the request
     * uses code 9.
     */
    public final void openCalendarSelect() {
        if (context != null) {
            if (PermissionUtils.hasPermissions(this, calendarPermissions)) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, GCalendarSelectActivity.class);
                startActivityForResult(intent, 2);
            } else {
                ActivityCompat.requestPermissions(this, calendarPermissions, 9);
            }
        }
    }

    /**
     * Weather items show only for their region with the feature on; the battery item only where
     * supported and not yet exempt; the log item is always hidden. hkHolidayMenuItem is captured
     * here because onPrepareOptionsMenu, which runs after this, sets its visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        fullscreenMenuItem = menu.findItem(R.id.action_toggle_fullscreen);
        calendarMenuItem = menu.findItem(R.id.action_calendar);
        addMenuItem = menu.findItem(R.id.action_add);
        storeMenuItem = menu.findItem(R.id.action_store);
        MenuItem taisaiMenuItem = menu.findItem(R.id.action_taisai);
        logMenuItem = menu.findItem(R.id.action_log);

        weatherHkMenuItem = menu.findItem(R.id.action_weather_hk_check);
        weatherTwMenuItem = menu.findItem(R.id.action_weather_tw_check);
        weatherMoMenuItem = menu.findItem(R.id.action_weather_mo_check);
        weatherSgMenuItem = menu.findItem(R.id.action_weather_sg_check);

        if (AppSettings.isHongKongRegion() && AppSettings.weatherHkEnabled) {
            weatherHkMenuItem.setVisible(true);
        } else {
            weatherHkMenuItem.setVisible(false);
        }

        if (AppSettings.isTaiwanRegion() && AppSettings.weatherTwEnabled) {
            weatherTwMenuItem.setVisible(true);
        } else {
            weatherTwMenuItem.setVisible(false);
        }

        if (AppSettings.isMacauRegion() && AppSettings.weatherMoEnabled) {
            weatherMoMenuItem.setVisible(true);
        } else {
            weatherMoMenuItem.setVisible(false);
        }

        if (AppSettings.isSingaporeRegion() && AppSettings.weatherSgEnabled) {
            weatherSgMenuItem.setVisible(true);
        } else {
            weatherSgMenuItem.setVisible(false);
        }

        Calendar cal = Calendar.getInstance();
        long timestamp = AppUtils.getSelectedTimestamp(context);
        cal.setTimeInMillis(timestamp);
        batteryMenuItem = menu.findItem(R.id.action_battery_optimization);
        if (!AppUtils.supportsBatteryOptimization()) {
            batteryMenuItem.setVisible(false);
        } else {

            if (AppUtils.isIgnoringBatteryOptimizations(context)) {
                batteryMenuItem.setVisible(false);
            } else {
                batteryMenuItem.setVisible(true);
            }
        }


        logMenuItem.setVisible(false);
        hkHolidayMenuItem = menu.findItem(R.id.action_statutory_holiday_hk);
        updateMenuItems();

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView =
                (SearchView) searchMenuItem.getActionView();
        searchView.setOnCloseListener(new SearchCloseListener(MainActivity.this));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // SearchQueryListener handles submits itself, so searches typed here reach launchSearch
        // directly.
        searchView.setOnQueryTextListener(new SearchQueryListener(MainActivity.this));

        return true;
    }

    /**
     * Store item placement: store off gives never. When isEngagedUser is false, a fullscreen
     * toggle gives never, and no purchase at all gives always from the 15th launch (14th: never),
     * while any purchase leaves the placement as it was. Engaged users get always unless the
     * fullscreen toggle is on.
     */
    final void updateMenuItems() {

        try {
            if (context != null &&
                    storeMenuItem != null) {
                if (AppSettings.storeEnabled) {
                    if (!AppUtils.isEngagedUser(context)) {
                        if (AppSettings.fullscreenToggleEnabled) {
                            storeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        } else if (!AppSettings.purchasedAdFree &&
                                !AppSettings.purchasedGift &&
                                !AppSettings.purchasedSupporter &&
                                !AppSettings.purchasedLunch &&
                                !AppSettings.purchasedDinner &&
                                !AppSettings.purchasedGift &&
                                !AppSettings.purchasedSponsor) {
                            int launchCnt = AppUtils.getLaunchCount(context);
                            if (launchCnt >= 15) {
                                storeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            } else {
                                storeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            }
                        }
                    } else {
                        if (!AppSettings.fullscreenToggleEnabled) {
                            storeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        } else {
                            storeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        }
                    }
                } else {
                    storeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // With the toggle on, the fullscreen item shows only on devices with a navigation bar,
            // with a calendar state present and in type 0; its icon follows AppSettings.fullscreen
            // from API 21, where getDrawable(int) exists.
            if (AppSettings.fullscreenToggleEnabled) {
                if (fullscreenMenuItem != null && context != null) {
                    boolean hasNavigationBackFlag = AppUtils.hasNavigationBar(context);
                    if (hasNavigationBackFlag) {

                        if (CalendarState.instance != null) {
                            if (CalendarState.calendarType == 0) {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    if (AppSettings.fullscreen) {
                                        fullscreenMenuItem.setIcon(this.getDrawable(R.drawable.ic_exit_fullsceen));
                                    } else {
                                        fullscreenMenuItem.setIcon(this.getDrawable(R.drawable.ic_enter_fullsceen));
                                    }
                                }

                                fullscreenMenuItem.setVisible(true);
                            } else {
                                fullscreenMenuItem.setVisible(false);
                            }
                        } else {
                            fullscreenMenuItem.setVisible(false);
                        }
                    } else {
                        fullscreenMenuItem.setVisible(false);
                    }
                }
            } else {
                // With the toggle off, a list still in fullscreen is switched back;
                // toggleFullscreen calls this method again, and as fullscreen is now false that
                // call goes no deeper.
                if (CalendarState.calendarType == 0 &&
                        AppSettings.fullscreen) {
                    toggleFullscreen();
                }

                if (fullscreenMenuItem != null) {
                    fullscreenMenuItem.setVisible(false);
                }

                // In type 1 with the store on, the store item moves to the overflow, overriding
                // the placement above.
                if (AppSettings.storeEnabled) {
                    if (CalendarState.calendarType == 1) {
                        if (storeMenuItem != null) {
                            storeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs after onCreateOptionsMenu and after each invalidateOptionsMenu; it puts a new today
     * icon on the calendar item and collapses the search view, so an invalidation also closes an
     * open search.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem calendarItem = menu.findItem(R.id.action_calendar);
        todayIconDrawable = new TodayIconDrawable(context);
        Calendar cal = Calendar.getInstance();
        int date = cal.get(Calendar.DATE);
        todayIconDrawable.setDay(date);
        calendarItem.setIcon(todayIconDrawable);


        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (searchView != null) {
            searchView.setIconified(true);
        }

        MenuItem lunarMenuItem = menu.findItem(R.id.action_lunar_date_check);
        MenuItem historyMenuItem = menu.findItem(R.id.action_today_history);
        MenuItem yearSystemConvertorMenuItem = menu.findItem(R.id.action_year_system_check);
        MenuItem taisaiMenuItem = menu.findItem(R.id.action_taisai);
        MenuItem yearMenuItem = menu.findItem(R.id.action_yearly_calendar_card);
        MenuItem reminderDebugMenuItem = menu.findItem(R.id.action_reminder_debug);

        reminderDebugMenuItem.setVisible(false);
        // The yearly card item is hidden only in the year view (type 3).
        if (CalendarState.calendarType == 3) {
            yearMenuItem.setVisible(false);
        } else {
            yearMenuItem.setVisible(true);
        }

        // Chinese calendar mode shows the lunar check, year system converter and taisai items,
        // with the HK statutory holiday item only for publicHolidayId 1; lunar dates alone show
        // just the lunar check; otherwise all five are hidden. Today-in-history ends hidden in
        // every branch.
        if (AppSettings.chineseCalendarMode) {
            lunarMenuItem.setVisible(true);
            historyMenuItem.setVisible(true);
            historyMenuItem.setVisible(false);
            yearSystemConvertorMenuItem.setVisible(true);
            taisaiMenuItem.setVisible(true);
            if (AppSettings.publicHolidayId == 1) {
                hkHolidayMenuItem.setVisible(true);
            } else {
                hkHolidayMenuItem.setVisible(false);
            }
        } else if (AppSettings.lunarDateEnabled) {
            lunarMenuItem.setVisible(true);
            historyMenuItem.setVisible(false);
            yearSystemConvertorMenuItem.setVisible(false);
            taisaiMenuItem.setVisible(false);
            hkHolidayMenuItem.setVisible(false);
        } else {
            lunarMenuItem.setVisible(false);
            historyMenuItem.setVisible(false);
            yearSystemConvertorMenuItem.setVisible(false);
            taisaiMenuItem.setVisible(false);
            hkHolidayMenuItem.setVisible(false);
        }


        if (weatherHkMenuItem != null) {
            if (AppSettings.isHongKongRegion() && AppSettings.weatherHkEnabled) {
                weatherHkMenuItem.setVisible(true);
            } else {
                weatherHkMenuItem.setVisible(false);
            }
        }


        // Store and fullscreen placement are applied again after the visibility changes above.
        updateMenuItems();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_sync_calendar:
                openCalendarSelect();
                break;
            case R.id.action_add:
                addEvent();
                break;
            case R.id.action_calendar:
                // The tap time is captured now and the jump posted 10 ms later on the main thread;
                // the progress bar set visible here stays until GoToTodayTask hides it.
                final long nowTimestamp = System.currentTimeMillis();
                showProgress();
                Handler handlerTemp = new Handler();
                handlerTemp.postDelayed(new GoToTodayTask(MainActivity.this, nowTimestamp), 10L);
                break;
            case R.id.action_statutory_holiday_hk:
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, StatutoryHolidayHkActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.action_taisai: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, TaisaiActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_yearly_calendar_card: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, YearActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_monthly_agenda: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, MonthlyAgendaListActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_eightday: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, EightdayActivity.class);
                startActivity(intent);
                break;
            }
            // Weather screens return with codes 17 HK, 19 MO, 18 TW and 20 SG; onActivityResult
            // reloads only on RESULT_OK.
            case R.id.action_weather_hk_check: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, WeatherHKActivity.class);
                startActivityForResult(intent, 17);
                break;
            }
            case R.id.action_weather_mo_check: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, WeatherMOActivity.class);
                startActivityForResult(intent, 19);
                break;
            }
            case R.id.action_weather_tw_check: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, WeatherTWActivity.class);
                startActivityForResult(intent, 18);
                break;
            }
            case R.id.action_weather_sg_check: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, WeatherSGActivity.class);
                startActivityForResult(intent, 20);
                break;
            }
            case R.id.action_reminder_debug: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ReminderViewerActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_today_history: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, TodayHistoryActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_year_system_check: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, YearSystemConvertorActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_lunar_date_check:
                Intent intentTemp = new Intent();
                intentTemp.setClass(MainActivity.this, LunarDateCheckActivity.class);
                startActivity(intentTemp);
                break;
            case R.id.action_settings:
                openSettings();
                break;
            case R.id.action_theme:
                if (context != null) {

                    String[] themeArr = getResources().getStringArray(R.array.theme);

                    String title = context.getString(R.string.action_theme);
                    String okText = context.getString(R.string.ok);
                    String cancelText = context.getString(R.string.cancel);


                    DialogInterface.OnClickListener okListener = new ThemeOkListener(MainActivity.this);
                    DialogInterface.OnClickListener cancelListener = new ThemeCancelListener(MainActivity.this);

                    // A theme index of -1 preselects row 13; any other value preselects its own
                    // row.
                    int currentValue = AppSettings.getInstance(context).getThemeIndex();

                    int defaultSelectedIndex = 0;
                    if (currentValue == -1) {
                        defaultSelectedIndex = 13;
                    } else {
                        defaultSelectedIndex = currentValue;
                    }

                    AppUtils.showChoiceDialog(context, title, okText, cancelText, okListener, cancelListener, themeArr, defaultSelectedIndex);
                }
                break;
            case R.id.action_tts_setting: {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, TTSSettingActivity.class);
                startActivity(intent);

                break;
            }
            // gotoDate is set to the current time before the dialog is shown.
            case R.id.action_goto_date:
                Calendar c = Calendar.getInstance();
                gotoDate = c;
                GotoDateDialog.newInstance().show(getSupportFragmentManager(), "goto_date");
                break;
            case R.id.action_battery_optimization:
                showBatteryOptimizationDialog(true);
                break;
            case R.id.action_search:
                // With permission the search item is pinned to the bar, the calendar, add and
                // store items are hidden and the search view expanded with focus; otherwise
                // permission is requested with code 9.
                if (PermissionUtils.hasPermissions(context, calendarPermissions)) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (searchView != null) {
                        calendarMenuItem.setVisible(false);
                        addMenuItem.setVisible(false);
                        storeMenuItem.setVisible(false);
                        searchView.setVisibility(View.VISIBLE);
                        searchView.setIconified(false);
                        searchView.requestFocus();
                    }
                } else {
                    ActivityCompat.requestPermissions(this, calendarPermissions, 9);
                }
                break;
            case R.id.action_exit:
                try {
                    // System.exit ends the whole process, not just this activity.
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                break;
            case R.id.action_import_export:
                showImportExport();
                break;
            case R.id.action_store:
                openStore();
                break;
            case R.id.action_toggle_fullscreen:
                toggleFullscreen();
                break;
            case R.id.action_data_migration_calendar_entries:
                // Help page by lang_code: en, ja and any unlisted code share the English page; tw
                // and cn each have their own.
                String lang = this.getString(R.string.lang_code);
                if (lang.equals("en") ||
                        lang.equals("ja")) {
                    AppUtils.openUrl(this, "https://help.example/new-calendar-data-migration-en");
                } else if (lang.equals("tw")) {
                    AppUtils.openUrl(this, "https://help.example/new-calendar-data-migration-tc");
                } else if (lang.equals("cn")) {
                    AppUtils.openUrl(this, "https://help.example/new-calendar-data-migration-sc");
                } else {
                    AppUtils.openUrl(this, "https://help.example/new-calendar-data-migration-en");
                }
            default: {
            }
        }

        // Every item, handled or not, still goes to the superclass, whose answer is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same layout both ways: checkBoxFlag true (from the menu) shows open-settings and cancel
     * only; false (the automatic prompt in onCreate) adds a Never button that turns
     * batteryPromptEnabled off.
     */
    private void showBatteryOptimizationDialog(boolean checkBoxFlag) {
        if (context != null) {
            String title = context.getString(R.string.battery_optimization_title);
            String message = context.getString(R.string.battery_optimization_desc);
            String okText = context.getString(R.string.open_settings_short);
            String cancelText = context.getString(R.string.cancel);
            String neverText = context.getString(R.string.never_show);

            View dialoglayout = LayoutInflater.from(context).inflate(R.layout.dialog_battery_optimization_widget_check_popup, null);


            DialogInterface.OnClickListener okListener = new BatteryPositiveListener(MainActivity.this);

            DialogInterface.OnClickListener cancelListener = new BatteryNegativeListener(MainActivity.this);
            DialogInterface.OnClickListener neverListener = new BatteryNeverListener(MainActivity.this);

            if (checkBoxFlag) {
                AppUtils.showViewDialog(MainActivity.this, title, okText, cancelText, okListener, cancelListener, dialoglayout);
            } else {

                AppUtils.showViewDialogWithNeverShow(MainActivity.this, title, okText, cancelText, neverText, okListener, cancelListener, neverListener, dialoglayout);
            }
        }
    }

    /**
     * Flips the saved fullscreen setting, then a full reload (-1 is RESULT_OK) and a menu update
     * show the new state.
     */
    private void toggleFullscreen() {
        if (context != null) {
            AppSettings.getInstance(context);
            boolean flag = AppSettings.fullscreen;
            AppSettings.setFullscreen(!flag);
            reloadForPosition(-1);
            updateMenuItems();
        }
    }

    /**
     * The two choices go to MigrationItemListener; without storage permission it asks with code
     * 15, and a grant comes back here.
     */
    final void showImportExport() {
        if (context != null) {
            if (PermissionUtils.hasPermissions(this, importExportPermissions)) {
                String title = context.getString(R.string.data_migration_widget);
                String okText = context.getString(R.string.ok);
                String cancelText = context.getString(R.string.cancel);

                DialogInterface.OnClickListener itemClickListener = new MigrationItemListener(MainActivity.this);
                DialogInterface.OnClickListener cancelListener = new MigrationCancelListener(MainActivity.this);

                String[] memos = context.getResources().getStringArray(R.array.dataMigrationArray);

                AppUtils.showChoiceDialog(context, title, okText, cancelText, itemClickListener, cancelListener, memos, 0);

            } else {
                ActivityCompat.requestPermissions(this, importExportPermissions, 15);
            }
        }
    }

    final void showRestoreSuccess() {
        if (context != null) {
            String title = context.getString(R.string.import_data);
            // The success text and the import help are joined with a blank line.
            String message = context.getString(R.string.restore_successfully) + "\n\n" + context.getString(R.string.import_help);
            String okText = context.getString(R.string.ok);
            String cancelText = context.getString(R.string.cancel);

            DialogInterface.OnClickListener okListener = new RestoreOkListener(MainActivity.this);

            DialogInterface.OnClickListener cancelListener = new RestoreCancelListener(MainActivity.this);

            AppUtils.showConfirmDialog(context, title, message, okText, cancelText, okListener, cancelListener);
        }
    }

    /**
     * OK leads to restoreBackup; cancel only closes.
     */
    private void showImportWarning() {
        if (context != null) {
            String title = context.getString(R.string.import_data);
            String message = context.getString(R.string.import_data_warning);
            String okText = context.getString(R.string.ok);
            String cancelText = context.getString(R.string.cancel);

            DialogInterface.OnClickListener okListener = new ImportWarningOkListener(MainActivity.this);
            DialogInterface.OnClickListener cancelListener = new ImportWarningCancelListener(MainActivity.this);

            AppUtils.showConfirmDialog(context, title, message, okText, cancelText, okListener, cancelListener);
        }
    }

    /**
     * OK leads on to the import warning, so restoreBackup is always two confirmations away from
     * the help.
     */
    private void showImportHelp() {
        if (context != null) {
            String title = context.getString(R.string.import_data);
            String message = context.getString(R.string.import_help);
            String okText = context.getString(R.string.ok);
            String cancelText = context.getString(R.string.cancel);

            DialogInterface.OnClickListener okListener = new ImportHelpOkListener(MainActivity.this);
            DialogInterface.OnClickListener cancelListener = new ImportHelpCancelListener(MainActivity.this);

            AppUtils.showConfirmDialog(context, title, message, okText, cancelText, okListener, cancelListener);
        }
    }

    // restore the todo and sticky note databases from the backup folder
    private void restoreBackup() {
        boolean stickynoteRestored = true;
        if (context != null) {
            TodoDbHelper todoDbHelper = new TodoDbHelper(context);
            StickynoteDbHelper stickynoteDbHelper = new StickynoteDbHelper(context);

            // Rows whose idpk is -999 are deleted from both databases before any backup is looked
            // for.
            StickynoteItem stickynoteItem = new StickynoteItem();
            stickynoteItem.id = "-999";
            SQLiteDatabase stickynoteDb = stickynoteDbHelper.getWritableDatabase();
            stickynoteDb.delete("stickynote", "idpk=?", new String[]{String.valueOf(stickynoteItem.id)});
            stickynoteDb.close();

            TodoItem todoItem = new TodoItem();
            todoItem.id = -999;
            SQLiteDatabase todoDb = todoDbHelper.getWritableDatabase();
            todoDb.delete("todo", "idpk=?", new String[]{String.valueOf(todoItem.id)});
            todoDb.close();

            try {
                String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                        + CalendarService.dataFileName + "/";
                String todoBackupPath = folder + "todo";
                String stickynoteBackupPath = folder + "Stickynote";
                boolean hasTodoBackup = AppUtils.fileExists(todoBackupPath);
                boolean hasStickynoteBackup = AppUtils.fileExists(stickynoteBackupPath);
                if (!hasTodoBackup && !hasStickynoteBackup) {
                    Toast.makeText(context, context.getString(R.string.datafile_not_found), Toast.LENGTH_LONG).show();
                } else {
                    // Sticky notes are cancelled before their database is replaced and shown again
                    // after the outcome message.
                    CalendarService.cancelStickyNotes(context);

                    boolean todoRestored;
                    if (hasTodoBackup) {
                        String dbPath = context.getDatabasePath("todo").getPath();
                        // The helper is closed before its file is overwritten, and the copied file
                        // is then opened once through the helper and closed.
                        todoDbHelper.close();
                        File backupFile = new File(todoBackupPath);
                        File dbFile = new File(dbPath);
                        if (backupFile.exists()) {
                            AppUtils.copyStream(new FileInputStream(backupFile), new FileOutputStream(dbFile));
                            todoDbHelper.getWritableDatabase().close();
                            todoRestored = true;
                        } else {
                            todoRestored = false;
                        }
                    } else {
                        todoRestored = false;
                    }

                    if (hasStickynoteBackup) {
                        String dbPath = context.getDatabasePath("Stickynote").getPath();
                        stickynoteDbHelper.close();
                        File backupFile = new File(stickynoteBackupPath);
                        File dbFile = new File(dbPath);
                        if (backupFile.exists()) {
                            AppUtils.copyStream(new FileInputStream(backupFile), new FileOutputStream(dbFile));
                            stickynoteDbHelper.getWritableDatabase().close();
                        } else {
                            stickynoteRestored = false;
                        }
                    } else {
                        stickynoteRestored = false;
                    }

                    if (hasTodoBackup && hasStickynoteBackup) {
                        if (todoRestored && stickynoteRestored) {
                            showRestoreSuccess();
                        } else {
                            Toast.makeText(context, context.getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
                        }
                    } else if (hasTodoBackup && !hasStickynoteBackup) {
                        if (todoRestored) {
                            showRestoreSuccess();
                        } else {
                            Toast.makeText(context, context.getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
                        }
                    } else if (!hasTodoBackup && hasStickynoteBackup) {
                        if (stickynoteRestored) {
                            showRestoreSuccess();
                        } else {
                            Toast.makeText(context, context.getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                    CalendarService.showStickyNotes(context);
                    StickynoteWidget.refresh(context, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    todoDbHelper.close();
                    stickynoteDbHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                CalendarService.refreshAllWidgets(context);
            }
        }
    }

    /**
     * Without a calendar state or year view the NullPointerException is printed and nothing
     * changes.
     */
    private void showCurrentYear() {
        try {
            CalendarState.instance.miniYearView.setYear(Calendar.getInstance().get(Calendar.YEAR));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selecting the saved type is ignored, so restoreNavigationState re-selecting it does nothing.
     * Otherwise the type is saved, the fragment switches with the pending fullscreenMode, which
     * then resets, and menu and progress bar are updated. Needs currentFragment set.
     */
    private void switchCalendarType(int position) {
        if (context != null && position != AppSettings.getInstance(context).getCalendarType()) {
            AppSettings.getInstance(context);
            AppSettings.setCalendarType(position);
            currentFragment.switchView(position, fullscreenMode);
            fullscreenMode = false;
            updateMenuItems();
            if (masterProgressBar != null) {
                masterProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * DATABASE_MODE_QUERIES stores one line per query, so no second line is passed.
     */
    private void saveRecentQuery(String query) {
        if (context != null) {
            new SearchRecentSuggestions(context, GCalendarSearchRecentSuggestionsProvider.authority,
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                    .saveRecentQuery(query, null);
        }
    }


    /**
     * Android's MenuBuilder hides overflow icons by default; its non-public
     * setOptionalIconsVisible is called by reflection to show them. A missing method is logged;
     * any other reflection failure is rethrown as RuntimeException. The class name test limits
     * this to that menu type.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.e("diary", "onMenuOpened", e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }


    /**
     * In the year view (type 3) with a fragment present, LoadYearTask reloads data in the
     * background and redraws afterwards; otherwise, including the first call from onCreate, the
     * fragment is created or refreshed and list navigation restored at once.
     */
    final void refreshNavigation() {
        if (context != null) {

            setTitle("");

            int newCalendarType = AppSettings.getInstance(context).getCalendarType();
            if (newCalendarType == 3 &&
                    currentFragment != null) {
                new LoadYearTask(
                        this).execute();
            } else {
                showCalendarFragment();

                setTitle("");

                restoreNavigationState();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }

                restoreNavigationState();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Spinner rows are redrawn for the new configuration and menu placement recomputed.
        if (navigationAdapter != null) {
            navigationAdapter.notifyDataSetChanged();
        }
        updateMenuItems();
    }

    /**
     * Ticks stop while paused; onResume catches up by updating the today icon directly.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        unregisterTimeReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        try {
            // A new filter each time; ACTION_TIME_TICK reaches only receivers registered in code,
            // not in the manifest.
            timeFilter = new IntentFilter();
            timeFilter.addAction(Intent.ACTION_TIME_TICK);
            timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
            registerReceiver(timeBroadcastReceiver, timeFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        updateTodayIcon();

        try {
            // Calendar loading runs on a new thread each resume, and this method does not wait for
            // it.
            ResumeThread thread = new ResumeThread(MainActivity.this);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshAppNameWidget();

        CalendarService.onAppResumed(this);

        setProgressBarIndeterminateVisibility(false);

        if (firstLaunch) {
            if (context != null) {
                CalendarHelper.onFirstLaunch(context);
                firstLaunch = false;
            }
        }

        // Both retries run only where AppUtils.supportsBatteryOptimization() is true.
        if (AppUtils.supportsBatteryOptimization()) {
            refreshAfterPermission();
            refreshLocationIfMissing();
        }

        // Billing sync has finished and no purchase data or signature is stored: one full reload,
        // then the flag is consumed.
        if (AppUtils.isEmpty(AppSettings.purchaseData) == true &&
                AppUtils.isEmpty(AppSettings.purchaseSignature) == true &&
                billingReadyFlag) {
            reloadAfterChange(Activity.RESULT_OK, this);
            billingReadyFlag = false;
        }
    }

    /**
     * A null context or a still-missing permission leaves permissionRetryFlag for the next resume.
     */
    private void refreshAfterPermission() {
        try {
            if (context != null &&
                    permissionRetryFlag) {

                if (PermissionUtils.hasPermissions(context, calendarPermissions)) {
                    reloadAfterChange(RESULT_OK, context);
                    permissionRetryFlag = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while a coordinate is empty: with latitude "22.3" and longitude "" it reloads once
     * permission exists, while two saved values leave the flag set and do nothing.
     */
    private void refreshLocationIfMissing() {
        try {
            if (context != null &&
                    locationRetryFlag) {

                String latitude = AppSettings.getInstance(context).getLatitude();
                String longitude = AppSettings.getInstance(context).getLongitude();
                boolean locationFlag = (latitude.equals("") || longitude.equals(""));
                if (locationFlag) {
                    boolean granted = PermissionUtils.hasLocationPermission(context);
                    if (granted) {
                        reloadAfterChange(RESULT_OK, context);
                        locationRetryFlag = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets cachedTitle and points titleResId at app_name before update, then reloads the helper.
     * Runs on the main thread from onResume and on ResumeThread through loadCalendarsIfEmpty.
     */
    private void refreshAppNameWidget() {
        try {
            if (calendarHelper == null) {
                calendarHelper = new CalendarHelper();
            }
            calendarHelper.cachedTitle = null;
            calendarHelper.titleResId = R.string.app_name;
            calendarHelper.update(context);


            CalendarHelper.reload(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null arguments keep their slots: (a, null, null, d) replaces slots 0 and 3 only.
     * navigationAdapter must already exist.
     */
    public static void updateSpinnerItems(DateSpinnerItem item1, DateSpinnerItem item2, DateSpinnerItem item3, DateSpinnerItem item4) {
        if (item1 != null) {
            dateSpinnerSlots[0] = item1;
        }
        if (item2 != null) {
            dateSpinnerSlots[1] = item2;
        }
        if (item3 != null) {
            dateSpinnerSlots[2] = item3;
        }

        if (item4 != null) {
            dateSpinnerSlots[3] = item4;
        }

        // Arrays.asList gives a view backed by dateSpinnerSlots, so earlier lists built the same way
        // also see these writes.
        dateSpinnerItems = Arrays.asList(dateSpinnerSlots);
        navigationAdapter.notifyDataSetChanged();
    }

    /**
     * Switching to list mode and selecting the saved type fires NavigationListener, which
     * switchCalendarType ignores because the type is unchanged.
     */
    private void restoreNavigationState() {
        try {
            setTitle("");
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            int mPosition = AppSettings.getInstance(MainActivity.this).getCalendarType();
            actionBar.setSelectedNavigationItem(mPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(final Intent intent) {
        try {
            // Only ACTION_SEARCH is handled; any other action, and any exception such as one from
            // a null intent, leaves the screen as it is.
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                launchSearch(query);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts SearchActivity with the query only while calendar permission is held; otherwise it
     * asks with code 9 and drops the query. The search view collapses in both cases, even when
     * context is null.
     */
    private void launchSearch(String query) {
        if (context != null) {
            if (PermissionUtils.hasPermissions(context, calendarPermissions)) {
                Intent intentSearch = new Intent();
                intentSearch.setClass(context, SearchActivity.class);
                intentSearch.setAction(Intent.ACTION_SEARCH);
                intentSearch.putExtra(SearchManager.QUERY, query);
                startActivity(intentSearch);
            } else {
                ActivityCompat.requestPermissions(this, calendarPermissions, 9);
            }
        }

        if (searchView != null) {
            searchView.setIconified(true);
        }
    }

    /**
     * Order: an expanded search view is closed first; in the year view the previous type 0, 1 or 2
     * is selected again; only if neither happened does the exit check run. A press at 0 s shows
     * the toast, one at 2 s finishes, one at 4 s toasts again and opens a new 3-second window.
     * Without a calendar state the default back action runs, even after closing search.
     */
    @Override
    public void onBackPressed() {
        boolean processed = false;
        boolean exitFlag = true;
        if (searchMenuItem != null &&
                searchView != null) {
            searchView.clearFocus();
            // The three items are shown again on every back press, whether search was open or not.
            calendarMenuItem.setVisible(true);
            addMenuItem.setVisible(true);
            storeMenuItem.setVisible(true);
            if (!searchView.isIconified()) {
                searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                searchView.setIconified(true);
                processed = true;
            }
        }


        if (CalendarState.instance != null) {

            if (CalendarState.calendarType == 3) {
                if (CalendarState.instance.previousType == 0 ||
                        CalendarState.instance.previousType == 1 ||
                        CalendarState.instance.previousType == 2) {
                    actionBar.setSelectedNavigationItem(CalendarState.instance.previousType);
                    processed = true;
                }
            }

            if (!processed) {

                if (lastBackPressed != null) {
                    if (AppUtils.isWithinSeconds(new Date(), lastBackPressed, 3)) {
                        exitFlag = false;
                        finish();
                    }
                }

                lastBackPressed = new Date();

                if (exitFlag) {
                    Toast.makeText(MainActivity.this, getString(R.string.press_back_to_exit), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Reloads festivals only while the year view is showing; a missing year view's exception is
     * printed.
     */
    private static void refreshYearlyCalendar() {
        try {
            if (CalendarState.instance != null) {
                if (CalendarState.calendarType == 3) {
                    Log.d("calendar", "refresh yearly calendar, reloadFest()");
                    CalendarState.instance.miniYearView.reloadFestivals();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each code matches its request: 9 calendar, 11 location, 16 location with the lookup reopened
     * on grant, 15 import/export storage. Other codes get only the superclass call.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {


        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9:
                PermissionUtils.handlePermissionResult(
                        MainActivity.this,
                        new CalendarPermissionCallback(MainActivity.this),
                        getString(R.string.require_calendar_permission),
                        requestCode,
                        calendarPermissions);
                break;
            case 11:
                PermissionUtils.handleLocationPermissionResult(
                        MainActivity.this,
                        new LocationPermissionCallback(MainActivity.this),
                        getString(R.string.require_location_sunrise_permission),
                        requestCode,
                        locationPermissions);
                break;
            case 16:
                PermissionUtils.handleLocationPermissionResult(
                        MainActivity.this,
                        new LocationRetryPermissionCallback(MainActivity.this),
                        getString(R.string.require_location_sunrise_permission),
                        requestCode,
                        locationPermissions);
                break;
            case 15:
                PermissionUtils.handlePermissionResult(
                        MainActivity.this,
                        new ImportExportPermissionCallback(MainActivity.this),
                        getString(R.string.require_import_export_permission),
                        requestCode,
                        importExportPermissions);
                break;
            default:
                break;
        }
    }

    // common location query
    public static void requestLocation(Context context, boolean showProgress) {


        // Two independent attempts, each skipped when showProgress is true and both coordinates
        // are saved: with showProgress true, latitude "22.3" and longitude "114.1" nothing
        // happens. Each needs location permission and runs at most once until its requested flag
        // is cleared.
        if (context != null) {
            if (context != null) { // legacy location query
                try {
                    String latitude = AppSettings.getInstance(context).getLatitude();
                    String longitude = AppSettings.getInstance(context).getLongitude();
                    if (showProgress == false ||
                            AppUtils.isEmpty(latitude) == true ||
                            AppUtils.isEmpty(longitude) == true) {
                        boolean isGranted = PermissionUtils.hasLocationPermission(context);

                        // Acquire a reference to the system Location Manager
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                        // The network attempt also needs the network provider enabled;
                        // requestNetworkLocation uses a cached fix or registers
                        // LocationListenerImpl.
                        if (locationManager != null &&
                                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                                locationRequestedCoarse == false &&
                                isGranted) {
                            // Register the listener with the Location Manager to receive location updates
                            LocationListener locationListener = new LocationListenerImpl(context, locationManager);

                            requestNetworkLocation(context, locationManager, locationListener);
                            locationRequestedCoarse = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (context != null) { // play services api
                try {
                    String latitude = AppSettings.getInstance(context).getLatitude();
                    String longitude = AppSettings.getInstance(context).getLongitude();
                    if (showProgress == false ||
                            AppUtils.isEmpty(latitude) == true ||
                            AppUtils.isEmpty(longitude) == true) {
                        boolean isGranted = PermissionUtils.hasLocationPermission(context);

                        // Acquire a reference to the system Location Manager
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                        if (locationManager != null &&
                                locationRequestedFine == false &&
                                isGranted) {

                            fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);


                            LocationRequest locationRequest = LocationRequest.create();

                            // Low power priority, an update every 5 s but none faster than 1 s,
                            // and at most 2 updates before the request ends.
                            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                            locationRequest.setInterval(5000L);
                            locationRequest.setFastestInterval(1000L);
                            locationRequest.setNumUpdates(2);


                            LocationRequestCallback locationCallback = new LocationRequestCallback(context, locationRequest);


                            LocationSuccessListener onSuccessListener = new LocationSuccessListener(context, locationCallback);
                            // The fused last location arrives asynchronously; meanwhile the
                            // network provider's last known fix, if any, is saved at once and
                            // starts a full reload.
                            fusedLocationClient.getLastLocation()
                                    .addOnSuccessListener(onSuccessListener);


                            // get last known location first
                            Location location = getLastKnownLocation(context, locationManager);
                            if (location != null) {
                                lastLocation = location;
                                String retrievedLatitude = String.valueOf(location.getLatitude());
                                String retrievedLongitude = String.valueOf(location.getLongitude());
                                AppUtils.saveLocation(context, retrievedLatitude, retrievedLongitude);
                                reloadAfterChange(Activity.RESULT_OK, context);
                            }

                            // startLocationUpdates relies on fusedLocationClient, assigned a few
                            // steps above.
                            startLocationUpdates(context, locationRequest, locationCallback);
                            locationRequestedFine = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The fused last location is fetched again into lastLocation only, then updates are requested
     * with callbacks on the main looper; a failed request clears locationRequestedFine.
     */
    static void startLocationUpdates(Context context, LocationRequest locationRequest, com.google.android.gms.location.LocationCallback locationCallback) {
        LocationClientListener onCompleteListener = new LocationClientListener(context);
        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(onCompleteListener);

        fusedLocationClient
                .requestLocationUpdates(locationRequest,
                        locationCallback,
                        Looper.getMainLooper())
                .addOnSuccessListener(new LocationSuccessHandler())
                .addOnFailureListener(new LocationFailureHandler());
    }

    /**
     * Returns null without coarse location permission or when the network provider has no cached
     * fix.
     */
    private static Location getLastKnownLocation(Context context, LocationManager locationManager) {
        Location location = null;
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Delegates to requestNetworkLocation with the same listener.
     */
    private static void retryNetworkLocation(Context context, LocationManager locationManager, boolean flag, LocationListener locationListener) {
        requestNetworkLocation(context, locationManager, locationListener);
    }

    /**
     * A cached fix is saved and used at once, with no updates registered; without one the listener
     * is registered with minimum time 0 and distance 0, so it is called at the first fix and then
     * removes itself. A null argument does nothing.
     */
    static void requestNetworkLocation(Context context, LocationManager locationManager, LocationListener locationListener) {
        if (context != null && locationManager != null && locationListener != null) {
            // get last known location first
            Location location = getLastKnownLocation(context, locationManager);

            if (location != null) {
                lastLocation = location;

                String retrievedLatitude = String.valueOf(location.getLatitude());
                String retrievedLongitude = String.valueOf(location.getLongitude());
                AppUtils.saveLocation(context, retrievedLatitude, retrievedLongitude);


                reloadAfterChange(Activity.RESULT_OK, context);

                DayExtraInfoView.dismissLocationLookup();
            } else {
                if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
                            locationListener);

                }
            }
        }
    }

    /**
     * Notified on the main thread through DelayedRefreshTask; a null listAdapter's exception is
     * printed.
     */
    static void notifyCalendarChanged() {
        try {
            if (CalendarState.instance != null) {
                CalendarState.instance.listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Base of the dialog listeners: keeps the activity and closes the dialog. */
    static class DialogListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        DialogListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Subclasses that keep this onClick, the cancel listeners, only dismiss.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** The refresh broadcast (sent by BroadcastRefreshTask) redraws the calendar. */
    static class TimeTickReceiver extends BroadcastReceiver {
        final MainActivity activity;

        TimeTickReceiver(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Redraws through the activity, not the broadcast's context.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CalendarState.instance != null) {
                CalendarState.instance.refresh(activity);
            }
        }
    }

    /** Minute ticks and clock changes keep the today icon on the current day. */
    static class TimeBroadcastReceiver extends TimeTickReceiver {
        TimeBroadcastReceiver(MainActivity activity) {
            super(activity);
        }

        /**
         * Replaces the parent's handler entirely, so ticks update the icon without redrawing the
         * calendar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTodayIcon();
        }
    }

    /** Events the calendar views post on eventBus. */
    static class MainContentObserver {
        final MainActivity activity;

        MainContentObserver(MainActivity activity) {
            this.activity = activity;
        }

        @com.google.common.eventbus.Subscribe
        public void onYearRendered(RenderFinishedEvent event) {
            activity.hideProgress();
        }
    }

    /**
     * Bound in onCreate with BIND_AUTO_CREATE and unbound in onDestroy.
     */
    static class BillingServiceConnection implements ServiceConnection {
        final MainActivity activity;

        BillingServiceConnection(MainActivity activity) {
            this.activity = activity;
        }

        /** Syncs the purchase flags with the verified purchases the store reports. */
        @Override
        public void onServiceConnected(android.content.ComponentName name, android.os.IBinder service) {
            // A null interface returns before billingReadyFlag can be set.
            activity.billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
            if (activity.billingService == null) {
                return;
            }
            try {
                // API version 3, product type inapp and a null continuation token, which asks for
                // the first page of owned items. Response code 0 is success; any other code
                // changes nothing.
                Bundle owned = activity.billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
                if (owned.getInt("RESPONSE_CODE") == 0) {
                    // notOwned starts from UpgradeActivity.buildProductFlags(); each sku whose
                    // data passes signature verification with purchaseState 0 is removed and
                    // applied, and what remains goes to resetProductSettings. The three lists are
                    // read in parallel by index.
                    java.util.Hashtable<String, Boolean> notOwned = UpgradeActivity.buildProductFlags();
                    ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; i < data.size(); i++) {
                        if (AppUtils.verifyPurchase(UpgradeActivity.getLicenseKey(), data.get(i), signatures.get(i))
                                && new org.json.JSONObject(data.get(i)).getInt("purchaseState") == 0) {
                            notOwned.remove(skus.get(i));
                            UpgradeActivity.applyPurchasedProduct(activity, skus.get(i));
                        }
                    }
                    UpgradeActivity.resetProductSettings(activity, notOwned);
                    billingReadyFlag = true;
                }
            } catch (android.os.RemoteException | org.json.JSONException e) {
                // A remote or JSON failure stops before billingReadyFlag is set, so onResume does
                // no purchase reload.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            // onDestroy then skips unbinding.
            activity.billingService = null;
        }
    }

    /** Rate now: opens the store page and stops the prompt. */
    static class RateYesListener extends DialogListener {
        RateYesListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The setting is saved before the store page opens for this package.
            AppSettings.save("ratePromptEnabled", false);
            AppUtils.openUrl(activity, "market://details?id=" + activity.getPackageName());
        }
    }

    /** Never: stops the prompt. */
    static class RateNoListener extends DialogListener {
        RateNoListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppSettings.save("ratePromptEnabled", false);
            dialog.dismiss();
        }
    }

    /**
     * Returning true marks the selection as handled; the switch itself happens in
     * switchCalendarType.
     */
    static class NavigationListener implements ActionBar.OnNavigationListener {
        final MainActivity activity;

        NavigationListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            activity.switchCalendarType(itemPosition);
            return true;
        }
    }

    /** The ad link answered: banners are requested for its page. */
    static class AdLinkLoadedListener implements AdManager.LinkLoadedListener {
        AdLinkLoadedListener(MainActivity activity) {
        }

        @Override
        public void onLinkLoaded(String link) {
            // A loaded link lifts any earlier block on banner requests.
            AdManager.adLink = link;
            AdManager.requestBlocked = false;
        }
    }

    /** The ad host is unreachable (offline or filtered): no banner requests. */
    static class AdLinkFailedListener implements AdManager.LinkFailedListener {
        AdLinkFailedListener(MainActivity activity) {
        }

        @Override
        public void onLinkFailed(Exception e) {
            Log.d("calendar", "ad link: " + e);
            AdManager.requestBlocked = true;
        }
    }

    /** Saves the chosen public holiday set and reloads what depends on it. */
    static class PublicHolidayOkListener extends DialogListener {
        /**
         * Holiday ids as strings, indexed like the dialog's option names.
         */
        private final String[] ids;
        private final Context context;

        PublicHolidayOkListener(MainActivity activity, String[] ids, Context context) {
            super(activity);
            this.ids = ids;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Negative codes, such as DialogInterface.BUTTON_POSITIVE (-1), are ignored; a row
            // index picks its id, so ids "1", "5", "7" and which 1 save 5. The menu is invalidated
            // because the HK holiday item depends on the id.
            if (which >= 0 && which < ids.length) {
                AppSettings.setPublicHolidayId(Integer.parseInt(ids[which]));
                MiniMonthView.clearCaches(); // the drawn months keep their holidays
                activity.resetDataCaches();
                reloadAfterChange(RESULT_OK, context);
                activity.invalidateOptionsMenu();
            }
        }
    }

    static class PublicHolidayCancelListener extends DialogListener {
        PublicHolidayCancelListener(MainActivity activity) {
            super(activity);
        }
    }

    /** Posted to the main thread: the deferred (1 s) calendar reload, then the list is redrawn. */
    static class DelayedRefreshTask implements Runnable {
        private final Context context;
        /**
         * Per instance, so each scheduled reload uses a fresh task. The first run, on
         * delayedExecutor's thread, reloads calendars and reposts the task to mainHandler; the
         * second notifies the list.
         */
        private boolean reloaded = false;

        DelayedRefreshTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (!reloaded) {
                reloadCalendars(context);
                reloaded = true;
                mainHandler.post(this);
            } else {
                notifyCalendarChanged();
            }
        }
    }

    /** Sends the refresh broadcast that TimeTickReceiver answers. */
    static class BroadcastRefreshTask implements Runnable {
        @Override
        public void run() {
            // Reads Appi.mainActivity at run time, so nothing is sent once onDestroy has cleared
            // it; setPackage keeps the broadcast inside this app.
            Context context = Appi.mainActivity;
            if (context != null) {
                Intent intent = new Intent(context.getPackageName() + ".REQUEST_MONTH_VIEW_CHANGE");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

    /** Closing the search view brings back the items the search hid. */
    static class SearchCloseListener implements SearchView.OnCloseListener {
        final MainActivity activity;

        SearchCloseListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Returning false lets SearchView go on with its own close behavior.
         */
        @Override
        public boolean onClose() {
            activity.calendarMenuItem.setVisible(true);
            activity.addMenuItem.setVisible(true);
            activity.storeMenuItem.setVisible(true);
            activity.searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return false;
        }
    }

    static class SearchQueryListener implements SearchView.OnQueryTextListener {
        final MainActivity activity;

        SearchQueryListener(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Returning true tells SearchView the query was handled, so it sends no search intent of
         * its own.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            activity.saveRecentQuery(query);
            activity.launchSearch(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // false keeps SearchView's default handling of typed text.
            return false;
        }
    }

    /** Shows the day of the tap time (the year view scrolls to the current year). */
    static class GoToTodayTask implements Runnable {
        final MainActivity activity;
        final long timestamp;

        GoToTodayTask(MainActivity activity, long timestamp) {
            this.activity = activity;
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            // The year view scrolls to the current year and then records the day as selected;
            // other views show the day through the calendar state. The progress bar is hidden in
            // every case.
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(timestamp);
            if (CalendarState.calendarType == 3) {
                activity.showCurrentYear();
                CalendarState.selectedDay.calendar = today;
            } else if (CalendarState.instance != null) {
                CalendarState.instance.showDate(today);
            }
            activity.hideProgress();
        }
    }

    /** Saves the chosen theme and recreates the screen in it. */
    static class ThemeOkListener extends DialogListener {
        ThemeOkListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Negative button codes are ignored; a row index is saved as the theme and the
            // activity recreated.
            if (which >= 0) {
                AppSettings.setThemeIndex(which);
                AppUtils.refreshActivity(activity);
            }
        }
    }

    static class ThemeCancelListener extends DialogListener {
        ThemeCancelListener(MainActivity activity) {
            super(activity);
        }
    }

    /** Opens the system's battery optimization list. */
    static class BatteryPositiveListener extends DialogListener {
        BatteryPositiveListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            try {
                // ActivityNotFoundException, when no screen handles this settings action, is
                // printed and nothing else happens.
                activity.startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    static class BatteryNegativeListener extends DialogListener {
        BatteryNegativeListener(MainActivity activity) {
            super(activity);
        }
    }

    /** Never show the battery prompt again. */
    static class BatteryNeverListener extends DialogListener {
        BatteryNeverListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppSettings.save("batteryPromptEnabled", false);
            dialog.dismiss();
        }
    }

    /** dataMigrationArray: 0 restore the backup (after a warning), 1 how to make the backup available. */
    static class MigrationItemListener extends DialogListener {
        MigrationItemListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Any other which value only dismisses.
            if (which == 0) {
                activity.showImportWarning();
            } else if (which == 1) {
                activity.showImportHelp();
            }
        }
    }

    static class MigrationCancelListener extends DialogListener {
        MigrationCancelListener(MainActivity activity) {
            super(activity);
        }
    }

    /** After a restore: the screen and widgets show the restored data. */
    static class RestoreOkListener extends DialogListener {
        RestoreOkListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // A full reload, so views and widgets read the restored databases.
            reloadAfterChange(RESULT_OK, activity);
        }
    }

    static class RestoreCancelListener extends DialogListener {
        RestoreCancelListener(MainActivity activity) {
            super(activity);
        }
    }

    static class ImportWarningOkListener extends DialogListener {
        ImportWarningOkListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // restoreBackup runs on the main thread, inside the click.
            activity.restoreBackup();
        }
    }

    static class ImportWarningCancelListener extends DialogListener {
        ImportWarningCancelListener(MainActivity activity) {
            super(activity);
        }
    }

    /** After the help, OK goes on to the restore. */
    static class ImportHelpOkListener extends DialogListener {
        ImportHelpOkListener(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.showImportWarning();
        }
    }

    static class ImportHelpCancelListener extends DialogListener {
        ImportHelpCancelListener(MainActivity activity) {
            super(activity);
        }
    }

    /** Year type opened again: loads the year's data, then shows the year view at the current year. */
    static class LoadYearTask extends android.os.AsyncTask<Void, Void, Void> {
        final MainActivity activity;

        LoadYearTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Progress shows before the background load and is hidden as the last step of
            // onPostExecute.
            activity.showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // DataLoader.load is the only step off the main thread.
            DataLoader.load();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread in this order: fragment, list navigation, menu, current
            // year, progress hidden.
            activity.showCalendarFragment();
            activity.restoreNavigationState();
            activity.invalidateOptionsMenu();
            activity.showCurrentYear();
            activity.hideProgress();
        }
    }

    /** Off the main thread on resume: loads the calendar list when it is still empty. */
    static class ResumeThread extends Thread {
        final MainActivity activity;

        ResumeThread(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs loadCalendarsIfEmpty off the main thread; nothing waits for it.
            activity.loadCalendarsIfEmpty();
        }
    }

    static class CalendarPermissionCallback implements PermissionUtils.Callback {
        final MainActivity activity;

        CalendarPermissionCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            // Calendars are loaded on the calling thread before the full reload.
            activity.loadCalendarsIfEmpty();
            reloadAfterChange(RESULT_OK, activity);
        }

        /** A later grant (in the system settings) is picked up on resume. */
        @Override
        public void onDenied() {
            permissionRetryFlag = true;
        }
    }

    /**
     * Both inherited methods are replaced; only the activity field is reused.
     */
    static class LocationPermissionCallback extends CalendarPermissionCallback {
        LocationPermissionCallback(MainActivity activity) {
            super(activity);
        }

        @Override
        public void onGranted() {
            // showProgress true: nothing is requested when both coordinates are already saved.
            requestLocation(activity, true);
        }

        @Override
        public void onDenied() {
            // onResume retries through refreshLocationIfMissing.
            locationRetryFlag = true;
        }
    }

    /** Location granted for the lookup dialog: the dialog is opened again. */
    static class LocationRetryPermissionCallback extends LocationPermissionCallback {
        LocationRetryPermissionCallback(MainActivity activity) {
            super(activity);
        }

        /**
         * A grant reopens the lookup instead of requesting location; onDenied is inherited and
         * sets locationRetryFlag.
         */
        @Override
        public void onGranted() {
            DayExtraInfoView.showLocationLookup(activity);
        }
    }

    static class ImportExportPermissionCallback extends CalendarPermissionCallback {
        ImportExportPermissionCallback(MainActivity activity) {
            super(activity);
        }

        /**
         * A grant comes back to showImportExport, which now passes its permission check.
         */
        @Override
        public void onGranted() {
            activity.showImportExport();
        }

        /** Nothing is restored; PermissionUtils has shown why. */
        @Override
        public void onDenied() {
            Log.d("calendar", "import/export: storage permission refused");
        }
    }

    /** A network-provider fix: saved, and the views that use the location are refreshed. */
    static class LocationListenerImpl implements LocationListener {
        final Context context;
        final LocationManager locationManager;

        LocationListenerImpl(Context context, LocationManager locationManager) {
            this.context = context;
            this.locationManager = locationManager;
        }

        /**
         * Shared by the network listener, the fused callback and the fused last-location listener:
         * the fix is kept, saved as strings, a full reload started and the lookup dialog
         * dismissed.
         */
        static void saveFix(Context context, Location location) {
            lastLocation = location;
            AppUtils.saveLocation(context, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            reloadAfterChange(Activity.RESULT_OK, context);
            DayExtraInfoView.dismissLocationLookup();
        }

        @Override
        public void onLocationChanged(Location location) {
            // Removing itself first means one registration delivers one fix.
            locationManager.removeUpdates(this);
            saveFix(context, location);
        }

        /** The provider was switched on: ask it again. */
        @Override
        public void onProviderEnabled(String provider) {
            // Registers this same listener again through requestNetworkLocation, or uses a cached
            // fix if one exists now.
            retryNetworkLocation(context, locationManager, true, this);
        }
    }

    static class LocationRequestCallback extends com.google.android.gms.location.LocationCallback {
        final Context context;
        final LocationRequest request;

        LocationRequestCallback(Context context, LocationRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        public void onLocationResult(com.google.android.gms.location.LocationResult result) {
            // With setNumUpdates(2) this runs at most twice per request; results without a
            // location are skipped.
            if (result != null && result.getLastLocation() != null) {
                LocationListenerImpl.saveFix(context, result.getLastLocation());
            }
        }
    }

    /** A known last fused location is used at once and the update request is withdrawn. */
    static class LocationSuccessListener implements com.google.android.gms.tasks.OnSuccessListener<Location> {
        final Context context;
        final LocationRequestCallback callback;

        LocationSuccessListener(Context context, LocationRequestCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Location location) {
            if (location != null) {
                LocationListenerImpl.saveFix(context, location);
                // Removing the callback ends the updates that startLocationUpdates requested with
                // it.
                fusedLocationClient.removeLocationUpdates(callback);
            }
        }
    }

    static class LocationClientListener implements com.google.android.gms.tasks.OnCompleteListener<Location> {
        final Context context;

        LocationClientListener(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete(com.google.android.gms.tasks.Task<Location> task) {
            // Only lastLocation changes; nothing is saved or reloaded.
            if (task.isSuccessful() && task.getResult() != null) {
                lastLocation = task.getResult();
            }
        }
    }

    static class LocationSuccessHandler implements com.google.android.gms.tasks.OnSuccessListener<Void> {
        @Override
        public void onSuccess(Void result) {
            Log.d("calendar", "fused location updates requested");
        }
    }

    /** The request failed: a later requestLocation may try again. */
    static class LocationFailureHandler implements com.google.android.gms.tasks.OnFailureListener {
        @Override
        public void onFailure(Exception e) {
            Log.d("calendar", "fused location: " + e);
            // Clearing the flag lets the next requestLocation ask the fused client again.
            locationRequestedFine = false;
        }
    }
}
