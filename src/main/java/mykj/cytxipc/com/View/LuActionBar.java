/*
 * Builds the title bar from its layout and turns taps into requests on LuActionBarCallback without
 * changing its own state; the host answers by calling setEdit, setSelectAll or enableEdit. Whether
 * the back and right buttons show depends on three flags together: the caller's show preferences
 * (mShowLeft, mShowRight) and mIsEdit. A preference set during edit mode therefore takes effect
 * when the bar leaves it. The right side holds either the image or the text button, whichever
 * setter ran last, and updateRightView is the one place that decides which one is visible.
 */
package mykj.cytxipc.com.View;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mykj.cytxipc.com.R;

/**
 * The screens' title bar: back button, title (optionally with an expand arrow), a right image or
 * text button, and an edit mode with select-all and cancel. Taps go to the LuActionBarCallback;
 * the bar changes its own state only through the setters.
 */
public class LuActionBar extends RelativeLayout {
    /**
     * Requests from the bar to its host; each carries the state the user asked for, not a state
     * the bar has already applied.
     */
    public interface LuActionBarCallback {
        void willReturnBack();
        void willSelectAll(boolean bIsSelectAll);
        void willEnterEditMode(boolean bIsEdit);
    }

    public TextView mNormalTitleView;

    /**
     * Null until setInterface; every tap handler checks it, so taps before then do nothing.
     */
    private LuActionBarCallback mCallback = null;
    private final View mBackButton;
    private final ImageView mExpandImageView;
    private final ImageView mRightImageView;
    private final TextView mRightTextButton;
    private final TextView mSelectButton;
    private final View mCancelButton;
    /**
     * The right button chosen by the last setNormalRightBtnSrc or setNormalRightBtnText; null
     * means neither was called and nothing shows on the right.
     */
    private View mRightView = null;
    /**
     * Zero means no icon was set, and enableEdit then leaves the image alone.
     */
    private int mRightSrc = 0;
    private int mRightDisabledSrc = 0;
    private boolean mShowLeft = true;
    private boolean mShowRight = true;
    private boolean mIsEdit = false;
    private boolean mIsSelectAll = false;

    public LuActionBar(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_lu_action_bar, this, true);
        setBackgroundResource(R.color.theamColor);
        mBackButton = findViewById(R.id.back_button);
        mNormalTitleView = findViewById(R.id.title_textview);
        mExpandImageView = findViewById(R.id.expand_imageview);
        mRightImageView = findViewById(R.id.right_imageview);
        mRightTextButton = findViewById(R.id.right_text_button);
        mSelectButton = findViewById(R.id.select_button);
        mCancelButton = findViewById(R.id.cancel_textview);

        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null)
                    mCallback.willReturnBack();
            }
        });
        // Shared by the image and text variants of the right button; it asks for the opposite of
        // the current mode, e.g. with mIsEdit false the host receives willEnterEditMode(true) and
        // must call setEdit(true) itself.
        OnClickListener rightListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null)
                    mCallback.willEnterEditMode(!mIsEdit);
            }
        };
        mRightImageView.setOnClickListener(rightListener);
        mRightTextButton.setOnClickListener(rightListener);
        // Asks for the opposite of mIsSelectAll; the label only changes when the host calls
        // setSelectAll.
        mSelectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null)
                    mCallback.willSelectAll(!mIsSelectAll);
            }
        });
        // Cancel always asks to leave edit mode, whatever the current state.
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null)
                    mCallback.willEnterEditMode(false);
            }
        });
        // Gives the select button its initial "select all" label.
        setSelectAll(false);
    }

    public void setInterface(LuActionBarCallback callback) {
        mCallback = callback;
    }

    public void setTitle(String title) {
        mNormalTitleView.setText(title);
    }

    /**
     * The cast below requires the layout's back_button to be an ImageView; the black filter tints
     * its icon to match the black texts.
     */
    public void setWhiteBackground() {
        setBackgroundColor(Color.WHITE);
        mNormalTitleView.setTextColor(Color.BLACK);
        mRightTextButton.setTextColor(Color.BLACK);
        ((ImageView) mBackButton).setColorFilter(Color.BLACK);
    }

    public void showNormalLeftBtn(boolean show) {
        mShowLeft = show;
        // The back button stays hidden in edit mode even when show is true; setEdit reapplies
        // mShowLeft when the bar leaves edit mode.
        mBackButton.setVisibility(show && !mIsEdit ? View.VISIBLE : View.GONE);
    }

    public void setNormalRightBtnSrc(int resId) {
        setNormalRightBtnSrc(resId, resId);
    }

    /**
     * disabledResId is shown while enableEdit(false).
     */
    public void setNormalRightBtnSrc(int resId, int disabledResId) {
        mRightSrc = resId;
        mRightDisabledSrc = disabledResId;
        // Picks the icon from the current enabled state, so setting a source after
        // enableEdit(false) shows the disabled one at once.
        mRightImageView.setImageResource(mRightImageView.isEnabled() ? resId : disabledResId);
        // Makes the image the right view, which hides the text button.
        setRightView(mRightImageView);
    }

    public void setNormalRightBtnText(String text) {
        mRightTextButton.setText(text);
        // Makes the text button the right view, which hides the image.
        setRightView(mRightTextButton);
    }

    public void showNormalRightBtn(boolean show) {
        mShowRight = show;
        updateRightView();
    }

    /**
     * Enables or greys out the right button.
     */
    public void enableEdit(boolean enable) {
        mRightImageView.setEnabled(enable);
        mRightTextButton.setEnabled(enable);
        // Skipped when no icon was set, so the image keeps whatever it shows; the text button only
        // changes its enabled state.
        if (mRightSrc != 0)
            mRightImageView.setImageResource(enable ? mRightSrc : mRightDisabledSrc);
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    /**
     * Switches between the normal bar and the edit bar (select all, cancel); no callback.
     */
    public void setEdit(boolean edit) {
        mIsEdit = edit;
        mBackButton.setVisibility(mShowLeft && !edit ? View.VISIBLE : View.GONE);
        mSelectButton.setVisibility(edit ? View.VISIBLE : View.GONE);
        mCancelButton.setVisibility(edit ? View.VISIBLE : View.GONE);
        updateRightView();
        // Entering or leaving edit mode always starts with nothing selected, so the select button
        // reads "select all" again.
        setSelectAll(false);
    }

    /**
     * With all selected the button offers "unselect all", otherwise "select all".
     */
    public void setSelectAll(boolean selectAll) {
        mIsSelectAll = selectAll;
        mSelectButton.setText(selectAll ? R.string.lu_album_un_select_all : R.string.lu_album_select_all);
    }

    /**
     * Shows an arrow by the title; a tap on the title calls the listener.
     */
    public void setExpandOnclickListener(OnClickListener listener) {
        mExpandImageView.setVisibility(View.VISIBLE);
        // The listener goes on the whole title layout, not only on the arrow.
        View titleLayout = findViewById(R.id.normal_title_layout);
        titleLayout.setOnClickListener(listener);
    }

    private void setRightView(View view) {
        mRightView = view;
        updateRightView();
    }

    private void updateRightView() {
        // Both buttons are hidden first so that at most one shows; the chosen view comes back only
        // when the host wants it and the bar is not in edit mode.
        mRightImageView.setVisibility(View.GONE);
        mRightTextButton.setVisibility(View.GONE);
        if (mRightView != null && mShowRight && !mIsEdit)
            mRightView.setVisibility(View.VISIBLE);
    }
}
