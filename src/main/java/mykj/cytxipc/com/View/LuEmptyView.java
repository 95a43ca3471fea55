/*
 * A centred vertical stack of one image and one line of tip text, inflated from its layout. Its
 * content comes only from setEmptyInfo, which the host calls before the list shows it.
 */
package mykj.cytxipc.com.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mykj.cytxipc.com.R;

/**
 * A picture and a line of text shown by a list while it has no rows (AdapterView.setEmptyView).
 */
public class LuEmptyView extends LinearLayout {
    private final ImageView mImageView;
    private final TextView mTipView;

    public LuEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical and centred, so the inflated children stack in the middle of the space the list
        // leaves.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_lu_empty_view, this, true);
        mImageView = findViewById(R.id.imageview);
        mTipView = findViewById(R.id.tip_textview);
    }

    public void setEmptyInfo(int stringRes, int imageRes) {
        // Resolves the string with the view's context and reuses the String overload.
        setEmptyInfo(getContext().getString(stringRes), imageRes);
    }

    public void setEmptyInfo(String text, int imageRes) {
        mTipView.setText(text);
        mImageView.setImageResource(imageRes);
    }
}
