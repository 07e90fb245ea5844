/*
 * Feeds the main ViewPager from a fixed array of area views, mapping each pager position to an
 * area index through sTracksLayout.areaAt. Because positions repeat, one view is moved between
 * positions rather than a new view being built for each page.
 */
package ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.cyratia.stracks.sTracksLayout;

/**
 * The pages of the main pager: the visible areas, in order. With more than two areas the pager
 * wraps: there are 100 rounds of them and showPager starts in the middle, so the same area view
 * serves several positions (areaAt maps a position to its area).
 */
public final class AreaPagerAdapter extends PagerAdapter {

    public final sTracksLayout activity;
    public final View[] areaViews;

    public AreaPagerAdapter(sTracksLayout activity, View[] areaViews) {
        this.activity = activity;
        this.areaViews = areaViews;
    }

    @Override
    public int getCount() {
        int count = activity.visibleAreaCount();
        // Example: 3 visible areas give 300 positions. With 2 or fewer areas the count is returned
        // as is, so the pager does not wrap.
        return count > 2 ? count * 100 : count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = areaViews[activity.areaAt(position)];
        // a view can have only one parent
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view itself is the page key that instantiateItem returns.
        return view == object;
    }
}
