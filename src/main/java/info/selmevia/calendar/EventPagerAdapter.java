/*
 * Supplies the fragments and titles of the event editor's pages to a ViewPager. getItem hands back
 * fragment objects the activity already holds instead of creating new ones. TITLES sets both the
 * page count and the page names.
 */
package info.selmevia.calendar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.rili.kankan.R;

/** The four tabs of the add/edit screen: basic, reminder, repeat, other. */
public class EventPagerAdapter extends FragmentPagerAdapter {
    private static final int[] TITLES = {R.string.tab_basic, R.string.tab_reminder, R.string.tab_repeat,
            R.string.tab_other};
    private final AddGCalendarEventActivity activity;

    public EventPagerAdapter(AddGCalendarEventActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return activity.addEventFragmentBasic;
            case 1:
                return activity.addEventFragmentReminder;
            case 2:
                return activity.addEventFragmentRepeat;
            // Position 3 and any higher position return the other tab.
            default:
                return activity.addEventFragmentOther;
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(TITLES[position]);
    }
}
