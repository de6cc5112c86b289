/*
 * Lets the user pick colour indexes for five settings, one spinner each. Every spinner's listener
 * saves its position under its own AppSettings key and rebuilds the status notification. onCreate
 * fills four spinners with plain text from string arrays and the fifth with colour codes painted
 * by NotificationColorAdapter, and raises initializing during that setup. onResume moves each
 * spinner to its stored index, and the action bar's home button closes the screen.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.rili.kankan.R;

public class WeekcalColorActivity extends AppCompatActivity {
    Context context = this;
    /**
     * Read by every listener: while it is true, a selection is neither saved nor pushed to the
     * notification.
     */
    boolean initializing          = false;
	private Spinner sundaySpinner;
	private Spinner todaySpinner;
	private Spinner holidaySpinner;
	private Spinner satSpinner;
	private Spinner notificationSpinner;
	private NotificationColorAdapter notificationAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity(context, this);
        initializing = true;
        setContentView(R.layout.activity_weekcal_color);
        todaySpinner = (Spinner) findViewById(R.id.spinnerMiniWeekCalendarColorIndex);
        
        // The today spinner has its own array; the other three text spinners share
        // weekdayColorArray, so their positions index the same list of choices.
        String dayName[] = this.getResources().getStringArray(R.array.weekcalTodayColorArray);
        // create and set the adapter for the drop-down
        ArrayAdapter<String> array_spinner_adapter;
        array_spinner_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dayName);
        array_spinner_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        todaySpinner.setAdapter(array_spinner_adapter);
        todaySpinner.setOnItemSelectedListener(new TodayColorSelectListener(this));
        
        sundaySpinner = (Spinner) findViewById(R.id.spinnerSundayColorIndex);
        
        String dayName2[] = this.getResources().getStringArray(R.array.weekdayColorArray);
        // create and set the adapter for the drop-down
        ArrayAdapter<String> array_spinner_adapter2;
        array_spinner_adapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dayName2);
        array_spinner_adapter2
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sundaySpinner.setAdapter(array_spinner_adapter2);
        sundaySpinner.setOnItemSelectedListener(new SundayColorSelectListener(this));
        
        holidaySpinner = (Spinner) findViewById(R.id.spinnerHolidayColorIndex);
        
        String dayName3[] = this.getResources().getStringArray(R.array.weekdayColorArray);
        // create and set the adapter for the drop-down
        ArrayAdapter<String> array_spinner_adapter3;
        array_spinner_adapter3 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dayName3);
        array_spinner_adapter3
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holidaySpinner.setAdapter(array_spinner_adapter3);
        holidaySpinner.setOnItemSelectedListener(new HolidayColorSelectListener(this));
        
        satSpinner = (Spinner) findViewById(R.id.spinnerSatColorIndex);
        
        String dayName4[] = this.getResources().getStringArray(R.array.weekdayColorArray);
        // create and set the adapter for the drop-down
        ArrayAdapter<String> array_spinner_adapter4;
        array_spinner_adapter4 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dayName4);
        array_spinner_adapter4
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        satSpinner.setAdapter(array_spinner_adapter4);
        satSpinner.setOnItemSelectedListener(new SatColorSelectListener(this));
        
        notificationSpinner = (Spinner) findViewById(R.id.spinnerNotificationBgColorIndex);
        
        String notificationBgColorNames[] = this.getResources().getStringArray(R.array.notificationBgColorArray);
        // create and set the adapter for the drop-down
        notificationAdapter = new NotificationColorAdapter(this, context, R.id.tvColorName, notificationBgColorNames);
        
        notificationSpinner.setAdapter(notificationAdapter);
        notificationSpinner.setOnItemSelectedListener(new NotificationColorSelectListener(this));
        
        // Cleared only after all five adapters and listeners are in place.
        initializing = false;
        
        // getSupportActionBar can return null, for example under a theme without an action bar, so
        // the Up button is turned on only when a bar exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean ok = false;
      switch (item.getItemId()) {
      // The home (Up) item simply finishes this activity; any other item goes to the default
      // handling, whose result is returned.
      case android.R.id.home:
          finish();
          ok = true;
          break;
      
      default:
          ok = super.onOptionsItemSelected(item);
      }
      return ok;
  }
    
	@Override
	protected void onResume() {
    	
		// Runs on every return to the screen, so each spinner shows the choice held in
		// AppSettings; each stored index is a position in the matching spinner's array.
		todaySpinner.setSelection(AppSettings.weekcalTodayColorIndex);
		sundaySpinner.setSelection(AppSettings.sundayColorIndex);
		holidaySpinner.setSelection(AppSettings.holidayColorIndex);
		satSpinner.setSelection(AppSettings.satColorIndex);
		notificationSpinner.setSelection(AppSettings.notificationBgColorIndex);
		super.onResume();
	}

    /** Saves the chosen position under its setting and rebuilds the week notification with it. */
    static class TodayColorSelectListener implements AdapterView.OnItemSelectedListener {
        private final WeekcalColorActivity activity;
        /**
         * AppSettings name that the position is saved under; the subclasses below differ only in
         * the key they pass.
         */
        private final String key;

        /**
         * The one-argument form saves under weekcalTodayColorIndex.
         */
        TodayColorSelectListener(WeekcalColorActivity activity) {
            this(activity, "weekcalTodayColorIndex");
        }

        TodayColorSelectListener(WeekcalColorActivity activity, String key) {
            this.activity = activity;
            this.key = key;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position is saved as is, e.g. picking the third entry saves 2.
            if (!activity.initializing) {
                AppSettings.save(key, position);
                // Rebuilds the notification straight away so the new colour shows at once.
                CalendarService.refreshStatusNotification(activity);
            }
        }

        /**
         * Intentionally empty: losing the selection leaves the stored index as it was.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Same save-and-refresh behaviour, stored under sundayColorIndex.
     */
    static class SundayColorSelectListener extends TodayColorSelectListener {
        SundayColorSelectListener(WeekcalColorActivity activity) {
            super(activity, "sundayColorIndex");
        }
    }

    /**
     * Same save-and-refresh behaviour, stored under holidayColorIndex.
     */
    static class HolidayColorSelectListener extends TodayColorSelectListener {
        HolidayColorSelectListener(WeekcalColorActivity activity) {
            super(activity, "holidayColorIndex");
        }
    }

    /**
     * Same save-and-refresh behaviour, stored under satColorIndex.
     */
    static class SatColorSelectListener extends TodayColorSelectListener {
        SatColorSelectListener(WeekcalColorActivity activity) {
            super(activity, "satColorIndex");
        }
    }

    /**
     * Same save-and-refresh behaviour, stored under notificationBgColorIndex.
     */
    static class NotificationColorSelectListener extends TodayColorSelectListener {
        NotificationColorSelectListener(WeekcalColorActivity activity) {
            super(activity, "notificationBgColorIndex");
        }
    }

    /** Each colour code ("#RRGGBB") shown on that colour, in the TextView textViewId of notification_color_row. */
    static class NotificationColorAdapter extends ArrayAdapter<String> {
        /**
         * Kept so paint can find the same TextView that ArrayAdapter writes the colour code into.
         */
        private final int textViewId;

        NotificationColorAdapter(WeekcalColorActivity activity, Context context, int textViewId, String[] colors) {
            super(context, R.layout.notification_color_row, textViewId, colors);
            this.textViewId = textViewId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner and each drop-down row both go through paint, so the selected
            // item looks like its entry in the list.
            return paint(super.getView(position, convertView, parent), position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return paint(super.getDropDownView(position, convertView, parent), position);
        }

        private View paint(View row, int position) {
            // Color.parseColor takes a code such as "#336699" and throws IllegalArgumentException
            // for anything it cannot parse, so every string in notificationBgColorArray has to be
            // a colour code.
            int color = Color.parseColor(getItem(position));
            TextView text = (TextView) row.findViewById(textViewId);
            text.setBackgroundColor(color);
            // Text is white on colours that ColorUtils.isDarkColor reports as dark and black
            // otherwise, so the code stays readable on its own background.
            text.setTextColor(ColorUtils.isDarkColor(color) ? Color.WHITE : Color.BLACK);
            return row;
        }
    }
}
