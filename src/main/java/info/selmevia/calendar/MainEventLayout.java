/*
 * A LinearLayout that shows tabbed event lists for the range around one date. The constructors
 * only pass through, so nothing is shown until init runs. init stores the date and tab index,
 * derives displayMode from the shared CalendarState.viewMode, and inflates main_event_layout. It
 * then gives the ViewPager an EventPagerAdapter2 and links it to the tab strip. The adapter reads
 * this layout's day, month, year and displayMode each time it builds a page, so those fields must
 * be set before the pager asks for its first fragment.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.rili.kankan.R;

import java.util.Calendar;
import java.util.Random;

public class MainEventLayout extends LinearLayout {

    Context context;
    private LayoutInflater inflater;
    private View view;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    private FragmentManager fragmentManager;

    int day;
    int month;
    int year;

    /**
     * Derived in init from CalendarState.viewMode: viewMode 2 gives 0, viewMode 1 gives 1, and any
     * other value gives 2.
     */
    int displayMode = 0;
    int tabIndex = 0;

    /**
     * A random id from 0 to 999998, given to the pager in place of its inflated id.
     * FragmentStatePagerAdapter adds its fragments to the container with this id, so each
     * instance's pages go into its own pager.
     */
    private int viewPagerId = new Random().nextInt(999999);

    public MainEventLayout(Context context) {
        super(context);
    }

    public MainEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * pMonth is 1-based (getItem subtracts 1), and pTabIndex picks the first tab shown, from 0 to
     * 2. The fragmentManager given here is the one that hosts the pages.
     */
    public final void init(Context c, int pTabIndex, final int pDay, final int pMonth, final int pYear, FragmentManager fragmentManager){

        context = c;
        day = pDay;
        month = pMonth;
        year = pYear;
        tabIndex = pTabIndex;

        if (CalendarState.viewMode == 2) {
            displayMode = 0;
        }else if(CalendarState.viewMode == 1){
            displayMode = 1;
        }else{
            displayMode = 2;
        }
        this.fragmentManager = fragmentManager;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root and then added as this layout's only child, so the layout params
        // come from addView.
        view = inflater.inflate(R.layout.main_event_layout, null);
        addView(view);

        viewPager = (ViewPager)view.findViewById(R.id.viewpager);
        // The new id must be set before setAdapter, because the adapter places its fragments by
        // the pager's id.
        viewPager.setId(viewPagerId);

        viewPager.setAdapter(new EventPagerAdapter2(this, this.fragmentManager));
        // Selects the starting tab before the strip is linked, so the strip opens on that tab.
        viewPager.setCurrentItem(tabIndex);

        // This lookup works only after addView, because the strip sits inside the inflated child.
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab);
        tabStrip.setViewPager(viewPager);


        // Right-aligns the tabs by setting the gravity of the strip's parent, which must be a
        // LinearLayout.
        LinearLayout layout = (LinearLayout) tabStrip.getParent();
        layout.setGravity(Gravity.RIGHT);

    }

    /** Tabs of event lists for the layout's day range: all, important, upcoming (EventDeleter viewType 0-2). */
    static class EventPagerAdapter2 extends FragmentStatePagerAdapter {
        private final MainEventLayout layout;
        private final String[] titles;

        EventPagerAdapter2(MainEventLayout layout, FragmentManager fm) {
            super(fm);
            this.layout = layout;
            // Three titles, so getCount is 3, and the page positions 0, 1 and 2 line up with these
            // titles.
            titles = new String[]{layout.context.getString(R.string.list_event),
                    layout.context.getString(R.string.list_important_event), layout.context.getString(R.string.list_upcoming_event)};
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The layout's month is 1-based, so 1 is taken off. For example, day 15, month 3, year
            // 2024 gives 15 March 2024. The time of day is left at the current time.
            Calendar c = Calendar.getInstance();
            c.set(layout.year, layout.month - 1, layout.day);
            // rangeOf returns the start and end calendars of the range for the current view mode.
            // Element 0 is the start and element 1 is the end.
            Calendar[] range = CalendarState.rangeOf(c, CalendarState.viewMode);
            // position becomes the list type, so each tab asks for a different list. The range
            // months are turned back to 1-based. The three -1 values mean no override date, and
            // true asks for range mode.
            return EventDeleter.newInstance(layout.displayMode, position, layout.day, layout.month, layout.year,
                    range[0].get(Calendar.DAY_OF_MONTH), range[0].get(Calendar.MONTH) + 1, range[0].get(Calendar.YEAR),
                    range[1].get(Calendar.DAY_OF_MONTH), range[1].get(Calendar.MONTH) + 1, range[1].get(Calendar.YEAR),
                    -1, -1, -1, true);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
