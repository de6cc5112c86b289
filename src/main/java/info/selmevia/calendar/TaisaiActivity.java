/*
 * Builds a twelve-row list, one row per year starting with the current one. Each row holds the
 * year's stem-branch name, the animal of its branch with the first Tai Sui label, and, when
 * ClashTable has a pair for that branch, the clashing animal with the second label. Branch data
 * comes from YearBranchCalculator and GanzhiProvider, and every Chinese piece passes through
 * AppUtils.localize before display.
 */
package info.selmevia.calendar;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rili.kankan.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Tai Sui of this year and the next eleven (one round of the branches): the animal of the year,
 * whose people are in Tai Sui's year, and the opposite animal, whose people clash with it.
 */
public class TaisaiActivity extends BannerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.initActivity(this, this);
        setContentView(R.layout.activity_taisai);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppUtils.onActionBarReady();
        setTitle(getString(R.string.action_taisai));

        ArrayList<String> rows = new ArrayList<String>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Stops at thisYear + 12, so exactly twelve rows: year Y through Y + 11, one full round of
        // the branches.
        for (int year = thisYear; year != thisYear + 12; year++) {
            // 1 July lies after the lunar new year, so its branch is the year's
            Calendar date = Calendar.getInstance();
            // clear wipes the current time that getInstance filled in, so the calculator sees
            // exactly 1 July at midnight and no leftover fields.
            date.clear();
            date.set(year, Calendar.JULY, 1);
            YearBranchInfo branchInfo = YearBranchCalculator.calculate(date);
            TaisaiYear taisaiYear = new TaisaiYear();
            taisaiYear.year = year;
            taisaiYear.name = AppUtils.localize(this, branchInfo.name);
            GanzhiYear ganzhi = GanzhiProvider.getGanzhi(this, year);
            String row = taisaiYear.year + " " + AppUtils.localize(this, ganzhi.stem + ganzhi.branch + "年") + "\n"
                    + getString(R.string.belong_to_year) + taisaiYear.name + " " + getString(R.string.fan_taisai_name1);
            // clashPair[1] is shown as the opposing animal; a null lookup leaves the row at two
            // lines.
            String[] clashPair = ClashTable.lookup(branchInfo.branch);
            if (clashPair != null) {
                row += "\n" + getString(R.string.belong_to_year) + AppUtils.localize(this, clashPair[1]) + " "
                        + getString(R.string.fan_taisai_name2);
            }
            rows.add(row);
        }
        ((ListView) findViewById(R.id.lvTaisai)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));

        completeSetup(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
