/*
 * Arranges a set of LuDisplayView children in an n-by-n grid and turns touches into selection
 * changes and swipe reports. setDisplayNum creates the panes, while setLayout and setExclusive
 * change how many are shown; each of them ends in updatePanes, which sets visibility and requests
 * a layout. onMeasure and onLayout then give each visible pane one cell. A GestureDetector fed
 * from onTouchEvent turns taps into select calls and flings into swipe reports. mCurrent indexes
 * mDisplays and is reset to 0 whenever the array is replaced.
 */
package mykj.cytxipc.com.DisplayManager;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the video panes (LuDisplayView) in a grid of layout x layout cells and tells its listener
 * about taps, horizontal swipes and a change of the current pane. In exclusive mode only the
 * current pane is shown, filling the view, and a swipe moves to the next or previous pane.
 */
public class DisplayManagerView extends ViewGroup {

    // Read by the decode thread through currentDisplay().
    private volatile LuDisplayView[] mDisplays = new LuDisplayView[0];
    private volatile int mCurrent = 0;
    /**
     * setLayout keeps this at 1 or more, so cells() is never 0 and the divisions in measuring,
     * layout and hit testing never divide by zero.
     */
    private int mLayout = 1;
    private boolean mExclusive = false;
    private OnDisplayManagerViewListener mListener = null;
    private GestureDetector mGestureDetector;

    /**
     * toDirection of onSwipeOnDisplay is -1 for a swipe to the left, 1 for one to the right.
     */
    public interface OnDisplayManagerViewListener {
        void onSelectionChanged(LuDisplayView oldView, LuDisplayView newView);
        void onSwipeOnDisplay(LuDisplayView swipeScreen, int toDirection);
        void onTouchStart();
    }

    public DisplayManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = displayIndexAt(e.getX(), e.getY());
                // Tapping the pane that is already current does not reselect it, so
                // onSelectionChanged fires only on a real change. onTouchStart still fires for
                // every tap, even when the tap falls outside any pane (index -1).
                if (index >= 0 && index != mCurrent) {
                    select(index);
                }
                if (mListener != null) {
                    mListener.onTouchStart();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are mostly vertical, or exactly diagonal, are left unhandled.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                int direction = velocityX < 0 ? -1 : 1;
                // Read before select moves mCurrent, so the listener is told which pane was swiped
                // rather than which one is now shown.
                LuDisplayView swiped = currentDisplay();
                int count = mDisplays.length;
                if (mExclusive && count > 1) {
                    // Adding count keeps the value non-negative before the modulo. With 4 panes
                    // and pane 0 current, a left swipe (-1) gives (0+1+4)%4 = 1, the next pane,
                    // and a right swipe gives (0-1+4)%4 = 3, wrapping to the last.
                    select((mCurrent - direction + count) % count);
                }
                if (mListener != null) {
                    mListener.onSwipeOnDisplay(swiped, direction);
                }
                return true;
            }
        });
    }

    public void setOnDisplayManagerViewListener(OnDisplayManagerViewListener listener) {
        mListener = listener;
    }

    /**
     * Panes per row and column: 1 shows one pane, 2 a grid of four.
     */
    public void setLayout(int layout) {
        mLayout = Math.max(1, layout);
        updatePanes();
    }

    public void setDisplayNum(int num) {
        removeAllViews();
        // The old panes are discarded and new ones start with no frame. A num of 0 leaves the grid
        // empty, and currentDisplay then returns null.
        LuDisplayView[] displays = new LuDisplayView[num];
        for (int i = 0; i < num; i++) {
            displays[i] = new LuDisplayView(getContext());
            addView(displays[i]);
        }
        // Reset before the new array is published, so the index is valid for it.
        mCurrent = 0;
        mDisplays = displays;
        updatePanes();
    }

    public void setExclusive(boolean exclusive) {
        mExclusive = exclusive;
        updatePanes();
    }

    public LuDisplayView currentDisplay() {
        // Local copy, so the length check and the indexing use the same array even if
        // setDisplayNum swaps it from another thread.
        LuDisplayView[] displays = mDisplays;
        return mCurrent < displays.length ? displays[mCurrent] : null;
    }

    private void select(int index) {
        LuDisplayView oldView = currentDisplay();
        mCurrent = index;
        updatePanes();
        if (mListener != null) {
            mListener.onSelectionChanged(oldView, currentDisplay());
        }
    }

    private void updatePanes() {
        for (int i = 0; i < mDisplays.length; i++) {
            // Example: with layout 2 and six panes, panes 0–3 are shown and 4–5 are GONE.
            boolean shown = mExclusive ? i == mCurrent : i < mLayout * mLayout;
            mDisplays[i].setVisibility(shown ? VISIBLE : GONE);
        }
        requestLayout();
    }

    private int cells() {
        return mExclusive ? 1 : mLayout;
    }

    private int displayIndexAt(float x, float y) {
        if (mExclusive) {
            return mCurrent;
        }
        int n = cells();
        // Example: width 800, n 2, x 500 gives 500*2/800 = 1, column 1. The min clamps a touch at
        // the very edge to the last column, and Math.max(1, width) covers a zero size before the
        // first layout.
        int col = Math.min((int) (x * n / Math.max(1, getWidth())), n - 1);
        int row = Math.min((int) (y * n / Math.max(1, getHeight())), n - 1);
        int index = row * n + col;
        // Cells without a pane return -1; for example, layout 2 with three panes gives index 3 for
        // the lower-right cell.
        return index < mDisplays.length ? index : -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always claims the event so that the detector sees the whole gesture.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int n = cells();
        for (LuDisplayView display : mDisplays) {
            // Every pane is measured, hidden ones included. Integer division can leave up to n-1
            // unused pixels at the right and bottom.
            display.measure(MeasureSpec.makeMeasureSpec(width / n, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height / n, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = cells();
        int cellWidth = (r - l) / n;
        int cellHeight = (b - t) / n;
        for (int i = 0; i < mDisplays.length; i++) {
            View display = mDisplays[i];
            if (display.getVisibility() == GONE) {
                continue;
            }
            // In exclusive mode n is 1, so the current pane goes to cell 0 and fills the view.
            int cell = mExclusive ? 0 : i;
            // Example: n 2, i 3 gives column 1 and row 1, the lower-right quarter.
            int left = (cell % n) * cellWidth;
            int top = (cell / n) * cellHeight;
            display.layout(left, top, left + cellWidth, top + cellHeight);
        }
    }
}
