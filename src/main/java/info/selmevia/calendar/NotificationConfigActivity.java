/*
 * Settings screen for the status notification. It has a notifyIndex spinner, a notifyPriority
 * spinner with a warning row, a holiday calendar spinner, and a colour button locked behind a
 * purchase. Each spinner's listener saves a choice only when it differs from the stored value,
 * then refreshes the notifications through CalendarService. The holiday spinner lists two fixed
 * entries followed by the calendars named in AppSettings.holidayCalendarNames, and the stored
 * holidayCalendarId picks its starting position. The static nested listeners and adapter reach the
 * screen through a field set when they are built.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;

public class NotificationConfigActivity extends BannerActivity {

    private Spinner notifyIndexSpinner;
    private Spinner prioritySpinner;
    private Spinner holidayCalendarSpinner;
    private ScrollView scrollView;

    private LinearLayout priorityLayout;
    private Button colorButton;
    LinearLayout priorityWarningLayout;
    Context context = this;
    ArrayList<CalendarInfo> calendars;

    /**
     * Two-button prompt for the colour option: buy opens UpgradeActivity, cancel only dismisses,
     * and the screen stays open either way.
     */
    static void showBuyDialog(NotificationConfigActivity activity) {
        String title = activity.context.getString(R.string.premium);
        String message = activity.context.getString(R.string.please_buy_notify_color);
        String buyStr = activity.context.getString(R.string.buy);
        String cancelStr = activity.context.getString(R.string.cancel);

        BuyPremiumListener buyListener = new BuyPremiumListener(activity);
        BuyCancelListener cancelListener = new BuyCancelListener(activity);

        AppUtils.showConfirmDialog(activity.context, title, message, buyStr, cancelStr, buyListener, cancelListener);
    }

    // The warning is only shown before Lollipop
    static void updatePriorityWarning(NotificationConfigActivity activity) {
        activity.priorityWarningLayout = (LinearLayout)activity.findViewById(R.id.priorityWarningLayout);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Only priority index 4 raises the warning; every other choice hides it.
            if (AppSettings.notifyPriority == 4) {
                activity.priorityWarningLayout.setVisibility(View.VISIBLE);
            } else {
                activity.priorityWarningLayout.setVisibility(View.GONE);
            }
        } else {
            activity.priorityWarningLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout picks it up.
        AppUtils.applyTheme(context, this);

        setContentView(R.layout.activity_notification_config);

        // getSupportActionBar is used without a null check, so the theme must supply an action
        // bar.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        setTitle(context.getString(R.string.mini_weekcal));

        scrollView = (ScrollView)findViewById(R.id.mainScrollview);

        notifyIndexSpinner = (Spinner)findViewById(R.id.spinnerNotificationIndex);
        String[] notifyIndexArray = getResources().getStringArray(R.array.notifyIndexArray);
        ArrayAdapter<String> notifyIndexAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, notifyIndexArray);
        notifyIndexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        notifyIndexSpinner.setAdapter(notifyIndexAdapter);
        notifyIndexSpinner.setSelection(AppSettings.notifyIndex);
        notifyIndexSpinner.setOnItemSelectedListener(new NotifyIndexSelectedListener(this));

        priorityLayout = (LinearLayout)findViewById(R.id.notificationPriorityLayout);
        // The priority row is shown only on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            priorityLayout.setVisibility(View.VISIBLE);
        } else {
            priorityLayout.setVisibility(View.GONE);
        }
        prioritySpinner = (Spinner)findViewById(R.id.spinnerNotificationPrioity);
        String[] priorityArray = getResources().getStringArray(R.array.notificationPriorityArray);
        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, priorityArray);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(priorityAdapter);
        // The stored priority is used directly as the spinner position, so the order of
        // notificationPriorityArray defines the saved values.
        prioritySpinner.setSelection(AppSettings.notifyPriority);
        prioritySpinner.setOnItemSelectedListener(new PrioritySelectedListener(this));


        colorButton = (Button)findViewById(R.id.btnSetWeekcalColor);
        colorButton.setOnClickListener(new ColorClickListener(this));

        holidayCalendarSpinner = (Spinner)findViewById(R.id.spinnerHolidayCalendar);

        // A blank name list leaves the holiday spinner without an adapter.
        if (!AppSettings.holidayCalendarNames.trim().equals("")) {
            calendars = buildCalendarList();

            CalendarSpinnerAdapter calendarAdapter = new CalendarSpinnerAdapter(this, this, android.R.layout.simple_spinner_item, calendars);
            calendarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holidayCalendarSpinner.setAdapter(calendarAdapter);

            holidayCalendarSpinner.setOnItemSelectedListener(new CalendarSelectedListener(this));
        }

        updateHolidaySelection();

        setupScrollView(context, scrollView);
    }

    /**
     * Returns early when no names are configured. Otherwise it builds the list if onCreate did
     * not, then selects the entry whose id equals holidayCalendarId, or position 0, the
     * all-calendars entry, when none matches. Example: a stored -998 selects position 1.
     */
    private void updateHolidaySelection() {
        if (AppSettings.holidayCalendarNames.equals(""))
            return;

        if (calendars==null)
            calendars = buildCalendarList();

        boolean found = false;

        for (int i=0; i!=calendars.size(); i++) {
            CalendarInfo ci = calendars.get(i);
            if (ci.id == AppSettings.holidayCalendarId) {
                holidayCalendarSpinner.setSelection(i);
                found = true;
                break;
            }
        }

        if (!found) {
            holidayCalendarSpinner.setSelection(0);
        }
    }

    /**
     * Always starts with the all-calendars entry (id -999) and the do-not-show entry (id -998). It
     * then adds, in configured order, each newline-separated name that is known to
     * CalendarHelper.calendarsByName after trimming. Unknown names are dropped and a repeated name
     * adds its calendar twice. Example: names "Work" and "Old" on two lines, with only Work known,
     * give all, none, Work.
     */
    private ArrayList<CalendarInfo> buildCalendarList() {
        ArrayList<CalendarInfo> calendars = new ArrayList<CalendarInfo>();
        CalendarInfo allCalendarsInfo = new CalendarInfo();

        allCalendarsInfo.id = -999L;
        allCalendarsInfo.name = getString(R.string.all_selected_calendar);
        calendars.add(allCalendarsInfo);

        CalendarInfo notCalendarsInfo = new CalendarInfo();

        notCalendarsInfo.id = -998L;
        notCalendarsInfo.name = getString(R.string.do_not_show_calendar);
        calendars.add(notCalendarsInfo);

        String[] cArray = AppSettings.holidayCalendarNames.split("\n");

        for (int i=0; i!=cArray.length; i++) {
            String calendarName = cArray[i].trim();

            if (CalendarHelper.calendarsByName.containsKey(calendarName)) {
                CalendarInfo calendarInfo = CalendarHelper.calendarsByName.get(calendarName);
                calendars.add(calendarInfo);
            }
        }

        return calendars;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /** Opens the store screen. */
    static class BuyPremiumListener implements DialogInterface.OnClickListener {
        private final NotificationConfigActivity activity;

        BuyPremiumListener(NotificationConfigActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.startActivity(new Intent(activity, UpgradeActivity.class));
        }
    }

    /**
     * Only dismisses the prompt; no setting changes.
     */
    static class BuyCancelListener implements DialogInterface.OnClickListener {
        private final NotificationConfigActivity activity;

        BuyCancelListener(NotificationConfigActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** Saves a spinner's choice under the setting key and redraws the status notification. */
    static class SettingSelectedListener implements AdapterView.OnItemSelectedListener {
        final NotificationConfigActivity activity;
        private final String key;

        SettingSelectedListener(NotificationConfigActivity activity, String key) {
            this.activity = activity;
            this.key = key;
        }

        /**
         * By default the saved value is the spinner position itself; subclasses override this to
         * map a position to another value.
         */
        Object valueAt(int position) {
            return position;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            AppSettings.getInstance(activity);
            Object value = valueAt(position);
            // Saving and the refresh run only when the choice differs from the stored value, so
            // reselecting, or a callback for the choice already stored, does nothing. The check
            // uses equals, so it matches only a stored value of the same boxed type: Integer for
            // positions, Long for calendar ids.
            if (!value.equals(AppSettings.raw(key))) {
                AppSettings.save(key, value);
                CalendarService.updateNotifications(activity);
                CalendarService.refreshStatusNotification(activity);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** The status bar icon: 0 the day of the month, 1 the weekday. */
    static class NotifyIndexSelectedListener extends SettingSelectedListener {
        NotifyIndexSelectedListener(NotificationConfigActivity activity) {
            super(activity, "notifyIndex");
        }
    }

    /**
     * Saves the priority like the other spinners, then re-evaluates the warning row from the
     * settings.
     */
    static class PrioritySelectedListener extends SettingSelectedListener {
        PrioritySelectedListener(NotificationConfigActivity activity) {
            super(activity, "notifyPriority");
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            super.onItemSelected(parent, view, position, id);
            updatePriorityWarning(activity);
        }
    }

    /** Which holiday calendar's events the status notification shows: all (-999), none (-998) or one. */
    static class CalendarSelectedListener extends SettingSelectedListener {
        CalendarSelectedListener(NotificationConfigActivity activity) {
            super(activity, "holidayCalendarId");
        }

        /**
         * Maps a position to that entry's calendar id: position 0 saves -999 and position 1 saves
         * -998. It reads activity.calendars, the same list the spinner shows.
         */
        @Override
        Object valueAt(int position) {
            return activity.calendars.get(position).id;
        }
    }

    /** The notification colours are a purchase: unlocked it opens the colour screen, else the purchase prompt. */
    static class ColorClickListener implements View.OnClickListener {
        private final NotificationConfigActivity activity;

        ColorClickListener(NotificationConfigActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (AppSettings.weekviewColorConfigUnlocked) {
                activity.startActivity(new Intent(activity, WeekcalColorActivity.class));
            } else {
                showBuyDialog(activity);
            }
        }
    }

    /**
     * Shows each CalendarInfo by name, both in the closed spinner and in its drop-down.
     */
    static class CalendarSpinnerAdapter extends ArrayAdapter<CalendarInfo> {
        CalendarSpinnerAdapter(Context context, NotificationConfigActivity activity, int resource, ArrayList<CalendarInfo> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast in label relies on the row layouts being plain TextViews, as the
            // simple_spinner layouts set in onCreate are.
            return label(super.getView(position, convertView, parent), position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return label(super.getDropDownView(position, convertView, parent), position);
        }

        // the two fixed entries have only a name
        private View label(View view, int position) {
            CalendarInfo info = getItem(position);
            ((TextView) view).setText(info.displayName != null ? info.displayName : info.name);
            return view;
        }
    }
}
