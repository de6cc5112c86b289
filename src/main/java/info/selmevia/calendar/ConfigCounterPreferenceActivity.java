/*
 * Preference screen for the counter widget. It inflates the counter preferences and listens for
 * edits to the stored counter value. When a valid number was entered, it redraws every counter
 * widget as the screen pauses. The listener is registered in onCreate and removed in onDestroy,
 * and it sets the activity's changed flag, which onPause reads. Leaving the foreground always
 * finishes the activity, so each visit starts from a fresh onCreate.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.rili.kankan.R;

public class ConfigCounterPreferenceActivity extends PreferenceActivity {

    Context context = this;

    private SharedPreferences prefs;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; without this reference
     * the listener could be collected and stop firing. onDestroy also needs this same instance to
     * unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.applyActivityTheme(this, this);

        addPreferencesFromResource(R.xml.pref_counter);
        try {

            // The default shared preferences are where the preference screen stores its values, so
            // edits made on this screen reach the listener.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefListener = new PrefChangeListener(this);

            prefs.registerOnSharedPreferenceChangeListener(prefListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @Deprecated
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        String key = preference.getKey();

        if (key != null) {
            // Only the help entry gets extra handling. Every click, including this one, still goes
            // to the superclass, so normal preference behavior keeps working.
            if ("sp_help_counter_demo".equals(key)) {

                AppUtils.openUrl(this, getString(R.string.youtube_counter));
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Set by PrefChangeListener once a number has been stored, and read in onPause to decide
     * whether the widgets are redrawn.
     */
    boolean changed = false;


    @Override
    protected void onPause() {
        super.onPause();

        // Widgets are redrawn only after a value was accepted. For example, typing 42 sets
        // changed, while typing abc leaves it false.
        if (changed) {
            CounterWidget.updateWidgets(context, true);
        }

        // Finishing on every pause means the screen never stays in the back stack once the user
        // leaves it.
        finish();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (prefs != null) {
                // Removes the same listener instance that onCreate registered.
                prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Takes a value typed on this screen as the new count and marks the widgets for redrawing. */
    static class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final ConfigCounterPreferenceActivity activity;
        private int count = AppConfig.counterValue; // what a bad entry leaves

        PrefChangeListener(ConfigCounterPreferenceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Changes to any other key on this screen are ignored.
            if ("sp_counter_value".equals(key)) {
                // On a bad entry, the catch writes the last accepted count back into the field.
                // That write changes the preference again, this time to a number that parses.
                try {
                    // Parses the trimmed text, remembers it in count and stores it, so " 7 "
                    // becomes 7. Non-numeric or empty text throws NumberFormatException before
                    // anything is saved.
                    AppConfig.getInstance(activity).setCounterValue(count = Integer.parseInt(prefs.getString(key, "").trim()));
                    activity.changed = true;
                } catch (NumberFormatException e) {
                    ((EditTextPreference) activity.findPreference(key)).setText(String.valueOf(count));
                    e.printStackTrace();
                }
            }
        }
    }
}
