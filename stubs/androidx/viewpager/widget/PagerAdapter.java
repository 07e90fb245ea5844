// Stand-in for androidx.viewpager's PagerAdapter (not served by any registry here): the members this app calls.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public ViewPager pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    // The pager drops all its pages and builds them again from the adapter.
    public void notifyDataSetChanged() {
        // Only the attached pager is told; the library also notifies registered DataSetObservers.
        if (pager != null) {
            pager.dataSetChanged();
        }
    }
}
