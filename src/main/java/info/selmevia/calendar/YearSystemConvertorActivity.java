package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.rili.kankan.R;

import java.util.Calendar;
import java.util.List;

/**
 * Year system check screen. The check runs on SystemCheckThread, started in onCreate and
 * interrupted in onDestroy.
 */
public class YearSystemConvertorActivity extends BaseActivity2 {
    /**
     * Static, so it points at the most recently created instance.
     */
    static Context appContext;
    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    Thread checkThread;

    private TextView yearSystemDescView;

    private TextView westernView;
    private TextView ganZhiView;
    private TextView chingView;
    private TextView japanView;

    ListView listView;
    ConvertorAdapter convertorAdapter;
    static List<ConvertorItem> convertorItems = null;

    int themeColor = Color.BLACK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;
        AppUtils.prepareActivity(this, this);

        setProgressBarIndeterminateVisibility(true);

        setContentView(R.layout.activity_year_system_convertor);

        yearSystemDescView = (TextView) findViewById(R.id.tvYearSystemDesc);

        westernView = (TextView) findViewById(R.id.tvWestern);
        ganZhiView = (TextView) findViewById(R.id.tvGanZhi);
        chingView = (TextView) findViewById(R.id.tvChing);
        japanView = (TextView) findViewById(R.id.tvJapan1);

        // Fonts are applied before the check thread starts, so the views are styled before any
        // result is shown.
        AppUtils.applyFontSetting(appContext, yearSystemDescView, AppSettings.fontSetting, false);
        AppUtils.applyFontSetting(appContext, westernView, AppSettings.fontSetting, false);
        AppUtils.applyFontSetting(appContext, ganZhiView, AppSettings.fontSetting, false);
        AppUtils.applyFontSetting(appContext, chingView, AppSettings.fontSetting, false);
        AppUtils.applyFontSetting(appContext, japanView, AppSettings.fontSetting, false);

        startCheckThread();

        // Assigned after the thread has started, so the thread may see BLACK if it reads
        // themeColor early.
        themeColor = Color.parseColor("#3f51b5");

        ActionBar ab2 = getSupportActionBar();
        ab2.setDisplayShowHomeEnabled(true);

        ab2.setDisplayHomeAsUpEnabled(true);
        AppUtils.prepareWindow();

        setTitle(R.string.year_system_check);

        initActivity(this);
    }

    private void startCheckThread() {
        try {
            checkThread = new SystemCheckThread(this);
            checkThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (checkThread != null) {
            // interrupt only signals the thread; it stops only if it checks the flag or is
            // blocked.
            checkThread.interrupt();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();

                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
