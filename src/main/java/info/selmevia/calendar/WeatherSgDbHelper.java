package info.selmevia.calendar;

import android.content.Context;

// The weather cache database, opened for the weathersg table.
public class WeatherSgDbHelper extends WeatherDbHelper {

    public WeatherSgDbHelper(Context context) {
        super(context);
    }
}
