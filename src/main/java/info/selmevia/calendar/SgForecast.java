package info.selmevia.calendar;

import java.text.ParseException;
import java.util.Calendar;

// One day of the Singapore 4-day forecast; holidayText and lunarText are added by the screen.
public class SgForecast {
    String date;
    int tempMax;
    int tempMin;
    // the forecast text, which AppUtils.getSgWeatherIcon reads for the icon
    String iconCode;
    String generalSituation;
    int humidityMin;
    int humidityMax;
    String windDirection;
    int windSpeedMin;
    int windSpeedMax;
    String holidayText = "";
    String lunarText = "";

    public String getReportDateText() {
        try {
            return WeatherFeed.dayText(getCalendar());
        } catch (ParseException e) {
            return date;
        }
    }

    public Calendar getCalendar() throws ParseException {
        return WeatherFeed.parseDate(date, "yyyy-MM-dd");
    }
}
