package info.selmevia.calendar;

import java.text.ParseException;
import java.util.Calendar;

// One day of the Macau forecast; lunarText and holidayName are added by the screen.
public class MoForecastDay {
    String date;
    String description;
    int iconCode;
    int maxTemp;
    int minTemp;
    String lunarText = "";
    String holidayName = "";

    public Calendar getCalendar() throws ParseException {
        return WeatherFeed.parseDate(date, "yyyy-MM-dd");
    }
}
