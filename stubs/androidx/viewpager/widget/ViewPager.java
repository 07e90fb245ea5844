// Stand-in for androidx.viewpager's ViewPager (not served by any registry here): the members this app calls.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Pages side by side, page n at x = n * width; the pager scrolls to currentItem * width. Only the
 * pages within offscreenPageLimit of the current one are kept (itemPositions/itemObjects, same order).
 */
public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    public PagerAdapter adapter;
    public int currentItem = 0;
    public int offscreenPageLimit = 1;
    // 0 idle, 1 dragging, 2 settling
    public int scrollState = 0;
    public final ArrayList<Integer> itemPositions = new ArrayList<>();
    public final ArrayList<Object> itemObjects = new ArrayList<>();
    public final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    public final Scroller scroller;
    public final int touchSlop, minFlingVelocity;
    public VelocityTracker velocityTracker;
    public float downX, downY, lastX;
    public boolean dragging = false;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = 2 * configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter pagerAdapter) {
        removeAllItems();
        if (adapter != null) {
            adapter.pager = null;
        }
        adapter = pagerAdapter;
        currentItem = 0;
        scroller.abortAnimation();
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.pager = this;
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = limit < 1 ? 1 : limit;
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        int count = adapter.getCount();
        if (item < 0) {
            item = 0;
        }
        if (item >= count) {
            item = count - 1;
        }
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        int target = item * getWidth();
        if (smoothScroll && getWidth() > 0 && target != getScrollX()) {
            // The settle is always 300 ms here; the library scales it with distance and caps it at
            // about 600 ms.
            scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 300);
            setScrollState(2);
            postInvalidateOnAnimation();
        } else {
            scroller.abortAnimation();
            scrollTo(target, 0);
            setScrollState(0);
        }
        if (changed) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageSelected(item);
            }
        }
    }

    // DispatchRunnable kind 18 calls it
    public void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPageScrollStateChanged(state);
        }
    }

    // keeps the pages around currentItem; DispatchRunnable kind 18 calls it
    public void populate() {
        if (adapter == null) {
            return;
        }
        // No startUpdate, setPrimaryItem or finishUpdate calls reach the adapter here, unlike the
        // library's populate.
        int count = adapter.getCount();
        int first = Math.max(0, currentItem - offscreenPageLimit);
        int last = Math.min(count - 1, currentItem + offscreenPageLimit);
        for (int i = itemPositions.size() - 1; i >= 0; i--) {
            int position = itemPositions.get(i);
            if (position < first || position > last) {
                adapter.destroyItem(this, position, itemObjects.get(i));
                itemPositions.remove(i);
                itemObjects.remove(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (position != currentItem) {
                addItem(position);
            }
        }
        // The current page comes last: a view the adapter hands out for two positions stays
        // attached for the page on screen.
        if (currentItem < count) {
            addItem(currentItem);
        }
        requestLayout();
        invalidate();
    }

    public void addItem(int position) {
        int i = itemPositions.indexOf(position);
        Object object = i >= 0 ? itemObjects.get(i) : null;
        // A page whose view was taken away (by destroying another position that shares it) is
        // made again.
        if (object != null && !(object instanceof View && ((View) object).getParent() != this)) {
            return;
        }
        object = adapter.instantiateItem(this, position);
        if (i >= 0) {
            itemObjects.set(i, object);
        } else {
            itemPositions.add(position);
            itemObjects.add(object);
        }
    }

    public void removeAllItems() {
        for (int i = itemPositions.size() - 1; i >= 0; i--) {
            adapter.destroyItem(this, itemPositions.get(i), itemObjects.get(i));
        }
        itemPositions.clear();
        itemObjects.clear();
    }

    // called by PagerAdapter.notifyDataSetChanged
    public void dataSetChanged() {
        // Every page is destroyed and built again here; the library asks getItemPosition and keeps
        // the pages it reports unchanged, which is the default.
        removeAllItems();
        int count = adapter.getCount();
        if (currentItem >= count) {
            currentItem = count > 0 ? count - 1 : 0;
        }
        scroller.abortAnimation();
        scrollTo(currentItem * getWidth(), 0);
        populate();
    }

    // the position of the kept page nearest to currentItem that shows this child
    public int positionOf(View child) {
        int result = currentItem;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < itemPositions.size(); i++) {
            int position = itemPositions.get(i);
            if (adapter.isViewFromObject(child, itemObjects.get(i)) && Math.abs(position - currentItem) < distance) {
                distance = Math.abs(position - currentItem);
                result = position;
            }
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = positionOf(child) * width;
            child.layout(left, 0, left + width, height);
        }
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentItem * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageScrolled(l / width, (l % width) / (float) width, l % width);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        } else if (scrollState == 2) {
            setScrollState(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastX = downX;
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.abortAnimation();
                    setScrollState(1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // A move counts as horizontal here once dx beats dy; the library needs half of dx
                // to beat dy, and it first lets a child that can scroll that way keep the move.
                if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    lastX = ev.getX();
                    setScrollState(1);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        int width = getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastX = downX;
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                    setScrollState(1);
                }
                if (dragging) {
                    int scrollX = getScrollX() + (int) (lastX - ev.getX());
                    int maxX = (adapter.getCount() - 1) * width;
                    // The drag stops at the first and last page with no edge glow; the library
                    // draws EdgeEffect overscroll there.
                    scrollTo(Math.max(0, Math.min(maxX, scrollX)), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int target = currentItem;
                if (dragging && width > 0) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getXVelocity();
                    float offset = (getScrollX() - currentItem * width) / (float) width;
                    // a third of a page or a fling in the same direction turns the page
                    if (offset > 0.33f || (offset > 0 && velocity < -minFlingVelocity)) {
                        target++;
                    } else if (offset < -0.33f || (offset < 0 && velocity > minFlingVelocity)) {
                        target--;
                    }
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                setCurrentItem(target, true);
                break;
            }
            default:
                break;
        }
        return true;
    }
}
