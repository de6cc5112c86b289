/*
 * Holds the inputs for an event's basic fields and keeps the start and end calendars in step with
 * them. onCreateView fills the fields from the event in MainActivity.pendingDialog in edit mode,
 * or from the newInstance arguments otherwise, and then wires the listeners. Every text edit,
 * check change, or picked date or time calls markChanged, which sets bAskSave on the activity
 * given to setListener. Picking goes through PickListener, which writes startCalendar and
 * endCalendar and redraws the buttons via showTimes; the two day screens return a start date
 * through onActivityResult.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.rili.kankan.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * First tab of the add/edit screen: title, start and end, all day, location, description and the
 * important / cancelled marks. Title, location and the two times are static because the screen
 * reads them through the class.
 */
public class EventBasicFragment extends Fragment {
    /**
     * These four fields are static, so every instance and the hosting screen share one set, and
     * each onCreateView replaces them.
     */
    public static EditText titleEdit;
    public static EditText locationEdit;
    public static Calendar startCalendar;
    public static Calendar endCalendar;
    /**
     * Set only through setListener; markChanged does nothing while it is null.
     */
    private static AddGCalendarEventActivity listener;

    public EventMode mode = EventMode.ADD;
    public CheckBox allDayCheck;
    public CheckBox importantCheck;
    public CheckBox cancelledCheck;
    public EditText descriptionEdit;
    public int iconNum;

    private Button startDateButton, startTimeButton, endDateButton, endTimeButton;

    /**
     * These argument keys are the ones onCreateView reads back in add mode; a startMillis of zero
     * or below means no start was given.
     */
    public static EventBasicFragment newInstance(String eventName, long startMillis, boolean allDay, int iconNum) {
        EventBasicFragment f = new EventBasicFragment();
        Bundle b = new Bundle();
        b.putString("eventname", eventName);
        b.putLong("startmillis", startMillis);
        b.putBoolean("allday", allDay);
        b.putInt("iconNum", iconNum);
        f.setArguments(b);
        return f;
    }

    public static void setListener(AddGCalendarEventActivity activity) {
        listener = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_basic, container, false);
        titleEdit = (EditText) v.findViewById(R.id.etTitle);
        locationEdit = (EditText) v.findViewById(R.id.etLocation);
        descriptionEdit = (EditText) v.findViewById(R.id.etDescription);
        allDayCheck = (CheckBox) v.findViewById(R.id.cbAllDay);
        importantCheck = (CheckBox) v.findViewById(R.id.cbImportant);
        cancelledCheck = (CheckBox) v.findViewById(R.id.cbCancelled);
        startDateButton = (Button) v.findViewById(R.id.btnStartDate);
        startTimeButton = (Button) v.findViewById(R.id.btnStartTime);
        endDateButton = (Button) v.findViewById(R.id.btnEndDate);
        endTimeButton = (Button) v.findViewById(R.id.btnEndTime);

