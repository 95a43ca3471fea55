/*
 * Adds a switch to ViewPager. When the switch is off, the pager neither intercepts nor handles
 * touches, so finger swipes cannot change the page, while setCurrentItem still moves it.
 */
package mykj.cytxipc.com.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off (setCurrentItem still works).
 */
public class LuViewPager extends ViewPager {
    /**
     * True at start, so swiping works until setScroll(false).
     */
    private boolean mCanScroll = true;

    public LuViewPager(Context context) {
        super(context);
    }

    public LuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mCanScroll && super.onTouchEvent(ev);
    }
}
