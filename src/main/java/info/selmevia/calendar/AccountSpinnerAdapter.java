/*
 * Feeds a spinner with the user's calendars. Each row shows the calendar colour as a swatch, then
 * its display name and account name. The row id is the calendar id, so selection callbacks get the
 * id directly instead of a list position. Rows handed back through convertView are reused.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;

/** Calendar choice of the add screen: colour, name and account of each calendar. */
public class AccountSpinnerAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The constructor stores this reference to the caller's list. Later changes to that list show
     * up once the adapter is notified.
     */
    private final ArrayList<CalendarInfo> calendars;

    public AccountSpinnerAdapter(AddGCalendarEventActivity activity, Context context, ArrayList<CalendarInfo> calendars) {
        this.context = context;
        this.calendars = calendars;
    }

    @Override
    public int getCount() {
        return calendars.size();
    }

    @Override
    public Object getItem(int position) {
        return calendars.get(position);
    }

    @Override
    public long getItemId(int position) {
        // getSelectedItemId() on the spinner therefore returns the chosen calendar's id, not its
        // position.
        return calendars.get(position).calendarId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Inflating with attachToRoot false applies the parent's
        // layout params without adding the row to the parent.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.account_spinner_row, parent, false);
        CalendarInfo ci = calendars.get(position);
        row.findViewById(R.id.vCalendarColor).setBackgroundColor(ci.color);
        ((TextView) row.findViewById(R.id.tvCalendarName)).setText(ci.displayName);
        ((TextView) row.findViewById(R.id.tvAccountName)).setText(ci.accountName);
        return row;
    }
}
