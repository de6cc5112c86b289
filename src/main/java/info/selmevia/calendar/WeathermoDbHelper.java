package info.selmevia.calendar;

import android.content.Context;

// The weather cache database, opened for the weathermo table.
public class WeathermoDbHelper extends WeatherDbHelper {

    public WeathermoDbHelper(Context context) {
        super(context);
    }
}
