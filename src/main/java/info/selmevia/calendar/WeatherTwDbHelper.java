package info.selmevia.calendar;

import android.content.Context;

// The weather cache database, opened for the weathertw table.
public class WeatherTwDbHelper extends CalendarDbHelper {

    public WeatherTwDbHelper(Context context) {
        super(context);
    }
}
