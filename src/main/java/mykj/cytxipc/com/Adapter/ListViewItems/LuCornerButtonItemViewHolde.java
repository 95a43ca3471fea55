/*
 * Keeps the one confirm button of a button row, so its text and click handler can be set each time
 * the row is bound.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.Button;

import mykj.cytxipc.com.R;

public class LuCornerButtonItemViewHolde {

    public Button confirmButton = null;

    public LuCornerButtonItemViewHolde(View view) {
        confirmButton = (Button) view.findViewById(R.id.confirm_button);
    }

}
