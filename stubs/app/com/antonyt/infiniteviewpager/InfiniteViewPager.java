// Stand-in for the InfiniteViewPager library (com.antonyt.infiniteviewpager), which no registry
// here serves: a ViewPager that goes round its pages endlessly.
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * With an InfinitePagerAdapter, getCurrentItem and setCurrentItem(int) speak in the wrapped
 * adapter's positions; the pager itself sits somewhere in the middle of the repeated pages.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (getRealCount() > 0) {
            super.setCurrentItem(getRealCount() * (InfinitePagerAdapter.ROUNDS / 2), false);
        }
    }

    @Override
    public int getCurrentItem() {
        int realCount = getRealCount();
        return realCount > 0 ? super.getCurrentItem() % realCount : super.getCurrentItem();
    }

    /**
     * Moves to the wrapped page item within the current round of pages.
     */
    @Override
    public void setCurrentItem(int item) {
        int realCount = getRealCount();
        if (realCount > 0) {
            item = super.getCurrentItem() - super.getCurrentItem() % realCount + item;
        }
        super.setCurrentItem(item);
    }

    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) adapter).getRealCount() : 0;
    }
}
