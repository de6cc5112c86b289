package info.selmevia.calendar;

/** A sticky note: id is the note widget's id as text (the row's idpk); colours are "#rrggbb" strings. */
public class StickynoteItem {
    public String id;
    public String content;
    public String textColor;
    public String bgColor;
    public float textSize;
    /** "1..." while the note is pinned as a notification. */
    public String notifyFlag;
}
