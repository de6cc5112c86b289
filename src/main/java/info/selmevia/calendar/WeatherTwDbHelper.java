package info.selmevia.calendar;

import android.content.Context;

// The weather cache database, opened for the weathertw table.
public class WeatherTwDbHelper extends WeatherDbHelper {

    public WeatherTwDbHelper(Context context) {
        super(context);
    }
}
