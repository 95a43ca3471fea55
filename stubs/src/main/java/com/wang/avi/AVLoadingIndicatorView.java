/*
 * Stand-in for com.wang.avi.AVLoadingIndicatorView (the AVLoadingIndicatorView library): a loading
 * spinner with show() and hide(), here the platform's indeterminate ProgressBar.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
