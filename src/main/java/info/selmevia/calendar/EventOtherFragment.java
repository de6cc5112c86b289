/*
 * Shows three spinners for an event's privacy, availability and time zone, and keeps the chosen
 * positions in public fields. Before the view is built, the owner sets mode and, through
 * setListener, the add screen. In EDIT mode, onCreateView first copies the values from
 * MainActivity.pendingDialog. One shared selection listener updates the matching field, and it
 * sets the add screen's bAskSave flag when the position actually changes.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.rili.kankan.R;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * Last tab: privacy (0 default, 1 private, 2 public), availability (0 busy, 1 free) and the time
 * zone of a timed event.
 */
public class EventOtherFragment extends Fragment {
    /**
     * Must be set before onCreateView, because only EDIT reads the pending event.
     */
    public EventMode mode = EventMode.ADD;
    public int accessLevel;
    public int availability;
    public TimeZone timeZone = TimeZone.getDefault();

    /**
     * May stay null, in which case selections still update the fields but do not flag unsaved
     * changes.
     */
    private AddGCalendarEventActivity listener;

    public static EventOtherFragment newInstance() {
        return new EventOtherFragment();
    }

    public void setListener(AddGCalendarEventActivity activity) {
        listener = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_other, container, false);
        Spinner access = (Spinner) v.findViewById(R.id.spAccessLevel);
        Spinner busy = (Spinner) v.findViewById(R.id.spAvailability);
        Spinner zone = (Spinner) v.findViewById(R.id.spTimeZone);
        final String[] zones = TimeZone.getAvailableIDs();
        zone.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, zones));

        EventRecord event = MainActivity.pendingDialog;
        if (mode == EventMode.EDIT && event != null) {
            // Maps the provider's value to a spinner position: ACCESS_DEFAULT to 0, ACCESS_PUBLIC
            // to 2 and any other level to 1.
            accessLevel = event.accessLevel == CalendarContract.Events.ACCESS_DEFAULT ? 0
                    : event.accessLevel == CalendarContract.Events.ACCESS_PUBLIC ? 2 : 1;
            // Only AVAILABILITY_FREE gives 1; every other value shows as busy.
            availability = event.availability == CalendarContract.Events.AVAILABILITY_FREE ? 1 : 0;
            // All-day events keep the device zone.
            if (event.timeZone != null && !event.isAllDay()) {
                timeZone = TimeZone.getTimeZone(event.timeZone);
            }
        }
        access.setSelection(accessLevel);
        busy.setSelection(availability);
        // A zone ID missing from the list gives index -1, which falls back to the first entry.
        zone.setSelection(Math.max(Arrays.asList(zones).indexOf(timeZone.getID()), 0));

        AdapterView.OnItemSelectedListener choice = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int old;
                if (parent.getId() == R.id.spAccessLevel) {
                    old = accessLevel;
                    accessLevel = position;
                } else if (parent.getId() == R.id.spAvailability) {
                    old = availability;
                    availability = position;
                } else {
                    old = Arrays.asList(zones).indexOf(timeZone.getID());
                    timeZone = TimeZone.getTimeZone(zones[position]);
                }
                // Spinners also report their initial selection; comparing against the old value
                // keeps those calls from marking the event as changed.
                if (old != position && listener != null) {
                    listener.bAskSave = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        access.setOnItemSelectedListener(choice);
        busy.setOnItemSelectedListener(choice);
        zone.setOnItemSelectedListener(choice);
        return v;
    }
}
