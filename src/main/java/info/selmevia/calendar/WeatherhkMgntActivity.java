/*
 * Lists the rows stored in the weatherhk table. onCreate reads every row into a WeatherHkRecord,
 * then sets records and attaches WeatherHkAdapter, which draws each record through
 * WeatherFeed.bindCacheRow. The list shows emptyView when there are no rows.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class WeatherhkMgntActivity extends AppCompatActivity {

    private Context context = this;

    // memory variables
    private WeatherHkAdapter adapter;

    private ListView weatherList;

    /**
     * Package-private so WeatherHkAdapter can read it. It is filled once in onCreate.
     */
    List<WeatherHkRecord> records = new ArrayList<WeatherHkRecord>();

    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mgnt_weather_general);

        WeatherHkDbHelper dbHelper = new WeatherHkDbHelper(context);
        List<WeatherHkRecord> weathers = new ArrayList<WeatherHkRecord>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "SELECT * FROM weatherhk";
        // Reads every row with no filter. An empty table skips the loop, and records ends up
        // empty.
        Cursor rs = db.rawQuery(sql, null);
        if (rs.moveToFirst()) {
            do {
                // getColumnIndex returns -1 for a missing column, and the getString calls below
                // would then throw.
                int idIndex = rs.getColumnIndex("idpk");
                int jsonIndex = rs.getColumnIndex("json");
                int langIndex = rs.getColumnIndex("lang");
                int typeNumIndex = rs.getColumnIndex("typeNum");
                int queryDateIndex = rs.getColumnIndex("queryDate");
                int expiredNumIndex = rs.getColumnIndex("expiredNum");
                int xmlIndex = rs.getColumnIndex("xml");
                int createDateIndex = rs.getColumnIndex("createDate");
                int modifyDateIndex = rs.getColumnIndex("modifyDate");

                // get data
                int idpk = Integer.parseInt(rs.getString(idIndex));
                String json = rs.getString(jsonIndex);
                String lang = rs.getString(langIndex);
                long typeNum = Long.parseLong(rs.getString(typeNumIndex));
                String queryDate = rs.getString(queryDateIndex);
                long expireNum = Long.parseLong(rs.getString(expiredNumIndex));
                String xml = rs.getString(xmlIndex);
                String createDate = rs.getString(createDateIndex);
                String modifyDate = rs.getString(modifyDateIndex);

                // make an record instance
                WeatherHkRecord record = new WeatherHkRecord();
                record.json = json;
                record.lang = lang;
                record.typeNum = typeNum;
                record.queryDate = queryDate;
                record.expiredNum = expireNum;
                record.xml = xml;
                record.createDate = createDate;

                // add to array
                weathers.add(record);
            } while (rs.moveToNext());

        } // end if moveToFirst

        // close cursor
        rs.close();
        db.close();

        // update instance variable
        this.records = weathers;

        dbHelper.close();

        // On first creation adapter is still null, so this does nothing here.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        emptyView = (TextView) findViewById(R.id.emptyView);
        weatherList = (ListView) findViewById(R.id.lvWeatherhk);
        // The ListView shows emptyView on its own whenever the adapter reports zero rows.
        weatherList.setEmptyView(emptyView);

        // Created only after records is filled, so the first layout pass already sees every row.
        adapter = new WeatherHkAdapter(this, context,
                R.layout.weather_general_mgnt_list_row);
        weatherList.setAdapter(adapter);

    }

    static class WeatherHkAdapter extends BaseAdapter {
        private final WeatherhkMgntActivity activity;
        private final Context context;
        private final int layout;

        WeatherHkAdapter(WeatherhkMgntActivity activity, Context context, int layout) {
            this.activity = activity;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            return activity.records.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layout, parent, false);
            }
            WeatherHkRecord row = activity.records.get(position);
            // The title joins language and type, for example lang "en" and typeNum 3 give "en #3".
            // The JSON text is passed when present; otherwise the XML text is passed.
            WeatherFeed.bindCacheRow(view, row.lang + " #" + row.typeNum, row.queryDate, row.expiredNum,
                    row.json != null ? row.json : row.xml);
            return view;
        }
    }
}
