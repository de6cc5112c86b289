package info.selmevia.calendar;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rili.kankan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private long cal;

    @Before
    public void setUp() {
        cal = TestApp.installCalendar();
        TestApp.startService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dump(Uri uri) {
        Cursor c = TestApp.app().getContentResolver().query(uri, null, null, null, null);
        String s = DatabaseUtils.dumpCursorToString(c);
        c.close();
        return s;
    }

    private long event(String rrule, Calendar start) {
        long id = TestApp.insertEvent(cal, "Dentist", start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, rrule);
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.EVENT_LOCATION, "Main St 5, 555-123-4567");
        v.put(CalendarContract.Events.DESCRIPTION, "bring card");
        TestApp.app().getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), v, null, null);
        v.clear();
        v.put(CalendarContract.Reminders.EVENT_ID, id);
        v.put(CalendarContract.Reminders.MINUTES, 15);
        v.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        TestApp.app().getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, v);
        return id;
    }

    private ViewGCalendarEventActivity view(long id, Calendar day) {
        MainActivity.pendingDialog = null;
        Intent i = new Intent(TestApp.app(), ViewGCalendarEventActivity.class);
        i.putExtra("mode", "edit");
        i.putExtra("eventID", id);
        i.putExtra("day", day.get(Calendar.DAY_OF_MONTH));
        i.putExtra("month", day.get(Calendar.MONTH));
        i.putExtra("year", day.get(Calendar.YEAR));
        ViewGCalendarEventActivity a = Robolectric.buildActivity(ViewGCalendarEventActivity.class, i).setup().get();
        idle();
        return a;
    }

    private static String text(android.app.Activity a, int id) {
        TextView t = (TextView) a.findViewById(id);
        return t.getVisibility() + ":" + t.getText();
    }

    private static Calendar day(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d, h, 0);
        return c;
    }

    @Test
    public void viewEvent() {
        Calendar start = day(2026, 11, 20, 10);
        long id = event("FREQ=WEEKLY;INTERVAL=2;COUNT=5", start);
        ViewGCalendarEventActivity v = view(id, day(2027, 0, 3, 0));
        System.out.println("FIN " + v.isFinishing());
        for (int r : new int[]{R.id.tvTitle, R.id.tvSummary1, R.id.tvSummary2, R.id.tvAddress, R.id.tvCalendar, R.id.tvDescription, R.id.tvLunarSummary})
            System.out.println("TV " + text(v, r));
        LinearLayout rem = (LinearLayout) v.findViewById(R.id.llReminders);
        System.out.println("REM " + (rem == null ? null : rem.getChildCount()));
        v.findViewById(R.id.tvAddress).performClick();
        System.out.println("STARTED " + shadowOf(v).getNextStartedActivity());
        // job 6: edit reminder, leave
        ((EditText) rem.getChildAt(0).findViewById(R.id.etMinutes)).setText("30");
        shadowOf(v).clickMenuItem(android.R.id.home);
        System.out.println("FIN " + v.isFinishing());
        System.out.println(dump(CalendarContract.Reminders.CONTENT_URI));
    }

    @Test
    public void removeAndColour() {
        ContentValues c = new ContentValues();
        int[] colors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
        for (int k = 0; k < 3; k++) {
            c.put(CalendarContract.Colors.ACCOUNT_NAME, "me@example.com");
            c.put(CalendarContract.Colors.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            c.put(CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.TYPE_EVENT);
            c.put(CalendarContract.Colors.COLOR_KEY, String.valueOf(k + 1));
            c.put(CalendarContract.Colors.COLOR, colors[k]);
            TestApp.app().getContentResolver().insert(CalendarContract.Colors.CONTENT_URI, c);
        }
        Calendar start = day(2026, 11, 20, 10);
        long id = event(null, start);
        ViewGCalendarEventActivity v = view(id, start);
        System.out.println("MENU " + shadowOf(v).getOptionsMenu());
        shadowOf(v).clickMenuItem(R.id.action_color);
        idle();
        DialogFragment f = (DialogFragment) v.getFragmentManager().findFragmentByTag("cal");
        System.out.println("PICKER " + f + " " + (f == null ? null : f.getDialog()));
        AlertDialog d = (AlertDialog) f.getDialog();
        ViewGroup grid = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        System.out.println("GRID " + grid);
        shadowOf(v).clickMenuItem(R.id.action_remove);
        AlertDialog del = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DEL " + shadowOf(del).getMessage());
        del.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("FIN " + v.isFinishing());
        System.out.println(dump(CalendarContract.Events.CONTENT_URI));
        long rid = event("FREQ=DAILY", start);
        v = view(rid, day(2026, 11, 22, 0));
        shadowOf(v).clickMenuItem(R.id.action_remove);
        del = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(del).clickOnItem(0);
        idle();
        System.out.println("FIN " + v.isFinishing());
        System.out.println(dump(CalendarContract.Events.CONTENT_URI));
    }

    @Test
    public void editEvent() {
        MainActivity main = TestApp.startMain();
        Calendar start = day(2026, 11, 20, 10);
        long id = event(null, start);
        ViewGCalendarEventActivity v = view(id, start);
        shadowOf(v).clickMenuItem(R.id.action_edit);
        Intent i = shadowOf(v).getNextStartedActivity();
        System.out.println("INTENT " + i + " " + (i == null ? null : i.getExtras()));
        AddGCalendarEventActivity add = Robolectric.buildActivity(AddGCalendarEventActivity.class, i).setup().get();
        idle();
        System.out.println("FIELDS " + EventBasicFragment.titleEdit.getText() + "|" + EventBasicFragment.locationEdit.getText() + "|" + add.addEventFragmentBasic.descriptionEdit.getText()
            + "|" + EventBasicFragment.startCalendar.getTime() + "|" + EventBasicFragment.endCalendar.getTime() + "|" + add.addEventFragmentReminder.reminders.size());
        EventBasicFragment.titleEdit.setText("Dentist 2");
        LinearLayout rem = (LinearLayout) add.findViewById(R.id.llReminders);
        ((EditText) rem.getChildAt(0).findViewById(R.id.etMinutes)).setText("45");
        add.btnSave.performClick();
        idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof CalendarService.EventSyncThread) try { t.join(); } catch (InterruptedException e) {}
        System.out.println("FIN " + add.isFinishing());
        shadowOf(v).receiveResult(i, android.app.Activity.RESULT_CANCELED, null);
        System.out.println("VFIN " + v.isFinishing());
        System.out.println(dump(CalendarContract.Events.CONTENT_URI));
        System.out.println(dump(CalendarContract.Reminders.CONTENT_URI));
    }
}
