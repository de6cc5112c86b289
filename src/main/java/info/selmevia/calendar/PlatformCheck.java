package info.selmevia.calendar;

import android.content.Context;
import android.provider.CalendarContract;

/** Whether the device offers the platform calendar provider the app reads its events from. */
public class PlatformCheck {
    public static boolean isEnabled(Context context) {
        return context.getPackageManager().resolveContentProvider(CalendarContract.AUTHORITY, 0) != null;
    }
}
