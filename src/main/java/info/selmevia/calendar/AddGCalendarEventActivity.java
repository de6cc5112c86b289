/*
 * Lets the user create a new calendar event or edit an existing one through the platform calendar
 * provider, then closes. onCreate checks permissions and app readiness, reads the launch extras
 * into mode and suggestion fields, builds four tab fragments, the account spinner and a custom
 * action bar, and in edit mode copies settings from the shared MainActivity.pendingDialog record.
 * Saving reads the fragments' widgets, many through static fields of EventBasicFragment and
 * EventRepeatFragment, builds an RRULE string and a ContentValues row, and inserts or updates the
 * Events table before handing reminders to CalendarService. The overridden finish can turn a close
 * into a save prompt, and the flags bAskSave and bForceSaveCancel decide whether it does.
 */
package info.selmevia.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.button.MaterialButton;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.rili.kankan.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;


public class AddGCalendarEventActivity extends AppCompatActivity {

    /**
     * The activity itself, kept as a Context for resource lookups, dialogs, the content resolver
     * and settings.
     */
    Context ctx = this;

    MaterialButton btnSave;

    private ImageView ivCancel;

    LinearLayout btnCancel;

    private BottomNavigationView bottomNavigationView;

    public Spinner spinnerCalendarAccountEmail;

    private BaseAdapter ownerAccountAdapter;

    private TabLayout tabLayout;

    Toolbar toolbar;
    LinearLayout ownerAccountPreviewLayout;

    private ActionBar actionBar;

    boolean bFromShortcut = false;

    private View actionbarView;

    /**
     * readArguments sets this to EDIT when the launch mode extra is "edit". It then decides how
     * the fragments, the spinner listener, finish and doSaveGCalEvent behave, so it must be set
     * before changeAppearance runs.
     */
    public EventMode mode = EventMode.ADD;

    /**
     * ARGB color shown for the event and tracked together with its color key. The account spinner
     * or a loaded event replaces this start value, and the color dialog updates it.
     */
    int currentSelectedEventColor = 0xFF00FF00;

    /**
     * Color key from the provider palette. Both -999 and 0 mean no key, and then no
     * EVENT_COLOR_KEY is written on insert or update.
     */
    int currentSelectedEventColorKey = -999;

    /**
     * Stored as accountName + ";" + ownerAccount, for example "a;b". An empty string means no
     * account was saved, so the spinner stays on its first entry.
     */
    String lastUsedAccount = "";

    /**
     * Calendars in Hashtable enumeration order. A spinner position is used directly as an index
     * into this list, so the two must stay in step.
     */
    public ArrayList<CalendarInfo> calDataList;

    private int day = 0;

    private int month = 0;

    private int year = 0;

    /**
     * Provider row id of the event. It stays -1 until an edit loads it from the extras or an
     * insert returns one, and the update URI is built from it.
     */
    private long eventID = -1;

    String allowReminderType = "";

    /**
     * Copied from the record being edited. A value of zero or less makes doSaveGCalEvent skip
     * reminder syncing altogether.
     */
    int maxReminderNum = 3;

    private boolean bEditable = true;

    private boolean bSuggestAllDayForNewEvent = false;

    private String suggestEventname;

    /**
     * -1 means no suggested start. readArguments may move its hour before the value is passed to
     * the basic and repeat fragments.
     */
    private long suggestStartmillis = -1;

    private ViewPager viewpager;

    private int selectedIconId = -1;

    /**
     * Palette loaded for the selected calendar's account. A null value hides the color picker
     * button.
     */
    private int[] serverCalendarColor = null;

    /**
     * Created on each spinner selection or by loadCalendarColor. Its colorMap links each palette
     * color to its provider color key, and pickColor does nothing while the helper or its map is
     * null.
     */
    CalendarColorHelper colorHelper = null;

    private ImageView ivColorPicker;

    boolean bWidgetRefresh = false;

    private int[] colorChoiceArray;

    public EventBasicFragment addEventFragmentBasic;
    public EventOtherFragment addEventFragmentOther;
    public EventReminderFragment addEventFragmentReminder;
    public EventRepeatFragment  addEventFragmentRepeat;

    /**
     * When true, finish asks whether to save before closing. readArguments sets it for day-view
     * additions, and finish sets it in edit mode when the RDATE list changed.
     */
    public boolean bAskSave = false;
    /**
     * Set just before each deliberate close, after saving or after the prompt is answered, so the
     * next call to finish skips the prompt.
     */
    public boolean bForceSaveCancel = false;

