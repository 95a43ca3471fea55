/*
 * Binds a list of LuLocalFileModel to the grid's square cells and to day headers. A receiver
 * registered in the constructor follows the album's edit and select-all intents; the host must
 * call removeReceivers to unregister it. Selection is stored in each model's isSelected, so the
 * list passed to setList carries the selection with it. getSelectFiles scans the whole list on
 * each call.
 */
package mykj.cytxipc.com.View.GirdView.LuAlbumGridView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.DataCenter.LuLocalFileModel;
import mykj.cytxipc.com.Fragment.LuLocalAlbumFragment;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.GirdView.sghGridLib.sghGridView;

/**
 * Album grid adapter: square thumbnails grouped under one header per day. It follows the host's
 * edit and select-all broadcasts; the selection lives in the list's own models.
 */
public class LuGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    public boolean mIsEdit = false;

    private Activity mAct = null;
    private sghGridView mGridView = null;
    private List<LuLocalFileModel> mList = new ArrayList<>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the extra is missing, the value reads as false.
            boolean value = intent.getBooleanExtra("value", false);
            // Entering or leaving edit mode starts with nothing selected.
            if (LuLocalAlbumFragment.g_albumEnterEditIntent.equals(intent.getAction())) {
                mIsEdit = value;
                // For select-all, the value is applied to every model: true selects all and false
                // clears all.
                value = false;
            }
            for (LuLocalFileModel model : mList) {
                model.isSelected = value;
            }
            notifyDataSetChanged();
        }
    };

    public LuGridAdapter(Activity act, sghGridView gridView) {
        mAct = act;
        mGridView = gridView;
        IntentFilter filter = new IntentFilter(LuLocalAlbumFragment.g_albumEnterEditIntent);
        filter.addAction(LuLocalAlbumFragment.g_albumSelectAllIntent);
        // This stays registered until removeReceivers is called. Unregistering a receiver twice
        // throws IllegalArgumentException, so removeReceivers must run exactly once.
        mAct.registerReceiver(mReceiver, filter);
    }

    public void removeReceivers() {
        mAct.unregisterReceiver(mReceiver);
    }

    public void setList(List<LuLocalFileModel> list) {
        // The list is kept by reference, not copied, so the caller's later changes show up after
        // the next notifyDataSetChanged.
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * A new list is built on each call, and getSelectCount builds one just to count it.
     */
    public List<LuLocalFileModel> getSelectFiles() {
        List<LuLocalFileModel> files = new ArrayList<>();
        for (LuLocalFileModel model : mList) {
            if (model.isSelected) {
                files.add(model);
            }
        }
        return files;
    }

    public int getSelectCount() {
        return getSelectFiles().size();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as the id, so ids do not follow a file after setList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so each field below is set on every bind; otherwise a reused cell
        // would keep the checkbox state and video flag of its last file.
        if (convertView == null) {
            convertView = mAct.getLayoutInflater().inflate(R.layout.view_lu_album_gird_item, parent, false);
        }
        LuLocalFileModel model = mList.get(position);
        ImageView imageView = convertView.findViewById(R.id.preview_imageview);
        // Square cells: as tall as the grid's columns are wide.
        imageView.getLayoutParams().height = mGridView.getColumnWidth();
        Glide.with(mAct).load(new File(model.previewPath)).into(imageView);
        convertView.findViewById(R.id.video_flag_textview).setVisibility(model.isVideo ? View.VISIBLE : View.GONE);
        CheckBox checkBox = convertView.findViewById(R.id.select_checkbox);
        checkBox.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
        checkBox.setChecked(model.isSelected);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Adjacent positions that share a header ID are grouped under a single header.
        return mList.get(position).getHeaderID();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header layout's root is cast to TextView below, so it must be one.
        if (convertView == null) {
            convertView = mAct.getLayoutInflater().inflate(R.layout.view_lu_album_gird_header, parent, false);
        }
        ((TextView) convertView).setText(mList.get(position).getFileDate());
        return convertView;
    }
}
