/*
 * Builds the main screen's calendar content inside a FrameLayout and rebuilds it from scratch in
 * showType whenever the calendar type, view mode or selected day needs a different layout. The
 * state shared with other screens is static: the live instance, calendarType, viewMode and
 * selectedDay, so callers can read the selected day and drive switchView, showDate or refresh.
 * showDate and refresh update the year view or the one-day list in place when they can, and
 * otherwise fall back to showType. The nested listeners keep a reference to the fragment and route
 * clicks back to selectDay, showDate or the hosting activity. content is set only between
 * onCreateView and onDestroyView, and showType does nothing outside that window.
 */
package info.selmevia.calendar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The main screen's content (in R.id.contentFrame): one of the four calendar types.
 * 0 month grid + the month's events, 1 day / range event list (MainMergeLayout),
 * 2 event list pager (MainEventLayout), 3 year view (MiniYearView).
 * The list types show a range by viewMode: 0 month, 1 week, 2 day.
 * Event lists are filtered by viewType: 0 all, 1 important, 2 upcoming (as AppSettings.mergeTabEventMode).
 */
public class CalendarState extends Fragment {
    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so an older fragment
     * being destroyed after a newer one was created does not wipe the newer reference.
     */
    public static CalendarState instance;
    /**
     * Static, so it outlives the fragment, but onCreate reloads it from AppSettings each time.
     */
    public static int calendarType = 0;
    public static int viewMode = 2;
    /** The day picked in the calendar; the list types and the add screen start from it. */
    public static final SelectedDay selectedDay = new SelectedDay();

    /**
     * The type shown before the year view was entered, -1 until that first happens; it is recorded
     * only when switching into type 3 from another type, so a second switchView(3) does not
     * overwrite it with 3.
     */
    public int previousType = -1;
    public MiniYearView miniYearView;
    /**
     * Non-null only for the month type with its event list shown; selectDay and EventClickListener
     * read rows from it.
     */
    public EventListAdapter listAdapter;
    public VoicePanel voicePanel;

    private FrameLayout content;
    private MiniMonthView monthView;
    private ListView eventList;
    private MainMergeLayout mergeLayout;
    /**
     * Set by switchView; showType combines it with AppSettings.fullscreen, and it matters only for
     * type 0.
     */
    private boolean fullscreen = false;

    public static class SelectedDay {
        public Calendar calendar;
    }

    /** The quick-add text; speech input (request 7) fills it, addEvent uses it as the event name. */
    public static class VoicePanel {
        public EditText inputText;
        View layout;
    }

    public static CalendarState newInstance() {
        return new CalendarState();
    }

