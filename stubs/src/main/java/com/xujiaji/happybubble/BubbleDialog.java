// Stand-in for happybubble's BubbleDialog: a dialog that shows its content view in a plain white
// box right below the clicked view.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class BubbleDialog extends Dialog {

    /** Where the bubble goes, next to the clicked view. */
    public enum Position {
        BOTTOM
    }

    private View mClickedView = null;
    private boolean mCalBar = false;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public BubbleDialog setBubbleContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        mClickedView = view;
        return this;
    }

    public BubbleDialog setPosition(Position position) {
        return this;
    }

    /** No dimming behind the bubble. */
    public BubbleDialog setTransParentBackground() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        return this;
    }

    /** Whether the status bar is above the window's area, so its height comes off the offset. */
    public BubbleDialog calBar(boolean cal) {
        mCalBar = cal;
        return this;
    }

    @Override
    public void show() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        if (mClickedView != null) {
            int[] loc = new int[2];
            mClickedView.getLocationOnScreen(loc);
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            lp.x = loc[0] + mClickedView.getWidth() / 2 - screenWidth / 2;
            lp.y = loc[1] + mClickedView.getHeight();
            int barId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (mCalBar && barId > 0) {
                lp.y -= getContext().getResources().getDimensionPixelSize(barId);
            }
        }
        getWindow().setAttributes(lp);
        super.show();
    }
}
