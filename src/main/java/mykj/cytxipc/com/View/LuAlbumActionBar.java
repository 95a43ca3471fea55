package mykj.cytxipc.com.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import info.hoang8f.android.segmented.SegmentedGroup;
import mykj.cytxipc.com.R;

/**
 * Title bar of the album: a LuActionBar with a Photos/Videos segment in place of the title and an
 * Edit button on the right. A segment tap asks the host, which then calls setSegmentIndex.
 */
public class LuAlbumActionBar extends LuActionBar {
    public interface LuAlbumActionBarCallback extends LuActionBarCallback {
        void willSelectSegmentIndex(int index);
    }

    private final SegmentedGroup mSegment;
    private LuAlbumActionBarCallback mInterface = null;

    public LuAlbumActionBar(Context context) {
        super(context);
        mNormalTitleView.setVisibility(View.GONE);
        setNormalRightBtnSrc(R.mipmap.nav_bian, R.mipmap.nav_bian_dis);
        mSegment = (SegmentedGroup) LayoutInflater.from(context).inflate(R.layout.view_lu_album_segment_btn, this, false);
        addView(mSegment);
        for (int i = 0; i < mSegment.getChildCount(); i++) {
            final int index = i;
            mSegment.getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mInterface != null)
                        mInterface.willSelectSegmentIndex(index);
                }
            });
        }
        setSegmentIndex(0);
    }

    public void setInterface(LuAlbumActionBarCallback callback) {
        mInterface = callback;
        super.setInterface(callback);
    }

    /**
     * Marks segment 0 (photos) or 1 (videos); no callback.
     */
    public void setSegmentIndex(int index) {
        ((RadioButton) mSegment.getChildAt(index)).setChecked(true);
    }

    /**
     * Enables or locks the segment (it is locked while editing).
     */
    public void setEnable(boolean enable) {
        for (int i = 0; i < mSegment.getChildCount(); i++) {
            mSegment.getChildAt(i).setEnabled(enable);
        }
    }
}
