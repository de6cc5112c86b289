/*
 * Lists calendar occurrences for one day or for a date range, and removes events on request. Both
 * newInstance and later calls to setDate or showRange write the date state into the fragment's
 * argument Bundle. refresh reads that state back, turns it into a start-of-day to end-of-day span,
 * fetches rows through loadEvents and fills the ListView. Fetched lists stay in a static
 * Hashtable, keyed by list kind and time span, for the life of the process, so changes appear only
 * after the matching reset call drops those keys. The static delete dialogs act on the calendar
 * provider, then call done, which reloads the main screen and closes the given activity.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The event list of the main screen's list tabs: the occurrences of one day, or in range mode of
 * the day, week or month around it (displayMode 0 day, 1 week, 2 month), filtered by viewType
 * (0 all, 1 important, 2 upcoming). Months are 1-based. It also removes events (with the choice
 * of occurrences for repeating ones) and keeps the static list caches the app clears.
 */
public class EventDeleter extends Fragment {
    /**
     * These values index KINDS, whose names prefix the cache keys, so both must stay in the same
     * order.
     */
    public static final int DAY = 0, WEEK = 1, MONTH = 2, YEAR = 3, AGENDA = 4, WIDGET = 5;
    private static final String[] KINDS = {"day", "week", "month", "year", "agenda", "widget"};
    /** Occurrences of the selected calendars by list kind and range. */
    private static final Hashtable<String, ArrayList<EventRecord>> cache = new Hashtable<String, ArrayList<EventRecord>>();

    /**
     * Null until onCreateView runs; refresh returns early while it is, so date changes made before
     * then only update the arguments.
     */
    private ListView listView;
    /**
     * Holds the records behind the adapter rows in the same order, so a clicked position indexes
     * it directly.
     */
    private final ArrayList<EventRecord> shown = new ArrayList<EventRecord>();

    /**
     * Each date is stored as an int array {day, month, year} with 1-based months; an override day
     * other than -1 makes refresh show that single day instead of the range or the plain day.
     */
    public static EventDeleter newInstance(int displayMode, int viewType, int day, int month, int year,
                                           int startDay, int startMonth, int startYear, int endDay, int endMonth,
                                           int endYear, int overrideDay, int overrideMonth, int overrideYear,
                                           boolean rangeMode) {
        EventDeleter f = new EventDeleter();
        Bundle b = new Bundle();
        b.putInt("displayMode", displayMode);
        b.putInt("viewType", viewType);
        b.putIntArray("day", new int[]{day, month, year});
        b.putIntArray("start", new int[]{startDay, startMonth, startYear});
        b.putIntArray("end", new int[]{endDay, endMonth, endYear});
        b.putIntArray("override", new int[]{overrideDay, overrideMonth, overrideYear});
        b.putBoolean("rangeMode", rangeMode);
        f.setArguments(b);
        return f;
    }

    /** Occurrences of the selected calendars from start to end, cached under the list kind. */
    public static ArrayList<EventRecord> loadEvents(Context context, int kind, Calendar start, Calendar end) {
        // The key joins the kind name with both bounds in milliseconds, so the same span asked for
        // by another kind is cached separately, and reset can match on the kind prefix.
        String key = KINDS[kind] + ":" + start.getTimeInMillis() + "-" + end.getTimeInMillis();
        ArrayList<EventRecord> list = cache.get(key);
        // On a miss the provider is queried over the currently selected calendars and the list is
        // stored; later hits return that same list object, so a change of calendar selection shows
        // only after the kind is reset.
        if (list == null) {
            Hashtable<String, Boolean> ids = CalendarHelper.getSelectedCalendars(context);
            list = CalendarHelper.queryEvents(context.getContentResolver(), context, -9999,
                    ids.keySet().toArray(new String[0]), start, end);
            cache.put(key, list);
        }
        return list;
    }

    /**
     * Removes every key that starts with the kind name and a colon; the colon keeps one kind's
     * prefix from matching a longer name.
     */
    private static void reset(int kind) {
        for (Enumeration<String> e = cache.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            if (key.startsWith(KINDS[kind] + ":")) {
                cache.remove(key);
            }
        }
    }

    public static void resetDayCache() {
        reset(DAY);
    }

    public static void resetWeekCache() {
        reset(WEEK);
    }

    public static void resetMonthCache() {
        reset(MONTH);
    }

    public static void resetYearCache() {
        reset(YEAR);
    }

    public static void resetAgendaCache() {
        reset(AGENDA);
    }

    public static void resetWidgetCache() {
        reset(WIDGET);
    }

