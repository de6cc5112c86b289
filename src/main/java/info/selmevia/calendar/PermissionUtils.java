package info.selmevia.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/** Runtime permission checks and the handling of a permission request's answer. */
public class PermissionUtils {

    /** Told the outcome of a permission request. */
    public interface Callback {
        void onGranted();

        void onDenied();
    }

    /** True when every permission is held. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean checkPermissions(Activity activity, String[] permissions) {
        return hasPermissions(activity, permissions);
    }

    /** Coarse or fine location is enough. */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** After a request: all permissions held → onGranted, else the denial text is shown and onDenied. */
    public static void handlePermissionResult(Activity activity, Callback callback, String deniedText, int requestCode, String[] permissions) {
        report(activity, callback, deniedText, hasPermissions(activity, permissions));
    }

    public static void handleLocationPermissionResult(Activity activity, Callback callback, String deniedText, int requestCode, String[] permissions) {
        report(activity, callback, deniedText, hasLocationPermission(activity));
    }

    private static void report(Activity activity, Callback callback, String deniedText, boolean granted) {
        if (granted) {
            callback.onGranted();
        } else {
            Toast.makeText(activity, deniedText, Toast.LENGTH_LONG).show();
            callback.onDenied();
        }
    }
}
