/*
 * A list adapter for rows of mixed kinds. It owns a copy of the item list, picks a layout from
 * each item's cell type, and leaves building and filling view holders to a callback. getView
 * inflates a layout only when no recycled view is given, asks createHolder for a holder and stores
 * it as the view's tag; a recycled view hands that tag back instead. Every call, new or recycled,
 * ends with updateHolder, so the callback should be set before the list is shown and must cope
 * with a null holder.
 */
package mykj.cytxipc.com.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.R;

public class LuSettingAdapter extends BaseAdapter {
    public final String TAG = this.getClass().getName();

    public Context m_context = null;

    private LayoutInflater Inflater = null;
    private final List<LuSettingItem> mDataList = new ArrayList<>();
    private LuSettingAdapterCallback mInterface = null;

    /**
     * With a null context the constructor returns early, leaving both the context and the inflater
     * null.
     */
    public LuSettingAdapter(Context context) {
        super();
        if (context == null) {
            return;
        }

        this.m_context = context;
        this.Inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position < 0 || position >= mDataList.size()) {
            return null;
        }

        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Returns 18, one past the largest type, since ListView needs every getItemViewType result
        // to be below this count.
        return LuSettingItem.LuSettingItemType_max;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView recycles views only between rows of the same type, so a convertView always
        // comes from this item's layout.
        return mDataList.get(position).celltype;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object holder;
        LuSettingItem item = mDataList.get(position);

        // Types with no branch below (detail_bottom, split_title, cell_button) leave convertView
        // null, so no holder is made for them.
        if (convertView == null) {
            if (item.celltype == LuSettingItem.LuSettingItemType_general) {
                // Inflating with a null parent means the layout parameters on the layout's root
                // are ignored.
                convertView = Inflater.inflate(R.layout.view_lu_general_listview_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_split) {
                convertView = Inflater.inflate(R.layout.view_lu_listview_split_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_righttext) {
                convertView = Inflater.inflate(R.layout.view_lu_right_edittext_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_button) {
                convertView = Inflater.inflate(R.layout.view_lu_corner_button_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_switch) {
                convertView = Inflater.inflate(R.layout.view_lu_switcher_listview_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_check) {
                convertView = Inflater.inflate(R.layout.view_lu_checker_listview_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_tip) {
                convertView = Inflater.inflate(R.layout.view_lu_tip_string_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_slider) {
                convertView = Inflater.inflate(R.layout.view_lu_slider_listview_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_center_text) {
                convertView = Inflater.inflate(R.layout.view_lu_center_text_listview_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_left_menu) {
                convertView = Inflater.inflate(R.layout.view_lu_left_menu_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_devlist) {
                convertView = Inflater.inflate(R.layout.view_lu_devlist_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_message) {
                convertView = Inflater.inflate(R.layout.view_lu_dev_messsage_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_wifi_textfield) {
                convertView = Inflater.inflate(R.layout.view_lu_wifi_edittext_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_stream_type) {
                convertView = Inflater.inflate(R.layout.view_lu_stream_type_item, null);
            } else if (item.celltype == LuSettingItem.LuSettingItemType_filelist) {
                convertView = Inflater.inflate(R.layout.view_lu_filelist_item, null);
            }

            // The holder stays null when no callback is set or createHolder returns null; the view
            // then gets no tag.
            holder = null;
            if (convertView != null) {
                if (mInterface != null) {
                    holder = mInterface.createHolder(position, convertView);
                }

                if (holder != null) {
                    convertView.setTag(holder);
                }
            }
        } else {
            // A recycled view brings back the holder made for an earlier row of the same type; it
            // is null if none was stored.
            holder = convertView.getTag();
        }

        // Runs for new and recycled views alike, so all per-row data must be set here, not in
        // createHolder.
        if (mInterface != null) {
            mInterface.updateHolder(position, holder);
        }

        return convertView;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list show
     * only after another setDataList. A null list empties the adapter.
     */
    public void setDataList(List<LuSettingItem> list) {
        mDataList.clear();

        if (list != null) {
            mDataList.addAll(list);
        }

        // Makes the list call getView again for the visible rows.
        notifyDataSetChanged();
    }

    public void setInterface(LuSettingAdapterCallback callbackInterface) {
        mInterface = callbackInterface;
    }


    /**
     * createHolder gets the position of the row that first uses a newly inflated view and should
     * return a holder that fits that row's type. updateHolder fills the holder with the data for
     * the given position.
     */
    public interface LuSettingAdapterCallback {
        Object createHolder(int position, View convertView);
        void updateHolder(int position, Object holder);
    }
}
