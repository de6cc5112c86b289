/*
 * Opens a date picker at MainActivity.gotoDate, or at today when that is null. The chosen day is
 * stored back into gotoDate and shown by CalendarState.instance when one exists.
 */
package info.selmevia.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/** Date picker starting at MainActivity.gotoDate; the chosen day is shown by the main calendar. */
public class GotoDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static GotoDateDialog newInstance() {
        return new GotoDateDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = MainActivity.gotoDate != null ? MainActivity.gotoDate : Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // A new Calendar is built, so the previous gotoDate object is never changed; set keeps the
        // current time of day.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        MainActivity.gotoDate = c;
        // Even with no CalendarState, gotoDate has been saved, so the next picker opens on the
        // chosen day.
        if (CalendarState.instance != null) {
            CalendarState.instance.showDate(c);
        }
    }
}
