package info.selmevia.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

// Current Hong Kong weather at the chosen station, from the current-weather feed.
public class HkWeatherInfo {
    int temperature;
    int humidity;
    String station;
    int iconCode;
    // warning and notice messages in force, one a line
    List<String> notices = new ArrayList<String>();
    String updateTime;

    public String getReportTime(Context context) {
        return WeatherFeed.formatTime(context, updateTime);
    }
}
