/*
 * Keeps the title, detail, icon, arrow and divider views of a plain setting row, found once by id;
 * the icon starts hidden.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mykj.cytxipc.com.R;

public class LuGeneralItemViewHolde {

    public TextView titleTextView = null;
    public TextView detailTextView = null;
    public ImageView iconImageView = null;
    public View bottomLine = null;
    public ImageView arrowImageView = null;

    public LuGeneralItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.title_textview);
        detailTextView = (TextView) view.findViewById(R.id.detail_textview);
        iconImageView = (ImageView) view.findViewById(R.id.icon_imageview);
        // Hidden as soon as the holder is built, so a caller that wants an icon must make it
        // visible again after construction.
        iconImageView.setVisibility(View.GONE);
        bottomLine = view.findViewById(R.id.bottom_splitline_view);
        arrowImageView = (ImageView) view.findViewById(R.id.arrow_imageview);
    }

    /**
     * GONE removes the divider from the layout entirely rather than just hiding it.
     */
    public void showBottomLint(boolean bShow){
        int visibility = bShow ? View.VISIBLE : View.GONE;
        bottomLine.setVisibility(visibility);
    }
}