    /**
     * Recurrence values of the edited record as loaded, kept so finish can tell whether the user
     * changed them.
     */
    private String oldRRules = "";
    private String oldRDates = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the calendar permissions the activity closes at once and only shows a toast.
        // bAskSave is still false here, so the overridden finish goes straight through.
        if (!PermissionUtils.checkPermissions(this, MainActivity.calendarPermissions)) {
            AddGCalendarEventActivity.this.finish();
            Toast.makeText(this, getString(R.string.require_calendar_permission), Toast.LENGTH_LONG).show();

        }else {
            // If the background service has not been created yet, it is started with the
            // startbywidget extra and the activity closes without building any views.
            if (null == CalendarService.instance) {
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(ctx, CalendarService.class);
                serviceIntent.putExtra("startbywidget", true);
                CalendarService.startServiceIntent(ctx, serviceIntent);

                AddGCalendarEventActivity.this.finish();

            } else {
                AppUtils.setupActivity(ctx, this);

                // Both flags are reset so that a recreated activity starts with no pending prompt.
                bAskSave = false;
                bForceSaveCancel = false;

                // CalendarState must report ready; otherwise the activity closes before it touches
                // calendar data.
                if(!CalendarState.isReady()) {
                    AddGCalendarEventActivity.this.finish();

                }else {
                    // Order matters here. readArguments sets mode and the suggested values that
                    // changeAppearance passes to the fragments and uses for the spinner.
                    // loadEventIfEdit needs the spinner and calDataList that changeAppearance
                    // builds.
                    readArguments();

                    readPreference();
                    changeAppearance();

                    loadEventIfEdit();
                }
            }
        }
    }

    /**
     * Reads the launch extras. "edit" switches to EDIT and loads the event id and date.
     * "add_dayview" stays in ADD, turns on the save prompt and takes the suggested title, start,
     * all-day flag and icon. Any other mode keeps the defaults, so the fragments get a start of
     * -1.
     */
    private void readArguments() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {

                // A shortcut launch gets extra setup from AppUtils and is remembered in
                // bFromShortcut.
                if (b.getBoolean("shortcut", false)) {
                    AppUtils.setupShortcut(AddGCalendarEventActivity.this);
                    bFromShortcut = true;
                }

                if (b.getString("mode").equals("edit")) {
                    AppUtils.prepareEditActivity(AddGCalendarEventActivity.this, AddGCalendarEventActivity.this);

                    mode = EventMode.EDIT;
                    eventID = b.getLong("eventID");
                    day = b.getInt("day");
                    month = b.getInt("month");
                    year = b.getInt("year");
                } else if (b.getString("mode").equals("add_dayview")) {
                    bAskSave = true;

                    bSuggestAllDayForNewEvent = b.getBoolean("allday");
                    suggestStartmillis = b.getLong("startmillis");
                    suggestEventname = b.getString("eventname");
                    selectedIconId = b.getInt("iconNum");
                    boolean bForceTime = b.getBoolean("forcetime");

                    bWidgetRefresh = b.getBoolean("widget");

                    // start hour: the current hour for today, 9 o'clock for any other day
                    if (!bForceTime) {
                        Calendar nowCal = Calendar.getInstance();
                        int nowYear = nowCal.get(Calendar.YEAR);
                        int nowMonth = nowCal.get(Calendar.MONTH) + 1;
                        int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);

                        Calendar tmpCal = Calendar.getInstance();
                        tmpCal.setTimeInMillis(suggestStartmillis);

                        int tmpYear = tmpCal.get(Calendar.YEAR);
                        int tmpMonth = tmpCal.get(Calendar.MONTH) + 1;
                        int tmpDay = tmpCal.get(Calendar.DAY_OF_MONTH);

                        // Only HOUR_OF_DAY changes; the minutes and seconds of the suggestion are
                        // kept. For example, a suggestion at 00:30 on another day becomes 09:30,
                        // while one at 00:30 today, opened at 15:10, becomes 15:30. When forcetime
                        // is true the suggestion is used unchanged.
                        if (nowDay == tmpDay) {
                            if (nowMonth == tmpMonth) {
                                if (nowYear == tmpYear) {
                                    tmpCal.set(Calendar.HOUR_OF_DAY, nowCal.get(Calendar.HOUR_OF_DAY));

                                    suggestStartmillis = tmpCal.getTimeInMillis();
                                } else {
                                    tmpCal.set(Calendar.HOUR_OF_DAY, 9);
                                    suggestStartmillis = tmpCal.getTimeInMillis();
                                }
                            } else {
                                tmpCal.set(Calendar.HOUR_OF_DAY, 9);
                                suggestStartmillis = tmpCal.getTimeInMillis();
                            }
                        } else {
                            tmpCal.set(Calendar.HOUR_OF_DAY, 9);
                            suggestStartmillis = tmpCal.getTimeInMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the shared MainActivity.pendingDialog record in EDIT mode: reminder limits, the
     * fixed account, the event's color and palette, and the old recurrence values. With no record,
     * or in ADD mode, nothing changes.
     */
    public void loadEventIfEdit(){

        EventRecord eventRecord = MainActivity.pendingDialog;

        if (((mode == EventMode.EDIT) && (eventRecord != null))) {
            bEditable = CalendarHelper.isWritable(eventRecord.calendarId);

            // These two values later gate reminder syncing in doSaveGCalEvent.
            this.allowReminderType = eventRecord.reminderType;
            this.maxReminderNum = eventRecord.maxReminders;

            // select owner account
            int ownerAccountIndex = getEventAccountIndex(eventRecord.calendarId);
            // An existing event keeps its calendar, so the spinner is disabled after selecting it.
            // On Lollipop and later its tint is also set to grey.
            spinnerCalendarAccountEmail.setSelection(ownerAccountIndex);
            spinnerCalendarAccountEmail.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                spinnerCalendarAccountEmail.setBackgroundTintList(getResources().getColorStateList(R.color.grey));
            }

            // The record's color overrides whatever the spinner listener set. Both the key and the
            // color converted for display are taken.
            currentSelectedEventColorKey = eventRecord.colorKey;
            currentSelectedEventColor = eventRecord.color;
            currentSelectedEventColor = AppUtils.toDisplayColor(currentSelectedEventColor);

            ownerAccountPreviewLayout.setBackgroundColor(currentSelectedEventColor);
            if(toolbar != null){
                toolbar.setBackgroundColor(currentSelectedEventColor);
            }

            // Looks up the record's calendar among the loaded calendars and loads that account's
            // palette, so the picker offers the calendar's colors. With no match, the palette
            // stays as the spinner listener set it.
            if(CalendarHelper.calendarMap != null) {
                Enumeration<String> calendarList = CalendarHelper.calendarMap.keys();
                String calendarKey = "";
                CalendarInfo ci = null;

                while (calendarList.hasMoreElements()) {
                    calendarKey = calendarList.nextElement();
                    ci = CalendarHelper.calendarMap.get(calendarKey);
                    if(ci.calendarId == eventRecord.calendarId){
                        loadCalendarColor(ci.colorAccount, ci.accountType);
                        break;
                    }
                }
            }

            // The record's values are copied even when null; finish turns null into an empty
            // string before comparing.
            try{
                // backup old recur rule for compare
                oldRRules = eventRecord.rRules;
                oldRDates = eventRecord.rDates;

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Searches calDataList linearly by calendar id. It returns 0, the first spinner entry, when
     * the id is absent or the list is empty or null.
     */
    private int getEventAccountIndex(long calendarId){
        int ret = 0;

        try{
            if(calDataList != null){
                if(calDataList.size() > 0){
                    for(int i=0; i != calDataList.size(); i++){
                        if(calDataList.get(i).calendarId == calendarId){
                            ret = i;
                            break;
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }


        return ret;
    }

    /**
     * Creates the four page fragments from the suggested values and registers this activity as
     * their listener (statically for the basic page). In ADD mode the reminder page receives
     * AppSettings.hideDefaultReminder; in EDIT mode it always receives false. Each fragment's mode
     * is then set to match this activity's mode.
     */
    private void prepareFragments(){
        addEventFragmentBasic = EventBasicFragment.newInstance(suggestEventname, suggestStartmillis, bSuggestAllDayForNewEvent, selectedIconId);
        EventBasicFragment.setListener(this);

        addEventFragmentRepeat = EventRepeatFragment.newInstance(suggestStartmillis);
        addEventFragmentRepeat.setListener(this);

        boolean bNeedDefaultReminder = false;
        if(mode == EventMode.ADD){
            bNeedDefaultReminder = AppSettings.hideDefaultReminder;
        }
        addEventFragmentReminder = EventReminderFragment.newInstance(bNeedDefaultReminder);
        addEventFragmentReminder.setListener(this);

        addEventFragmentOther = EventOtherFragment.newInstance();
        addEventFragmentOther.setListener(this);

        // Set EventMode
        if(mode == EventMode.EDIT){
            addEventFragmentBasic.mode = EventMode.EDIT;
            addEventFragmentRepeat.mode = EventMode.EDIT;
            addEventFragmentReminder.mode = EventMode.EDIT;
            addEventFragmentOther.mode = EventMode.EDIT;
        }else{
            addEventFragmentBasic.mode = EventMode.ADD;
            addEventFragmentRepeat.mode = EventMode.ADD;
            addEventFragmentReminder.mode = EventMode.ADD;
            addEventFragmentOther.mode = EventMode.ADD;
        }
    }

    /**
     * Pages come from EventPagerAdapter. The offscreen limit of 10 keeps pages from being
     * destroyed when they are far from the current one.
     */
    private void prepareTablayout() {

        viewpager = (ViewPager) findViewById(R.id.viewpager);

        viewpager.setAdapter(new EventPagerAdapter(this, getSupportFragmentManager()));
        viewpager.setOffscreenPageLimit(10);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewpager);

        tabLayoutSetupIcon(tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewpager.setCurrentItem(tab.getPosition());
                // Switching to the first tab hides the soft keyboard.
                if(tab.getPosition() == 0){
                    hideSoftKeyboard();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Replaces the tab text with icons only when neither hide setting is on. Tabs 0 to 3 get the
     * basic, reminder, repeat and other icons in that order. Any further tab would get resource id
     * 0 and an empty label.
     */
    private void tabLayoutSetupIcon(TabLayout layout){
        try{
            if(AppSettings.hideTabIcons
                    || AppSettings.hideTabText){
                return;
            }
            if(layout == null){
                return;
            }
            for(int i=0; i < layout.getTabCount(); i++){
                int iconResId = 0;
                if(i == 0){
                    iconResId = R.drawable.ic_basic;
                }else if(i == 1){
                    iconResId = R.drawable.ic_reminder;
                }else if(i == 2){
                    iconResId = R.drawable.ic_repeat;
                }else if(i == 3){
                    iconResId = R.drawable.ic_other;
                }

                layout.getTabAt(i).setIcon(iconResId);
                layout.getTabAt(i).setText("");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void prepareTabs() {

        viewpager = (ViewPager) findViewById(R.id.viewpager);
        viewpager.setAdapter(new EventPagerAdapter(this, getSupportFragmentManager()));
        viewpager.setOffscreenPageLimit(10);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewpager);
        tabs.pageListener = new PagerSlidingTabStrip.PageListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position) {
            }

            @Override
            public void onTabClick(int position) {
                hideSoftKeyboard();
            }
        };
    }

    /**
     * Loads the account string that savePreference writes after a successful add.
     */
    private void readPreference() {
        lastUsedAccount = AppSettings.getInstance(ctx).getLastUsedAccount();
    }

    /**
     * Persists lastUsedAccount. doSaveGCalEvent calls it only in ADD mode, after it has updated
     * the string.
     */
    final void savePreference(){
        AppSettings appSettings = AppSettings.getInstance(ctx);
        appSettings.saveLastUsedAccount(lastUsedAccount);
    }

    /**
     * Uses the pager's window token. If this is called before the layout exists, for example from
     * finish during onCreate, viewpager is null and the exception is caught and printed.
     */
    final void hideSoftKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewpager.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole screen. The layout is set first because every later step looks up views by
     * id. The fragments are created before the pager adapter, which is built with this activity.
     */
    private void changeAppearance() {
        setContentView(R.layout.activity_add_event_new);

        prepareFragments();

        prepareToolbar();

        prepareTablayout();

        prepareOwnerAccountList();

        prepareActionBarButtons();

        prepareColorPicker ();
    }

    /**
     * Nothing opens without a helper and a color map. The palette color of the current color key is
     * marked, none without one. Dark theme uses 5 columns and style 1; light theme uses 4 and style 2.
     */
    final void pickColor(){
        if(null == this.colorHelper){
            return;
        }
        if((this.colorHelper != null) && (this.colorHelper.colorMap == null)){
            return;
        }

        // The dialog shows the palette that was loaded for the current calendar.
        colorChoiceArray = serverCalendarColor;
        int columns = 4; // for light theme

        boolean bDarkTheme = ColorUtils.isDarkTheme(ctx);
        if(bDarkTheme){
            columns = 5;
        }

        // Despite its name, this holds a color value, not a position. The loop finds the palette
        // color whose key equals currentSelectedEventColorKey, with the last match winning, and
        // passes that color as the selection. It stays 0 when nothing matches.
        int selectedColorIndex = 0;
        try{
            for (Integer color : this.colorHelper.colorMap.keySet()) {
                if (this.colorHelper.colorMap.get(color) == currentSelectedEventColorKey) selectedColorIndex = color;
            }
        }catch(Exception e){

        }
        // init value
        ColorPickerDialog colorPickDialog = ColorPickerDialog.newInstance(
                R.string.color_picker_default_title,
                colorChoiceArray, selectedColorIndex,
                columns,
                bDarkTheme? 1 : 2);

        // On a pick, the key is looked up from the chosen color. If the color has no entry,
        // unboxing the missing key throws; the catch then shows the raw color and keeps the
        // previous key.
        colorPickDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                try{
                    currentSelectedEventColorKey = colorHelper.colorMap.get(color);

                    currentSelectedEventColor = color;
                    currentSelectedEventColor = AppUtils.toDisplayColor(currentSelectedEventColor);

                    ivColorPicker.setBackgroundColor(currentSelectedEventColor);
                }catch(Exception e){
                    currentSelectedEventColor = color;
                    ivColorPicker.setBackgroundColor(currentSelectedEventColor);

                    e.printStackTrace();
                }
            }
        });
        // Shown with the framework fragment manager, not the support one, under the tag "cal".
        colorPickDialog.show(getFragmentManager(), "cal");
    }
    /**
     * Clicking the swatch opens pickColor. On devices where AppUtils reports no event color
     * support, the swatch is removed from the layout.
     */
    private void prepareColorPicker () {
        ivColorPicker = (ImageView) findViewById(R.id.ivColorPicker);

        ivColorPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor();

            }
        });
        if(!AppUtils.supportsEventColors()){
            ivColorPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the spinner position as an index into calDataList. It returns an empty string when the
     * list is null or any lookup throws, for example when nothing is selected and the position is
     * -1.
     */
    public String getSelectedCalendarAccountType() {
        String ret = "";

        try {
            if (calDataList != null) {
                CalendarInfo calendarInfo = calDataList.get(spinnerCalendarAccountEmail.getSelectedItemPosition());
                if (calendarInfo != null) {
                    ret = calendarInfo.accountType;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same lookup as getSelectedCalendarAccountType, returning the selected calendar's
     * ownerAccount or an empty string.
     */
    public String getSelectedCalendarOwnerAccount() {
        String ret = "";

        try {
            if (calDataList != null) {
                CalendarInfo calendarInfo = calDataList.get(spinnerCalendarAccountEmail.getSelectedItemPosition());
                if (calendarInfo != null) {
                    ret = calendarInfo.ownerAccount;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return ret;
    }

    private void prepareOwnerAccountList() {
        ownerAccountPreviewLayout = (LinearLayout) findViewById(R.id.ownerAccountPreventLayout);

        CalendarInfo ci = null;

        calDataList = new ArrayList<CalendarInfo>();
        // MainActivity empties the store on a refresh and fills it again later: load it when empty
        CalendarHelper.reload(this, false);

        // Every calendar in the store becomes one spinner row. With a null map the list stays
        // empty, and doSaveGCalEvent then saves nothing.
        if (null != CalendarHelper.calendarMap) {
            Enumeration<String> caList = CalendarHelper.calendarMap.keys();
            String calendarKey = "";

            while (caList.hasMoreElements()) {
                calendarKey = caList.nextElement();
                ci = CalendarHelper.calendarMap.get(calendarKey);

                calDataList.add(ci);
            }
        }
        ownerAccountAdapter = new AccountSpinnerAdapter(this, this, calDataList);

        spinnerCalendarAccountEmail = (Spinner) findViewById(R.id.spinnerCalendarAccountEmail);
        spinnerCalendarAccountEmail.setAdapter(ownerAccountAdapter);

        // Each selection reloads the palette for that calendar's account. In ADD mode it also
        // takes the event color and its key from the calendar and paints the preview and toolbar
        // backgrounds.
        spinnerCalendarAccountEmail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try{
                    int selectedColor = 0;
                    int selectedColorKey = 0;
                    CalendarInfo calendarInfo = calDataList.get(position);

                    // An edited event keeps its own colour (the spinner is locked in EDIT mode).
                    if (calendarInfo != null && mode != EventMode.EDIT) {
                        // Prepare color
                        selectedColorKey = calendarInfo.colorKey;
                        // With event color support, the calendar's color key is resolved through
                        // AppUtils.getEventColor; otherwise the calendar's stored color is used.
                        if (AppUtils.supportsEventColors()) {
                            selectedColor = AppUtils.getEventColor(10, selectedColorKey, calendarInfo.calendarId);
                        } else {
                            selectedColor = AppUtils.getEventColor(10, calendarInfo.color, calendarInfo.calendarId);
                        }

                        selectedColor = AppUtils.toDisplayColor(selectedColor);
                        ownerAccountPreviewLayout.setBackgroundColor(selectedColor);

                        currentSelectedEventColor = selectedColor;
                        currentSelectedEventColorKey = selectedColorKey;
                        if(toolbar != null) {
                            toolbar.setBackgroundColor(selectedColor);
                        }
                    }

                    // Prepare color list
                    colorHelper = new CalendarColorHelper();
                    // A null palette hides the color swatch, and no later selection here shows it
                    // again.
                    serverCalendarColor = colorHelper.loadColors(ctx.getContentResolver(), ctx, calendarInfo.colorAccount, calendarInfo.accountType);
                    if(serverCalendarColor == null){
                        ivColorPicker = (ImageView) findViewById(R.id.ivColorPicker);
                        ivColorPicker.setVisibility(View.GONE);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Only new events start on the remembered account. An index of 0 from
        // getLastUsedAccountIndex also covers a saved account that no longer exists.
        if(mode == EventMode.ADD){
            if(!lastUsedAccount.equals("")){
                int index = getLastUsedAccountIndex();

                spinnerCalendarAccountEmail.setSelection(index);
            }
        }
    }

    /**
     * Reuses or creates the helper, then loads the account's palette into serverCalendarColor. A
     * null result hides the swatch, as in the spinner listener.
     */
    final void loadCalendarColor(String account, String accountType){

        if(this.colorHelper == null){
            this.colorHelper = new CalendarColorHelper();
        }
        this.serverCalendarColor = this.colorHelper.loadColors(ctx.getContentResolver(), ctx, account, accountType);
        if(serverCalendarColor == null){
            ivColorPicker = (ImageView) findViewById(R.id.ivColorPicker);
            ivColorPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Builds accountName;ownerAccount for each calendar and compares it with lastUsedAccount. For
     * example, "a;b" matches the calendar whose accountName is "a" and ownerAccount is "b". It
     * returns 0 when nothing matches.
     */
    private int getLastUsedAccountIndex(){
        int ret = 0;

        try{
            if(calDataList != null){
                if(calDataList.size() > 0){
                    for(int i=0; i != calDataList.size(); i++){
                        CalendarInfo calendarInfo = calDataList.get(i);
                        String rlAccout = calendarInfo.accountName + ";" + calendarInfo.ownerAccount;

                        if(rlAccout.equals(lastUsedAccount) == true){
                            ret = i;
                            break;
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }


        return ret;
    }

    /**
     * The toolbar may be missing from the layout; the color updates check it for null before using
     * it.
     */
    private void prepareToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    /**
     * Replaces the action bar content with the ok_cancel_new view. Its cancel area, cancel icon
     * and save button handle closing and saving.
     */
    private void prepareActionBarButtons() {
        actionBar = getSupportActionBar();

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        actionbarView = inflator.inflate(R.layout.ok_cancel_new,new LinearLayout(ctx),false);

        //add the custom view to the action bar
        actionBar.setCustomView(actionbarView);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.new_event_toolbar_bg_color)));

        ivCancel = (ImageView) actionbarView.findViewById(R.id.ivCancel);
        btnCancel = (LinearLayout) actionbarView.findViewById(R.id.action_cancel);
        btnSave = actionbarView.findViewById(R.id.btnSave);

        // Cancel closes without saving, and in ADD mode it resets eventID to -1 first. The
        // overridden finish may still show the save prompt.
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mode == EventMode.ADD) {
                    eventID = -1;
                }
                AddGCalendarEventActivity.this.finish();

            }
        });

        // The icon does the same as the cancel area.
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == EventMode.ADD) {
                    eventID = -1;
                }
                AddGCalendarEventActivity.this.finish();

            }
        });

        // Saves first, then sets bForceSaveCancel so that finish closes at once instead of asking.
        btnSave.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                doSaveGCalEvent();
                bForceSaveCancel = true;
                AddGCalendarEventActivity.this.finish();
            }
        });
    }

    @Override
    public void finish() {
        // Every close path passes through here, including the home arrow and both cancel controls.
        hideSoftKeyboard();

        try{
            // There is no prompt when confirmation is off or a close was forced. In ADD mode only
            // bAskSave decides, and readArguments sets it only for day-view launches.
            if(AppSettings.confirmSaveEnabled && !bForceSaveCancel) {
                if (mode == EventMode.ADD) {
                    // check changed or not
                    if(bAskSave){
                        showConfirmSaveMessageDialog();
                        return;
                    }
                } else {
                    // check changed or not
                    EventRecord rec = MainActivity.pendingDialog;

                    // Edits prompt only for writable calendars, and only the RDATE list is
                    // compared. The old value gets a trailing comma when it lacks one, so old
                    // "A,B" becomes "A,B," and matches a new value "A,B,". Any other difference
                    // sets bAskSave.
                    if (rec != null && CalendarHelper.isWritable(rec.calendarId)) {
                        if (rec != null) {
                            String newRDates = this.getRDates();

                            if(oldRRules == null)
                                oldRRules = "";
                            if(newRDates == null)
                                newRDates = "";
                            if(oldRDates == null)
                                oldRDates = "";

                            if(!oldRDates.equals("") && !oldRDates.endsWith(",")){
                                oldRDates += ",";
                            }
                            if(!newRDates.equals(oldRDates)){
                                bAskSave = true;
                            }
                        }

                        // bAskSave may already be true; when it is, the prompt replaces the close
                        // and this call returns without finishing.
                        if (bAskSave) {
                            showConfirmSaveMessageDialog();
                            return;
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Exceptions in the checks fall through to the real close.
        super.finish();
    }

    /**
     * Both answers set bForceSaveCancel before calling finish again, so the second call closes
     * directly. The negative answer saves first; the positive answer closes without saving and
     * resets eventID in ADD mode. If building the dialog fails, the flags are set so the next
     * finish closes without asking.
     */
    private void showConfirmSaveMessageDialog() {

        try {
            if(ctx != null) {
                String title = ctx.getString(R.string.save);
                String message = ctx.getString(R.string.remind_save);
                String positiveText = ctx.getString(R.string.yes);
                String negativeText = ctx.getString(R.string.no);
                //Creating dialog box
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try{
                            if (mode == EventMode.ADD) {
                                eventID = -1;
                            }

                            bForceSaveCancel = true;
                            AddGCalendarEventActivity.this.finish();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                };
                DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            doSaveGCalEvent();
                            bForceSaveCancel = true;
                            AddGCalendarEventActivity.this.finish();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                };

                AppUtils.showConfirmDialog(ctx, title, message, positiveText, negativeText, yesListener, noListener);

            }
        }catch(Exception e){
            e.printStackTrace();
            bAskSave = false;
            bForceSaveCancel = true;
        }
    }


    final boolean validateOK(){
        boolean bResult = true;

        return bResult;
    }

    private void showRruledialogMessageDialog(String message) {

        String positiveText = ctx.getString(R.string.ok);
        String negativeText = ctx.getString(R.string.cancel);
        //Creating dialog box
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        };

        AppUtils.showConfirmDialog(ctx, "DEBUG RECURRING", message, positiveText, negativeText, okListener, cancelListener);
    }

    /**
     * Does nothing when no calendars are loaded. In ADD mode it inserts a row and syncs reminders
     * for it. In EDIT mode it updates the row given by eventID when the record's calendar is
     * writable, and syncs reminders only when the reminder page reports changes.
     */
    final void doSaveGCalEvent() {
        if(calDataList.size() > 0){
            if (mode == EventMode.ADD) {

                //Add a new event in google calendar
                boolean allDayCheck = addEventFragmentBasic.allDayCheck.isChecked();
                boolean bImportantCheck = addEventFragmentBasic.importantCheck.isChecked();
                boolean bCancelCheck = addEventFragmentBasic.cancelledCheck.isChecked();

                String title = EventBasicFragment.titleEdit.getText().toString();
                String description = addEventFragmentBasic.descriptionEdit.getText().toString();
                String eventLocation = EventBasicFragment.locationEdit.getText().toString();

                // save icon
                if (addEventFragmentBasic.iconNum > 0) {
                    // The chosen icon is stored in the location text. Location "Room" with icon 7
                    // becomes "Room\n[i7]"; with an empty location, the trim leaves "[i7]".
                    eventLocation += "\n[i" + addEventFragmentBasic.iconNum + "]";
                }

                eventLocation = eventLocation.trim();

                title = title.trim();

                // Markers are appended after the trimmed title. "Lunch" marked important and
                // cancelled becomes "Lunch [!/C]", important only gives "Lunch [!]", and cancelled
                // only gives "Lunch [C]".
                if(bImportantCheck && bCancelCheck){
                    title += " [!/C]";
                }else if(bImportantCheck){
                    title += " [!]";
                }else if(bCancelCheck){
                    title += " [C]";
                }

                // get calendar id
                CalendarInfo calendarInfo = calDataList.get(spinnerCalendarAccountEmail.getSelectedItemPosition());
                long calendarId = calendarInfo.calendarId;
                // The rule is built here, before addGCalEvent rebuilds the static start and end
                // calendars for all-day events, so BYDAY uses the start as entered.
                String rRules = getRRules();
                String rDates = this.getRDates();

                ContentValues contentValues = new ContentValues();
                // addGCalEvent fills contentValues, which is then passed to CalendarService
                // together with the reminders. eventID is -1 when the write permission check
                // fails.
                eventID = addGCalEvent(calendarId, title, description, eventLocation,
                            rRules, rDates,
                            allDayCheck, currentSelectedEventColor, contentValues);

                // A limit of zero or less leaves reminders alone.
                if(maxReminderNum <= 0){

                }else {
                    // Update Reminder
                    EventRecord eventRecord = new EventRecord();
                    eventRecord.maxReminders = maxReminderNum;
                    eventRecord.eventId = eventID;
                    CalendarService.startEventSync(this, eventRecord, addEventFragmentReminder.savedReminders, addEventFragmentReminder.reminders, contentValues);
                }

                // if possible, remove calendar from hide list
                makeSureTargetCalendarSelected(calendarInfo);
                // Remembers this calendar as accountName;ownerAccount so the next new event
                // preselects it.
                lastUsedAccount = calendarInfo.accountName + ";" + calendarInfo.ownerAccount;
                savePreference();
            } else if(mode == EventMode.EDIT) {
                // The record comes from the shared MainActivity.pendingDialog and must be non-null
                // here. Its calendar id and duration are written back, while eventID chooses the
                // row that is updated.
                EventRecord ei = MainActivity.pendingDialog;

                if (!CalendarHelper.isWritable(ei.calendarId)) {

                }else {
                    String title = EventBasicFragment.titleEdit.getText().toString();
                    String description = addEventFragmentBasic.descriptionEdit.getText().toString();
                    String eventLocation = EventBasicFragment.locationEdit.getText().toString();
                    boolean allDayCheck = addEventFragmentBasic.allDayCheck.isChecked();

                    // save important mark
                    boolean bImportantCheck = addEventFragmentBasic.importantCheck.isChecked();

                    // save cancelled mark
                    boolean bCancelCheck = addEventFragmentBasic.cancelledCheck.isChecked();
                    if(bImportantCheck && bCancelCheck){
                        title += " [!/C]";
                    }else if(bImportantCheck){
                        title += " [!]";
                    }else if(bCancelCheck){
                        title += " [C]";
                    }
                    // save icon
                    if (addEventFragmentBasic.iconNum > 0) {
                        eventLocation += "\n[i" + addEventFragmentBasic.iconNum + "]";
                    }

                    eventLocation = eventLocation.trim();

                    String rRules = getRRules();
                    String rDates = this.getRDates();

                    // Update Calendar Event
                    ContentValues contentValues = new ContentValues();

                    // The update reuses the record's calendar id, since the spinner is locked in
                    // EDIT mode.
                    updateGCalEvent(ei.calendarId, title, description, eventLocation, rRules, rDates, allDayCheck,
                            currentSelectedEventColor, ei.duration, contentValues);

                    // update reminder
                    if(maxReminderNum <= 0){

                    }else {
                        // AppUtils is told about a reminder change whenever the limit is positive,
                        // even when the reminder page reports no change.
                        AppUtils.notifyReminderChanged();
                        if (addEventFragmentReminder.changed == false) {

                        } else {
                            CalendarService.startEventSync(this, ei, addEventFragmentReminder.savedReminders, addEventFragmentReminder.reminders, contentValues);
                        }
                    }
                }
            } else {
                // VIEW mode
            }
        }
    }

    /**
     * Adds the calendar id, as a string with the value true, to the selected-calendar table from
     * CalendarHelper and saves it through AppSettings. A null calendar returns early, and errors
     * are caught and printed.
     */
    private void makeSureTargetCalendarSelected(CalendarInfo calendarInfo){
        try{
            Hashtable<String, Boolean> selectedIDList = CalendarHelper.getSelectedCalendars(ctx);
            if(calendarInfo == null)
                return;
            if(!selectedIDList.containsKey(calendarInfo.calendarId)){
                selectedIDList.put(String.valueOf(calendarInfo.calendarId), true);

                AppSettings.saveSelectedCalendars(selectedIDList);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // FREQ=WEEKLY;INTERVAL=2;COUNT=10;WKST=SU;BYDAY=TU,TH
    // FREQ=WEEKLY;INTERVAL=2;UNTIL=20130230;WKST=SU;BYDAY=TU,TH
    private String getRRules() {
        // An empty string means no recurrence. The save methods treat any non-empty result as a
        // recurring event.
        String rRules = "";

        if(addEventFragmentRepeat.repeatEnabled == false){

        }else {
            StringBuffer sb = new StringBuffer();

            int freq = 0; // 0: daily, 1: weekly, 2: monthly, 3:yearly
            String untilDate = "";
            int count = 1;
            int interval = 1; // every interval days/week/months/years

            String intervalStr = "";
            String countStr = "";

            int selectedEndType = 0;

            boolean bGetByDay = false;

            // A frequency position outside 0 to 3 falls back to FREQ=DAILY. Only the weekly choice
            // adds week-start and day parts.
            freq = EventRepeatFragment.frequencySpinner.getSelectedItemPosition();
            // freq
            if(freq == 0){
                sb.append("FREQ=DAILY;");

                bGetByDay = false;
            }else if(freq == 1){
                sb.append("FREQ=WEEKLY;");

                bGetByDay = true;
            }else if(freq == 2){
                sb.append("FREQ=MONTHLY;");

                bGetByDay = false;
            }else if(freq == 3){
                sb.append("FREQ=YEARLY;");

                bGetByDay = false;
            }else{
                sb.append("FREQ=DAILY;");

                bGetByDay = false;
            }

            // get by day
            if(bGetByDay == false){

            }else {
                // WKST
                if (AppSettings.weekStartDay == 0) {
                    // WKST=SU is used when weekStartDay is 0; any other setting gives WKST=MO.
                    sb.append("WKST=SU;");
                } else {
                    sb.append("WKST=MO;");
                }
                // get selected from date
                int iDay = EventBasicFragment.startCalendar.get(Calendar.DAY_OF_WEEK);
                // BYDAY holds only the weekday of the start date; for example, a start on a
                // Tuesday gives BYDAY=TU.
                String firstDateString = "SU";

                switch (iDay) {
                    case Calendar.SUNDAY:
                        firstDateString = "SU";
                        break;
                    case Calendar.MONDAY:
                        firstDateString = "MO";
                        break;
                    case Calendar.TUESDAY:
                        firstDateString = "TU";
                        break;
                    case Calendar.WEDNESDAY:
                        firstDateString = "WE";
                        break;
                    case Calendar.THURSDAY:
                        firstDateString = "TH";
                        break;
                    case Calendar.FRIDAY:
                        firstDateString = "FR";
                        break;
                    case Calendar.SATURDAY:
                        firstDateString = "SA";
                        break;
                    default:
                        break;
                }

                sb.append("BYDAY=" + firstDateString + ";");
            }

            // interval
            intervalStr = EventRepeatFragment.intervalEdit.getText().toString();
            // A blank or non-numeric interval stays 1, and values of 0 or less become 1. An
            // interval of 1 is left out of the rule.
            if (!intervalStr.equals("") && AppUtils.isNumeric(intervalStr)) {
                interval = Integer.parseInt(intervalStr);

                if (interval <= 0) {
                    interval = 1;
                }
            }
            if (interval != 1) {
                sb.append("INTERVAL=" + interval + ";");
            }

            selectedEndType = EventRepeatFragment.endTypeSpinner.getSelectedItemPosition();
            // Position 0 adds no end. Position 1 adds UNTIL as a yyyyMMdd date from the repeat
            // page. Position 2 adds COUNT, which falls back to 1 for blank, non-numeric or
            // non-positive input.
            if (selectedEndType == 0) { // NEVER
            } else if (selectedEndType == 1) { // UNTIL
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                untilDate = sdf.format(EventRepeatFragment.untilCalendar.getTime());

                sb.append("UNTIL=" + untilDate + ";");
            } else if (selectedEndType == 2) { // COUNT
                countStr = EventRepeatFragment.countEdit.getText().toString();

                if (!countStr.equals("") && AppUtils.isNumeric(countStr)) {
                    count = Integer.parseInt(countStr);

                    if (count <= 0) {
                        count = 1;
                    }
                }

                sb.append("COUNT=" + count + ";");
            }

            // Removes any newline-plus-space folding and the final semicolon. Example: weekly from
            // a Tuesday with week start Monday, interval 2 and count 10 gives
            // FREQ=WEEKLY;WKST=MO;BYDAY=TU;INTERVAL=2;COUNT=10.
            rRules = sb.toString().replace("\n ", "");
            if (rRules.endsWith(";")) {
                rRules = rRules.substring(0, rRules.length() - 1);
            }
        }

        return rRules;
    }

    /**
     * Returns the repeat page's rDates string, which may be null; finish and both save methods
     * allow for null.
     */
    private String getRDates(){
        String ret = "";

        if(addEventFragmentRepeat.useRDates){
            ret = addEventFragmentRepeat.rDates;
        }else{
            ret = addEventFragmentRepeat.rDates;
        }

        return ret;
    }

    /**
     * Fills contentValues for the row in eventID, updates it through the content resolver and
     * returns the number of rows changed. When contentValues is null nothing happens and 0 is
     * returned. The calendarId argument is written as calendar_id.
     */
    private int updateGCalEvent(long calendarId, String title, String description, String location,
                                 String rRules, String rDates, boolean allDayCheck,
                                 int color, String duration, ContentValues contentValues) {
        long startTime = 0;
        long endTime = 0;
        long Id = calendarId;
        int rows = 0;

        if(contentValues == null){

        }else{
            boolean bRepeatForever = false;

            // Any non-empty rule string makes the event recurring.
            if(rRules.equals("")){

            }else{
                bRepeatForever = true;
            }

            if (allDayCheck) { // all-day events are stored as UTC midnight

                // The static start and end calendars are replaced by new local-midnight calendars
                // on the same dates, and the fragment sees the new objects.
                int day = EventBasicFragment.startCalendar.get(Calendar.DAY_OF_MONTH);
                int m = EventBasicFragment.startCalendar.get(Calendar.MONTH);
                int y = EventBasicFragment.startCalendar.get(Calendar.YEAR);

                EventBasicFragment.startCalendar = Calendar.getInstance();
                EventBasicFragment.startCalendar.set(Calendar.DAY_OF_MONTH, day);
                EventBasicFragment.startCalendar.set(Calendar.MONTH, m);
                EventBasicFragment.startCalendar.set(Calendar.YEAR, y);
                EventBasicFragment.startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                EventBasicFragment.startCalendar.set(Calendar.MINUTE, 0);
                EventBasicFragment.startCalendar.set(Calendar.SECOND, 0);
                EventBasicFragment.startCalendar.set(Calendar.MILLISECOND, 0);

                day = EventBasicFragment.endCalendar.get(Calendar.DAY_OF_MONTH);
                m = EventBasicFragment.endCalendar.get(Calendar.MONTH);
                y = EventBasicFragment.endCalendar.get(Calendar.YEAR);

                EventBasicFragment.endCalendar = Calendar.getInstance();
                EventBasicFragment.endCalendar.set(Calendar.DAY_OF_MONTH, day);
                EventBasicFragment.endCalendar.set(Calendar.MONTH, m);
                EventBasicFragment.endCalendar.set(Calendar.YEAR, y);
                EventBasicFragment.endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                EventBasicFragment.endCalendar.set(Calendar.MINUTE, 0);
                EventBasicFragment.endCalendar.set(Calendar.SECOND, 0);
                EventBasicFragment.endCalendar.set(Calendar.MILLISECOND, 0);

                startTime = EventBasicFragment.startCalendar.getTimeInMillis();
                endTime = EventBasicFragment.endCalendar.getTimeInMillis();
                // The end is set a whole number of days after the start: one day more than
                // AppUtils.daysBetween returns for the two dates. If it returns 2, the end is the
                // start plus three days.
                endTime = startTime + (86400000L * (AppUtils.daysBetween(EventBasicFragment.endCalendar.getTime(), EventBasicFragment.startCalendar.getTime()) + 1));

                TimeZone defaultTimeZone = TimeZone.getDefault();
                String defaultTimeZoneId = defaultTimeZone.getID();
                // Each instant is read as a local date and its time is cleared. The same wall date
                // is then read as UTC, so the stored value is UTC midnight of that date whatever
                // the device zone.
                Time startT = new Time(defaultTimeZoneId);
                Time endT = new Time(defaultTimeZoneId);
                startT.set(startTime);
                endT.set(endTime);

                // UTC by default
                startT.hour = 0;
                startT.minute = 0;
                startT.second = 0;
                startT.timezone = "UTC";
                startTime = startT.normalize(true);

                endT.hour = 0;
                endT.minute = 0;
                endT.second = 0;
                endT.timezone = "UTC";
                endTime = endT.normalize(true);

                // The span is never shorter than one full day.
                if (endTime < (startTime + 86400000)) {
                    endTime = startTime + 86400000;
                }
            } else {
                // Timed events use the calendars' instants as they are.
                startTime = EventBasicFragment.startCalendar.getTimeInMillis();
                endTime = EventBasicFragment.endCalendar.getTimeInMillis();
            }

            contentValues.put(android.provider.CalendarContract.Events.DTSTART, startTime);
            if(rDates != null){
                contentValues.put(android.provider.CalendarContract.Events.RDATE, rDates);
            }

            if (duration == null) {
                duration = "";
            }
            // As on insert, the new rule decides: a recurring event is written as DURATION with
            // DTEND set to the string "NULL". Otherwise DTEND is written and DURATION cleared.
            if(bRepeatForever){
                // The duration is counted in whole minutes between the computed instants, so 90
                // minutes gives P90M. Exactly one day, or any all-day event, gives P1D, and a zero
                // length gives P3600S.
                long longDuration = (endTime - startTime);
                int totalMin = (int) (longDuration / 60000);
                duration = "P" + totalMin + "M";

                if(longDuration == 86400000){
                    duration = "P1D";
                }else if((allDayCheck == true) && bRepeatForever){
                    duration = "P1D";
                }else if(bRepeatForever && (totalMin == 0)){
                    duration = "P3600S";
                }

                contentValues.put(CalendarContract.Events.DURATION, duration);
                contentValues.put(android.provider.CalendarContract.Events.DTEND, "NULL");
                if (CalendarService.initialized){
                }
            }else{
                contentValues.put(android.provider.CalendarContract.Events.DTEND, endTime);
                // Non-recurring rows get a fixed end, and DURATION is cleared.
                contentValues.put(android.provider.CalendarContract.Events.DURATION, (String) null);
            }
            contentValues.put(android.provider.CalendarContract.Events.TITLE, title);
            contentValues.put("description", description);
            contentValues.put("calendar_id", Id);
            if (allDayCheck) {
                contentValues.put(android.provider.CalendarContract.Events.ALL_DAY, 1);
            } else {
                contentValues.put(android.provider.CalendarContract.Events.ALL_DAY, 0);
            }
            contentValues.put(android.provider.CalendarContract.Events.EVENT_LOCATION, location);
            // The sentinel keys -999 and 0 write no color key, and neither does a device without
            // event color support.
            if(currentSelectedEventColorKey == -999 || currentSelectedEventColorKey == 0){

            }else{
                if(AppUtils.supportsEventColors()){
                    contentValues.put(CalendarContract.Events.EVENT_COLOR_KEY, currentSelectedEventColorKey);
                }
            }

            // When not a repeating event, always use this empty rule string.
            if(bRepeatForever){
                contentValues.put(android.provider.CalendarContract.Events.RRULE, rRules);
            }else{
                contentValues.put(android.provider.CalendarContract.Events.RRULE, "");
            }

            // Access level 0 maps to default, 1 to private, and any other value to public.
            if( addEventFragmentOther.accessLevel == 0){
                contentValues.put(android.provider.CalendarContract.Events.ACCESS_LEVEL, android.provider.CalendarContract.Events.ACCESS_DEFAULT);
            }else if ( addEventFragmentOther.accessLevel == 1){
                contentValues.put(android.provider.CalendarContract.Events.ACCESS_LEVEL, android.provider.CalendarContract.Events.ACCESS_PRIVATE);
            }else{
                contentValues.put(android.provider.CalendarContract.Events.ACCESS_LEVEL, android.provider.CalendarContract.Events.ACCESS_PUBLIC);
            }

            // Availability 0 is busy and 1 is free; other values leave the column unwritten.
            if( addEventFragmentOther.availability == 0){
                contentValues.put(android.provider.CalendarContract.Events.AVAILABILITY, android.provider.CalendarContract.Events.AVAILABILITY_BUSY);
            }else if ( addEventFragmentOther.availability == 1){
                contentValues.put(android.provider.CalendarContract.Events.AVAILABILITY, android.provider.CalendarContract.Events.AVAILABILITY_FREE);
            }

            // All-day events are stored in UTC to match their UTC-midnight instants; timed events
            // use the zone chosen on the other page.
            if(allDayCheck){
                contentValues.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            }else{
                contentValues.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, addEventFragmentOther.timeZone.getID());
            }

            Uri updateUri = null;
            // The row is chosen by the activity's eventID, not by the record's own id.
            updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
            rows = ctx.getContentResolver().update(updateUri, contentValues, null, null);
            Log.i("diary", "Rows updated: " + rows);
        } // end of ContentValues != null

        return rows;
    }

    /**
     * Builds the row the same way as updateGCalEvent and inserts it. Returns the new row id, 0
     * when contentValues is null, or -1 when the write permission is missing.
     */
    private long addGCalEvent(long calendarId, String title, String description, String location,
                              String rRules, String rDates, boolean allDayCheck,
                              int color, ContentValues contentValues) {
        long startTime = 0;
        long endTime = 0;
        long Id = calendarId;

        long eventId = 0;

        if(contentValues == null){

        }else{
            boolean bRepeatForever = false;
            if(rRules.equals("")){

            }else{
                bRepeatForever = true;
            }

            if (allDayCheck) {
                // all-day events use UTC so that only the date counts

                int day = EventBasicFragment.startCalendar.get(Calendar.DAY_OF_MONTH);
                int m = EventBasicFragment.startCalendar.get(Calendar.MONTH);
                int y = EventBasicFragment.startCalendar.get(Calendar.YEAR);

                EventBasicFragment.startCalendar = Calendar.getInstance();
                EventBasicFragment.startCalendar.set(Calendar.DAY_OF_MONTH, day);
                EventBasicFragment.startCalendar.set(Calendar.MONTH, m);
                EventBasicFragment.startCalendar.set(Calendar.YEAR, y);
                EventBasicFragment.startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                EventBasicFragment.startCalendar.set(Calendar.MINUTE, 0);
                EventBasicFragment.startCalendar.set(Calendar.SECOND, 0);
                EventBasicFragment.startCalendar.set(Calendar.MILLISECOND, 0);

                day = EventBasicFragment.endCalendar.get(Calendar.DAY_OF_MONTH);
                m = EventBasicFragment.endCalendar.get(Calendar.MONTH);
                y = EventBasicFragment.endCalendar.get(Calendar.YEAR);

                EventBasicFragment.endCalendar = Calendar.getInstance();
                EventBasicFragment.endCalendar.set(Calendar.DAY_OF_MONTH, day);
                EventBasicFragment.endCalendar.set(Calendar.MONTH, m);
                EventBasicFragment.endCalendar.set(Calendar.YEAR, y);
                EventBasicFragment.endCalendar.set(Calendar.HOUR_OF_DAY, 0);
                EventBasicFragment.endCalendar.set(Calendar.MINUTE, 0);
                EventBasicFragment.endCalendar.set(Calendar.SECOND, 0);
                EventBasicFragment.endCalendar.set(Calendar.MILLISECOND, 0);

                startTime = EventBasicFragment.startCalendar.getTimeInMillis();
                endTime = EventBasicFragment.endCalendar.getTimeInMillis();
                // As in updateGCalEvent, the end is set whole days after the start and then moved
                // to UTC midnight, and an all-day event spans at least one day.
                endTime = startTime + (86400000L * (AppUtils.daysBetween(EventBasicFragment.endCalendar.getTime(), EventBasicFragment.startCalendar.getTime()) + 1));

                TimeZone defaultTimeZone = TimeZone.getDefault();
                String defaultTimeZoneId = defaultTimeZone.getID();
                Time startT = new Time(defaultTimeZoneId);
                Time endT = new Time(defaultTimeZoneId);
                startT.set(startTime);
                endT.set(endTime);

                // UTC by default
                startT.hour = 0;
                startT.minute = 0;
                startT.second = 0;
                startT.timezone = "UTC";
                startTime = startT.normalize(true);

                endT.hour = 0;
                endT.minute = 0;
                endT.second = 0;
                endT.timezone = "UTC";
                endTime = endT.normalize(true);

                if (endTime < (startTime + 86400000)) {
                    endTime = startTime + 86400000;
                }
            } else {
                startTime = EventBasicFragment.startCalendar.getTimeInMillis();
                endTime = EventBasicFragment.endCalendar.getTimeInMillis();
            }

            ContentResolver cr = getContentResolver();

            if(bRepeatForever){
                // recurring events are stored with a duration instead of an end time
                long newDuration = EventBasicFragment.endCalendar.getTimeInMillis() - EventBasicFragment.startCalendar.getTimeInMillis();
                if( newDuration < 0){
                    newDuration = 0;
                }
                int totalMin = (int) ( newDuration / 60000);

                String duration = "P" + totalMin + "M";

                if(allDayCheck){
                    duration = "P1D";
                }else if(totalMin == 0){
                    duration = "P3600S";
                }

                contentValues.put(android.provider.CalendarContract.Events.DURATION, duration);
                contentValues.put(android.provider.CalendarContract.Events.DTSTART, startTime);
                contentValues.put(android.provider.CalendarContract.Events.DTEND, "NULL");
                if (CalendarService.initialized){
                }
            }else if(allDayCheck) {
                // Non-recurring all-day rows get an explicit start and end and a cleared duration.
                // The time zone set here is written again below with the same value.
                contentValues.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
                contentValues.put(android.provider.CalendarContract.Events.DTSTART, startTime);
                contentValues.put(android.provider.CalendarContract.Events.DTEND, endTime);
                contentValues.put(android.provider.CalendarContract.Events.DURATION, (String) null);
            }else{
                // Timed non-recurring rows only need a start and an end on insert.
                contentValues.put(android.provider.CalendarContract.Events.DTSTART, startTime);
                contentValues.put(android.provider.CalendarContract.Events.DTEND, endTime);
            }

            contentValues.put(android.provider.CalendarContract.Events.TITLE, title);
            contentValues.put("description", description);
            contentValues.put("calendar_id", Id);

            // RDATE is written whenever the repeat page has a non-null value, even for events
            // without a rule.
            if (rDates != null) {
                contentValues.put(android.provider.CalendarContract.Events.RDATE, rDates);
            }


            if (allDayCheck) {
                contentValues.put(android.provider.CalendarContract.Events.ALL_DAY, 1);
            } else {
                contentValues.put(android.provider.CalendarContract.Events.ALL_DAY, 0);
            }
            contentValues.put(android.provider.CalendarContract.Events.EVENT_LOCATION, location);
            // The color key rules match those in updateGCalEvent.
            if(currentSelectedEventColorKey == -999 || currentSelectedEventColorKey == 0){

            }else{
                if(AppUtils.supportsEventColors()){
                    contentValues.put(CalendarContract.Events.EVENT_COLOR_KEY, currentSelectedEventColorKey);
                }
            }

            // When not a repeating event, always use this empty rule string.
            if(bRepeatForever){
                contentValues.put(android.provider.CalendarContract.Events.RRULE, rRules);
            }else{
                contentValues.put(android.provider.CalendarContract.Events.RRULE, "");
            }

            if( addEventFragmentOther.accessLevel == 0){
                contentValues.put(android.provider.CalendarContract.Events.ACCESS_LEVEL, android.provider.CalendarContract.Events.ACCESS_DEFAULT);
            }else if ( addEventFragmentOther.accessLevel == 1){
                contentValues.put(android.provider.CalendarContract.Events.ACCESS_LEVEL, android.provider.CalendarContract.Events.ACCESS_PRIVATE);
            }else{
                contentValues.put(android.provider.CalendarContract.Events.ACCESS_LEVEL, android.provider.CalendarContract.Events.ACCESS_PUBLIC);
            }

            if( addEventFragmentOther.availability == 0){
                contentValues.put(android.provider.CalendarContract.Events.AVAILABILITY, android.provider.CalendarContract.Events.AVAILABILITY_BUSY);
            }else if ( addEventFragmentOther.availability == 1){
                contentValues.put(android.provider.CalendarContract.Events.AVAILABILITY, android.provider.CalendarContract.Events.AVAILABILITY_FREE);
            }

            if(allDayCheck){
                contentValues.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            }else{
                contentValues.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, addEventFragmentOther.timeZone.getID());
            }

            // The insert runs only when this check returns PERMISSION_GRANTED. Otherwise eventId stays -1, and the
            // reminder sync later receives -1.
            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_CALENDAR);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Uri newEventUri = cr.insert(CalendarContract.Events.CONTENT_URI, contentValues);
                // The new id is the last path segment of the URI that the insert returns.
                eventId = Long.parseLong(newEventUri.getLastPathSegment());
            } else {
                eventId = -1;
            }

        } // end of ContentValues != null

        return eventId;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Inserts only when the write check returns PERMISSION_GRANTED. Method 1 is email; 0 and any other value are
     * alerts.
     */
    public void addReminderForEvent(long eventId, int minutes, int methodType) {
        int PermissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CALENDAR);

        if (PermissionCheck == PackageManager.PERMISSION_GRANTED) {
            final ContentResolver cr = getContentResolver();
            final ContentValues values = new ContentValues();

            // MINUTES is the lead time before the event start, as defined by
            // CalendarContract.Reminders.
            values.put(CalendarContract.Reminders.MINUTES, minutes);
            values.put(CalendarContract.Reminders.EVENT_ID, eventId);
            if (methodType == 0) {
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            } else if (methodType == 1) {
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_EMAIL);
            } else {
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            }

            cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
        }
    }

    /**
     * Removes every reminder row of the given event and returns the number of rows deleted.
     */
    public int deleteReminder(long eventId) {
        int ret = 0;

        ContentResolver cr = getContentResolver();
        Uri deleteUri = null;
        deleteUri = CalendarContract.Reminders.CONTENT_URI;
        ret = cr.delete(deleteUri, CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)});

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow goes through the overridden finish, so it may raise the save prompt.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    public void parseTimeZoneInfo(){
        try (InputStream ins = ctx.getApplicationContext().getAssets().open("timezone.xml")) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(ins, null);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
