/*
 * Adapts the calendar-type list for the action-bar spinner by pairing each item position with the
 * same index in the calendar_type_names string array. The closed view and the open view both come
 * from the one layout and text view id passed in. getView may replace the name with the item's
 * period text, while getDropDownView always shows the plain name.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.List;

/**
 * The action-bar list of the four calendar types (position = type). The closed list shows the chosen
 * type with the period it shows; the open list shows the type names.
 */
public class DateSpinnerAdapter extends ArrayAdapter<DateSpinnerItem> {
    private final int textViewId;
    private final String[] typeNames;

    public DateSpinnerAdapter(MainActivity activity, Context context, int layoutRes, int textViewId, List<DateSpinnerItem> items) {
        super(context, layoutRes, textViewId, items);
        this.textViewId = textViewId;
        typeNames = activity.getResources().getStringArray(R.array.calendar_type_names);
        setDropDownViewResource(layoutRes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        DateSpinnerItem item = getItem(position);
        // The position also indexes typeNames, so the list must hold no more items than the array
        // has names. A null item, or an item whose text is null or empty, falls back to the name.
        String text = typeNames[position];
        if (item != null && item.text != null && item.text.length() > 0) {
            text = item.text;
        }
        ((TextView) view.findViewById(textViewId)).setText(text);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        ((TextView) view.findViewById(textViewId)).setText(typeNames[position]);
        return view;
    }
}
