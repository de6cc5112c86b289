/*
 * Diagnostic screen listing every calendar in CalendarHelper.calendars as HTML text. It shows an
 * empty message instead when the table is null or has no entries. Each entry shows its display
 * name in bold, then its name, owner account, an access marker and account name, followed by a
 * blank line.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.Enumeration;

public class DebugCalendarActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView emptyView;

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyActivityTheme(context, this);

        // Enables the up arrow; pressing it is handled in onOptionsItemSelected, which finishes
        // the screen.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // initCommon runs before any calendar data is read below.
        AppUtils.initCommon();

        setTitle(context.getString(R.string.debug_help));

        setContentView(R.layout.activity_debug_calendar);

        titleView = (TextView) findViewById(R.id.tvDiagramTitle);

        emptyView = (TextView) findViewById(R.id.emptyView);

        if (CalendarHelper.calendars != null) {

            StringBuffer sb = new StringBuffer();

            boolean hasCalendar = false;

            // Hashtable enumeration order is not defined, so the listing order can vary between
            // runs.
            for (Enumeration<String> e = CalendarHelper.calendars.keys(); e.hasMoreElements(); ) {

                String key = e.nextElement();

                CalendarInfo calendar = CalendarHelper.calendars.get(key);

                String writeFlag = "";

                // The marker reads R for every calendar and RW when isSyncedCalendar accepts the
                // calendar's id.
                if (CalendarHelper.isSyncedCalendar(calendar.id)) {
                    writeFlag = "W";
                }

                sb.append("<B>" + calendar.displayName + "</B> ").append(" ");
                sb.append(calendar.name + " - " + calendar.ownerAccount + " - R" + writeFlag).append(" - ").append(calendar.accountName).append(" <BR><BR>");

                hasCalendar = true;

            }

            if (hasCalendar) {

                // Html.fromHtml turns the B and BR tags into bold text and line breaks.
                titleView.setText(Html.fromHtml(sb.toString()));

                emptyView.setVisibility(View.GONE);

            } else {


                emptyView.setVisibility(View.VISIBLE);

            }

        } else {

            emptyView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home: {

                // Home, the up arrow, closes this screen instead of navigating to a parent.
                finish();
                handled = true;
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);

        }

        return handled;

    }
}
