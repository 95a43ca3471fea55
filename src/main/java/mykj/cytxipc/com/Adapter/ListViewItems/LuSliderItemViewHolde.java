/*
 * Keeps the title, seek bar and divider of a slider row.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import mykj.cytxipc.com.R;

public class LuSliderItemViewHolde {

    public TextView titleTextView = null;
    public SeekBar seekbar = null;
    public View bottomLine = null;

    public LuSliderItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.title_textview);
        seekbar = view.findViewById(R.id.seekbar);
        // The range is fixed at 0 to 100 when the holder is built, so any value bound later must
        // be on that scale.
        seekbar.setMax(100);
        bottomLine = view.findViewById(R.id.bottom_splitline_view);
    }

    public void showBottomLint(boolean bShow){
        int visibility = bShow ? View.VISIBLE : View.GONE;
        bottomLine.setVisibility(visibility);
    }

}