    /** True while the main calendar is on screen, which the add screen requires. */
    public static boolean isReady() {
        // content is non-null only between onCreateView and onDestroyView, so this is false both
        // before the view exists and after it is torn down.
        return instance != null && instance.content != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        calendarType = AppSettings.getInstance(getActivity()).getCalendarType();
        // selectedDay is static, so a recreated fragment keeps the earlier selection; only the
        // very first creation starts it at the current moment.
        if (selectedDay.calendar == null) {
            selectedDay.calendar = Calendar.getInstance();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calendar_state, container, false);
        content = (FrameLayout) root.findViewById(R.id.calendarContent);
        voicePanel = new VoicePanel();
        voicePanel.layout = root.findViewById(R.id.voicePanel);
        voicePanel.inputText = (EditText) root.findViewById(R.id.etVoiceInput);
        root.findViewById(R.id.btnVoice).setOnClickListener(new VoiceClickListener(this));
        root.findViewById(R.id.btnQuickAdd).setOnClickListener(new QuickAddClickListener(this));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // showType runs here rather than in onCreateView because it needs content and the voice
        // panel that onCreateView has just found.
        showType();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing content makes isReady false and turns later showType calls into no-ops until a
        // new view is made.
        content = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /** Shows another calendar type; fullscreen shows the month grid alone. */
    public void switchView(int type, boolean fullscreen) {
        if (type == 3 && calendarType != 3) {
            previousType = calendarType;
        }
        calendarType = type;
        this.fullscreen = fullscreen;
        showType();
    }

    /**
     * The year view refreshes in place and keeps the year it shows; every other type is rebuilt
     * from selectedDay.
     */
    public void refresh(Context context) {
        if (calendarType == 3 && miniYearView != null) {
            miniYearView.refresh();
        } else {
            showType();
        }
    }

    /** Moves the calendar to the day of c. */
    public void showDate(Calendar c) {
        // The clone keeps later changes to the caller's Calendar from moving the selection.
        selectedDay.calendar = (Calendar) c.clone();
        if (calendarType == 3 && miniYearView != null) {
            miniYearView.setYear(c.get(Calendar.YEAR));
            updateNavigationText();
        } else if (calendarType == 1 && mergeLayout != null && viewMode == 2) {
            mergeLayout.setDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
            updateNavigationText();
        } else {
            showType();
        }
    }

    /** A day tapped in the month grid (month 1-based): the list moves to its first event. */
    public void selectDay(int day, int month, int year) {
        Calendar c = Calendar.getInstance();
        // The grid's month is 1-based and Calendar's is 0-based; the time of day stays that of the
        // moment getInstance was called.
        c.set(year, month - 1, day);
        // Must be worked out before selectedDay is overwritten below, since it compares the old
        // selection with the tapped day.
        boolean sameMonth = selectedDay.calendar.get(Calendar.MONTH) == month - 1
                && selectedDay.calendar.get(Calendar.YEAR) == year;
        selectedDay.calendar = c;
        // A rebuild is needed when not in the month type, when the tap leaves the loaded month
        // (the list holds only that month's events), or when no list is shown.
        if (calendarType != 0 || !sameMonth || listAdapter == null) {
            showDate(c);
            return;
        }
        // Hour, minute and second are zeroed so events from earlier in the tapped day are not
        // skipped by the comparison below.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // The rows are sorted by start (loadMonthEvents), so the first match is the first event on
        // or after the tapped day; with events on days 3, 10 and 20, tapping day 12 selects row 2,
        // and with none on or after it the selection stays put.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            if (listAdapter.getItem(i).startMillis >= c.getTimeInMillis()) {
                eventList.setSelection(i);
                break;
            }
        }
    }

    /** Opens the add screen for the selected day (result 3), named by the quick-add text. */
    public void addEvent() {
        // getActivity is null while the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        // The new event starts at the selected day with the time of day it carries.
        Calendar start = (Calendar) selectedDay.calendar.clone();
        Intent intent = new Intent(getActivity(), AddGCalendarEventActivity.class);
        intent.putExtra("mode", "add_dayview");
        intent.putExtra("allday", false);
        intent.putExtra("startmillis", start.getTimeInMillis());
        intent.putExtra("eventname", voicePanel.inputText.getText().toString().trim());
        intent.putExtra("iconNum", 0);
        intent.putExtra("forcetime", false);
        intent.putExtra("widget", false);
        // Cleared once read, so the next add does not reuse the same name.
        voicePanel.inputText.setText("");
        // Started from the activity, so the request 3 result reaches the activity's
        // onActivityResult, not this fragment's.
        getActivity().startActivityForResult(intent, 3);
    }

    private void showType() {
        // Nothing to build into without a view or an attached activity.
        if (content == null || getActivity() == null) {
            return;
        }
        Context context = getActivity();
        // Every view field is reset so that only the current type's fields are non-null, which
        // refresh, showDate, selectDay and updateNavigationText test.
        content.removeAllViews();
        monthView = null;
        eventList = null;
        mergeLayout = null;
        miniYearView = null;
        listAdapter = null;
        Calendar c = selectedDay.calendar;
        int day = c.get(Calendar.DAY_OF_MONTH);
        // The views below take 1-based months.
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);
        // The month grid shows alone when either switchView asked for it or the global setting is
        // on.
        boolean fullMonth = calendarType == 0 && (fullscreen || AppSettings.fullscreen);
        // The quick-add panel is hidden for the year view and for the grid shown alone.
        voicePanel.layout.setVisibility(calendarType == 3 || fullMonth ? View.GONE : View.VISIBLE);

        if (calendarType == 0) {
            // With attachToRoot true the inflater returns content itself, so the lookups below
            // search the children just added.
            View view = LayoutInflater.from(context).inflate(R.layout.calendar_month, content, true);
            monthView = (MiniMonthView) view.findViewById(R.id.monthView);
            eventList = (ListView) view.findViewById(R.id.lvEvents);
            view.findViewById(R.id.btnPrevMonth).setOnClickListener(new MonthStepClickListener(this, -1));
            view.findViewById(R.id.btnNextMonth).setOnClickListener(new MonthStepClickListener(this, 1));
            monthView.renderCalendar(context, day, month, year, false, 14f, false, true);
            monthView.setListener(new DaySelectionListener(this));
            // With no list, listAdapter stays null and selectDay always goes through showDate.
            if (fullMonth) {
                eventList.setVisibility(View.GONE);
            } else {
                // Only the selected month's events are loaded; selectDay relies on that when it
                // stays in the same month.
                listAdapter = new EventListAdapter(context, loadMonthEvents(context, month - 1, year));
                eventList.setAdapter(listAdapter);
                eventList.setEmptyView(view.findViewById(R.id.tvNoEvent));
                eventList.setOnItemClickListener(new EventClickListener(this));
            }
        } else if (calendarType == 1) {
            // The list range follows viewMode; in day mode start and end are both the selected
            // day.
            Calendar[] range = rangeOf(c, viewMode);
            Calendar start = range[0], end = range[1];
            mergeLayout = new MainMergeLayout(context);
            mergeLayout.init(context, AppSettings.mergeTabEventMode, day, month, year,
                    start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.MONTH) + 1, start.get(Calendar.YEAR),
                    end.get(Calendar.DAY_OF_MONTH), end.get(Calendar.MONTH) + 1, end.get(Calendar.YEAR),
                    -1, -1, -1, getChildFragmentManager(), viewMode != 2);
            // The event bus is wired only when the host is MainActivity; any other host gets the
            // layout without it.
            if (getActivity() instanceof MainActivity) {
                mergeLayout.setEventBus(((MainActivity) getActivity()).eventBus);
            }
            content.addView(mergeLayout);
        } else if (calendarType == 2) {
            MainEventLayout eventLayout = new MainEventLayout(context);
            eventLayout.init(context, AppSettings.mergeTabEventMode, day, month, year, getChildFragmentManager());
            content.addView(eventLayout);
        } else {
            miniYearView = new MiniYearView(context);
            if (getActivity() instanceof MainActivity) {
                miniYearView.dataListener = ((MainActivity) getActivity()).eventBus;
            }
            content.addView(miniYearView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Set up after being added to content, on the selected day's year.
            miniYearView.setup(context, 0, year, false, true);
        }
        // Runs last so the year entry can take the year from the just-created year view.
        updateNavigationText();
    }

    /** First and last day of the viewMode range (0 month, 1 week, 2 day) around c. */
    static Calendar[] rangeOf(Calendar c, int mode) {
        // Both bounds are clones, so c is untouched; any mode other than 0 or 1 returns the day
        // itself twice, with its time of day kept.
        Calendar start = (Calendar) c.clone();
        Calendar end = (Calendar) c.clone();
        if (mode == 0) {
            // In a 30-day month, day 14 gives day 1 and day 30; getActualMaximum also gives 29 for
            // a leap-year February.
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else if (mode == 1) {
            // Steps back one day at a time until the week's start day; on a Thursday with a Monday
            // week start that is 3 steps back, and end becomes Monday plus 6, the Sunday.
            // getWeekStartDay must return a Calendar.DAY_OF_WEEK value for this loop to end.
            while (start.get(Calendar.DAY_OF_WEEK) != MiniMonthView.getWeekStartDay()) {
                start.add(Calendar.DATE, -1);
            }
            end.setTimeInMillis(start.getTimeInMillis());
            end.add(Calendar.DATE, 6);
        }
        return new Calendar[]{start, end};
    }

    /** The month's events of the calendars chosen for display, by start time. */
    private static List<EventRecord> loadMonthEvents(Context context, int month0, int year) {
        // Any failure in the query is caught and printed, and the list is returned as it stands.
        List<EventRecord> events = new ArrayList<EventRecord>();
        try {
            Calendar start = AppUtils.createCalendar(1, month0, year), end = (Calendar) start.clone();
            // end is exactly one month after start, the window handed to the query.
            end.add(Calendar.MONTH, 1);
            events.addAll(CalendarHelper.queryEvents(context.getContentResolver(), context, -9999,
                    CalendarHelper.getSelectedCalendars(context).keySet().toArray(new String[0]), start, end));
            // Sorted by start time, which the row scan in selectDay depends on.
            Collections.sort(events, new StartComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return events;
    }

    /** Puts the shown period on each calendar type's entry of the action-bar list. */
    void updateNavigationText() {
        // Fills four action-bar entries in calendar type order: the month grid shows "MMM yyyy",
        // the list type shows the month in month mode and otherwise the medium date, the event
        // pager gets an empty label, and the year view shows its own year when built or else the
        // selected year.
        Calendar c = selectedDay.calendar;
        String month = new SimpleDateFormat("MMM yyyy").format(c.getTime());
        String day = DateFormat.getDateInstance(DateFormat.MEDIUM).format(c.getTime());
        String range = viewMode == 0 ? month : day;
        MainActivity.updateSpinnerItems(new DateSpinnerItem(month), new DateSpinnerItem(range), new DateSpinnerItem(""),
                new DateSpinnerItem(String.valueOf(miniYearView != null ? miniYearView.year : c.get(Calendar.YEAR))));
    }

    static class StartComparator implements Comparator<EventRecord> {
        @Override
        public int compare(EventRecord a, EventRecord b) {
            // Compared explicitly instead of subtracting, since narrowing a difference of two long
            // millisecond values to int can overflow and flip the sign.
            return a.startMillis < b.startMillis ? -1 : (a.startMillis == b.startMillis ? 0 : 1);
        }
    }

    /** Rows: event title, then its start day and time. */
    public static class EventListAdapter extends ArrayAdapter<EventRecord> {
        private final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        private final DateFormat allDayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        EventListAdapter(Context context, List<EventRecord> events) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, events);
            allDayFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); // all-day events start at UTC midnight
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the two-line row and fills text1 from toString;
            // both lines are then set here.
            View view = super.getView(position, convertView, parent);
            EventRecord event = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(event.getTitle());
            ((TextView) view.findViewById(android.R.id.text2)).setText(
                    (event.allDay == 1 ? allDayFormat : format).format(new java.util.Date(event.startMillis)));
            return view;
        }
    }

    static class EventClickListener implements AdapterView.OnItemClickListener {
        private final CalendarState state;

        EventClickListener(CalendarState state) {
            this.state = state;
        }

        /** Opens the event (result 5), as the year view does. */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's record is read from the adapter by the clicked position.
            EventRecord event = state.listAdapter.getItem(position);
            // All-day starts are read in UTC so the day, month and year passed on are the event's
            // own calendar day in any local zone, matching the list's all-day format.
            Calendar c = event.allDay == 1 ? Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
            c.setTimeInMillis(event.startMillis);
            MainActivity.pendingDialog = null;
            Intent intent = new Intent(state.getActivity(), ViewGCalendarEventActivity.class);
            intent.putExtra("mode", "edit");
            intent.putExtra("eventID", event.eventId);
            intent.putExtra("day", c.get(Calendar.DAY_OF_MONTH));
            // Passed 0-based here, unlike the 1-based months of the grid.
            intent.putExtra("month", c.get(Calendar.MONTH));
            intent.putExtra("year", c.get(Calendar.YEAR));
            // Started from the activity, so request 5 is handled there.
            state.getActivity().startActivityForResult(intent, 5);
        }
    }

    static class DaySelectionListener implements MiniMonthView.SelectionListener {
        private final CalendarState state;

        DaySelectionListener(CalendarState state) {
            this.state = state;
        }

        @Override
        public void onDaySelected(int day, int month, int year) {
            // The month arrives 1-based from the grid and is passed on unchanged.
            state.selectDay(day, month, year);
        }
    }

    static class MonthStepClickListener implements View.OnClickListener {
        private final CalendarState state;
        private final int step;

        MonthStepClickListener(CalendarState state, int step) {
            this.state = state;
            this.step = step;
        }

        @Override
        public void onClick(View v) {
            // Each click lands on day 1 of the month before or after the selected one; showDate
            // then rebuilds, since the month has changed.
            Calendar c = (Calendar) selectedDay.calendar.clone();
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, step);
            state.showDate(c);
        }
    }

    static class VoiceClickListener implements View.OnClickListener {
        private final CalendarState state;

        VoiceClickListener(CalendarState state) {
            this.state = state;
        }

        /** Speech input; MainActivity puts the result (request 7) into the quick-add text. */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                // The recognizer's result (request 7) goes to the activity's onActivityResult.
                state.getActivity().startActivityForResult(intent, 7);
            } catch (ActivityNotFoundException e) {
                // Reached when no app on the device handles speech recognition; only a short toast
                // is shown.
                android.widget.Toast.makeText(state.getActivity(), R.string.voice_not_available, android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    static class QuickAddClickListener implements View.OnClickListener {
        private final CalendarState state;

        QuickAddClickListener(CalendarState state) {
            this.state = state;
        }

        @Override
        public void onClick(View v) {
            // Only a MainActivity host gets the click; under any other activity it does nothing.
            if (state.getActivity() instanceof MainActivity) {
                ((MainActivity) state.getActivity()).addEvent();
            }
        }
    }
}
