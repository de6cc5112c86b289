/*
 * A dialog fragment whose arguments, set by newInstance, say whether it was opened from a widget,
 * whether the event is all-day, and when it starts. onCreateDialog lists only calendars the user
 * may add events to. It keeps their CalendarInfo objects in the calendars field at the same
 * indexes as the spinner. Save passes the chosen calendar to addEvent, which inserts the event
 * through the calendar provider, updates settings and clears caches. onDismiss closes the host
 * activity when the dialog came from a widget.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Quick add: a title and a calendar (the last used one first). Save adds an event at the
 * given start, an hour long (or that whole day), shows its calendar and remembers it. Opened from
 * a widget, the widgets are redrawn and the host screen closes with the dialog.
 */
public class QuickAddDialog extends DialogFragment {
    /**
     * Runs parallel to the spinner's names: spinner position i is calendars.get(i), so both lists
     * must be filled together.
     */
    private final ArrayList<CalendarInfo> calendars = new ArrayList<CalendarInfo>();

    /**
     * Values go into the arguments Bundle rather than into fields, so they survive when the
     * fragment is recreated.
     */
    public static QuickAddDialog newInstance(boolean fromWidget, boolean allDay, long startMillis) {
        QuickAddDialog dialog = new QuickAddDialog();
        Bundle b = new Bundle();
        b.putBoolean("widget", fromWidget);
        b.putBoolean("allday", allDay);
        b.putLong("startmillis", startMillis);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_quick_add, null);
        final EditText titleEdit = (EditText) view.findViewById(R.id.etTitle);
        final Spinner spinner = (Spinner) view.findViewById(R.id.spCalendar);

        String lastUsed = AppSettings.getInstance(getActivity()).getLastUsedAccount();
        ArrayList<String> names = new ArrayList<String>();
        int selected = 0;
        // Cleared because onCreateDialog runs again when the dialog is recreated; otherwise
        // entries would be duplicated and the indexes would no longer match the spinner.
        calendars.clear();
        for (CalendarInfo ci : CalendarHelper.calendarList.values()) {
            // Access levels are ordered, and contributor is the lowest that may add events, so
            // editor and owner levels pass.
            if (ci.accessLevel < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) {
                continue; // read-only calendars take no new events
            }
            // The last used calendar is stored as "accountName;ownerAccount". If several calendars
            // share that pair, the last one listed is selected; if none matches, the first entry
            // stays selected.
            if (lastUsed.equals(ci.accountName + ";" + ci.ownerAccount)) {
                selected = calendars.size();
            }
            calendars.add(ci);
            names.add(ci.displayName);
        }
        spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(selected);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_event)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The title is trimmed; an empty title is saved as it is.
                        addEvent(titleEdit.getText().toString().trim(),
                                calendars.get(spinner.getSelectedItemPosition()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void addEvent(String title, CalendarInfo ci) {
        Context context = getActivity();
        long start = getArguments().getLong("startmillis");
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, ci.calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        if (getArguments().getBoolean("allday")) {
            // all-day events run from midnight UTC of the day
            Calendar local = Calendar.getInstance();
            local.setTimeInMillis(start);
            // Rebuilds the local calendar date at 00:00 UTC. At UTC+8, a start at 23:30 local time
            // keeps its local day rather than moving to the UTC day of that instant. clear() drops
            // the time fields.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
            start = utc.getTimeInMillis();
            values.put(CalendarContract.Events.ALL_DAY, 1);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            // 86400000 ms is 24 hours, so the event covers exactly that one UTC day.
            values.put(CalendarContract.Events.DTEND, start + 86400000L);
        } else {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // 3600000 ms is one hour, in the device's time zone.
            values.put(CalendarContract.Events.DTEND, start + 3600000L);
        }
        values.put(CalendarContract.Events.DTSTART, start);
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

        // Adds the chosen calendar to those shown, so the new event is visible, then saves the
        // set.
        Hashtable<String, Boolean> shown = CalendarHelper.getSelectedCalendars(context);
        shown.put(String.valueOf(ci.calendarId), true);
        AppSettings.saveSelectedCalendars(shown);
        AppSettings.getInstance(context).saveLastUsedAccount(ci.accountName + ";" + ci.ownerAccount);

        // The caches are cleared before the reload so the new event is read.
        MainActivity.clearEventCaches(context);
        MainActivity.reloadAfterChange(Activity.RESULT_OK, context);
        if (getArguments().getBoolean("widget")) {
            // The widgets are redrawn only when the dialog was opened from one.
            CalendarService.refreshAllWidgets(context);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity is null once the fragment is detached, so finish is called only on a host
        // that is still attached.
        if (getArguments().getBoolean("widget") && getActivity() != null) {
            getActivity().finish();
        }
    }
}
