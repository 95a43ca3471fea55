/*
 * Keeps the title, check mark and divider views of one checkable row, with the checked flag
 * alongside them. Callers read the state from the holder rather than from the views.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mykj.cytxipc.com.R;

public class LuCheckItemViewHolde {

    public TextView titleTextView = null;
    public ImageView checkImageView = null;
    public View bottomLine = null;

    /**
     * Holds whatever setChecked last set; getChecked returns this flag, not the image's
     * visibility.
     */
    private boolean isChecked = false;

    public LuCheckItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.title_textview);
        checkImageView  =(ImageView)view.findViewById(R.id.check_imageview);
        bottomLine = view.findViewById(R.id.bottom_splitline_view);
    }

    /**
     * The check mark is removed with GONE when unchecked, so it takes no space.
     */
    public void setChecked(boolean checked){
        isChecked = checked;
        int visibility = isChecked ? View.VISIBLE : View.GONE;

        checkImageView.setVisibility(visibility);
    }

    public boolean getChecked(){
        return isChecked;
    }

    public void showBottomLint(boolean bShow){
        int visibility = bShow ? View.VISIBLE : View.GONE;
        bottomLine.setVisibility(visibility);
    }
}
