package info.selmevia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.rili.kankan.R;

/**
 * Hosts one preference fragment chosen by the "type" extra: mainPref, configCounter, worldClock,
 * dateTime or otherWidget. Any other value, or none, shows the main fragment.
 */
public class BasicPrefActivity extends AppCompatActivity {

	private String prefType = "mainPref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout is inflated with it.
		AppUtils.applyTheme(this, this);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
		}
		setContentView(R.layout.basic_pref_activity);

		Intent i = getIntent();
		if (i != null && i.getStringExtra("type") != null) {
			prefType = i.getStringExtra("type");
		}

		if (prefType.equals("mainPref")) {

			// Display the fragment as the main content.
			getFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content,
							new AppPreferenceActivity.PrefMainFragment())
					.commit();

		} else if (prefType.equals("configCounter")) {

			// Display the fragment as the main content.
			getFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content,
							new AppPreferenceActivity.ConfigCounterFragment())
					.commit();

		} else if (prefType.equals("worldClock")) {

			// Display the fragment as the main content.
			getFragmentManager()
					.beginTransaction()
					.replace(
							android.R.id.content,
							new AppPreferenceActivity.PrefWorldclockFragment())
					.commit();

		} else if (prefType.equals("dateTime")) {

			getFragmentManager().beginTransaction().replace(android.R.id.content, new DateTimeFragment()).commit();

		} else if (prefType.equals("otherWidget")) {

			// Display the fragment as the main content.
			getFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content,
							new AppPreferenceActivity.OtherWidgetFragment())
					.commit();

		} else {
			// Display the fragment as the main content.
			getFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content,
							new AppPreferenceActivity.PrefMainFragment())
					.commit();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// The action bar's Up button closes this screen rather than navigating to a parent
		// activity.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
