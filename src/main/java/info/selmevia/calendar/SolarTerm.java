package info.selmevia.calendar;

import java.util.Date;

/** One solar term: its name and the date it falls on. */
public class SolarTerm {
    public String name;
    public Date date;

    public SolarTerm(String name, Date date) {
        this.name = name;
        this.date = date;
    }
}
