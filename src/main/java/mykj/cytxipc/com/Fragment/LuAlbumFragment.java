/*
 * Shows the stored local files of one kind in a grid, with an empty view when there are none.
 * onCreateView builds the grid and its adapter, then calls reloadData, which queries the SQLite
 * helper for the current fileType and gives the rows to the adapter. A tap in the adapter's edit
 * mode toggles a file's selection and reports to the host whether all or none are selected. A tap
 * outside edit mode asks the host to play the file, and a long press asks it to enter edit mode.
 * reloadData and the count and list getters need onCreateView to have run first.
 */
package mykj.cytxipc.com.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;

import java.util.List;

import mykj.cytxipc.com.DataCenter.LuLocalFileModel;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.cytxipc.com.View.GirdView.LuAlbumGridView.LuGridAdapter;
import mykj.cytxipc.com.View.GirdView.sghGridLib.sghGridView;
import mykj.cytxipc.com.View.LuEmptyView;

/**
 * <p>
 * 集成gridview UI成为 fragment
 */
public class LuAlbumFragment extends LuBasicFragment {

    /**
     * Implemented by the host to receive play requests, all-or-none selection flags and requests
     * to enter edit mode.
     */
    public interface LuAlbumFragmentCallback {
        void willPlayFile(LuLocalFileModel file);
        void updateSelectCount(boolean allSelected, boolean noneSelected);
        void willEnterEditMode(boolean isLongPressedTrigger);
    }

    // 图片or 视频 区分,  0表示图片 ，1表示视频
    public int fileType = 0;

    /**
     * Captured in onCreate and used as the adapter's context.
     */
    private Activity mAct = null;

    public sghGridView mGridView = null;
    private LuGridAdapter mGridAdp = null;
    private LuEmptyView mEmptyView = null;

    /**
     * Null until reloadData runs, so getFileCount and getFiles return real data only after the
     * view is created.
     */
    private List<LuLocalFileModel> mFilelist = null;

    /**
     * May stay null; every call site checks it before calling back.
     */
    private LuAlbumFragmentCallback mInterface = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = this.getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lu_album, container, false);
        mGridView = view.findViewById(R.id.girdview);
        mEmptyView = view.findViewById(R.id.emptyview);

        // fileType must be set before the view is created; a value other than 0 or 1 leaves the
        // empty view's info as inflated.
        if (fileType == 0) {
            mEmptyView.setEmptyInfo(R.string.lu_album_null_pic_text, R.mipmap.blank_file_bg);

        }
        else if (fileType == 1) {
            mEmptyView.setEmptyInfo(R.string.lu_album_null_video_text, R.mipmap.blank_file_bg);
        }

        mGridAdp = new LuGridAdapter(mAct, mGridView);

        // The grid swaps to this view whenever the adapter reports no items.
        mGridView.setEmptyView(mEmptyView);

        mGridView.setAdapter(mGridAdp);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick " + position);
                if (mGridAdp.mIsEdit) {		// 编辑状态
                    // Flips the flag on the fragment's list entry; the count below is then read
                    // through the adapter, and notifyDataSetChanged redraws the grid.
                    mFilelist.get(position).isSelected = !mFilelist.get(position).isSelected;
                    if (mInterface != null) {
                        int sels = getSelectCount();
                        // With 5 files, selecting all 5 reports (true, false) and clearing all
                        // reports (false, true); a partial selection reports (false, false).
                        mInterface.updateSelectCount(sels == mFilelist.size(), sels == 0);
                    }
                    mGridAdp.notifyDataSetChanged();
                }
                else {	// 非编辑状态, 则进入播放视图
                    if (mInterface != null) {
                        mInterface.willPlayFile(mFilelist.get(position));
                    }
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemLongClick " + position);
                if (mInterface != null) {
                    mInterface.willEnterEditMode(true);
                }
                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        });

        // 从数据库读取数据
        reloadData();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGridAdp.removeReceivers();
    }

    /**
     * Passing null turns off all callbacks.
     */
    public void setInterface(LuAlbumFragmentCallback cb) {
        mInterface = cb;
    }

    /**
     * Re-queries the database using the base class's context and the current fileType, hands the
     * list to the adapter and returns its size; mGridAdp must already exist.
     */
    public int reloadData() {
        mFilelist = LuLocalFileSQLiteOpenHelper.getInstance(m_context).queryAll(null, fileType);
        mGridAdp.setList(mFilelist);
        return mFilelist.size();
    }

    public int getFileCount() {
        return mFilelist.size();
    }

    /**
     * Counts selection through the adapter, not through mFilelist.
     */
    public int getSelectCount() {
        return mGridAdp.getSelectCount();
    }


    public List<LuLocalFileModel> getFiles() {
        return mFilelist;
    }

    public List<LuLocalFileModel> getselectFiles() {
        return mGridAdp.getSelectFiles();
    }


}
