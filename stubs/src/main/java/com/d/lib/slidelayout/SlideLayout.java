// Stand-in for d.lib's SlideLayout: a row whose first child is its content and whose second child
// (e.g. a delete view) sits past its right edge; a horizontal swipe or setOpen slides it into view.
package com.d.lib.slidelayout;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlideLayout extends ViewGroup {

    public interface OnStateChangeListener {
        void onStateChanged(SlideLayout layout, boolean open);
    }

    private OnStateChangeListener mListener = null;
    private boolean mOpen = false;
    private boolean mDragging = false;
    private float mDownX, mDownY, mLastX;
    private final int mTouchSlop;

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void setOpen(boolean open, boolean animate) {
        int target = open ? slideWidth() : 0;
        if (animate) {
            ObjectAnimator.ofInt(this, "scrollX", target).setDuration(200).start();
        } else {
            scrollTo(target, 0);
        }
        if (mOpen != open) {
            mOpen = open;
            if (mListener != null) {
                mListener.onStateChanged(this, open);
            }
        }
    }

    private int slideWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (getChildCount() > 1) {
            measureChild(getChildAt(1), widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        getChildAt(0).layout(0, 0, width, b - t);
        if (getChildCount() > 1) {
            getChildAt(1).layout(width, 0, width + slideWidth(), b - t);
        }
    }

    /** True once the finger has moved sideways more than it has moved up or down. */
    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mLastX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDragging = false;
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && startDrag(ev)) {
                    // A swipe is no tap: end the press the click handling started.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    int x = getScrollX() + (int) (mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(slideWidth(), x)), 0);
                    mLastX = ev.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    setOpen(getScrollX() > slideWidth() / 2, true);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
