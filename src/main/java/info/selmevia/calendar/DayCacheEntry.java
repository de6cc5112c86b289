package info.selmevia.calendar;

/**
 * Lunar texts of one day. The widgets keep lunarDay, festival, festType (1: altLabel replaces the
 * lunar day) and altLabel; the weather pages read text and displayText.
 */
public class DayCacheEntry {
    public String lunarDay = "";
    public String festival = "";
    public int festType;
    public String altLabel = "";
    public String text = "";
    public String displayText = "";
}
