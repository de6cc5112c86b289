/*
 * Hosts a preference screen built from R.xml.pref_tts in the activity's content area, with an up
 * arrow that closes the activity. Each time the activity pauses it calls AppSettings.getInstance
 * and then CalendarService.initTts, so every way of leaving the screen, up arrow or back, passes
 * through that pair of calls.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.rili.kankan.R;

/** Spoken reminders: the text-to-speech switches; the service's speech engine follows them on leaving. */
public class TTSSettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.action_tts_setting);
        // Replace rather than add, so a recreated activity swaps out the restored fragment instead
        // of stacking a second copy over it.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new TtsFragment()).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.getInstance(this);
        CalendarService.initTts(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; finish returns to
        // whatever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class TtsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_tts);
        }
    }
}
