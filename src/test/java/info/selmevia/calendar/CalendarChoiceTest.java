package info.selmevia.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.rili.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarChoiceTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void probe() throws Exception {
        long cal = TestApp.installCalendar();
        long now = System.currentTimeMillis();
        TestApp.insertEvent(cal, "Dentist", now, now + 3600000L, null);
        AppSettings.getInstance(TestApp.app());
        AppSettings.setSelectedCalendarIds(String.valueOf(cal));
        try {
        MonthlyAgendaListActivity ag = Robolectric.buildActivity(MonthlyAgendaListActivity.class).setup().get();
        ListView lv = (ListView) ag.findViewById(R.id.lvMonthagenda);
        System.out.println("PROBE A count=" + lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(6, null, lv);
        System.out.println("PROBE A row6=" + ((TextView) row.findViewById(R.id.tvMonth)).getText() + " / " + ((TextView) row.findViewById(R.id.tvEvents)).getText());
        } catch (Throwable t) { t.printStackTrace(); }
        try {
        Intent si = new Intent(TestApp.app(), SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dent");
        SearchActivity sa = Robolectric.buildActivity(SearchActivity.class, si).setup().get();
        ListView lv = (ListView) sa.findViewById(R.id.lvEvents);
        System.out.println("PROBE B count=" + lv.getAdapter().getCount() + " " + lv.getAdapter().getItem(0));
        Thread.sleep(500);
        android.database.Cursor c = TestApp.app().getContentResolver().query(android.net.Uri.parse("content://" + GCalendarSearchRecentSuggestionsProvider.authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{"de"}, null);
        System.out.println("PROBE B sugg=" + (c == null ? null : c.getCount()));
        } catch (Throwable t) { t.printStackTrace(); }
        try {
        ShortcutAddEventActivity q = Robolectric.buildActivity(ShortcutAddEventActivity.class, ShortcutAddEventActivity.createIntent(TestApp.app())).setup().get();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("PROBE C dialog=" + d + " " + (d == null ? null : d.isShowing()));
        } catch (Throwable t) { t.printStackTrace(); }
        try {
        Activity m = Robolectric.buildActivity(MapActivity.class).setup().get();
        System.out.println("PROBE E perm=" + shadowOf(m).getLastRequestedPermission());
        TestApp.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity m2 = Robolectric.buildActivity(MapActivity.class).setup().get();
        System.out.println("PROBE E2 ok " + ShadowDialog.getLatestDialog());
        } catch (Throwable t) { t.printStackTrace(); }
        try {
        int id = shadowOf(AppWidgetManager.getInstance(TestApp.app())).createWidget(MonthWidget.class, R.layout.widget_month);
        View v = shadowOf(AppWidgetManager.getInstance(TestApp.app())).getViewFor(id);
        System.out.println("PROBE F view=" + v + " " + ((TextView) v.findViewById(R.id.tvTitle)).getText());
        v.findViewById(R.id.tvTitle).performClick();
        idle();
        System.out.println("PROBE F started=" + shadowOf(TestApp.app()).getNextStartedActivity());
        } catch (Throwable t) { t.printStackTrace(); }
    }

    @Test
    public void probeNoCal() throws Exception {
        CalendarHelper.clearCache();
        CalendarProviderStub.install();
        TestApp.grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ShortcutAddEventActivity q = Robolectric.buildActivity(ShortcutAddEventActivity.class, ShortcutAddEventActivity.createIntent(TestApp.app())).setup().get();
        idle();
        System.out.println("PROBE D dialog=" + ShadowAlertDialog.getLatestAlertDialog() + " " + ShadowDialog.getLatestDialog());
    }
}
