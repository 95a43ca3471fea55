/*
 * Keeps the one text view of a tip row, found once so its text can be set on each rebind.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.TextView;

import mykj.cytxipc.com.R;

public class LuTipStringItemViewHolde {

    public TextView titleTextView = null;

    public LuTipStringItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.title_textview);
    }

}
