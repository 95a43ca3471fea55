/*
 * Binds one camera model into a device-list row. The constructor finds each child view once, and
 * updateModel copies onto them the alias, id, status text, share and online icons and the alarm
 * icon. The setting and playback buttons get the device id as their tag, so one shared click
 * handler can tell which device was tapped. The bound model is kept so getModel can return it
 * later.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.d.lib.slidelayout.SlideLayout;

import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDeviceStateCenter;
import mykj.cytxipc.com.R;

public class LuDevListItemViewHolde {

    public ImageView stateImageView = null;
    public TextView aliasTextView = null;
    public TextView devidTextView = null;
    public TextView stateTextView = null;
    public ImageView prewviewImageView = null;
    public ImageButton settingBtn = null;
    public ImageButton sdfilesBtn = null;
    public ImageView alarmStateImageView = null;
    public ImageView shareStateImageView = null;
    public SlideLayout slideLayout = null;

    public TextView deleteView = null;

    /**
     * Context from the constructor; the colour lookups in updateModel use this one, not the
     * context passed to updateModel.
     */
    private Context m_context = null;

    /**
     * Last model passed to updateModel; null until the first bind.
     */
    private LuCameraModel model = null;

    public LuDevListItemViewHolde(Context context,View view) {
        m_context = context;
        stateImageView = view.findViewById(R.id.state_imageview);
        aliasTextView = view.findViewById(R.id.alias_textview);
        devidTextView = view.findViewById(R.id.devid_textview);
        stateTextView = view.findViewById(R.id.state_textview);
        prewviewImageView = view.findViewById(R.id.preview_imageview);
        settingBtn = view.findViewById(R.id.setting_button);
        sdfilesBtn = view.findViewById(R.id.playback_button);
        alarmStateImageView = view.findViewById(R.id.alarmstate_imageview);
        shareStateImageView = view.findViewById(R.id.share_imageview);

        slideLayout = view.findViewById(R.id.sl_slide);

        deleteView = view.findViewById(R.id.tv_delete);
    }

    public void updateModel(Context context,LuCameraModel cameraModel){

        model = cameraModel;

        //设备别名
        aliasTextView.setText(model.camAlias);

        //设备id号
        devidTextView.setText(model.devId);

        // The status text comes from the shared device-state singleton, looked up by device id,
        // not from the model itself.
        String errorStr = LuDeviceStateCenter.getInstance().errorForDevid(model.devId);
        stateTextView.setText(errorStr);

        //设备设置按钮
        settingBtn.setTag(model.devId);

        //设备回放按钮
        sdfilesBtn.setTag(model.devId);

        //是否为分享的设备
        shareStateImageView.setVisibility(model.isShared?View.VISIBLE:View.GONE);
        //设备是否在线
        if (model.isOnline()) {
            // Both branches set the share icon, state icon and status colour, so a recycled row
            // never keeps the look of the device it showed before.
            shareStateImageView.setImageResource(R.mipmap.sharestate);
            stateImageView.setImageResource(R.mipmap.home_icon_online);
            stateTextView.setTextColor(ContextCompat.getColor(m_context, R.color.theamColor));
        } else {
            shareStateImageView.setImageResource(R.mipmap.btn_fen_dis);
            stateImageView.setImageResource(R.mipmap.home_icon_offline);
            stateTextView.setTextColor(ContextCompat.getColor(m_context, R.color.generalDetailTextColor));
        }

        //报警状态图标
        int imageResourceId = model.alarmStateImageResourceID();
        // A negative id means the model has no alarm icon, so the image is hidden. The else branch
        // must make it visible again, because a recycled row may have hidden it earlier.
        if (imageResourceId < 0) {
            alarmStateImageView.setVisibility(View.GONE);
        } else {
            alarmStateImageView.setVisibility(View.VISIBLE);
            alarmStateImageView.setImageResource(imageResourceId);
        }

        // The preview is reset to the default image on every bind; this method loads no real
        // snapshot.
        prewviewImageView.setImageResource(R.mipmap.default_preview);

    }


    public LuCameraModel getModel(){
        return model;
    }
}
