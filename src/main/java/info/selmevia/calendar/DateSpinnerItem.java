package info.selmevia.calendar;

/** One slot of the action-bar calendar-type list: the period that calendar type shows ("" = none yet). */
public class DateSpinnerItem {
    public String text = "";

    public DateSpinnerItem() {
    }

    public DateSpinnerItem(String text) {
        this.text = text;
    }
}
