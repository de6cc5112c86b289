/*
 * Hosts the yearly calendar: a MiniYearView of one year, an action-bar spinner that picks which
 * feed the view shows, and a left drawer listing that feed's days. The feeds are built-in festival
 * sets with fixed negative ids plus the selected device calendars. onCreate runs setup in a fixed
 * order: the bus exists before the year view is given it as listener, the intent's year is read
 * before the view is set up, and festList is built before the selected feed is looked up. The year
 * view posts to the bus, where YearEventRefreshHandler turns loaded days into drawer rows and
 * hides the loading overlay when rendering ends. Choosing a spinner entry reloads the year view
 * with that feed's id and colour unless it is already shown. Each drawer open or close recomputes
 * today, so rows before it are shaded.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class YearActivity extends BaseActivity4 {
    Context ctx = this;

    private DrawerLayout drawerLayout;
    private ListView leftDrawer;
    private ActionBarDrawerToggle drawerToggle;

    private ActionBar actionbar;
    private FrameLayout loadingFrameLayout;
    private TextView tvLoadingText;
    /**
     * Delays in milliseconds as passed to drawerLayout.postDelayed; only Chinese and Japanese
     * locales schedule them.
     */
    private static final long FIRST_TIME_CLOSE_DRAWER_DELAY = 500;
    private static final long FIRST_TIME_OPEN_DRAWER_DELAY = 800;

    /**
     * Year the view shows: the current year, unless the launching intent carries a "year" extra
     * read by readParameters.
     */
    private int year = Calendar.getInstance().get(Calendar.YEAR); // initialize
    // with
    // current
    // year.
    MiniYearView mainMiniYearView;
    BaseAdapter calendarModeAdapter;
    /**
     * Position in festList of the spinner's chosen feed, written by
     * CalendarModeAdapter.onItemSelected; starts at 0.
     */
    int currentMode = 0;

    /**
     * Registered on eventBus by prepareEventBus and unregistered in onDestroy; it forwards bus
     * posts to this activity.
     */
    public YearEventRefreshHandler yearEventSideRefreshHandler = new YearEventRefreshHandler(this);

    /**
     * Created in onCreate and handed to the year view as its dataListener, so the view's posts
     * reach yearEventSideRefreshHandler.
     */
    public EventBus eventBus;

    /**
     * Static, so it outlives the instance. onCreate restores it from the "cid" key written by
     * onSaveInstanceState. The default -999 equals the western festival entry's eventId.
     */
    public static long SUGGEST_FEST_CAL_ID = -999;

    /**
     * Spinner feeds, rebuilt by prepareActionBar and read by position by the spinner adapter and
     * RowHighlightTask, so its order is the spinner's order.
     */
    ArrayList<FestEvent> festList;
    private ArrayAdapter<String> drawerArrayAdapter;
    /**
     * Rows shown by the drawer; null until the first DayEventList arrives, which DrawerListAdapter
     * treats as zero rows.
     */
    ArrayList<DayEvent> drawerList = null;
    /**
     * Reference for shading past drawer rows; onPrepareOptionsMenu truncates it to the start of
     * today.
     */
    Calendar calNow = Calendar.getInstance();
    Calendar calRow = Calendar.getInstance();
    /**
     * Feed to highlight: set by queryEventIfRequired on the UI thread, read by RowHighlightTask
     * once it has reposted itself to the UI thread.
     */
    FestEvent row = null;
    private DrawerListAdapter drawerListAdapter;

    /**
     * Fixed colours of the built-in feeds, stored on their FestEvent entries and used as the
     * spinner drop-down background.
     */
    public static int generalFestColor = Color.parseColor("#DCE775");
    public static int chineseFestColor = Color.parseColor("#AEEA00");
    public static int solarTermFestColor = Color.parseColor("#80deea");
    public static int importantFestColor = Color.parseColor("#ffb74d");

    public static int worshipFestColor = Color.parseColor("#64DD17");
    public static int publicHolidayColor = Color.parseColor("#FFCDD2");
    public static int hkStatColor = Color.WHITE;

    public static int allCalendarColor = 0;
    /**
     * Background of drawer rows whose date is before calNow.
     */
    public static int passedBgColor = Color.parseColor("#f5f5f5");
    public static boolean bTextShadow = true;

    public static final int MAX_CAL_BOX_SUPPORTED = 6;

    /**
     * The step order matters: prepareEventBus before changeAppearnce (which gives the bus to the
     * view), readParameters before changeAppearnce (whose setup reads year), and prepareActionBar
     * before queryEventIfRequired (which needs festList).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only a recreated activity has a bundle; on a fresh start the static keeps whatever value
        // it already holds.
        if (savedInstanceState != null) {
            // saved instance state
            SUGGEST_FEST_CAL_ID = savedInstanceState.getLong("cid");

        }

        // Restored alone after the process died: back through the start screen, which loads the formats
        // and tables the year view reads.
        serviceNotRunningHandling();
        // serviceNotRunningHandling may have called finish; stopping here sets up no layout or bus
        // for an activity that is closing.
        if (isFinishing()) {
            return;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        AppUtils.prepareActivity(ctx, this);
        prepareEventBus();
        readParameters();
        changeAppearnce();

        prepareActionBar();
        prepareDrawer();

        queryEventIfRequired();

        // Published last, so Appi.yearActivity is set only after the setup above has returned;
        // onDestroy clears it.
        setAppYearActivity();
    }

    /**
     * Acts only when CalendarService.running is false: with a main activity still alive it just
     * finishes, otherwise it starts StartActivity first and then finishes.
     */
    private void serviceNotRunningHandling() {
        if (CalendarService.running == false) {
            if (IsMainActivityAvailable()) {
                finish();
            } else {
                Intent intent = new Intent();
                intent.setClass(YearActivity.this,
                        StartActivity.class);
                startActivity(intent);

                finish();
            }
        }
    }

    /**
     * Both PersistableBundle overloads only log and defer to the superclass; the feed id is saved
     * by the Bundle-only onSaveInstanceState below.
     */
    @Override
    public void onRestoreInstanceState(Bundle saveInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(saveInstanceState, persistentState);
        Log.d("calendar", "onRestoreInstanceState");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onSaveInstanceState(savedInstanceState, persistentState);
        Log.d("calendar", "onSaveInstanceState");
    }

    /**
     * True when the static Appi.mainActivity is set; an exception while reading it counts as
     * false.
     */
    private boolean IsMainActivityAvailable() {
        try {
            if (Appi.mainActivity != null) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private void setAppYearActivity() {
        try {
            Appi.yearActivity = this;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the first selected id yielded by MiniYearView.selectedEventIds that is also in
     * festList, then highlights that festList row on a separate thread. It does nothing while
     * festList is null or yearFestSelection is empty, so it must run after prepareActionBar.
     */
    private void queryEventIfRequired() {
        try {
            Log.d("calendar", "queryEventIfRequired(1)");
            if (festList == null || AppSettings.yearFestSelection.equals("")) {
                return;
            }

            // Set of festList ids as strings, so each selected id can be tested for membership;
            // duplicate ids are stored once.
            Hashtable festCalHash = new Hashtable();

            try {
                int i = 0;
                for (i = 0; i != festList.size(); i++) {
                    FestEvent festEvent = festList.get(i);
                    if (!festCalHash.containsKey(String.valueOf(festEvent.eventId))) {
                        festCalHash.put(String.valueOf(festEvent.eventId), true);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // 0 stands for no match; then row stays null and nothing is highlighted, unless some
            // festList entry really has id 0.
            Long foundCalId = (long) 0;
            // Takes the first key whose value is true and whose id is in festList; e.g. with -998
            // mapped to false and -997 to true, both in festList, foundCalId becomes -997.
            Iterator iter = MiniYearView.selectedEventIds.keySet()
                    .iterator();
            while (iter.hasNext()) {
                Long key = (Long) iter.next();

                if (MiniYearView.selectedEventIds.get(key) && festCalHash.containsKey(String.valueOf(key))) {
                    foundCalId = key;
                    break;
                }
            }

            row = null;
            for (int i = 0; i != festList.size(); i++) {
                FestEvent festEvent = festList.get(i);
                // foundCalId is a Long compared with a long, so it is unboxed and compared by
                // value.
                if (foundCalId == festEvent.eventId) {
                    row = festEvent;
                    break;
                }
            }

            try {
                if (mainMiniYearView != null && row != null) {
                    // The task reposts itself to the UI thread, so the spinner selection runs from
                    // the UI queue after the current work such as onCreate, not inside it.
                    Thread thread = new Thread(new RowHighlightTask(YearActivity.this));

                    thread.start();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            Log.d("calendar", "queryEventIfRequired exception.");
            ex.printStackTrace();
        }
    }

    /**
     * Must run before changeAppearnce, which hands this bus to the year view; only the handler is
     * registered, not the activity.
     */
    private void prepareEventBus() {
        eventBus = new EventBus();
        eventBus.register(yearEventSideRefreshHandler); // Give EventBus the Object that
        // will handle the broadcast
    }

    /**
     * Swaps the list reference rather than editing it, then lets the adapter re-read it; before
     * prepareDrawer the adapter is null and only the reference changes.
     */
    final void refreshDrawerList(ArrayList<DayEvent> drawerList) {
        this.drawerList = drawerList;
        if (drawerListAdapter != null) {
            drawerListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared, which DrawerToggle triggers; truncating to
        // 00:00:00.000 makes a row count as passed only when its date is before the start of
        // today.
        calNow = Calendar.getInstance();
        calNow.set(Calendar.HOUR_OF_DAY, 0);
        calNow.set(Calendar.MINUTE, 0);
        calNow.set(Calendar.SECOND, 0);
        calNow.clear(Calendar.MILLISECOND);

        // invalidateViews rebinds the visible rows so their shading follows the new calNow.
        if (leftDrawer != null) {
            leftDrawer.invalidateViews();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Needs the layout inflated by changeAppearnce, since the drawer and its list come from
     * findViewById.
     */
    private void prepareDrawer() {
        actionbar = getSupportActionBar();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        leftDrawer = (ListView) findViewById(R.id.leftDrawer);

        // The adapter reads drawerList from this activity on every call, so refreshDrawerList only
        // has to notify it.
        drawerListAdapter = new DrawerListAdapter(this, ctx, R.layout.drawer_list_row);
        leftDrawer.setAdapter(drawerListAdapter);

        leftDrawer.setOnItemClickListener(new DrawerItemClickListener(this));

        // Added as the drawer's listener so its open and close callbacks run; onPostCreate,
        // onConfigurationChanged and onOptionsItemSelected feed it the rest.
        drawerToggle = new DrawerToggle(this, this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Closes the drawer 500 ms later in Chinese or Japanese locale only; any other locale leaves
     * the drawer as it is.
     */
    final void delayCloseDrawer() {
        try {

            if (AppSettings.bChineseLocale || AppSettings.bJapaneseLocale) {
                drawerLayout.postDelayed(new CloseDrawerTask(this), FIRST_TIME_CLOSE_DRAWER_DELAY); // Close drawer
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same pattern as delayCloseDrawer, opening the drawer 800 ms later.
     */
    private void delayOpenDrawer() {
        try {

            if (AppSettings.bChineseLocale || AppSettings.bJapaneseLocale) {
                drawerLayout.postDelayed(new OpenDrawerTask(this), FIRST_TIME_OPEN_DRAWER_DELAY); // Open drawer
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state restored during onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Runs after changeAppearnce, so a spinner selection can reach mainMiniYearView through
     * CalendarModeAdapter.
     */
    private void prepareActionBar() {
        actionbar = getSupportActionBar();

        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // Built-in feeds use fixed ids -999 to -994, each tied to one title string and colour;
        // being negative keeps them ahead of device calendars in FestListComparator.
        festList = new ArrayList<>();

        if (AppSettings.bChineseLocale == true) {

            String sWesternFest = ctx.getString(R.string.year_common_western_fest);
            String sChineseFest = ctx.getString(R.string.year_chinese_fest);
            String sSolarTermFest = ctx.getString(R.string.year_solar_term_fest);
            String sHoliday = ctx.getString(R.string.holiday);

            FestEvent festEvent = new FestEvent();
            festEvent.eventId = -999;
            festEvent.title = sWesternFest;
            festEvent.color = generalFestColor;

            FestEvent festEvent_g = new FestEvent();
            festEvent_g.eventId = -998;
            festEvent_g.title = sChineseFest;
            festEvent_g.color = chineseFestColor;

            FestEvent festEvent_s = new FestEvent();
            festEvent_s.eventId = -997;
            festEvent_s.title = sSolarTermFest;
            festEvent_s.color = solarTermFestColor;

            FestEvent festEvent_h = new FestEvent();
            festEvent_h.eventId = -995;
            festEvent_h.title = sHoliday;
            festEvent_h.color = publicHolidayColor;

            // The holiday feed joins only when CalendarService.isEnabled and a holiday region is
            // set; added first, it stays first after the stable sort.
            if (CalendarService.isEnabled && AppSettings.holidayRegion > 0) {
                festList.add(festEvent_h);
            }

            festList.add(festEvent);
            festList.add(festEvent_g);
            festList.add(festEvent_s);

            // Region 2 adds the -996 feed, region 1 the -994 feed, other regions neither; e.g.
            // Chinese locale, region 1, service enabled gives -995, -999, -998, -997, -994.
            if (AppSettings.holidayRegion == 2) {
                FestEvent festEvent_wi = new FestEvent();
                festEvent_wi.eventId = -996;
                festEvent_wi.title = ctx.getString(R.string.taiwan_worship);
                festEvent_wi.color = worshipFestColor;

                festList.add(festEvent_wi);
            } else if (AppSettings.holidayRegion == 1) {
                FestEvent festEvent_hi = new FestEvent();
                festEvent_hi.eventId = -994;
                festEvent_hi.title = ctx.getString(R.string.stat_holiday_hk);
                festEvent_hi.color = hkStatColor;

                festList.add(festEvent_hi);
            }

        } else if (AppSettings.bJapaneseLocale == true) {

            String sWesternFest = ctx.getString(R.string.year_common_western_fest);
            String sSolarTermFest = ctx.getString(R.string.year_solar_term_fest);
            String sHoliday = ctx.getString(R.string.holiday_jp);

            FestEvent festEvent = new FestEvent();
            festEvent.eventId = -999;
            festEvent.title = sWesternFest;
            festEvent.color = generalFestColor;

            FestEvent festEvent_s = new FestEvent();
            festEvent_s.eventId = -997;
            festEvent_s.title = sSolarTermFest;
            festEvent_s.color = solarTermFestColor;

            FestEvent festEvent_h = new FestEvent();
            festEvent_h.eventId = -995;
            festEvent_h.title = sHoliday;
            festEvent_h.color = publicHolidayColor;

            if (CalendarService.isEnabled && AppSettings.holidayRegion > 0) {
                festList.add(festEvent_h);
            }

            festList.add(festEvent);
            festList.add(festEvent_s);
        } else {
            // Other locales get only -999 and, when enabled, the -995 holiday feed.
            String sWesternFest = ctx.getString(R.string.year_common_western_fest);
            String sHoliday = ctx.getString(R.string.holiday);

            FestEvent festEvent = new FestEvent();
            festEvent.eventId = -999;
            festEvent.title = sWesternFest;
            festEvent.color = generalFestColor;

            FestEvent festEvent_h = new FestEvent();
            festEvent_h.eventId = -995;
            festEvent_h.title = sHoliday;
            festEvent_h.color = publicHolidayColor;

            if (CalendarService.isEnabled && AppSettings.holidayRegion > 0) {
                festList.add(festEvent_h);
            }

            festList.add(festEvent);
        }

        // Keys are calendar ids as strings; a cached calendar joins festList only when its id is a
        // key.
        Hashtable<String, Boolean> selectedCalendar = CalendarHelper.getSelectedCalendarHash(ctx);

        // if the calendar hasn't got loaded, reload at here before showing the list.
        if (CalendarHelper.calendarCache == null || CalendarHelper.calendarCache.size() == 0) {
            Log.d("calendar", "CalendarHelper.calendarCache is EMPTY, let's refil.");
            CalendarHelper.reloadCalendarCache(YearActivity.this, true);
        }

        // Checked again because the reload may still leave the cache null.
        if (CalendarHelper.calendarCache != null) {
            Enumeration<String> keys = CalendarHelper.calendarCache.keys();

            while (keys.hasMoreElements()) {
                String key = keys.nextElement();

                CalendarInfo calInfo = CalendarHelper.calendarCache.get(key);

                if (selectedCalendar.containsKey(String.valueOf(calInfo.id))) {
                    FestEvent festEvent = new FestEvent();
                    festEvent.eventId = calInfo.id;
                    festEvent.title = calInfo.displayName;
                    festEvent.color = ColorUtils.getColor(calInfo.color);

                    festList.add(festEvent);
                }
            }
        }

        // Collections.sort is stable and built-in feeds compare equal, so they keep their
        // insertion order; a failing compare is only logged.
        try {
            Collections.sort(festList, yearFestListComparator);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Transparent, unpadded spinner placed at the right of the action bar; RowHighlightTask
        // later gets it back through getCustomView.
        Spinner spinner = new Spinner(ctx);
        spinner.setPadding(0, 0, 0, 0);
        spinner.setBackgroundColor(0);

        // The adapter attaches itself as the spinner's selection listener from its getView.
        calendarModeAdapter = new CalendarModeAdapter(YearActivity.this,
                this);

        spinner.setAdapter(calendarModeAdapter);

        actionbar.setCustomView(spinner, new ActionBar.LayoutParams(Gravity.RIGHT));

        setTitle(R.string.yearly_calendar);
    }

    /**
     * Shared instance used by the sort in prepareActionBar.
     */
    public static Comparator<? super FestEvent> yearFestListComparator = new FestListComparator();

    /**
     * Must run before changeAppearnce, whose setup call reads year.
     */
    private void readParameters() {
        Intent intent = getIntent();
        if (intent != null) {
            year = intent.getIntExtra("year", year);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under "cid" and read back into SUGGEST_FEST_CAL_ID by onCreate; relies on
        // changeAppearnce having set mainMiniYearView.
        outState.putLong("cid", mainMiniYearView.selectedEventId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates the layout, sets up the year view for year and connects it to eventBus;
     * prepareEventBus and readParameters must have run first.
     */
    private void changeAppearnce() {
        Log.d("dairy", "YearActivity onCreate");
        setContentView(R.layout.activity_yearview);

        mainMiniYearView = (MiniYearView) findViewById(R.id.mainMiniYearView);

        mainMiniYearView.setup(ctx, 1, year, true, false);
        mainMiniYearView.dataListener = eventBus;

        tvLoadingText = (TextView) findViewById(R.id.tvLoadingText);

        // Called directly with null, as the handler does not read its argument, so the loading
        // overlay is hidden right after inflation.
        handleFinishRenderYearCalendar(null);

        // Set after setup, so the stored setting overrides whatever setup left in selectedEventId.
        mainMiniYearView.selectedEventId = AppSettings.yearViewSelectedCalId;
    }

    /**
     * Unregisters the handler and clears the static Appi.yearActivity so neither keeps pointing at
     * this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (eventBus != null) {
            eventBus.unregister(yearEventSideRefreshHandler);
        }

        Appi.yearActivity = null;

        super.onDestroy();
    }

    /**
     * Reached both by direct call and through YearEventRefreshHandler.onRenderFinished; the event
     * argument is not read.
     */
    @Subscribe
    public void handleFinishRenderYearCalendar(RenderFinishedEvent event) {
        loadingFrameLayout = (FrameLayout) findViewById(R.id.loadingFrameLayout);
        loadingFrameLayout.setVisibility(View.GONE);
    }

    /**
     * Maps a zero-based slot to one of seven colour cells, 0 to tvColorM1 up to 6 to tvColorM7;
     * any other value returns null.
     */
    public static TextView getColorBoxM(View view, int calCount) {
        TextView tvColor = null;

        if (calCount == 0) {
            tvColor = (TextView) view.findViewById(R.id.tvColorM1);
        } else if (calCount == 1) {
            tvColor = (TextView) view.findViewById(R.id.tvColorM2);
        } else if (calCount == 2) {
            tvColor = (TextView) view.findViewById(R.id.tvColorM3);
        } else if (calCount == 3) {
            tvColor = (TextView) view.findViewById(R.id.tvColorM4);
        } else if (calCount == 4) {
            tvColor = (TextView) view.findViewById(R.id.tvColorM5);
        } else if (calCount == 5) {
            tvColor = (TextView) view.findViewById(R.id.tvColorM6);
        } else if (calCount == 6) {
            tvColor = (TextView) view.findViewById(R.id.tvColorM7);
        }

        return tvColor;
    }

    /**
     * Only six dot slots: 0 to 5 map to ivDot1 to ivDot6, so 6 and beyond return null, unlike the
     * other two lookups.
     */
    public static ImageView getColorBoxDotM(View view, int calCount) {
        ImageView ivDot = null;

        if (calCount == 0) {
            ivDot = (ImageView) view.findViewById(R.id.ivDot1);
        } else if (calCount == 1) {
            ivDot = (ImageView) view.findViewById(R.id.ivDot2);
        } else if (calCount == 2) {
            ivDot = (ImageView) view.findViewById(R.id.ivDot3);
        } else if (calCount == 3) {
            ivDot = (ImageView) view.findViewById(R.id.ivDot4);
        } else if (calCount == 4) {
            ivDot = (ImageView) view.findViewById(R.id.ivDot5);
        } else if (calCount == 5) {
            ivDot = (ImageView) view.findViewById(R.id.ivDot6);
        }

        return ivDot;
    }

    /**
     * Same slot mapping as getColorBoxM, for seven box layouts; out-of-range slots return null.
     */
    public static RelativeLayout getBoxLayoutM(View view, int calCount) {
        RelativeLayout boxLayout = null;

        if (calCount == 0) {
            boxLayout = (RelativeLayout) view.findViewById(R.id.boxLayout1);
        } else if (calCount == 1) {
            boxLayout = (RelativeLayout) view.findViewById(R.id.boxLayout2);
        } else if (calCount == 2) {
            boxLayout = (RelativeLayout) view.findViewById(R.id.boxLayout3);
        } else if (calCount == 3) {
            boxLayout = (RelativeLayout) view.findViewById(R.id.boxLayout4);
        } else if (calCount == 4) {
            boxLayout = (RelativeLayout) view.findViewById(R.id.boxLayout5);
        } else if (calCount == 5) {
            boxLayout = (RelativeLayout) view.findViewById(R.id.boxLayout6);
        } else if (calCount == 6) {
            boxLayout = (RelativeLayout) view.findViewById(R.id.boxLayout7);
        }

        return boxLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Pass the event to ActionBarDrawerToggle
        // If it returns true, then it has handled
        // the event to toggle the drawer.
        if (!drawerToggle.onOptionsItemSelected(item)) {
            // Handle your other action bar items...
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();

                    break;

                default:
                    result = super.onOptionsItemSelected(item);
            }

        }

        return result;
    }

    /**
     * Appends one DayEvent per hash entry, with each value localized as its description; keys must
     * be "month/day" with a one-based month, and a null list or hash makes it a no-op.
     */
    final void addFestHashToDrawerList(ArrayList<DayEvent> drawerList,
                                       Hashtable<String, String> hash, int calNo) {
        if (drawerList == null || hash == null) {
            return;
        }

        Iterator iter = hash.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String[] parts = key.split("/");

            // E.g. key "12/25" with calNo 2020 gives month 12, day 25 and makeCalendar(25, 11,
            // 2020); the row keeps the one-based 12.
            int month = Integer.parseInt(parts[0]);
            int day = Integer.parseInt(parts[1]);

            Calendar calEvent = AppUtils.makeCalendar(day, month - 1, calNo);

            // Without localeDateFormat the raw key, such as "12/25", becomes the date text.
            String dayOfWeekString = key;
            if (CalendarService.localeDateFormat != null) {
                dayOfWeekString = CalendarService.localeDateFormat
                        .format(calEvent.getTime());
            }

            DayEvent row = new DayEvent();
            row.month = month;
            row.day = day;
            row.calNo = calNo;
            row.dateText = dayOfWeekString;
            row.description = AppUtils.localize(ctx, hash.get(key));

            drawerList.add(row);
        }
    }

    /**
     * Hears the year view (its data listener): the shown feed's days fill the drawer, one row a
     * day of the year; a finished render hides the loading overlay.
     */
    static class YearEventRefreshHandler {
        private final YearActivity activity;

        YearEventRefreshHandler(YearActivity activity) {
            this.activity = activity;
        }

        @Subscribe
        public void onDaysLoaded(DayEventList list) {
            // Hashtable keeps one text per key, the last one for duplicates, and rejects null keys
            // or texts, so every day yields at most one row.
            Hashtable<String, String> hash = new Hashtable<String, String>();
            for (DayEvent event : list.items) {
                hash.put(event.key, event.text);
            }
            ArrayList<DayEvent> rows = new ArrayList<DayEvent>();
            activity.addFestHashToDrawerList(rows, hash, activity.mainMiniYearView.year);
            // Rows take the year view's current year and its EventComparator order before
            // replacing drawerList.
            Collections.sort(rows, new MiniYearView.EventComparator(activity.mainMiniYearView));
            activity.refreshDrawerList(rows);
        }

        @Subscribe
        public void onRenderFinished(RenderFinishedEvent event) {
            activity.handleFinishRenderYearCalendar(event);
        }
    }

    /** Drawer rows: date over name; days before today on passedBgColor. */
    static class DrawerListAdapter extends BaseAdapter {
        private final YearActivity activity;
        private final Context context;
        private final int layoutId;

        DrawerListAdapter(YearActivity activity, Context context, int layoutId) {
            this.activity = activity;
            this.context = context;
            this.layoutId = layoutId;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list requests no rows before the first load.
            return activity.drawerList == null ? 0 : activity.drawerList.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.drawerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as given, so every field below, background included, is set
            // on each bind.
            View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
            DayEvent row = activity.drawerList.get(position);
            ((TextView) view.findViewById(R.id.tvDrawerDate)).setText(row.dateText);
            ((TextView) view.findViewById(R.id.tvDrawerText)).setText(row.description);
            // Compared against calNow on each bind, so once onPrepareOptionsMenu moves calNow the
            // same row can change shade.
            boolean passed = AppUtils.makeCalendar(row.day, row.month - 1, row.calNo).before(activity.calNow);
            view.setBackgroundColor(passed ? passedBgColor : Color.TRANSPARENT);
            return view;
        }
    }

    /** Closes the drawer; with lunar dates (Chinese or Japanese) it opens the row's day. */
    static class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        private final YearActivity activity;

        DrawerItemClickListener(YearActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The month extra stays one-based as stored in the row, and calNo travels as the
            // "year" extra.
            activity.drawerLayout.closeDrawer(activity.leftDrawer);
            if (AppSettings.bChineseLocale || AppSettings.bJapaneseLocale) {
                DayEvent row = activity.drawerList.get(position);
                Intent intent = new Intent(activity, LunarDateCheckActivity.class);
                intent.putExtra("day", row.day);
                intent.putExtra("month", row.month);
                intent.putExtra("year", row.calNo);
                activity.startActivity(intent);
            }
        }
    }

    /** Opening or closing the drawer re-prepares the menu, which redraws the rows against today. */
    static class DrawerToggle extends ActionBarDrawerToggle {
        private final YearActivity activity;

        DrawerToggle(YearActivity activity, Activity host, DrawerLayout drawerLayout, int openRes, int closeRes) {
            super(host, drawerLayout, openRes, closeRes);
            this.activity = activity;
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            activity.supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Posted on the drawer by delayCloseDrawer, so it runs on the UI thread and closes leftDrawer.
     */
    static class CloseDrawerTask implements Runnable {
        private final YearActivity activity;

        CloseDrawerTask(YearActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.drawerLayout.closeDrawer(activity.leftDrawer);
        }
    }

    /**
     * Posted by delayOpenDrawer on the drawer, so it runs on the UI thread and opens leftDrawer.
     */
    static class OpenDrawerTask implements Runnable {
        private final YearActivity activity;

        OpenDrawerTask(YearActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.drawerLayout.openDrawer(activity.leftDrawer);
        }
    }

    /** Selects row in the action-bar feed spinner, on the UI thread. */
    static class RowHighlightTask implements Runnable {
        private final YearActivity activity;

        RowHighlightTask(YearActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // On the worker thread started by queryEventIfRequired this reposts the same task to
            // the UI thread and returns; the second run does the work.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(this);
                return;
            }
            // indexOf gives -1 when row is not in festList, and then nothing is selected; the cast
            // holds because prepareActionBar set a Spinner as the custom view.
            int position = activity.festList.indexOf(activity.row);
            if (position >= 0 && activity.getSupportActionBar() != null) {
                ((Spinner) activity.getSupportActionBar().getCustomView()).setSelection(position);
            }
        }
    }

    /**
     * The action-bar feed spinner over festList (title; the list on each feed's colour). It
     * listens to the spinner it is shown in: the chosen feed (currentMode) is shown by the year view.
     */
    static class CalendarModeAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
        private final YearActivity activity;

        CalendarModeAdapter(YearActivity activity, YearActivity context) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return activity.festList.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.festList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The feed id doubles as the item id, so a selection's id argument is the FestEvent
            // eventId.
            return activity.festList.get(position).eventId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When the parent is the spinner, the adapter attaches itself as its selection
            // listener; selections made before that reach no listener.
            if (parent instanceof Spinner) {
                ((Spinner) parent).setOnItemSelectedListener(this);
            }
            TextView text = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_item, parent, false));
            text.setText(activity.festList.get(position).title);
            return text;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows show each feed on its own colour with black text; the closed spinner
            // uses the platform's plain item layout.
            TextView text = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
            FestEvent fest = activity.festList.get(position);
            text.setText(fest.title);
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(fest.color);
            return text;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            activity.currentMode = position;
            FestEvent fest = activity.festList.get(position);
            // Reloads only when the chosen feed differs from the view's selectedEventId, e.g. not
            // when the initial selection matches the feed set by changeAppearnce.
            if (fest.eventId != activity.mainMiniYearView.selectedEventId) {
                activity.mainMiniYearView.reloadFestivalsWithColor(fest.eventId, fest.color);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** Built-in feeds (negative ids, in their given order) before device calendars, which go by title. */
    static class FestListComparator implements Comparator<FestEvent> {
        @Override
        public int compare(FestEvent a, FestEvent b) {
            // E.g. device calendars titled "work" and "Home" sort Home first, ignoring case, and
            // any negative id sorts before both; a null title compares as the text "null".
            if ((a.eventId < 0) != (b.eventId < 0)) {
                return a.eventId < 0 ? -1 : 1;
            }
            return a.eventId < 0 ? 0 : String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
        }
    }
}
