/*
 * Shows one text tab for each page of a ViewPager's adapter, inside a horizontally scrolling
 * strip. setViewPager builds the tabs and registers a page-change listener. Tapping a tab sets the
 * pager's page; each selected page bolds its tab and scrolls it toward the middle. The optional
 * pageListener hears about tab taps, page selections and scrolls. The pager needs its adapter
 * before setViewPager is called, or no tabs are created.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A scrollable row of tabs, one per ViewPager page, that follows and drives the pager. */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface PageListener {
        void onPageSelected(int position);

        void onPageScrolled(int position);

        void onTabClick(int position);
    }

    public PageListener pageListener;

    private final LinearLayout tabs;
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        // A single LinearLayout child holds all the tabs, because a HorizontalScrollView takes one
        // direct child; its width wraps the tabs, so the strip can scroll past the screen edge.
        addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Clearing first drops any tabs built by an earlier setViewPager call.
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp converted to pixels, e.g. 24 px at density 2.0.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the page changes, the pager's onPageSelected below marks the tab; this
                    // listener only reports the tap.
                    pager.setCurrentItem(position);
                    if (pageListener != null) {
                        pageListener.onTabClick(position);
                    }
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Only the page index is passed on; the scroll fraction and pixels are dropped.
                if (pageListener != null) {
                    pageListener.onPageScrolled(position);
                }
            }
        });
        // Marks the page already shown, because no selection event fires for it.
        markSelected(pager.getCurrentItem());
    }

    private void markSelected(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(i == position ? Color.BLACK : Color.GRAY);
        }
        // getChildAt returns null for a position outside the tabs, and the scroll is then skipped.
        View selected = tabs.getChildAt(position);
        if (selected != null) {
            // Lines up the tab's centre with the strip's centre: in a 1080 px strip, a tab at left
            // 900 and 200 wide gives 900 - 440 = 460. HorizontalScrollView clamps this to its
            // scroll range.
            smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
        }
    }
}
