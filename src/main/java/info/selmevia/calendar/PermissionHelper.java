package info.selmevia.calendar;

import android.content.Context;

/** Permission check for views (same rule as PermissionUtils). */
public class PermissionHelper {
    public static boolean hasPermissions(Context context, String[] permissions) {
        return PermissionUtils.hasPermissions(context, permissions);
    }
}
