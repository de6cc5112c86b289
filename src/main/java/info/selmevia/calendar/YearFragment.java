package info.selmevia.calendar;

/** One slot of the action-bar calendar-type list: the period that calendar type shows ("" = none yet). */
public class YearFragment {
    public String text = "";

    public YearFragment() {
    }

    public YearFragment(String text) {
        this.text = text;
    }
}
