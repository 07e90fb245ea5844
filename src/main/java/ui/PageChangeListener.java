/*
 * Listens to the main pager and reacts only when a page becomes selected. Scroll progress and
 * scroll state callbacks are ignored.
 */
package ui;

import androidx.viewpager.widget.ViewPager;

import com.cyratia.stracks.sTracksLayout;

/**
 * A new page of the main pager becomes the current layout; the buttons, status and fields follow it.
 */
public final class PageChangeListener implements ViewPager.OnPageChangeListener {

    public final sTracksLayout activity;

    public PageChangeListener(sTracksLayout activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The raw position can be one of many wrapped copies, so it is converted with areaAt
        // before it is stored.
        activity.currentLayout = activity.areaAt(position);
        activity.updateCurrentLayout();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
