package info.selmevia.calendar;

import java.text.ParseException;
import java.util.Calendar;

// One day of a Taiwan region's forecast; holidayText and lunarText are added by the screen.
public class TwForecast {
    String region;
    String date;
    // code of weatherTwWxNameArray (1 = first item), as the feed writes it, e.g. "04"
    String weatherCode;
    // the feed's (Chinese) weather text
    String description;
    int tempMax;
    int tempMin;
    int uvIndex;
    int humidity;
    int rainProbability = -1;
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

    public int getDescriptionCode() {
        return Integer.parseInt(weatherCode);
    }

    // Chance of rain in percent; -1 when the feed gives none.
    public int getRainProbability() {
        return rainProbability;
    }
}
