/*
 * Preference fragment that shows the settings from the pref_daytime resource and adds no behavior
 * of its own.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.rili.kankan.R;

public class DateTimeFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_daytime);

    }
}
