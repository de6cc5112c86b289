package info.selmevia.calendar;

import android.content.Context;

// Current Macau weather, from the Macau current-weather feed.
public class MoWeatherInfo {
    int temperature;
    int humidity;
    String humidityUnit;
    int windSpeed;
    String windSpeedUnit;
    // codes of weatherMoWindCodeArray: wind force and wind direction
    String windDescCode;
    String windDirCode;
    int iconCode;
    String updateTime;

    public String getReportTime(Context context) {
        return WeatherFeed.formatTime(context, updateTime);
    }
}
