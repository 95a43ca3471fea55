/*
 * Holds the views of an on/off row and keeps the switch state itself. The state lives in isOn and
 * the button image is redrawn from it, so a toggle is setOn(!getOn()).
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import mykj.cytxipc.com.R;

public class LuSwitcherItemViewHolde {

    public TextView titleTextView = null;
    public ImageButton switcherButton = null;
    public ImageView iconImageView = null;
    public View bottomLine = null;

    private boolean isOn = false;

    public LuSwitcherItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.title_textview);
        switcherButton  =(ImageButton)view.findViewById(R.id.switcher_button);
        iconImageView = (ImageView) view.findViewById(R.id.icon_imageview);
        // Icon starts hidden; a caller that wants one must make it visible again.
        iconImageView.setVisibility(View.GONE);
        bottomLine = view.findViewById(R.id.bottom_splitline_view);
    }

    /**
     * Sets the flag and picks one of two images from it. Nothing here listens for clicks, so the
     * owner must flip the state.
     */
    public void setOn(boolean ison){
        isOn = ison;
        int drawbleID = isOn ? R.mipmap.switcher_kai : R.mipmap.switcher_guan;
        switcherButton.setImageResource(drawbleID);
    }
    public boolean getOn(){
        return isOn;
    }

    public void showBottomLint(boolean bShow){
        int visibility = bShow ? View.VISIBLE : View.GONE;
        bottomLine.setVisibility(visibility);
    }

}
