package info.selmevia.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Lets the user pick which calendars to use. The choice is stored as ids joined by ";".
 */
public class GCalendarSelectActivity extends AppCompatActivity {

    static Context context;
    private static CalendarHelper calendarSync;

    private List<CalendarInfo> calendars=new ArrayList<CalendarInfo>();

    Hashtable<String, Boolean> selection=new Hashtable<String, Boolean>();

    private CalendarListAdapter adapter;

    private TextView emptyView;
    private ListView listView;
    private Button syncButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=this;
        AppUtils.initActivity(this, this);

        if (selection!=null) {
            String ids=AppSettings.getInstance(context).getSelectedCalendarIds();
            if (ids!=null) {
                // Stored ids such as "3; 7;" give the keys "3" and "7"; blank entries are skipped.
                String[] arr = ids.trim().split(";");
                for (int i = 0; i != arr.length; i++) {
                    String id = arr[i].trim();
                    if (!id.equals("")) {
                        selection.put(id, true);
                    }
                }
            }
        }

        // Kept static so one helper is reused across instances. accountName is cleared before each
        // load.
        if (calendarSync == null) {
            calendarSync = new CalendarHelper();
        }

        calendarSync.accountName=null;
        calendarSync.titleResId=R.string.app_name;
        calendarSync.load(context);
        CalendarHelper.setCalendarSync(context, true);

        setContentView(R.layout.activity_select_gcalendar);

        loadCalendars();

        emptyView = (TextView) findViewById(R.id.emptyView);
        listView = (ListView) findViewById(R.id.lvGCal);

        listView.setEmptyView(emptyView);

        adapter = new CalendarListAdapter(this, context, 0, calendars);

        listView.setAdapter(adapter);

        syncButton=(Button) findViewById(R.id.btnSync);
        syncButton.setOnClickListener(new SyncClickListener(this));
    }

    /**
     * Copies the values of calendarMap. If sorting fails, the list keeps the map's enumeration
     * order.
     */
    private void loadCalendars(){
        List<CalendarInfo> list=new ArrayList<CalendarInfo>();
        if (CalendarHelper.calendarMap!=null) {
            Enumeration<String> en = CalendarHelper.calendarMap.keys();
            while (en.hasMoreElements()) {
                String calId = en.nextElement();
                CalendarInfo info = CalendarHelper.calendarMap.get(calId);
                list.add(info);
            }
        }

        try {
            Collections.sort(list, new CalendarNameComparator(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        calendars=list;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_gcal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_save:
                if (selection!=null){
                    // Hashtable order is unspecified, so the saved id order can vary between
                    // saves. Only entries marked true are written, each is registered through
                    // addCalendar, and every key must parse as a long.
                    Enumeration<String> en=selection.keys();

                    StringBuffer buf=new StringBuffer();

                    while (en.hasMoreElements()) {
                        String key = en.nextElement();
                        boolean b=selection.get(key);
                        if (b){
                            key=key.trim();
                            buf.append(key).append(";");

                            CalendarHelper.addCalendar(context, Long.parseLong(key));
                        }
                    }

                    String result=buf.toString();

                    // Drops the trailing separator, so "3;7;" becomes "3;7".
                    if (result.endsWith(";")){
                        result=result.substring(0, result.length()-1);
                    }

                    AppSettings.getInstance(context);
                    AppSettings.setSelectedCalendarIds(result);
                }
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /** One row a calendar: its colour, its name and a box that marks it in selection. */
    static class CalendarListAdapter extends ArrayAdapter<CalendarInfo> {
        private final GCalendarSelectActivity activity;

        CalendarListAdapter(GCalendarSelectActivity activity, Context context, int resource, List<CalendarInfo> list) {
            super(context, resource, list);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.select_gcal_list_row, parent, false);
            CalendarInfo info = getItem(position);
            final String id = String.valueOf(info.calendarId);
            row.findViewById(R.id.calendarColor).setBackgroundColor(AppUtils.toDisplayColor(info.color));
            CheckBox box = (CheckBox) row.findViewById(R.id.cbCalendar);
            box.setOnCheckedChangeListener(null);
            box.setText(info.displayName);
            box.setChecked(Boolean.TRUE.equals(activity.selection.get(id)));
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    activity.selection.put(id, checked);
                }
            });
            return row;
        }
    }

    /** Asks the calendar accounts to sync and lists the calendars again. */
    static class SyncClickListener implements View.OnClickListener {
        private final GCalendarSelectActivity activity;

        SyncClickListener(GCalendarSelectActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            calendarSync.load(activity);
            activity.loadCalendars();
            activity.adapter.clear();
            activity.adapter.addAll(activity.calendars);
        }
    }

    /** By name, in the order of the screen's language. */
    static class CalendarNameComparator implements Comparator<CalendarInfo> {
        private final Collator collator;

        CalendarNameComparator(GCalendarSelectActivity activity) {
            collator = Collator.getInstance(activity.getResources().getConfiguration().locale);
        }

        @Override
        public int compare(CalendarInfo a, CalendarInfo b) {
            return collator.compare(a.displayName, b.displayName);
        }
    }
}
