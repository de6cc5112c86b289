package info.selmevia.calendar;

import android.content.Context;
import android.content.Intent;

/** The launcher shortcut's and the service's way to add an event: the month widget's quick add. */
public class ShortcutAddEventActivity extends MonthWidgetQuickAddActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ShortcutAddEventActivity.class);
    }
}
