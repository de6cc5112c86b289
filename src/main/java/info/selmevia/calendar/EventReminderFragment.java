/*
 * Keeps the list of reminders that the event screen edits. In EDIT mode, onCreate fills
 * `reminders` from the provider rows of MainActivity.pendingDialog; otherwise it adds one
 * 10-minute entry when the "default" argument is set. onCreateView then builds one row per entry
 * that is not deleted. Each row's listeners write straight into their own ReminderEntry, so the
 * list itself is the model. Removing a row only flags its entry and drops the view. Every edit
 * goes through markChanged.
 */
package info.selmevia.calendar;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.rili.kankan.R;

import java.util.ArrayList;

/**
 * Reminder tab (also shown on the view screen): the reminders of the edited event, each with its
 * minutes before the start and its method (0 alert, 1 e-mail). savedReminders are the rows as
 * stored; reminders is the edited list, where removed ones are marked deleted.
 */
public class EventReminderFragment extends Fragment {
    /**
     * Read in onCreate, so it must be assigned after newInstance and before the fragment is
     * created; the default ADD never loads stored reminders.
     */
    public EventMode mode = EventMode.ADD;
    public boolean changed;
    /**
     * Filled only by loadReminders and not changed afterwards. Loaded entries sit at the same
     * index here and in reminders, and entries added later are appended to reminders only.
     */
    public ArrayList<SavedReminder> savedReminders = new ArrayList<SavedReminder>();
    public ArrayList<ReminderEntry> reminders = new ArrayList<ReminderEntry>();

    private AddGCalendarEventActivity listener;
    private LinearLayout list;

    /**
     * The flag matters only when nothing is loaded, that is when mode is not EDIT or pendingDialog
     * is null.
     */
    public static EventReminderFragment newInstance(boolean needDefaultReminder) {
        EventReminderFragment f = new EventReminderFragment();
        Bundle b = new Bundle();
        b.putBoolean("default", needDefaultReminder);
        f.setArguments(b);
        return f;
    }

    public void setListener(AddGCalendarEventActivity activity) {
        listener = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventRecord event = MainActivity.pendingDialog;
        // EDIT with a null pendingDialog falls through to the default-reminder branch.
        if (mode == EventMode.EDIT && event != null) {
            loadReminders(event.id);
        } else if (getArguments().getBoolean("default")) {
            ReminderEntry r = new ReminderEntry();
            r.minutes = 10;
            reminders.add(r);
        }
    }

    /**
     * Rows come back sorted by MINUTES ascending, so reminders starts in that order. Any exception
     * is printed and swallowed, which keeps the rows read before the failure. The cursor is closed
     * in finally whether or not the loop finishes.
     */
    private void loadReminders(long eventId) {
        Cursor c = null;
        try {
            c = getActivity().getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                    new String[]{CalendarContract.Reminders._ID, CalendarContract.Reminders.MINUTES,
                            CalendarContract.Reminders.METHOD},
                    CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)},
                    CalendarContract.Reminders.MINUTES);
            // The null check covers a query that returns no cursor; the loop is then skipped.
            while (c != null && c.moveToNext()) {
                SavedReminder saved = new SavedReminder();
                saved.id = c.getLong(0);
                saved.minutes = c.getInt(1);
                // Only METHOD_EMAIL maps to 1; an alert row, or a row with any other method,
                // becomes 0.
                saved.method = c.getInt(2) == CalendarContract.Reminders.METHOD_EMAIL ? 1 : 0;
                savedReminders.add(saved);
                ReminderEntry r = new ReminderEntry();
                r.minutes = saved.minutes;
                r.method = saved.method;
                reminders.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_reminder, container, false);
        list = (LinearLayout) v.findViewById(R.id.llReminders);
        // Deleted entries are skipped, so a rebuilt view does not bring removed reminders back.
        for (ReminderEntry r : reminders) {
            if (!r.deleted) {
                addRow(inflater, r);
            }
        }
        // Adds a 10-minute entry with the default method to the model first, then its row, then
        // flags the change.
        v.findViewById(R.id.btnAddReminder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ReminderEntry r = new ReminderEntry();
                r.minutes = 10;
                reminders.add(r);
                addRow(LayoutInflater.from(getActivity()), r);
                markChanged();
            }
        });
        return v;
    }

    /**
     * The listeners capture r and row, so each control edits only its own entry, and Remove drops
     * exactly this view.
     */
    private void addRow(LayoutInflater inflater, final ReminderEntry r) {
        final View row = inflater.inflate(R.layout.reminder_row, list, false);
        EditText minutes = (EditText) row.findViewById(R.id.etMinutes);
        // The text is set before the watcher is attached, so filling in the stored value does not
        // count as a change.
        minutes.setText(String.valueOf(r.minutes));
        minutes.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                try {
                    // Blank, non-numeric or too-large input stores 0. For example, " 15 " gives
                    // 15, while "" or "99999999999" gives 0.
                    r.minutes = Integer.parseInt(s.toString().trim());
                } catch (NumberFormatException e) {
                    r.minutes = 0;
                }
                markChanged();
            }
        });
        Spinner method = (Spinner) row.findViewById(R.id.spMethod);
        // Any method other than 1 is shown at position 0.
        method.setSelection(r.method == 1 ? 1 : 0);
        method.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can report its current selection without a user action; comparing
                // with r.method keeps that from marking a change. The position is stored as the
                // method, so the item order must be alert, then e-mail.
                if (r.method != position) {
                    r.method = position;
                    markChanged();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        row.findViewById(R.id.btnRemove).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The entry stays in reminders with deleted set, which keeps the index pairing
                // with savedReminders intact.
                r.deleted = true;
                list.removeView(row);
                markChanged();
            }
        });
        list.addView(row);
    }

    /**
     * Only ever sets changed to true; nothing in this class resets it.
     */
    private void markChanged() {
        changed = true;
        if (listener != null) {
            listener.bAskSave = true;
        }
    }
}