    // The weather screens' parsed feeds, dropped so the loaders read again.
    public static void clearHkCache() {
        HkWeatherLoader.cachedWeather = null;
    }

    public static void clearHkData() {
        HkWeatherLoader.cachedDays = null;
    }

    public static void clearMoCache() {
        MoWeatherLoader.cachedWeather = null;
    }

    public static void clearMoData() {
        MoWeatherLoader.cachedDays = null;
    }

    public static void clearSgWeatherCache() {
        SgForecastLoader.cached = null;
    }

    public static void clearTwWeatherCache() {
        TwForecastLoader.cached = null;
        // Clears the stored region along with the forecast, so both are read again.
        TwForecastLoader.cachedRegion = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_list, container, false);
        listView = (ListView) v.findViewById(R.id.lvEvents);
        // The empty view takes the list's place when refresh finds no rows.
        listView.setEmptyView(v.findViewById(R.id.tvEmpty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEvent(shown.get(position));
            }
        });
        // Fills the list from the arguments as they stand when the view is created.
        refresh(getActivity());
        return v;
    }

    /**
     * Switches to single-day mode: clearing the override and the range flag makes refresh show
     * only the given day, whose month is 1-based.
     */
    public void setDate(Context context, int displayMode, int day, int month, int year) {
        Bundle b = getArguments();
        b.putInt("displayMode", displayMode);
        b.putIntArray("day", new int[]{day, month, year});
        b.putIntArray("override", new int[]{-1, -1, -1});
        b.putBoolean("rangeMode", false);
        refresh(context);
    }

    public void showRange(Context context, int displayMode, int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        // Months are 1-based here, hence month - 1 for Calendar; the time of day is left at the
        // current time.
        c.set(year, month - 1, day);
        // The mode passed to rangeOf runs opposite to displayMode: 0 becomes 2, 1 stays 1, and 2
        // or any other value becomes 0.
        Calendar[] range = CalendarState.rangeOf(c, displayMode == 0 ? 2 : displayMode == 1 ? 1 : 0);
        Bundle b = getArguments();
        b.putInt("displayMode", displayMode);
        // Both bounds are stored back as {day, month, year}, with the month made 1-based again.
        b.putIntArray("start", new int[]{range[0].get(Calendar.DAY_OF_MONTH), range[0].get(Calendar.MONTH) + 1,
                range[0].get(Calendar.YEAR)});
        b.putIntArray("end", new int[]{range[1].get(Calendar.DAY_OF_MONTH), range[1].get(Calendar.MONTH) + 1,
                range[1].get(Calendar.YEAR)});
        b.putIntArray("override", new int[]{-1, -1, -1});
        b.putBoolean("rangeMode", true);
        refresh(context);
    }

    /**
     * clear() zeroes every field first, so the result is local midnight of that day; dmy[1] - 1
     * turns the 1-based month into Calendar's 0-based one.
     */
    private static Calendar dayStart(int[] dmy) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(dmy[2], dmy[1] - 1, dmy[0]);
        return c;
    }

    private void refresh(Context context) {
        if (listView == null || context == null) {
            return;
        }
        Bundle b = getArguments();
        int displayMode = b.getInt("displayMode");
        int[] override = b.getIntArray("override");
        // A set override day wins over range mode, so only that day is shown.
        boolean range = b.getBoolean("rangeMode") && override[0] == -1;
        Calendar start = dayStart(range ? b.getIntArray("start") : override[0] != -1 ? override : b.getIntArray("day"));
        Calendar end = dayStart(range ? b.getIntArray("end") : override[0] != -1 ? override : b.getIntArray("day"));
        // Adding a day and taking off one millisecond makes end the last millisecond of the same
        // day; for example, day {5, 3, y} spans from 00:00:00.000 to 23:59:59.999 on day 5 of
        // month 3.
        end.add(Calendar.DATE, 1);
        end.add(Calendar.MILLISECOND, -1);
        // Single-day views are cached as DAY; range views are cached as WEEK for displayMode 1,
        // MONTH for 2 and AGENDA otherwise, so a range in mode 0 falls under AGENDA.
        int kind = !range ? DAY : displayMode == 1 ? WEEK : displayMode == 2 ? MONTH : AGENDA;
        long now = System.currentTimeMillis();
        shown.clear();
        ArrayList<String> rows = new ArrayList<String>();
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        for (EventRecord e : loadEvents(context, kind, start, end)) {
            int viewType = b.getInt("viewType");
            // viewType 1 keeps only titles ending in "[!]" or "[!/C]" plus optional whitespace, so
            // "[C]" alone is dropped; viewType 2 drops occurrences that ended before now; any
            // other value keeps everything.
            if ((viewType == 1 && !e.getTitle().matches(".*\\[!(/C)?\\]\\s*$")) || (viewType == 2 && e.end < now)) {
                continue;
            }
            // Added in the same step as its row, which keeps shown aligned with the adapter
            // positions.
            shown.add(e);
            // All-day occurrences are read in UTC so their date does not shift with the device
            // zone, and only timed ones get a time of day.
            Calendar c = Calendar.getInstance(e.isAllDay() ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            c.setTimeInMillis(e.begin);
            // The shared date format would keep the previous row's zone, so it is set again for
            // each row.
            date.setTimeZone(c.getTimeZone());
            rows.add(date.format(c.getTime()) + (e.isAllDay() ? "" : " " + time.format(c.getTime())) + "  "
                    + AppUtils.formatTitle(context, e.getDisplayText()));
        }
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.event_list_row, R.id.tvEventText, rows));
    }

    private void openEvent(EventRecord e) {
        Calendar c = Calendar.getInstance(e.isAllDay() ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
        c.setTimeInMillis(e.begin);
        Intent intent = new Intent(getActivity(), ViewGCalendarEventActivity.class);
        intent.putExtra("eventID", e.id);
        intent.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is 0-based, unlike the 1-based months stored in this fragment's
        // arguments.
        intent.putExtra("month", c.get(Calendar.MONTH));
        intent.putExtra("year", c.get(Calendar.YEAR));
        // Started through the activity, so the result is delivered to the activity rather than to
        // this fragment.
        getActivity().startActivityForResult(intent, 8);
    }

    /** Asks, then removes the event with its reminders and closes the given screen. */
    public static void deleteEvent(final Context context, String title, final long eventId, final Activity activity) {
        // Nothing is removed unless OK is pressed; Cancel closes only the dialog and leaves the
        // screen open.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_event)
                .setMessage(context.getString(R.string.delete_event_confirm, title))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deleting the Events row by its id removes every occurrence of the event.
                        context.getContentResolver().delete(
                                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
                        done(context, activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Lets the user remove only this occurrence (an EXDATE), this and the following ones (the
     * rule ends before it) or the whole series.
     */
    public static void deleteRecurringEvent(final Context context, final EventRecord event, final long eventId,
                                            final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete_event)
                .setItems(R.array.delete_repeating_choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                        // Reads the columns a range list leaves out, such as dtStart and exDates,
                        // before they are compared or extended.
                        event.ensureLoaded();
                        // Choice 2 deletes the series; choice 1 on an occurrence at or before the
                        // series start would leave no earlier ones, so it deletes the series as
                        // well.
                        if (which == 2 || (which == 1 && event.begin <= event.dtStart)) {
                            context.getContentResolver().delete(uri, null, null);
                        } else {
                            ContentValues values = new ContentValues();
                            // EXDATE and UNTIL take the value type of DTSTART: a date for all-day events
                            SimpleDateFormat f = new SimpleDateFormat(event.isAllDay() ? "yyyyMMdd"
                                    : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
                            f.setTimeZone(TimeZone.getTimeZone("UTC"));
                            if (which == 0) {
                                // Appends to any existing exclusions with a comma instead of
                                // replacing them; with none, the list becomes just this date.
                                String ex = event.exDates == null || event.exDates.length() == 0 ? "" : event.exDates + ",";
                                values.put(CalendarContract.Events.EXDATE, ex + f.format(event.begin));
                            } else {
                                // Drops any UNTIL or COUNT part with its leading semicolon,
                                // because a rule may carry only one end; for example,
                                // FREQ=WEEKLY;COUNT=10 becomes FREQ=WEEKLY before the new UNTIL is
                                // added.
                                String rule = event.rrule.replaceAll(";?(UNTIL|COUNT)=[^;]*", "");
                                // UNTIL is one second before this occurrence, so it and later ones
                                // fall outside the rule; for an all-day occurrence at UTC
                                // midnight, this gives the previous UTC date.
                                values.put(CalendarContract.Events.RRULE, rule + ";UNTIL=" + f.format(event.begin - 1000));
                            }
                            // Both choices update the same Events row, which keeps the earlier
                            // occurrences.
                            context.getContentResolver().update(uri, values, null, null);
                        }
                        done(context, activity);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static void done(Context context, Activity activity) {
        // Clears the record the edit tabs read as the event being edited, then reloads with
        // RESULT_OK before the screen closes.
        MainActivity.pendingDialog = null;
        MainActivity.reloadAfterChange(Activity.RESULT_OK, context);
        activity.finish();
    }
}
