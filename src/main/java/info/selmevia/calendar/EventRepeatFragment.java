/*
 * Builds the repeat tab and publishes its controls and the until date through static fields, which
 * each onCreateView replaces. The until date defaults to one month after the start argument, or
 * one month after now. In EDIT mode with a pendingDialog, showEvent fills the controls from the
 * event's RRULE and gathers its RDATE items. This happens before any listener is attached, and
 * afterwards every user edit sets the listener's bAskSave.
 */
package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.rili.kankan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Repeat tab: on/off, frequency (0 daily, 1 weekly, 2 monthly, 3 yearly), interval and the end
 * (0 never, 1 until a date, 2 after a count). The screen reads the static views to build the RRULE.
 * Extra dates (RDATE) of an edited event are kept as "date," items.
 */
public class EventRepeatFragment extends Fragment {
    /**
     * Static, so the most recently created view wins; each is null until onCreateView has run
     * once.
     */
    public static Spinner frequencySpinner;
    public static EditText intervalEdit;
    public static Spinner endTypeSpinner;
    /**
     * The picker changes only year, month and day; the time of day stays whatever it was when the
     * calendar was created.
     */
    public static Calendar untilCalendar;
    public static EditText countEdit;

    /**
     * Read in onCreateView, so it must be assigned before the view is created.
     */
    public EventMode mode = EventMode.ADD;
    public boolean repeatEnabled;
    public boolean useRDates;
    /**
     * Set only when useRDates is true: trimmed, non-empty items, each followed by a comma. For
     * example, " 20240101, ,20240105" becomes "20240101,20240105,".
     */
    public String rDates;

    private AddGCalendarEventActivity listener;
    private Button untilButton;

    public static EventRepeatFragment newInstance(long startMillis) {
        EventRepeatFragment f = new EventRepeatFragment();
        Bundle b = new Bundle();
        b.putLong("startmillis", startMillis);
        f.setArguments(b);
        return f;
    }

    public void setListener(AddGCalendarEventActivity activity) {
        listener = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_repeat, container, false);
        final CheckBox repeatCheck = (CheckBox) v.findViewById(R.id.cbRepeat);
        frequencySpinner = (Spinner) v.findViewById(R.id.spFrequency);
        intervalEdit = (EditText) v.findViewById(R.id.etInterval);
        endTypeSpinner = (Spinner) v.findViewById(R.id.spEndType);
        countEdit = (EditText) v.findViewById(R.id.etCount);
        untilButton = (Button) v.findViewById(R.id.btnUntil);

        untilCalendar = Calendar.getInstance();
        // With a missing or non-positive start, the until date counts from now.
        long start = getArguments().getLong("startmillis", -1);
        if (start > 0) {
            untilCalendar.setTimeInMillis(start);
        }
        // Calendar clamps the day: a start on 31 January gives 28 or 29 February.
        untilCalendar.add(Calendar.MONTH, 1);

        EventRecord event = MainActivity.pendingDialog;
        // showEvent runs before the watchers are attached, so its setText calls do not mark a
        // change.
        if (mode == EventMode.EDIT && event != null) {
            showEvent(event);
        }
        repeatCheck.setChecked(repeatEnabled);
        // Applies the end-type visibility and the until label after showEvent may have changed
        // them.
        showEndType();

        repeatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                repeatEnabled = checked;
                markChanged();
            }
        });
        // Snapshot of the frequency (slot 0) and end-type (slot 1) positions. A spinner that
        // reports its current selection afterwards matches the snapshot and is not counted as an
        // edit.
        final int[] shown = {frequencySpinner.getSelectedItemPosition(), endTypeSpinner.getSelectedItemPosition()};
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs for frequency changes too; it only refreshes the end-type controls.
                showEndType();
                int k = parent == frequencySpinner ? 0 : 1;
                if (shown[k] != position) {
                    shown[k] = position;
                    markChanged();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        frequencySpinner.setOnItemSelectedListener(spinnerListener);
        endTypeSpinner.setOnItemSelectedListener(spinnerListener);
        // Shared by interval and count. Any text change marks a change, even replacing text with
        // the same value.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                markChanged();
            }
        };
        intervalEdit.addTextChangedListener(watcher);
        countEdit.addTextChangedListener(watcher);
        untilButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // Keeps the calendar's time of day and only moves the date shown on the
                        // until button.
                        untilCalendar.set(year, month, day);
                        showEndType();
                        markChanged();
                    }
                }, untilCalendar.get(Calendar.YEAR), untilCalendar.get(Calendar.MONTH),
                        untilCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        return v;
    }

    /**
     * The repeat flag comes from the raw rrule being non-blank, and the frequency comes from
     * event.recurrenceIndex, clamped to at least 0. An interval of 0 or less shows as 1. A
     * positive count wins over UNTIL. Only the first 8 characters of UNTIL are read as yyyyMMdd,
     * so "20241231T000000Z" gives 31 December 2024. If that parse fails, the end type is still 1
     * with the default date. With neither count nor UNTIL, the end-type spinner keeps its layout
     * default.
     */
    private void showEvent(EventRecord event) {
        RecurrenceRule rule = new RecurrenceRule();
        rule.parse(event.rrule);
        repeatEnabled = event.rrule != null && event.rrule.trim().length() > 0;
        if (repeatEnabled) {
            frequencySpinner.setSelection(Math.max(event.recurrenceIndex, 0));
            intervalEdit.setText(String.valueOf(Math.max(rule.interval, 1)));
            if (rule.count > 0) {
                endTypeSpinner.setSelection(2);
                countEdit.setText(String.valueOf(rule.count));
            } else if (rule.until != null && rule.until.length() >= 8) {
                endTypeSpinner.setSelection(1);
                try {
                    untilCalendar.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(rule.until.substring(0, 8)));
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        useRDates = event.rDates != null && event.rDates.trim().length() > 0;
        if (useRDates) {
            StringBuilder list = new StringBuilder();
            for (String d : event.rDates.split(",")) {
                if (d.trim().length() > 0) {
                    list.append(d.trim()).append(",");
                }
            }
            rDates = list.toString();
        }
    }

    private void showEndType() {
        int end = endTypeSpinner.getSelectedItemPosition();
        untilButton.setVisibility(end == 1 ? View.VISIBLE : View.GONE);
        countEdit.setVisibility(end == 2 ? View.VISIBLE : View.GONE);
        // The label is refreshed even while the button is hidden, so it is already right when end
        // type 1 is chosen.
        untilButton.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(untilCalendar.getTime()));
    }

    /**
     * Unlike the reminder tab, this tab keeps no changed flag of its own; only the listener's
     * bAskSave records an edit.
     */
    private void markChanged() {
        if (listener != null) {
            listener.bAskSave = true;
        }
    }
}
