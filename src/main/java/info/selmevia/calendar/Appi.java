package info.selmevia.calendar;

import android.app.Application;

/**
 * The application: loads the settings at process start (before any screen or service asks for them)
 * and holds the running main and year screens for views that start activities through them (null when gone).
 */
public class Appi extends Application {
    public static MainActivity mainActivity;
    public static YearActivity yearActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
        LunarDate.loadStrings(this); // festival names in the user's language, also for widgets started alone
    }
}
