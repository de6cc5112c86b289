package info.selmevia.calendar;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.Calendar;
import java.util.TimeZone;

import info.selmevia.calendar.alerts.AlertReceiver;

/**
 * Full-screen reminder for one calendar event, shown over the lock screen. It finishes at once
 * when the intent has no event id or no matching event is found.
 */
public class FullscreenAlertActivity extends AppCompatActivity {

    /**
     * -1 means "no event"; onCreate finishes when the extra is missing.
     */
    private long eventId=-1;
    private int day;
    private int month;
    private int year;
    private int eventType;

    private TextView calendarView;
    private TextView titleView;
    private TextView summary1View;
    private TextView summary2View;
    private TextView addressView;
    private TextView lunarView;
    private Button snoozeButton;
    private Button dismissButton;

    private String yearUnit;
    private String monthUnit;
    private String dayUnit;

    /**
     * Placed between the start and end in the summary line. It may be replaced by an arrow below.
     */
    private String separator=" - ";

    long eventStart=0;
    long eventEnd=0;
    int notificationId=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        if (window != null) {
            // show over the lock screen and wake the device
            int stateFlag = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            window.addFlags(stateFlag);

            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.BLACK);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                getWindow().setNavigationBarDividerColor(Color.BLACK);
            }
            ActionBar actionbar=getSupportActionBar();
            if (actionbar!=null)
                actionbar.hide();

            // Before Jelly Bean the navigation bar is hidden. From Jelly Bean on, the status bar
            // is hidden instead and the navigation bar stays.
            int uiIndex=View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                uiIndex = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            window.getDecorView().setSystemUiVisibility(uiIndex);
        }

        Intent intent = getIntent();
        boolean ok=false;
        if (intent!=null){
            eventId= intent.getLongExtra("eventID", -1);
            day= intent.getIntExtra("day", 0);
            month= intent.getIntExtra("month", 0);
            year= intent.getIntExtra("year", 0);

            eventStart=intent.getLongExtra("eventstart", 0);
            eventEnd=intent.getLongExtra("eventend", 0);
            notificationId=intent.getIntExtra("notificationid", -1);

            // Only the event id is required. Day, month and year default to 0 and are used as
            // given.
            if (eventId!=-1){
                ok=true;
            }
        }

        if (ok) {
            AppSettings settings=AppSettings.getInstance(this);
            settings.load();

            // Starts the service through the bridge when no instance exists, so its shared
            // resources are set up for the steps below.
            if (CalendarService.instance==null){
                StarterBridgeCalendarService.startBridge(this);
            }

            // Must run before systemDateFormat, fullDateFormat and timeOfDayFormat are read
            // further down.
            CalendarService.loadResources(this);

            yearUnit=this.getString(R.string.year_unit_short);
            monthUnit=this.getString(R.string.month_unit_short);
            dayUnit=this.getString(R.string.day_unit_short);

            separator=" - ";
            // When the system date format itself contains dashes, " - " between two dates would be
            // ambiguous, so an arrow string is used instead. Any failure keeps the dash.
            try {
                if (CalendarService.systemDateFormat!=null) {
                    String testDate = CalendarService.systemDateFormat.format(Calendar.getInstance().getTime());
                    if (testDate.contains("-")) {
                        String arr = this.getString(R.string.arrow_code);
                        separator=" "+arr+" ";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                separator=" - ";
            }

            setContentView(R.layout.activity_fullscreen_intent_alert);

            calendarView = (TextView) findViewById(R.id.tvCalendar);
            titleView = (TextView) findViewById(R.id.tvTitle);
            summary1View = (TextView) findViewById(R.id.tvSummary1);
            summary2View = (TextView) findViewById(R.id.tvSummary2);
            lunarView = (TextView) findViewById(R.id.tvLunar);
            addressView = (TextView) findViewById(R.id.tvAddress);
            snoozeButton = (Button) findViewById(R.id.btnSnooze);
            dismissButton = (Button) findViewById(R.id.btnDismiss);

            // Every detail view starts hidden and is shown only once its text is filled in.
            calendarView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
            summary1View.setVisibility(View.GONE);
            summary2View.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
            lunarView.setVisibility(View.GONE);

            EventRecord record=null;

            if (eventId!=-1) {
                int julianDay = AppUtils.toJulianDay(day, month, year);
                
                record = CalendarHelper.findEventRecord(this.getContentResolver(), this, eventId, julianDay, julianDay);
                
                // If nothing is found on the given day, this retries once on the next day. day,
                // month and year keep the shifted date, so fillEventDetails uses it too.
                if (record==null){
                    // event not found. try find for next day
                    Calendar cal = AppUtils.createCalendar(day, month, year);
                    cal.add(Calendar.DAY_OF_MONTH, 1);

                    day=cal.get(Calendar.DAY_OF_MONTH);
                    month=cal.get(Calendar.MONTH);
                    year=cal.get(Calendar.YEAR);

                    julianDay = AppUtils.toJulianDay(day, month, year);
                    
                    record = CalendarHelper.findEventRecord(this.getContentResolver(), this, eventId, julianDay, julianDay);
                }
            }

            if (record!=null){
                // Runs before getCalendarInfo. A null info only hides the calendar name.
                CalendarHelper.ensureCalendar(record.calendarId);
                
                CalendarInfo info=CalendarHelper.getCalendarInfo(record.calendarId);
                if (info!=null) {
                    calendarView.setText(info.displayName);
                    calendarView.setTextColor(Color.GRAY);
                    calendarView.setVisibility(View.VISIBLE);
                } else {
                    calendarView.setVisibility(View.GONE);
                }

                String title= record.getTitle().trim();
                title = AppUtils.formatTitle(this, title);
                StringBuffer strBufSummary=new StringBuffer();
                int eventColor=record.displayColor;

                eventType=record.eventType;
                eventType=AppUtils.normalizeType(eventType);

                titleView.setText(title);

                titleView.setVisibility(View.VISIBLE);

                // Must run before isRepeating() and rule are read.
                record.ensureLoaded();
                if (record.isRepeating()){
                    StringBuffer repeatBuffer=new StringBuffer();
                    RecurrenceRule rule = new RecurrenceRule();
                    rule.parse(record.rule);
                    String[] repeatTypeArray = getResources().getStringArray(R.array.repeatTypeArray);
                    int interval= rule.interval;
                    // An interval of 0 counts as 1, which gives the plain repeat label.
                    if (interval==0){
                        interval=1;
                    }
                    // freq codes 4 to 7 map to daily through yearly. Any other value falls back to
                    // the daily label.
                    switch (rule.freq) {
                        case 4: // daily
                            if (interval==1){
                                repeatBuffer.append(repeatTypeArray[0]).append("; ");
                            } else {
                                repeatBuffer.append(this.getString(R.string.for_x_day, interval)).append("; ");
                            }
                            break;
                        case 5: // weekly
                            if (interval==1){
                                repeatBuffer.append(repeatTypeArray[1]).append("; ");
                            } else {
                                repeatBuffer.append(this.getString(R.string.for_x_week, interval)).append("; ");
                            }
                            break;
                        case 6: // monthly
                            if (interval==1){
                                repeatBuffer.append(repeatTypeArray[2]).append("; ");
                            } else {
                                repeatBuffer.append(this.getString(R.string.for_x_month, interval)).append("; ");
                            }
                            break;
                        case 7: // yearly
                            if (interval==1){
                                repeatBuffer.append(repeatTypeArray[3]).append("; ");
                            } else {
                                repeatBuffer.append(this.getString(R.string.for_x_year, interval)).append("; ");
                            }
                            break;
                        default:
                            repeatBuffer.append(repeatTypeArray[0]).append("; ");
                            break;
                    }
                    // A positive count takes precedence over an until date. With neither, the text
                    // ends in "; ", which is trimmed below.
                    if (rule.count > 0) {
                        repeatBuffer.append(rule.count).append(" ").append(this.getString(R.string.xtime_unit));
                    } else if (rule.until!=null && !rule.until.equals("")) {
                        Calendar untilCal = Calendar.getInstance();

                        Time time=new Time();
                        time.parse(rule.until);

                        untilCal.set(Calendar.YEAR, time.year);
                        untilCal.set(Calendar.MONTH, time.month);
                        untilCal.set(Calendar.DAY_OF_MONTH, time.monthDay);
                        untilCal.set(Calendar.HOUR_OF_DAY, time.hour);
                        untilCal.set(Calendar.MINUTE, time.minute);
                        untilCal.set(Calendar.SECOND, time.second);

                        untilCal.setTimeZone(TimeZone.getTimeZone("UTC"));

                        repeatBuffer.append(this.getString(R.string.until)).append(" ").append(AppSettings.useFullDateFormat ? CalendarService.fullDateFormat.format(untilCal.getTime()) : CalendarService.systemDateFormat.format(untilCal.getTime()));
                    }
                    // For example, "Weekly; " becomes "Weekly" after trimming and dropping the
                    // final semicolon.
                    String repeatText=repeatBuffer.toString().trim();
                    if (repeatText.endsWith(";")){
                        repeatText=repeatText.substring(0, repeatText.length()-1); 
                    }
                    summary2View.setText(repeatText);
                    summary2View.setVisibility(View.VISIBLE);
                }

                // All-day records pass force=true, so their summary shows dates only, never times.
                if (record.allDay==1){
                    fillEventDetails(record, strBufSummary, true);
                } else {
                    fillEventDetails(record, strBufSummary, false);
                }

                if (record!=null){
                    // The lunar line needs both the full date format and the lunar setting, plus a
                    // nonzero start time.
                    if (AppSettings.useFullDateFormat && AppSettings.showLunar) {
                        if (record.startMillis != 0) {
                            Calendar startCal=Calendar.getInstance();
                            startCal.setTimeInMillis(record.startMillis);

                            int d=startCal.get(Calendar.DAY_OF_MONTH);
                            int m=startCal.get(Calendar.MONTH);
                            int y=startCal.get(Calendar.YEAR);

                            // The year's lunar data is prepared before the converter is built for
                            // that date.
                            LunarDate.loadYear(y);
                            LunarDate lc2 = new LunarDate(startCal);
                            String d1 = lc2.getLunarDateString();

                            String str1 = lc2.getLunarFestival(y, m, d);
                            String str2 = lc2.getSolarFestival(m, d);
                            lc2.getSolarTerm(m, d);

                            String lunarText = getString(R.string.lunar_calendar)+" "+d1+"日 ";
                            // With neither festival there is no suffix. With both, it shows "lunar
                            // / solar", unless the solar text already contains the lunar one, in
                            // which case only the lunar one is shown.
                            if (str1.equals("") && str2.equals("")){
                            } else if (!str1.equals("") && str2.equals("")) {
                                lunarText += " ("+str1+")";
                            } else if (str1.equals("") && !str2.equals("")) {
                                lunarText += " ("+str2+")";
                            } else {
                                if (!str2.contains(str1)) {
                                    lunarText += " ("+str1 + " / "+str2+")";
                                } else {
                                    lunarText += " ("+str1+")";
                                }
                            }

                            lunarView.setText(lunarText);
                            lunarView.setVisibility(View.VISIBLE);
                        } else {
                            lunarView.setVisibility(View.GONE);
                        }
                    } else {
                        lunarView.setVisibility(View.GONE);
                    }
                } else {
                    lunarView.setVisibility(View.GONE);
                }

                summary1View.setText(strBufSummary.toString());
                summary1View.setVisibility(View.VISIBLE);


                // The buttons are wired only when a record was found; otherwise the activity has
                // already finished.
                dismissButton.setOnClickListener(new DismissClickListener(this));
                snoozeButton.setOnClickListener(new SnoozeClickListener(this, record));
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
    
    /**
     * Adds the relative-time suffix to summary2View, fills the address line, and writes the "start
     * - end" text into strBufSummary. force selects date-only output.
     */
    private void fillEventDetails(EventRecord record, StringBuffer strBufSummary, boolean force){

        boolean isRepeating=false;
        boolean allDay=false;

        if (record.isRepeating()) {
            isRepeating=true;
        }
        if (record.isAllDay()) {
            allDay=true;
        }

        Calendar startCal = Calendar.getInstance();
        
        try {
            Integer.parseInt(record.startJulianDay);
            Integer.parseInt(record.endJulianDay);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        
        try {
            // All-day starts come from the Julian day and timed starts from startMillis. A
            // non-numeric Julian day falls back to startMillis.
            if (record.allDay == 1){
                startCal=AppUtils.julianDayToCalendar(Integer.parseInt(record.startJulianDay));
            } else {
                startCal.setTimeInMillis(record.startMillis);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            startCal.setTimeInMillis(record.startMillis);
        }

        // d is the occurrence day from the intent, possibly shifted to the next day, not the
        // event's first start.
        Calendar d=AppUtils.createCalendar(day, month, year);
        Calendar today = Calendar.getInstance();

        // today is local midnight, so the difference counts from the start of today.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // Integer division truncates toward zero. A start 36 hours after midnight gives 1; one 12
        // hours before midnight gives 0.
        long dayDiff=(startCal.getTimeInMillis()-today.getTimeInMillis())/(1000*60*60*24);
        int days1=(int)dayDiff;

        boolean later=false;
        String secondStrL = "";

        // A positive value means the start lies ahead ("later"). Otherwise it reads as "ago" once
        // abs is applied.
        if (days1>0){
            later=true;
        }

        days1=Math.abs(days1);

        // Coarse split using 365-day years and 30-day months. For example, 400 days gives 1 year,
        // 1 month and 5 days.
        int year1=days1/365;
        int month1=(days1%365)/30;
        int day1=(days1%365)%30;

        String yearL;

        // Only the largest unit is shown: 365 days or more shows years, 30 to 364 shows months,
        // and fewer shows days. For example, 45 days shows "1" plus monthUnit.
        if (days1 > 365) {
            yearL=year1+yearUnit;
        } else if(days1==365) {
            yearL=year1+yearUnit;
        } else {
            if (days1 > 30) {
                yearL=month1+monthUnit;
            } else if(days1==30){
                yearL=month1+monthUnit;
            } else {
                yearL=day1+dayUnit;
            }
        }

        if (days1==0){
            secondStrL="";
        } else {
            secondStrL = "("+(later ? this.getString(R.string.x_later, yearL) : this.getString(R.string.x_ago, yearL))+")";
        }

        // No relative suffix is shown when the occurrence day is today or the start is less than a
        // whole day away.
        boolean isToday=AppUtils.isSameDay(d, today);
        if (isToday){
            secondStrL="";
        } else {
            if (dayDiff==0){
                secondStrL="";
            }
        }

        // Appended after any repeat text already in summary2View. The view is hidden when both are
        // empty.
        String tmp1 = summary2View.getText().toString()+" "+secondStrL;

        summary2View.setText(tmp1.trim());
        if (tmp1.trim().equals("")){
            summary2View.setVisibility(View.GONE);
        } else {
            summary2View.setVisibility(View.VISIBLE);
        }

        if (record.address.trim().equals("")){
            addressView.setVisibility(View.GONE);
        } else {
            addressView.setText(record.address);
            addressView.setVisibility(View.VISIBLE);
            String tmp=record.address;
            try {
                
                // Only addresses that TextFilter matches are reformatted. On failure the raw
                // address stays shown.
                if (TextFilter.matches(record.address)) {
                    tmp = AppUtils.formatAddress(record.address);
                    addressView.setText(tmp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                tmp=record.address;
            }
        }

        AppUtils.clearCache();

        // line 1
        if (force || allDay) {
            appendEventDate(strBufSummary, startCal, record, allDay);
        } else {
            // Repeating events are labelled with the occurrence day d, and single events with
            // their own start day.
            if (isRepeating) {
                appendDayLabel(strBufSummary, d, isToday);
            } else {
                appendDayLabel(strBufSummary, startCal, isToday);
            }
            appendEventDate(strBufSummary, startCal, record, false);
        }

        // get end date
        Calendar endCal= Calendar.getInstance();

        // The end part is added for timed events, and for all-day ones when isAllDay() also
        // agrees.
        if (!force || allDay) {
            boolean isEndDuration = false;

            if (record.duration!=null && !record.duration.equals(""))
                isEndDuration = true;
            // With no stored end but a duration, the end is offsetMillis plus the parsed duration.
            // An unparsable duration counts as 0, so the end equals offsetMillis.
            if (record.endMillis == 0 && isEndDuration) {
                strBufSummary.append(separator);

                DurationParser d2=new DurationParser();

                long millis=0;

                try {
                    d2.parse(record.duration);
                    millis=d2.getMillis();

                } catch (DurationException e) {
                    e.printStackTrace();
                    millis=0;
                }

                endCal.setTimeInMillis(record.offsetMillis+millis);

                appendEventDate(strBufSummary, endCal, record, allDay);

            } else if (record.endMillis != 0) {
                strBufSummary.append(separator);

                try {
                    // All-day ends come from the end Julian day and timed ends from endMillis. A
                    // bad Julian day falls back to endMillis.
                    if (record.allDay == 1){
                        endCal=AppUtils.julianDayToCalendar(Integer.parseInt(record.endJulianDay));
                        endCal.setTimeInMillis(endCal.getTimeInMillis());
                    } else {
                        endCal.setTimeInMillis(record.endMillis);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    endCal.setTimeInMillis(record.endMillis);
                }

                appendEventDate(strBufSummary, endCal, record, allDay);
            }
        }
    }

    /**
     * Appends the "today" string, or the formatted date, followed by ", " and placed ahead of the
     * time.
     */
    private void appendDayLabel(StringBuffer strBufSummary, Calendar cal, boolean isToday){
        if (isToday){
            strBufSummary.append(getString(R.string.today)).append(", ");
        } else {
            if (AppSettings.useFullDateFormat) {
                strBufSummary.append(CalendarService.fullDateFormat.format(cal.getTime())).append(", ");
            } else {
                strBufSummary.append(CalendarService.systemDateFormat.format(cal.getTime())).append(", ");
            }
        }
    }

    /**
     * With force=true a date is always printed. Otherwise all-day records print a date and timed
     * ones print a time of day.
     */
    private static void appendEventDate(StringBuffer strBufSummary, Calendar cal, EventRecord record, boolean force){
        if (!force) {
            if (record.allDay == 1) {
                if (AppSettings.useFullDateFormat) {
                    strBufSummary.append(CalendarService.fullDateFormat.format(cal.getTime()));
                } else {
                    strBufSummary.append(CalendarService.systemDateFormat.format(cal.getTime()));
                }
            } else {
                if (AppSettings.useFullDateFormat) {
                    strBufSummary.append(CalendarService.timeOfDayFormat.format(cal.getTime()));
                } else {
                    strBufSummary.append(CalendarService.timeOfDayFormat.format(cal.getTime()));
                }
            }
        } else {
            if (record.allDay == 1) {
                if (AppSettings.useFullDateFormat) {
                    strBufSummary.append(CalendarService.fullDateFormat.format(cal.getTime()));
                } else {
                    strBufSummary.append(CalendarService.systemDateFormat.format(cal.getTime()));
                }
            } else {
                if (AppSettings.useFullDateFormat) {
                    strBufSummary.append(CalendarService.fullDateFormat.format(cal.getTime()));
                } else {
                    strBufSummary.append(CalendarService.systemDateFormat.format(cal.getTime()));
                }
            }
        }
    }

    /** Removes the reminder notification and closes the alert. */
    static class DismissClickListener implements View.OnClickListener {
        private final FullscreenAlertActivity activity;

        DismissClickListener(FullscreenAlertActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            ((NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE)).cancel(activity.notificationId);
            activity.finish();
        }
    }

    /** Removes the reminder and sets an alarm that shows it again SNOOZE_MINUTES later. */
    static class SnoozeClickListener implements View.OnClickListener {
        static final int SNOOZE_MINUTES = 5;
        private final FullscreenAlertActivity activity;
        private final EventRecord record;

        SnoozeClickListener(FullscreenAlertActivity activity, EventRecord record) {
            this.activity = activity;
            this.record = record;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AlertReceiver.ACTION_SNOOZE).setClass(activity, AlertReceiver.class)
                    .putExtras(activity.getIntent()).putExtra("title", record.getTitle());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, activity.notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            long at = System.currentTimeMillis() + SNOOZE_MINUTES * 60000L;
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, at, pendingIntent);
            }
            ((NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE)).cancel(activity.notificationId);
            activity.finish();
        }
    }
}
