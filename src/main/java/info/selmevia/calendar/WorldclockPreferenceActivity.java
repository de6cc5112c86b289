/*
 * Offers four city time-zone choices as list preferences. Zones come from an XML resource, read
 * once into two static parallel arrays of ids and names. Each list shows its zone name as title
 * and the current time there as summary, and a change listener updates both and saves the new id.
 * A shared-preferences listener and onPause both redraw the world clock widgets. loadTimezones
 * must run before setupCityPreference or indexOfTimezone, since both read these arrays.
 */
package info.selmevia.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.rili.kankan.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class WorldclockPreferenceActivity extends PreferenceActivity {
    private Context context = this;
    // held here: SharedPreferences keeps its listeners only weakly
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	
    /**
     * Parallel arrays: timezoneIds[i] and timezoneNames[i] describe the same zone, in the order of
     * the XML file.
     */
    public static String[] timezoneIds;
    public static String[] timezoneNames;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.initActivity(this, this);
		prefListener = new PrefChangeListener(this);
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(prefListener);        
   
	    Intent intent = getIntent(); 
	    Bundle extras = intent.getExtras(); 
	    
	    if (extras != null) { 
	    	extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); 
	    }

		// The preference items have to be added before findPreference in setupCityPreference can
		// find the city lists.
		addPreferencesFromResource(R.xml.pref_worldclock);

		loadTimezones(context);
		// The second argument is the stored zone id for the city, used to pick the selected entry
		// and its title.
		setupCityPreference("sp_city1_timezone_id", AppSettings.city1TimezoneId);
        setupCityPreference("sp_city2_timezone_id", AppSettings.city2TimezoneId);
        setupCityPreference("sp_city3_timezone_id", AppSettings.city3TimezoneId);
        setupCityPreference("sp_city4_timezone_id", AppSettings.city4TimezoneId);
	}
	
	public static void loadTimezones(Context context) {
		// Loaded only on the first call. If the XML can't be read, the arrays end up empty but
		// non-null, so later calls don't read the file again.
		if (timezoneIds == null) {
        	List<HashMap> timezoneList = readTimezones(context);
            timezoneIds = new String[timezoneList.size()];
            timezoneNames = new String[timezoneList.size()];

            for (int i = 0; i != timezoneList.size(); i++) {
            	HashMap timezoneData = timezoneList.get(i);

            	// Only id and name are copied; the gmt and offset values that readTimezones also
            	// stores are not used here.
            	timezoneIds[i] = timezoneData.get("id").toString();
            	timezoneNames[i] = timezoneData.get("name").toString();
            }
        }
	}

    private void setupCityPreference(String key, String defaultTimezoneId) {
        ListPreference cityTimezone = (ListPreference) findPreference(key);
    	cityTimezone.setEntries(timezoneNames);
    	cityTimezone.setEntryValues(timezoneIds);
		// An id that isn't in the list yields index 0, so the first zone from the XML is shown.
		int cityTimezoneIndex = indexOfTimezone(defaultTimezoneId);
        
		// show the current time of the city in the preference summary
		String currentTimeString = "";
		// A formatting failure is printed and leaves the summary empty instead of stopping the
		// screen.
		try {
	        SimpleDateFormat sdf = new SimpleDateFormat(WorldclockWidgetUpdater.timeFormat, Locale.getDefault() );
	        sdf.setTimeZone(TimeZone.getTimeZone(timezoneIds[cityTimezoneIndex]));
	        currentTimeString = sdf.format(Calendar.getInstance().getTime());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	
    	cityTimezone.setTitle( timezoneNames[cityTimezoneIndex] );
    	cityTimezone.setSummary(currentTimeString);
    	cityTimezone.setDefaultValue(defaultTimezoneId);
    	// Selects the entry found for the stored id, so the list opens on the current choice.
    	cityTimezone.setValueIndex(cityTimezoneIndex);
    	cityTimezone.setOnPreferenceChangeListener(new CityTimezoneChangeListener(this, key));
    }
    
	/**
	 * Linear search by exact string match: with duplicates the first match wins, and an unknown id
	 * returns 0, the same as a match at position 0.
	 */
	public static int indexOfTimezone(String defaultTimezoneId) {
    	int pos = 0;
    	for (int i=0; i != timezoneIds.length; i++) {
    		if (timezoneIds[i].equals(defaultTimezoneId)) {
    			pos = i;
    			break;
    		}
    	}
    	return pos;
	}	
	
	
	@Override
	protected void onPause() {
		super.onPause();
    	// Redraws the widgets every time the screen is left, so they pick up city changes made
    	// here.
    	WorldclockWidget.updateWidgets(this, true);
    }

	
    @SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();

 		if (key != null) {
        	// The help item opens the URL held in a string resource; every click still goes on to
        	// the default handling below.
        	if ("sp_help_world_clock_demo".equals(key)) {
                AppUtils.openUrl(this, getString(R.string.youtube_city_clock));
 		    } 	        
 		}
        return super.onPreferenceTreeClick(preferenceScreen, preference);
 
 	}
      
	private static List<HashMap> readTimezones(Context context) {
		List<HashMap> timezones = new ArrayList<HashMap>();
		// One instant serves for every zone, so a zone with daylight saving shows the offset in
		// force right now.
		long date = Calendar.getInstance().getTimeInMillis();

		try {
			XmlResourceParser xrp = context.getResources().getXml(R.xml.timezones);

			while (xrp.next() != XmlResourceParser.START_TAG) continue;
			// The loop above stops on the root element; this step moves past it so the main loop
			// starts among its children.
			xrp.next();

			// Runs until the root's closing tag. Inside, it skips text and whitespace up to the
			// next start tag and returns what it has if the document ends first.
			while (xrp.getEventType() != XmlResourceParser.END_TAG) {
				while (xrp.getEventType() != XmlResourceParser.START_TAG) {
					if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
						return timezones;
					}

					xrp.next();
				}

				if (xrp.getName().equals("timezone")) {
					// The id is the element's first attribute and the display name is its text
					// content.
					String id = xrp.getAttributeValue(0);
					String displayName = xrp.nextText();

					HashMap map = new HashMap();
					map.put("id", id);
					map.put("name", displayName);

					java.util.TimeZone tz = java.util.TimeZone.getTimeZone(id);
					int offset = tz.getOffset(date);
					// Example: an offset of -19800000 ms gives p 19800000, hours 19800000 /
					// 3600000 = 5 and minutes 19800000 / 60000 = 330, 330 % 60 = 30, so the label
					// is GMT-5:30; a zero offset gives GMT+0:00.
					int p = Math.abs(offset);
					StringBuilder name = new StringBuilder();
					name.append("GMT");

					if (offset < 0) {
					  name.append('-');
					}
					else {
					  name.append('+');
					}

					name.append(p / (1000*60*60));
					name.append(':');

					int min = p / 60000;
					min %= 60;

					// Pads single-digit minutes, so 5 prints as 05.
					if (min < 10) {
					  name.append('0');
					}

					name.append(min);
					map.put("gmt", name.toString());
					map.put("offset", offset);

					timezones.add(map);
				}

				// For a timezone element nextText already leaves the parser on the end tag. Either
				// way, the loop finds the next end tag and the step after it moves past it.
				while (xrp.getEventType() != XmlResourceParser.END_TAG) {
					xrp.next();
				}

				xrp.next();
			}

			xrp.close();
		} catch (XmlPullParserException xppe) {
			// On a parse or read error the message is logged and the zones read before the error
			// are returned.
			Log.e("diary", "Ill-formatted timezones.xml file");
		} catch (IOException ioe) {
			Log.e("diary", "Unable to read timezones.xml file");
		}

		return timezones;
	}

	/** Redraws the world clock widgets when one of the cities changes. */
	static class PrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		private final Context context;

		PrefChangeListener(WorldclockPreferenceActivity activity) {
			// Holds the application context rather than the activity, so the listener keeps no
			// reference to the activity itself.
			context = activity.getApplicationContext();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Reacts only to keys starting with sp_city, which covers the four city time-zone
			// keys.
			if (key != null && key.startsWith("sp_city")) {
				WorldclockWidget.updateWidgets(context, true);
			}
		}
	}

	/** Stores the chosen zone of one city and shows its name and current time on the list item. */
	static class CityTimezoneChangeListener implements Preference.OnPreferenceChangeListener {
		private final String key;

		CityTimezoneChangeListener(WorldclockPreferenceActivity activity, String key) {
			this.key = key;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// newValue is the chosen entry value, a zone id from timezoneIds.
			String id = String.valueOf(newValue);
			SimpleDateFormat sdf = new SimpleDateFormat(WorldclockWidgetUpdater.timeFormat, Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone(id));
			// An id missing from the list would show the first zone's name, because
			// indexOfTimezone returns 0 for it.
			preference.setTitle(timezoneNames[indexOfTimezone(id)]);
			preference.setSummary(sdf.format(Calendar.getInstance().getTime()));
			AppSettings.save(key, id);
			// Returning true lets the ListPreference accept and keep the new value.
			return true;
		}
	}
}
