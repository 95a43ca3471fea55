/*
 * Caches the sub-views of one list row that pairs a title with an editable field, so an adapter
 * looks them up once and reuses them; the expand button always starts hidden and the bottom
 * divider is toggled per row.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import mykj.cytxipc.com.R;

public class LuWiFiTextEditItemViewHolde {
    public TextView titleTextView = null;
    public EditText editTextView = null;
    public View bottomLine = null; //底部分割线
    public ImageButton mExpandBtn = null;
    public Button mSearchBtn = null;

    public LuWiFiTextEditItemViewHolde(View convertView)
    {
        titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
        editTextView = (EditText) convertView.findViewById(R.id.edittext_view);
        bottomLine = convertView.findViewById(R.id.bottom_splitline_view);
        mExpandBtn = (ImageButton)convertView.findViewById(R.id.expand_btn);
        mExpandBtn.setVisibility(View.GONE);

        mSearchBtn = (Button)convertView.findViewById(R.id.search_btn);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden divider takes no layout space.
     */
    public void showBottomLint(boolean bShow)
    {
        bottomLine.setVisibility(bShow?View.VISIBLE:View.GONE);
    }
}
