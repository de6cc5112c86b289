package info.selmevia.calendar;

import android.content.Context;

// The weather cache database, opened for the weatherhk table.
public class WeatherHkDbHelper extends WeatherDbHelper {

    public WeatherHkDbHelper(Context context) {
        super(context);
    }
}
