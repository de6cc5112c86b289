package info.selmevia.calendar;

// One cached feed row, as the cache viewer lists it.
public class WeathermoEntry {
    int idpk;
    String json;
    String lang;
    long typeNum;
    String queryDate;
    long expiredNum;
    String xml;
    String createDate;
}
