/*
 * Screen that a widget tap opens to add an event quickly. It reloads the calendar list, then opens
 * QuickAddDialog at the current time. That happens only when calendars exist by name, at least one
 * has contributor access or higher, and calendarList is not empty. Otherwise it may show a prompt
 * to add an account, whose two buttons either open the system's account screen or close the
 * activity.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.rili.kankan.R;

import java.util.Calendar;

public class MonthWidgetQuickAddActivity extends AppCompatActivity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // a widget tap may have just started the process: the calendars are loaded first
        CalendarHelper.reload(this, false);

        boolean canAddEvent = true;

        // Read-only calendars take no events: with no other calendar the account prompt shows too.
        boolean writable = false;
        for (CalendarInfo ci : CalendarHelper.calendarList.values()) {
            // One calendar at CAL_ACCESS_CONTRIBUTOR or above is enough to make this true; lower
            // levels such as read-only do not count.
            writable = writable || ci.accessLevel >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
        }
        if (CalendarHelper.calendarsByName != null && CalendarHelper.calendarsByName.size() > 0 && writable) {
            canAddEvent = true;
        } else {
            canAddEvent = false;

            String title = context.getString(R.string.no_syncable_calendars);
            String message = context.getString(R.string.no_calendars_found);
            String addAccountStr = context.getString(R.string.add_account);
            String cancelStr = context.getString(R.string.cancel);

            AddAccountListener aaListener = new AddAccountListener(this);
            CancelListener cListener = new CancelListener(this);

            // The activity stays open behind the prompt, and both of its buttons finish it.
            AppUtils.showConfirmDialog(context, title, message, addAccountStr, cancelStr, aaListener, cListener);
        }

        // A second condition: the calendar map itself must hold at least one entry.
        canAddEvent = canAddEvent && checkCalendarIds();

        if (canAddEvent) {
            // The quick-add dialog starts at the present moment.
            long millis = Calendar.getInstance().getTimeInMillis();
            QuickAddDialog.newInstance(true, false, millis).show(getSupportFragmentManager(), "addquick_dialog");
        }
    }

    private boolean checkCalendarIds() {
        boolean valid = true;

        if (CalendarHelper.calendarList == null || CalendarHelper.calendarList.size() <= 0) {
            valid = false;
        }

        return valid;
    }

    /** Opens the system's add-account screen for calendar accounts and closes this one. */
    static class AddAccountListener implements DialogInterface.OnClickListener {
        private final MonthWidgetQuickAddActivity activity;

        AddAccountListener(MonthWidgetQuickAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            // EXTRA_AUTHORITIES limits the offered account types to those that sync the calendar
            // provider.
            intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[]{CalendarContract.AUTHORITY});
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Closes the activity without adding anything.
     */
    static class CancelListener implements DialogInterface.OnClickListener {
        private final MonthWidgetQuickAddActivity activity;

        CancelListener(MonthWidgetQuickAddActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }
}
