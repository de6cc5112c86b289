/*
 * Reads every row of the weathermo table once in onCreate, copies each into a WeathermoEntry and
 * shows them in a ListView through a nested BaseAdapter. The adapter keeps no list of its own. It
 * reads the activity's entries field on every call, so it shows whatever list that field holds.
 * The cursor, database and helper are closed before the list is wired up, so the screen shows a
 * snapshot taken at creation time.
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

public class WeathermoMgntActivity extends AppCompatActivity {
	private Context context = this;
	/**
	 * Package-private so the nested adapter can read it; onCreate replaces it with a newly filled
	 * list, and getCount, getItem and getView all index into whatever list is here at call time.
	 */
	List<WeathermoEntry> entries = new ArrayList<WeathermoEntry>();
	private WeathermoListAdapter adapter; 
    private ListView listView;
    private TextView emptyView;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_mgnt_weather_general);
        
    	WeathermoDbHelper dbHelper = new WeathermoDbHelper(context);
        
        // Rows are collected in this local list, which is assigned to the field only once the
        // cursor loop has finished.
        List<WeathermoEntry> entries = new ArrayList<WeathermoEntry>();
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor c = db.rawQuery("SELECT * FROM weathermo", null);
        
        int idpk;
        String json;
        String lang;
        long typeNum;
        String queryDate;
        long expiredNum;
        String xml;
        String createDate;
        String modifyDate;
                
        // moveToFirst returns false on an empty table, which skips the loop and leaves the list
        // empty, so the ListView shows emptyView instead.
        if (c.moveToFirst()) {
	        do {
	        	int idIndex = c.getColumnIndex("idpk");
	        	int jsonIndex = c.getColumnIndex("json");
	        	int langIndex = c.getColumnIndex("lang");
	        	int typeNumIndex = c.getColumnIndex("typeNum");
	        	int queryDateIndex = c.getColumnIndex("queryDate");
	        	int expiredNumIndex = c.getColumnIndex("expiredNum");
	        	int xmlIndex = c.getColumnIndex("xml");
	        	int createDateIndex = c.getColumnIndex("createDate");
	        	int modifyDateIndex = c.getColumnIndex("modifyDate");
	        	
	        	// Numeric columns are read as strings and parsed, so "42" becomes 42; a null or
	        	// non-numeric value in idpk, typeNum or expiredNum throws NumberFormatException
	        	// and ends onCreate there.
	        	idpk = Integer.parseInt( c.getString(idIndex) );
	        	json = c.getString(jsonIndex);
	        	lang = c.getString(langIndex);
	        	typeNum = Long.parseLong( c.getString(typeNumIndex) );
	        	queryDate = c.getString(queryDateIndex);
	        	expiredNum = Long.parseLong( c.getString(expiredNumIndex) );
	        	xml = c.getString(xmlIndex);
	        	createDate = c.getString(createDateIndex);
	        	modifyDate = c.getString(modifyDateIndex);
	        	//idpk, json, lang, typeNum, queryDate, expiredNum, xml, createDate, modifyDate
	        	WeathermoEntry entry = new WeathermoEntry();
	        	
	        	entry.idpk = idpk;
	        	entry.json = json;
	        	entry.lang = lang;
	        	entry.typeNum = typeNum;
	        	entry.queryDate = queryDate;
	        	entry.expiredNum = expiredNum;
	        	entry.xml = xml;
	        	entry.createDate = createDate;
	        	
	        	entries.add(entry);
	        } while (c.moveToNext());
        }
        
        // After these closes the adapter works only from the in-memory list.
        c.close();
        db.close();

        this.entries = entries;
        dbHelper.close();

        if (adapter!=null) {
        	adapter.notifyDataSetChanged();
        }
		
		emptyView = (TextView) findViewById(R.id.emptyView);
				
		listView = (ListView) findViewById(R.id.lvWeatherhk);
		// With an empty view set, the ListView hides itself and shows emptyView whenever the
		// adapter's getCount returns 0.
		listView.setEmptyView(emptyView);
		
		adapter = new WeathermoListAdapter(WeathermoMgntActivity.this, context, R.layout.weather_general_mgnt_list_row);
		
		listView.setAdapter(adapter);
    }

    /**
     * Reaches the rows through the activity reference, so a new list assigned to entries is what
     * the next call sees; getItemId is the row's position, not its idpk.
     */
    static class WeathermoListAdapter extends BaseAdapter {
        private final WeathermoMgntActivity activity;
        private final Context context;
        private final int layout;

        WeathermoListAdapter(WeathermoMgntActivity activity, Context context, int layout) {
            this.activity = activity;
            this.context = context;
            this.layout = layout;
        }

        @Override
        public int getCount() {
            return activity.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflates a new row only when the ListView offers no recycled view; attachToRoot
                // is false because the ListView adds the row to parent itself.
                view = LayoutInflater.from(context).inflate(layout, parent, false);
            }
            WeathermoEntry row = activity.entries.get(position);
            // The first label joins lang and typeNum, e.g. lang "en" and typeNum 2 give "en #2";
            // the body is json when that column isn't null, otherwise xml.
            WeatherFeed.bindCacheRow(view, row.lang + " #" + row.typeNum, row.queryDate, row.expiredNum,
                    row.json != null ? row.json : row.xml);
            return view;
        }
    }
}
