/*
 * Both touch entry points check one flag, so while it is off the pager neither starts nor takes
 * over a drag, and child views still receive their touches.
 */
package br.com.ixdato.devtrack.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still changes pages.
 */
public class CustomEventViewPager extends ViewPager {
    /**
     * Starts true, so a pager inflated from XML swipes normally until setPagingEnabled(false) is
     * called.
     */
    private boolean pagingEnabled = true;

    public CustomEventViewPager(Context context) {
        super(context);
    }

    public CustomEventViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
