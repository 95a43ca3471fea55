/*
 * Binds one alarm message into a list row. The caller supplies the display name, and the model
 * supplies the time, type text, alarm icon and selection flag. In edit mode the select mark is
 * shown; otherwise it is hidden but keeps its space.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mykj.cytxipc.com.DataCenter.LuMessageModel;
import mykj.cytxipc.com.R;

public class LuMessageListItemViewHolde {

    public ImageView previewImageView = null;
    public TextView nameTextView = null;
    public TextView timeTextView = null;
    public ImageView selectImgView = null;

    private LuMessageModel model = null;

    private boolean mIsEdit = false;
    /**
     * Constructor context is stored here, but updateModel formats its text with the context passed
     * to it.
     */
    private Context m_context = null;

    public LuMessageListItemViewHolde(Context context, View view) {
        m_context = context;

        previewImageView = view.findViewById(R.id.preview_imageview);
        nameTextView = view.findViewById(R.id.filename_textview);
        timeTextView = view.findViewById(R.id.filetime_textview);
        selectImgView = view.findViewById(R.id.select_imageview);
    }

    public void updateModel(Context context, String name, LuMessageModel messageModel,boolean isEdit){
        mIsEdit = isEdit;

        model = messageModel;

        nameTextView.setText(name);
        // The time line is the stored date-time string followed by the localised message type,
        // joined by a space.
        timeTextView.setText(String.format("%s %s",model.datetimeStr,model.getTypeStr(context)));
        previewImageView.setImageResource(model.getAlarmIcon(context));

        // The selection is applied on every bind, even when the mark is hidden, so it is already
        // correct whenever edit mode shows it.
        selectImgView.setSelected(model.isSelected);
        if(mIsEdit)
        {
            selectImgView.setVisibility(View.VISIBLE);
        }
        else
        {
            selectImgView.setVisibility(View.INVISIBLE);
        }
    }

}
