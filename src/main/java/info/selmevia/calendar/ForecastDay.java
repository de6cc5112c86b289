package info.selmevia.calendar;

import java.text.ParseException;
import java.util.Calendar;

// One day of the Hong Kong forecast; lunarText and holidayName are added by the screens.
public class ForecastDay {
    String date;
    String note;
    int iconCode;
    int maxTemp;
    int minTemp;
    String lunarText = "";
    String holidayName = "";

    public Calendar getCalendar() throws ParseException {
        return WeatherFeed.parseDate(date, "yyyyMMdd");
    }
}