        EventRecord event = MainActivity.pendingDialog;
        // Edit mode needs both the mode set before the view is created and a pending event;
        // otherwise the screen starts as a new event.
        if (mode == EventMode.EDIT && event != null) {
            showEvent(event);
        } else {
            Bundle b = getArguments();
            startCalendar = Calendar.getInstance();
            long start = b.getLong("startmillis", -1);
            if (start > 0) {
                startCalendar.setTimeInMillis(start);
            } else {
                // next full hour
                startCalendar.add(Calendar.HOUR_OF_DAY, 1);
            }
            // With no start given, the time is one hour ahead with the minutes cleared, so 14:37
            // becomes 15:00; a given start keeps its minute. Seconds and milliseconds are always
            // cleared, and the end begins one hour later.
            startCalendar.set(Calendar.MINUTE, start > 0 ? startCalendar.get(Calendar.MINUTE) : 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            endCalendar = (Calendar) startCalendar.clone();
            endCalendar.add(Calendar.HOUR_OF_DAY, 1);
            if (b.getString("eventname") != null) {
                titleEdit.setText(b.getString("eventname"));
            }
            allDayCheck.setChecked(b.getBoolean("allday"));
            iconNum = b.getInt("iconNum");
        }
        // Must come after both calendars are set, since showTimes formats them.
        showTimes();

        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                markChanged();
            }
        };
        // The listeners are added only after the fields are filled, so loading an event or the
        // arguments does not mark the screen as changed.
        titleEdit.addTextChangedListener(watcher);
        locationEdit.addTextChangedListener(watcher);
        descriptionEdit.addTextChangedListener(watcher);
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            // showTimes runs here so that ticking all day hides the two time buttons at once; it
            // also runs for the other two boxes.
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                showTimes();
                markChanged();
            }
        };
        allDayCheck.setOnCheckedChangeListener(checkListener);
        importantCheck.setOnCheckedChangeListener(checkListener);
        cancelledCheck.setOnCheckedChangeListener(checkListener);
        startDateButton.setOnClickListener(new PickListener(true, true));
        startTimeButton.setOnClickListener(new PickListener(true, false));
        endDateButton.setOnClickListener(new PickListener(false, true));
        endTimeButton.setOnClickListener(new PickListener(false, false));
        View.OnClickListener dayListener = new View.OnClickListener() {
            public void onClick(View button) {
                // the day almanac in pick mode (1) or the Hong Kong forecast (2) hands back a start date
                boolean almanac = button.getId() == R.id.btnStartLunar;
                Intent pick = new Intent(getActivity(), almanac ? LunarDateCheckActivity.class : WeatherHKSelectDateActivity.class);
                // Both screens receive the current start date with a 1-based month, and their
                // results come back under request code 1 or 2.
                startActivityForResult(pick.putExtra("pick", true).putExtra("day", startCalendar.get(Calendar.DAY_OF_MONTH))
                        .putExtra("month", startCalendar.get(Calendar.MONTH) + 1)
                        .putExtra("year", startCalendar.get(Calendar.YEAR)), almanac ? 1 : 2);
            }
        };
        v.findViewById(R.id.btnStartLunar).setOnClickListener(dayListener);
        View weatherButton = v.findViewById(R.id.btnStartWeather);
        weatherButton.setOnClickListener(dayListener);
        // offered as the main menu offers the Hong Kong weather
        weatherButton.setVisibility(AppSettings.isHongKongRegion() && AppSettings.weatherHkEnabled ? View.VISIBLE : View.GONE);
        return v;
    }

    /** The almanac returns "date" as yyyyMMdd, the forecast year, 0-based month and day. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the start as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        PickListener start = new PickListener(true, true);
        if (requestCode == 1) {
            String date = data.getStringExtra("date");
            // The almanac's month digits are 1-based, so one is taken off for Calendar; the
            // forecast already returns a 0-based month. Both paths go through a start
            // PickListener, so the end moves with the start.
            start.onDateSet(null, Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                    Integer.parseInt(date.substring(6)));
        } else {
            start.onDateSet(null, data.getIntExtra("year", 0), data.getIntExtra("month", 0), data.getIntExtra("day", 0));
        }
    }

    // The title keeps the marks " [!/C]", " [!]" or " [C]"; all-day times are UTC midnights with
    // an end one day past the last day.
    private void showEvent(EventRecord event) {
        String title = event.getTitle().trim();
        // "[!/C]" counts as both marks, so an event can load as important and cancelled at once.
        boolean important = title.endsWith("[!/C]") || title.endsWith("[!]");
        boolean cancelled = title.endsWith("[!/C]") || title.endsWith("[C]");
        titleEdit.setText(event.getDisplayText().trim());
        importantCheck.setChecked(important);
        cancelledCheck.setChecked(cancelled);
        locationEdit.setText(event.location);
        descriptionEdit.setText(event.getDescription());
        iconNum = Math.max(event.getIconId(), 0);
        allDayCheck.setChecked(event.isAllDay());
        long end = event.dtEnd;
        // A stored end of 0 means the event holds a duration instead; a duration that fails to
        // parse gives a zero-length event.
        if (end == 0) {
            DurationParser p = new DurationParser();
            try {
                p.parse(event.duration);
                end = event.dtStart + p.getMillis();
            } catch (DurationException e) {
                end = event.dtStart;
            }
        }
        startCalendar = toLocal(event.dtStart, event.isAllDay());
        // The stored all-day end is exclusive, so one day is taken off to show the last day. The
        // max keeps it from falling before the start: a one-day event with end = start + 86400000
        // shows start and end on the same day.
        endCalendar = toLocal(event.isAllDay() ? Math.max(end - 86400000L, event.dtStart) : end, event.isAllDay());
    }

    /**
     * For an all-day event, the instant is read as a UTC calendar date and rebuilt as local
     * midnight of that date, so a UTC midnight does not show as the previous day in zones west of
     * UTC. Other instants are kept as they are.
     */
    private static Calendar toLocal(long millis, boolean utcDate) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        if (utcDate) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(millis);
            // clear empties the time fields, so the date that is set lands on 00:00:00.000 local
            // time.
            c.clear();
            c.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        }
        return c;
    }

    private void markChanged() {
        if (listener != null) {
            listener.bAskSave = true;
        }
    }

    private void showTimes() {
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        startDateButton.setText(date.format(startCalendar.getTime()));
        endDateButton.setText(date.format(endCalendar.getTime()));
        startTimeButton.setText(time.format(startCalendar.getTime()));
        endTimeButton.setText(time.format(endCalendar.getTime()));
        // The date buttons always show; only the time buttons hide for all day, while the
        // calendars keep their times.
        int timeVisibility = allDayCheck.isChecked() ? View.GONE : View.VISIBLE;
        startTimeButton.setVisibility(timeVisibility);
        endTimeButton.setVisibility(timeVisibility);
    }

    /** Opens a date or time picker for the start or the end; moving the start moves the end too. */
    class PickListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
            TimePickerDialog.OnTimeSetListener {
        /**
         * start chooses which calendar to change, and date chooses whether a date picker or a time
         * picker opens.
         */
        private final boolean start;
        private final boolean date;

        PickListener(boolean start, boolean date) {
            this.start = start;
            this.date = date;
        }

        @Override
        public void onClick(View v) {
            Calendar c = start ? startCalendar : endCalendar;
            if (date) {
                new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)).show();
            } else {
                new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(getActivity())).show();
            }
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Works on a clone so that apply can still measure the shift from the old start.
            Calendar c = (Calendar) (start ? startCalendar : endCalendar).clone();
            // Setting year, month and day keeps the existing time of day.
            c.set(year, month, day);
            apply(c);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            Calendar c = (Calendar) (start ? startCalendar : endCalendar).clone();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            apply(c);
        }

        private void apply(Calendar c) {
            if (start) {
                // Moving the start moves the end by the same amount, which keeps the length: with
                // start 10:00 and end 11:00, a new start of 14:00 gives an end of 15:00.
                long shift = c.getTimeInMillis() - startCalendar.getTimeInMillis();
                startCalendar = c;
                endCalendar.setTimeInMillis(endCalendar.getTimeInMillis() + shift);
            } else {
                // An end picked before the start is replaced by a copy of the start, which gives a
                // zero-length event.
                endCalendar = c.before(startCalendar) ? (Calendar) startCalendar.clone() : c;
            }
            showTimes();
            markChanged();
        }
    }
}
