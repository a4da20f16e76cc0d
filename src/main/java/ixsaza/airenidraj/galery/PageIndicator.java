/*
 * Declares the contract for a page indicator that also listens to a ViewPager's page changes,
 * binds to a pager and can be refreshed.
 */
package ixsaza.airenidraj.galery;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void notifyDataSetChanged();

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void setCurrentItem(int item);
}
