/*
 * Hosts the settings fragments in one activity and listens to the default SharedPreferences while
 * it exists. markChanged sorts each changed key into one of five static flags. applyChanges later
 * reloads AppSettings, passes the new settings to MainActivity, clears the event caches, refreshes
 * widgets if a widget key changed and redraws the calendar on screen. The flags and the
 * application context are static, so they outlive the activity and must be read before resetFlags
 * or applyChanges clears them.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.rili.kankan.R;

/**
 * The settings screen (started by the main screen for result 6). Every preference change while it is
 * open, including pages opened from it, raises a change flag; MainActivity applies them on return.
 */
public class AppPreferenceActivity extends BannerPreferenceActivity {
    /**
     * Static so they can be read after this screen has finished. Each change event raises exactly
     * one of them.
     */
    public static boolean bPreferenceChanged, bWidgetPreferenceChanged, bWeekStartChanged, bColorChanged, bCalendarDataChanged;
    /**
     * The application context rather than the activity, so applyChanges can run after the activity
     * is gone. It stays null until the first onCreate.
     */
    private static Context appContext;
    private SharedPreferences prefs;
    // SharedPreferences keeps listeners only weakly, so this field holds it.
    private PrefChangeListener prefListener;

    public static void resetFlags() {
        bPreferenceChanged = false;
        bWidgetPreferenceChanged = false;
        bWeekStartChanged = false;
        bColorChanged = false;
        bCalendarDataChanged = false;
    }

    /** Reloads the settings and lets the caches and widgets follow what changed; clears the general flags. */
    public static void applyChanges() {
        // Nothing to apply before this screen has been opened once, since appContext is only set
        // in onCreate.
        if (appContext == null) {
            return;
        }
        // Reloads the settings first so every call below sees the new values.
        AppSettings.getInstance(appContext);
        MainActivity.applyPreferenceChanges(CalendarState.calendarType, appContext);
        MainActivity.clearEventCaches(appContext);
        // Widgets are rebuilt only when an sp_ key changed.
        if (bWidgetPreferenceChanged) {
            CalendarService.refreshAllWidgets(appContext);
        }
        if (CalendarState.instance != null && CalendarState.instance.getView() != null) {
            CalendarState.instance.refresh(appContext); // the calendar on screen follows the new settings
        }
        // bColorChanged and bCalendarDataChanged stay raised here; only resetFlags lowers them.
        bPreferenceChanged = false;
        bWidgetPreferenceChanged = false;
        bWeekStartChanged = false;
    }

    /** The flag a changed key raises. */
    static void markChanged(String key) {
        // A null key carries no name, so it is treated as a general change.
        if (key == null) {
            bPreferenceChanged = true;
        } else if (key.equals("weekStartDay")) {
            bWeekStartChanged = true;
        } else if (key.endsWith("ColorIndex")) {
            bColorChanged = true;
        } else if (key.equals("publicHolidayId") || key.equals("showLunar") || key.equals("lunarDateEnabled")
                || key.equals("showFestivals") || key.equals("showSolarTerms") || key.equals("showHkHolidays")) {
            bCalendarDataChanged = true;
        } else if (key.startsWith("sp_")) {
            bWidgetPreferenceChanged = true;
        } else {
            bPreferenceChanged = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored first so applyChanges works for any later caller.
        appContext = getApplicationContext();
        setContentView(R.layout.activity_app_preference);
        // replace puts exactly one main fragment in prefContent.
        getFragmentManager().beginTransaction().replace(R.id.prefContent, new PrefMainFragment()).commit();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefListener = new PrefChangeListener();
        // The listener is registered here and unregistered in onDestroy, so a destroyed screen
        // stops raising flags.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        setupAds(this);
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Fragments may be opened by name only if the name starts with this class's name, which
        // covers its nested fragments, or if it is DateTimeFragment. Any other name is refused.
        return fragmentName.startsWith(AppPreferenceActivity.class.getName()) || fragmentName.equals(DateTimeFragment.class.getName());
    }

    static class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            markChanged(key);
        }
    }

    public static class PrefMainFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_main);
        }
    }

    public static class ConfigCounterFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_counter);
        }

        @Override
        public void onPause() {
            super.onPause();
            // onPause runs on every pause, not only when the page closes, so switching to another
            // app also redraws the widget.
            CounterWidget.updateWidgets(getActivity(), true); // the widget shows the value set here
        }
    }

    /** The four world clock cities; their lists are filled with the timezones the widget knows. */
    public static class PrefWorldclockFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_worldclock);
            // The timezone arrays must be filled before they are handed to the list preferences
            // below.
            WorldclockPreferenceActivity.loadTimezones(getActivity());
            // Values from the last AppSettings load, indexed by city number minus one.
            String[] chosen = {AppSettings.city1TimezoneId, AppSettings.city2TimezoneId, AppSettings.city3TimezoneId, AppSettings.city4TimezoneId};
            for (int i = 1; i <= 4; i++) {
                ListPreference city = (ListPreference) findPreference("sp_city" + i + "_timezone_id");
                // A key missing from the XML is skipped instead of causing a crash.
                if (city != null) {
                    city.setEntries(WorldclockPreferenceActivity.timezoneNames);
                    city.setEntryValues(WorldclockPreferenceActivity.timezoneIds);
                    city.setTitle(getString(R.string.pref_world_clock) + " " + i);
                    city.setValueIndex(WorldclockPreferenceActivity.indexOfTimezone(chosen[i - 1])); // the cities the widget shows
                    // "%s" makes the summary show the selected entry's name.
                    city.setSummary("%s");
                }
            }
        }
    }

    public static class OtherWidgetFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_other_widget);
        }
    }
}
