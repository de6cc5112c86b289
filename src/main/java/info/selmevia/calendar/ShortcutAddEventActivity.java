package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher shortcut's and the service's way to add an event: the month widget's quick add,
 * with the calendars loaded first (the process may have just started).
 */
public class ShortcutAddEventActivity extends MonthWidgetQuickAddActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ShortcutAddEventActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CalendarHelper.reload(this, false);
        super.onCreate(savedInstanceState);
    }
}
