/*
 * On a received broadcast, clears the "exit" flag in the default preferences, starts
 * CalendarService through the bridge and, on Oreo or later, schedules the provider-change job.
 * Every exception is caught, so the receiver returns quietly.
 */
package info.selmevia.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("exit", false);
			editor.commit();

			// Start up the service
			if (context != null) {
				try {
					Intent serviceIntent = new Intent();
					// false marks this start as not made by the user.
					serviceIntent.putExtra("startbyuser", false);
					serviceIntent.setClass(context, CalendarService.class);

					StarterBridgeCalendarService.startBridgeWithIntent(context, serviceIntent);

					if (AppUtils.isOreoOrLater()) {
						ListenCalendarProviderChange4Oreo.scheduleProviderJob(context);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// ignored
		}
	}
}
