/*
 * Robolectric tests that drive the calendar app's add, view, edit, remove and colour screens
 * against the calendar content provider, then check the stored rows. setUp installs a calendar and
 * starts the service before each test. The helpers insert events and reminders, open activities
 * from the intents the screens record, and drain the main looper. A save hands reminder writes to
 * sync threads, so joinSync must run before rows() reads them. The edit screens expose their
 * widgets through static EventBasicFragment and EventRepeatFragment fields, which always refer to
 * the screen opened last.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rili.kankan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static final Uri EVENTS = CalendarContract.Events.CONTENT_URI, REMINDERS = CalendarContract.Reminders.CONTENT_URI;
    /**
     * Id of the calendar installed in setUp; every event the tests insert belongs to it.
     */
    private long cal;

    @Before
    public void setUp() {
        cal = TestApp.installCalendar();
        TestApp.startService();
    }

    private static void idle() {
        // Runs all tasks queued on the main looper, so dialogs, fragments and posted UI work
        // settle before a test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The given columns of every row, "a|b;" per row. */
    private static String rows(Uri uri, String... cols) {
        StringBuilder s = new StringBuilder();
        // Rows are sorted by _id, so they come back in insertion order and whole strings can be
        // compared; for example, reminders 10/alert then 30/e-mail give "10|1;30|2;", and an empty
        // table gives "".
        Cursor c = TestApp.app().getContentResolver().query(uri, cols, null, null, "_id");
        while (c.moveToNext()) {
            for (int i = 0; i < cols.length; i++) s.append(i > 0 ? "|" : "").append(c.getString(i));
            s.append(';');
        }
        c.close();
        return s.toString();
    }

    /** Waits for the reminder writes the save hands to CalendarService. */
    private static void joinSync() throws InterruptedException {
        // Only threads still alive are listed, so already finished sync threads are skipped, and
        // join returns at once for any that end in between.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof CalendarService.EventSyncThread) t.join();
    }

    private static Calendar at(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so getTimeInMillis matches the stored dtstart
        // exactly; months are 0-based, so at(2027, 0, 15, 18, 30) is 15 January 2027 at 18:30 in
        // the default zone.
        c.clear();
        c.set(y, m, d, h, min);
        return c;
    }

    private void reminder(long event, int minutes, int method) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Reminders.EVENT_ID, event);
        v.put(CalendarContract.Reminders.MINUTES, minutes);
        v.put(CalendarContract.Reminders.METHOD, method);
        TestApp.app().getContentResolver().insert(REMINDERS, v);
    }

    /** "Dentist" at 10:00 for an hour, with a place and a phone number, a 15 min alert. */
    private long event(String rrule, Calendar start) {
        // The end is start plus 3600000 ms, one hour, which the edit test later expects back as
        // the duration P60M.
        long id = TestApp.insertEvent(cal, "Dentist", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, rrule);
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.EVENT_LOCATION, "Main St 5, 555-123-4567");
        // The location carries a phone-like number; the view test expects it shown in full,
        // underlined and opening a geo intent.
        TestApp.app().getContentResolver().update(ContentUris.withAppendedId(EVENTS, id), v, null, null);
        reminder(id, 15, CalendarContract.Reminders.METHOD_ALERT);
        return id;
    }

    /** The account's event colour palette (keys "1".."3"). */
    private static void palette() {
        // Swatch index k maps to colour key k + 1, so picking index 2 stores eventColor_index 3
        // with colour 0xFF1E88E5.
        int[] colors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
        for (int k = 0; k < colors.length; k++) {
            ContentValues c = new ContentValues();
            c.put(CalendarContract.Colors.ACCOUNT_NAME, "me@example.com");
            c.put(CalendarContract.Colors.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            c.put(CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.TYPE_EVENT);
            c.put(CalendarContract.Colors.COLOR_KEY, String.valueOf(k + 1));
            c.put(CalendarContract.Colors.COLOR, colors[k]);
            TestApp.app().getContentResolver().insert(CalendarContract.Colors.CONTENT_URI, c);
        }
    }

    /** The swatches of the open colour picker. */
    private static ViewGroup swatches(Activity a) {
        idle();
        // The picker is found by its fragment tag "cal"; the swatch row is the first child of the
        // first child of the dialog's custom view, so these lookups depend on that nesting.
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("cal");
        ViewGroup scroll = (ViewGroup) ((ViewGroup) f.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }

    /** Picks swatch index of the open colour picker. */
    private static void pickColour(Activity a, int index) {
        swatches(a).getChildAt(index).performClick();
        idle();
    }

    /** The index of the swatch the open picker marks with its check, -1 if none. */
    private static int marked(Activity a) {
        ViewGroup grid = swatches(a);
        // A swatch counts as marked when it holds a child view (the check), so the first swatch
        // with children wins.
        for (int i = 0; i < grid.getChildCount(); i++) if (((ViewGroup) grid.getChildAt(i)).getChildCount() > 0) return i;
        return -1;
    }

    /** The main screen's add action, as the user taps it. */
    private static AddGCalendarEventActivity openAdd(MainActivity main) {
        // The menu tap only records the intent; the test builds the add activity from it itself.
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent i = shadowOf(main).getNextStartedActivity();
        AddGCalendarEventActivity add = Robolectric.buildActivity(AddGCalendarEventActivity.class, i).setup().get();
        idle();
        return add;
    }

    /** Opens an event with the extras the year view sends (0-based month). */
    private static ViewGCalendarEventActivity view(long id, Calendar day) {
        // MainActivity.pendingDialog is static, so it is cleared before every open.
        MainActivity.pendingDialog = null;
        // The month extra is Calendar.MONTH, 0-based, so 20 December is sent as month 11.
        Intent i = new Intent(TestApp.app(), ViewGCalendarEventActivity.class).putExtra("mode", "edit")
                .putExtra("eventID", id).putExtra("day", day.get(Calendar.DAY_OF_MONTH))
                .putExtra("month", day.get(Calendar.MONTH)).putExtra("year", day.get(Calendar.YEAR));
        ViewGCalendarEventActivity v = Robolectric.buildActivity(ViewGCalendarEventActivity.class, i).setup().get();
        idle();
        return v;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static EditText minutes(Activity a, int row) {
        // The row argument is the child position in llReminders, in the order the screen lays out
        // its reminder rows.
        return (EditText) ((ViewGroup) a.findViewById(R.id.llReminders)).getChildAt(row).findViewById(R.id.etMinutes);
    }

    @Test
    public void addEventAskingBeforeLeaving() throws Exception {
        MainActivity main = TestApp.startMain();
        AddGCalendarEventActivity add = openAdd(main);
        // an account without event colours: the preview shows the calendar's colour
        assertEquals(AppUtils.toDisplayColor(0xFF3F51B5),
                ((ColorDrawable) add.findViewById(R.id.ownerAccountPreventLayout).getBackground()).getColor());
        // Cancelling first asks with remind_save and keeps the screen open; only the positive
        // answer finishes it, and nothing is stored.
        add.btnCancel.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.remind_save), shadowOf(ask).getMessage());
        assertFalse(add.isFinishing());
        ask.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(add.isFinishing());
        assertEquals("", rows(EVENTS, "title"));

        // The palette is added only now, so the first open above shows the calendar colour and the
        // second shows swatches.
        palette();
        add = openAdd(main);
        EventBasicFragment.titleEdit.setText("Dinner");
        EventBasicFragment.locationEdit.setText("Main St 5");
        add.addEventFragmentBasic.descriptionEdit.setText("bring wine");
        add.findViewById(R.id.btnStartDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, 0, 15);
        date.getButton(BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.btnStartTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(BUTTON_POSITIVE).performClick();
        add.findViewById(R.id.btnAddReminder).performClick();
        idle();
        // Row 1 is the added reminder; row 0 is the default one, which the expected result shows
        // as 10 minutes with method 1, while spinner position 1 becomes method 2.
        minutes(add, 1).setText("30");
        ((Spinner) ((ViewGroup) add.findViewById(R.id.llReminders)).getChildAt(1).findViewById(R.id.spMethod)).setSelection(1);
        add.findViewById(R.id.cbRepeat).performClick();
        // Interval "two" is not a number and the count is blank; the expected row stores
        // FREQ=DAILY;COUNT=1, with no interval and a count of one.
        EventRepeatFragment.intervalEdit.setText("two");
        EventRepeatFragment.endTypeSpinner.setSelection(2);
        EventRepeatFragment.countEdit.setText("");
        add.findViewById(R.id.ivColorPicker).performClick();
        // Picking index 1 stores key "2"; reopening must show the check on index 1, and picking
        // the same swatch again keeps key 2.
        pickColour(add, 1);
        add.findViewById(R.id.ivColorPicker).performClick();
        assertEquals(1, marked(add));
        pickColour(add, 1);
        add.btnSave.performClick();
        // The reminder rows are written off the main thread, so the join comes before both row
        // checks.
        joinSync();
        assertTrue(add.isFinishing());
        // No end was set, yet the expected duration is P60M, one hour from the 18:30 start.
        assertEquals("Dinner|Main St 5|bring wine|" + at(2027, 0, 15, 18, 30).getTimeInMillis() + "|P60M|FREQ=DAILY;COUNT=1|2;",
                rows(EVENTS, "title", "eventLocation", "description", "dtstart", "duration", "rrule", "eventColor_index"));
        assertEquals("10|1;30|2;", rows(REMINDERS, "minutes", "method"));
    }

    // The start date picked in the day almanac, then (Hong Kong) in the forecast
    @Test
    @Config(qualifiers = "en-rHK")
    public void startDateFromAlmanacAndHkForecast() {
        AddGCalendarEventActivity add = openAdd(TestApp.startMain());
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The expected date is taken from the start before the almanac changes it; the almanac's
        // add button moves it one day later.
        Calendar next = (Calendar) EventBasicFragment.startCalendar.clone();
        next.add(Calendar.DATE, 1);
        add.findViewById(R.id.btnStartLunar).performClick();
        ShadowActivity.IntentForResult almanac = shadowOf(add).getNextStartedActivityForResult();
        LunarDateCheckActivity pick = Robolectric.buildActivity(LunarDateCheckActivity.class, almanac.intent).setup().get();
        pick.findViewById(R.id.ivAddStartDate).performClick(); // the next day
        shadowOf(pick).clickMenuItem(R.id.action_save);
        // The almanac's result is passed back to the add screen by hand, using the code and intent
        // the almanac set on save.
        shadowOf(add).receiveResult(almanac.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals(date.format(next.getTime()), text(add, R.id.btnStartDate));
        add.findViewById(R.id.btnStartWeather).performClick();
        Intent forecast = shadowOf(add).getNextStartedActivityForResult().intent;
        // Under the en-rHK qualifier the weather button opens the Hong Kong forecast date picker.
        assertEquals(WeatherHKSelectDateActivity.class.getName(), forecast.getComponent().getClassName());
        // Month 0 in the result is January, so the start date becomes 15 January 2027.
        shadowOf(add).receiveResult(forecast, Activity.RESULT_OK, new Intent().putExtra("year", 2027).putExtra("month", 0).putExtra("day", 15));
        assertEquals(date.format(at(2027, 0, 15, 0, 0).getTime()), text(add, R.id.btnStartDate));
    }

    @Test
    public void editFromViewScreen() throws Exception {
        TestApp.startMain();
        Calendar start = at(2026, 11, 20, 10, 0);
        // This reminder belongs to event 99 and takes reminder id 1; the expected "5|1;45|1;" and
        // then "5;" show that saving the edit and deleteReminder(id) leave it alone.
        reminder(99, 5, CalendarContract.Reminders.METHOD_ALERT); // another event's, reminder id 1
        long id = event(null, start);
        ViewGCalendarEventActivity v = view(id, start);
        shadowOf(v).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(v).getNextStartedActivity();
        AddGCalendarEventActivity add = Robolectric.buildActivity(AddGCalendarEventActivity.class, edit).setup().get();
        idle();
        assertEquals("Dentist", EventBasicFragment.titleEdit.getText().toString());
        assertEquals("Main St 5, 555-123-4567", EventBasicFragment.locationEdit.getText().toString());
        assertEquals("15", minutes(add, 0).getText().toString());
        EventBasicFragment.titleEdit.setText("Dentist moved");
        minutes(add, 0).setText("45");
        // With repeat turned on, the saved row holds FREQ=DAILY and duration P60M instead of an
        // end time.
        add.findViewById(R.id.cbRepeat).performClick(); // repeat turned on: stored with a duration
        add.btnSave.performClick();
        joinSync();
        assertEquals("Dentist moved|" + start.getTimeInMillis() + "|P60M|FREQ=DAILY;", rows(EVENTS, "title", "dtstart", "duration", "rrule"));
        assertEquals("5|1;45|1;", rows(REMINDERS, "minutes", "method"));
        // deleteReminder takes the event id and removes only that event's reminders.
        add.deleteReminder(id);
        assertEquals("5;", rows(REMINDERS, "minutes"));
        // A cancelled result from the edit screen finishes the view screen.
        shadowOf(v).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertTrue(v.isFinishing());
    }

    @Test
    public void viewEventFromYearView() {
        // Every second week from 20 December 2026; 3 January 2027 is 14 days later, the second
        // occurrence.
        long id = event("FREQ=WEEKLY;INTERVAL=2;COUNT=5", at(2026, 11, 20, 10, 0));
        ViewGCalendarEventActivity v = view(id, at(2027, 0, 3, 0, 0));
        assertEquals("Dentist", text(v, R.id.tvTitle));
        // The summary must show the 10:00 start and the 11:00 end of the one-hour event.
        assertTrue(text(v, R.id.tvSummary1), text(v, R.id.tvSummary1).matches(".*10:00.*11:00.*"));
        assertTrue(text(v, R.id.tvSummary2), text(v, R.id.tvSummary2).startsWith("Every 2 weeks; 5 times"));
        assertEquals("Personal", text(v, R.id.tvCalendar));
        assertEquals("15", minutes(v, 0).getText().toString());
        TextView address = (TextView) v.findViewById(R.id.tvAddress);
        assertEquals("Main St 5, 555-123-4567", address.getText().toString());
        // The underline marks the address as clickable; tapping it must start a geo VIEW intent.
        assertTrue((address.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        address.performClick();
        Intent map = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
    }

    @Test
    public void removeSingleAndRepeating() {
        Calendar start = at(2026, 11, 20, 10, 0);
        ViewGCalendarEventActivity v = view(event(null, start), start);
        shadowOf(v).clickMenuItem(R.id.action_remove);
        // For a single event, the positive answer deletes the event together with its reminders.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(v.isFinishing());
        assertEquals("", rows(EVENTS, "title"));
        assertEquals("", rows(REMINDERS, "minutes"));

        // a daily all-day event: first one day, then the days from the 24th on
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Midnight UTC, matching the UTC time zone set on the all-day event below; 86400000 ms is
        // one day.
        utc.clear();
        utc.set(2026, 11, 20);
        long id = TestApp.insertEvent(cal, "Gym", utc.getTimeInMillis(), utc.getTimeInMillis() + 86400000L, "FREQ=DAILY");
        ContentValues allDay = new ContentValues();
        allDay.put(CalendarContract.Events.ALL_DAY, 1);
        allDay.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        TestApp.app().getContentResolver().update(ContentUris.withAppendedId(EVENTS, id), allDay, null, null);
        // Choice 0 on the 22nd removes that day only, giving exdate 20261222; choice 1 on the 24th
        // removes it and every later day, ending the rule with UNTIL=20261223.
        for (int which = 0; which < 2; which++) {
            v = view(id, at(2026, 11, 22 + 2 * which, 0, 0));
            shadowOf(v).clickMenuItem(R.id.action_remove);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            assertTrue(v.isFinishing());
        }
        assertEquals("FREQ=DAILY;UNTIL=20261223|20261222;", rows(EVENTS, "rrule", "exdate"));
    }

    @Test
    public void changeColourWithPicker() {
        palette();
        Calendar start = at(2026, 11, 20, 10, 0);
        long id = event(null, start);
        ViewGCalendarEventActivity v = view(id, start);
        shadowOf(v).clickMenuItem(R.id.action_color);
        // Index 2 maps to key "3", so the event gets colour index 3 and colour 0xFF1E88E5, and the
        // reopened picker marks index 2.
        pickColour(v, 2);
        assertEquals("3|" + 0xFF1E88E5 + ";", rows(EVENTS, "eventColor_index", "eventColor"));
        shadowOf(v).clickMenuItem(R.id.action_color);
        assertEquals(2, marked(v));
    }

    @Test
    public void editedRemindersSavedOnLeaving() {
        Calendar start = at(2026, 11, 20, 10, 0);
        long id = event(null, start);
        // Added after the 15-minute alert, yet the view lists rows by minutes, so row 0 is 5, row
        // 1 is 15 and row 2 is 60 (e-mail).
        reminder(id, 60, CalendarContract.Reminders.METHOD_EMAIL);
        reminder(id, 5, CalendarContract.Reminders.METHOD_ALERT);
        ViewGCalendarEventActivity v = view(id, start);
        // rows by minutes: 5, 15, 60 (e-mail); the 5 min one is removed
        minutes(v, 1).setText("30");
        ((ViewGroup) v.findViewById(R.id.llReminders)).getChildAt(0).findViewById(R.id.btnRemove).performClick();
        // Leaving with the home button saves the edits: 15 becomes 30, the 5-minute reminder is
        // gone, and 60 by e-mail stays.
        shadowOf(v).clickMenuItem(android.R.id.home);
        assertTrue(v.isFinishing());
        assertEquals("30|1;60|2;", rows(REMINDERS, "minutes", "method"));
    }

    @Test
    public void recurrenceText() {
        Calendar start = at(2026, 11, 20, 10, 0);
        // Each rule is paired with the prefix its summary must start with; the until date and the
        // rest of the text are not checked.
        String[][] cases = {{"FREQ=DAILY", "Daily"}, {"FREQ=WEEKLY;WKST=SU;BYDAY=SU", "Weekly"},
                {"FREQ=MONTHLY;UNTIL=20270131", "Monthly; until "}, {"FREQ=YEARLY;INTERVAL=3;COUNT=2", "Every 3 years; 2 times"}};
        for (String[] c : cases) {
            // Each case inserts a new event and opens its own view screen.
            String shown = text(view(event(c[0], start), start), R.id.tvSummary2);
            assertTrue(c[0] + " -> " + shown, shown.startsWith(c[1]));
        }
    }

    @Test
    public void durationParsing() throws DurationException {
        // One parser is reused, so each parse must replace the previous result.
        DurationParser p = new DurationParser();
        String[] texts = {"P3600S", "PT1H30M", "P90M", "P1W2D", "-P1D"};
        // P90M equals PT1H30M, so minutes are accepted without a T; P1W2D is 7 + 2 = 9 days; a
        // leading minus gives a negative duration.
        long[] millis = {3600000L, 5400000L, 5400000L, 9 * 86400000L, -86400000L};
        for (int i = 0; i < texts.length; i++) {
            p.parse(texts[i]);
            assertEquals(texts[i], millis[i], p.getMillis());
        }
        // An empty text, a text without the leading P and a year unit must each throw
        // DurationException.
        for (String bad : new String[]{"", "1D", "P1Y"}) {
            try {
                p.parse(bad);
                fail(bad);
            } catch (DurationException expected) {
            }
        }
    }
}
