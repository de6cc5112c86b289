package info.selmevia.calendar;

// AQHI ranges and health-risk words of the general and roadside stations, from the AQHI feed.
public class AqhiRisk {
    int generalMin;
    int generalMax;
    String generalRiskMin;
    String generalRiskMax;
    int roadsideMin;
    int roadsideMax;
    String roadsideRiskMin;
    String roadsideRiskMax;
}
