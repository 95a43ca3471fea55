/*
 * Keeps the title text view and bottom divider of one centred-text row, looked up once by id so
 * the row can be rebound without searching again.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.TextView;

import mykj.cytxipc.com.R;

public class LuCenterTextItemViewHolde {

    public TextView titleTextView = null;
    public View bottomLine = null;

    public LuCenterTextItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.title_textview);
        bottomLine = view.findViewById(R.id.bottom_splitline_view);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden divider takes no layout space.
     */
    public void showBottomLint(boolean bShow){
        int visibility = bShow ? View.VISIBLE : View.GONE;
        bottomLine.setVisibility(visibility);
    }

}
