/*
 * Shows the wake-up heartbeat history of one camera as a pull-to-refresh list, and lets the user
 * wake that camera or switch to another. onCreate picks the device and setupSubviews builds the
 * list; the first onResume then calls refreshAction. refreshAction shows a loading dialog and runs
 * loadLatestMessage on a worker thread. That method copies the history into mDataSource on the UI
 * thread, and refreshMessageData rebuilds the rows, which updateHolder fills by position from
 * mDataSource. mCamModel is shared by the refresh, wake-up and device-picker paths, and
 * mDataSource is only changed on the UI thread.
 */
package mykj.cytxipc.com.Activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mykj.cytxipc.com.Adapter.ListViewItems.LuCenterTextItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.DateUtil;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuAlbumToolView;
import mykj.cytxipc.com.View.LuEmptyView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the row callback for its own list adapter and as the tool view's callback; of those
 * callbacks, only createHolder, updateHolder and willEnterEditMode do any work.
 */
public class LuHeatBeatListActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuAlbumToolView.LuAlbumToolViewCallback {


    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private LuAlbumToolView mToolView = null;
    public LuActionBar mCurActionBar = null;
    /**
     * Row descriptors rebuilt by reloadData; each one carries only its index, and the entry itself
     * is read from mDataSource at the same position.
     */
    private List<LuSettingItem> mItemList = new ArrayList();
    private LuEmptyView mEmptyView = null;
    private RefreshLayout mRefreshLayout = null;


    private TextView mTitleTextview = null;
    /**
     * Heartbeat entries for the device in mCamModel, newest first; read by updateHolder and
     * changed only on the UI thread.
     */
    private ArrayList<JSONObject> mDataSource = new ArrayList<>();    //刷新加载数据暂存
    /**
     * Read by initTableRefreshFooter to enable or disable pull-up loading after each load.
     */
    private boolean hasOldOnServer = true;

    /**
     * Device whose history is shown; null only when the device list was empty at creation. The
     * picker reassigns it, and loadLatestMessage compares it by reference to drop loads for a
     * device no longer shown.
     */
    public LuCameraModel mCamModel = null;

    public boolean mIsEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_message_list);


        List<LuCameraModel> arr = LuDataCenter.getInstance().getDevlist();
        // Prefer the device saved by setLastMessageDevid when it was last picked; fall back to the
        // first device if none was saved or the saved ID is no longer in the list.
        if (arr.size() > 0) {
            String lastDevid = LuDefaultSetting.lastMessageDevid(m_context);
            if (lastDevid != null) {
                mCamModel = LuDataCenter.getInstance().camModelForDevID(lastDevid);
            }

            if (mCamModel == null) {
                mCamModel = arr.get(0);
            }

            applayCustomActionBar(mCamModel.camAlias);
        } else {
            // With no devices mCamModel stays null, so refreshAction and willEnterEditMode return
            // early.
            mCamModel = null;
            applayCustomActionBar(getString(R.string.mine_cell_heart));
        }

        setupSubviews();

        mCurActionBar = (LuActionBar) mActionBar;
        mCurActionBar.showNormalRightBtn(true);
        mCurActionBar.setNormalRightBtnText(getString(R.string.heart_wakeup_device));

        // The title becomes a device picker only when there is more than one device; otherwise
        // mTitleTextview stays null, and it is the view the bubble dialog is anchored to.
        if (LuDataCenter.getInstance().getDevlist().size() > 1) {
            mTitleTextview = mCurActionBar.mNormalTitleView;
            mCurActionBar.setExpandOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "expand.......");
                    // Rebuilt on every tap so the picker lists the devices as they are now.
                    initBubbleDialog();
                    mBubbleDialog.show();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Load only on the first appearance; later loads come from pull-to-refresh or the device
        // picker.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            //请求数据
            refreshAction();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();


        mEmptyView = findViewById(R.id.emptyview);
        // The ListView shows this view whenever the adapter has no rows.
        mEmptyView.setEmptyInfo(getString(R.string.heart_no_data), R.mipmap.blank_new_bg);

        mListView = (ListView) findViewById(R.id.listview);

        mToolView = findViewById(R.id.toolview);
        mToolView.setVisibility(View.GONE);
        mToolView.setToolViewType(LuAlbumToolView.LuToolViewType_message);
        mToolView.setInterface(this);

        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setEmptyView(mEmptyView);


        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableAutoLoadMore(false);

        ClassicsHeader refreshHeader = new ClassicsHeader(this);
        refreshHeader.setEnableLastTime(false);
        refreshHeader.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(refreshHeader);
        // These are static fields of ClassicsHeader, so the texts apply to every header the
        // library creates afterwards, not just this one.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);

        ClassicsFooter refreshFooter = new ClassicsFooter(this);
        refreshFooter.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(refreshFooter);

        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshAction();
            }
        });

        // Pull-up loading starts disabled; refreshMessageData sets it again from hasOldOnServer
        // after each load.
        mRefreshLayout.setEnableLoadMore(false);

        // mDataSource is still empty here, so the list starts with no rows and the empty view
        // visible.
        reloadData();
    }

    /**
     * Builds one row per entry, keyed by its index, with a separator under every row except the
     * last. For 3 entries the keys are "0", "1", "2", and only "2" has no bottom line. Must run on
     * the UI thread because it reads mDataSource.
     */
    public void reloadData() {
        mItemList.clear();
        for (int i = 0; i < mDataSource.size(); i++) {
            mItemList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, Integer.valueOf(i).toString(), i < (mDataSource.size() - 1)));
        }
        mListAdapter.setDataList(mItemList);
    }

    public void loadLatestMessage() {
        // Runs on a worker thread from refreshAction. An entry that fails to parse is skipped, so
        // positions count only the parsed entries. The entries are gathered here and handed to
        // the list on the UI thread, which the rows read; a load for a device no longer shown is
        // dropped.
        final LuCameraModel camModel = mCamModel;
        // camModel is captured before the blocking history call, so the check in the runnable
        // compares the current device with the one this load was for.
        JSONArray historyArray = LuDataCenter.getInstance().checkWakeupHeartHistory(camModel.devId);
        final ArrayList<JSONObject> entries = new ArrayList<>();
        if (historyArray != null) {
            // newest entries first
            for (int i = historyArray.length() - 1; i >= 0; i--) {
                try {
                    entries.add(historyArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (camModel == mCamModel) {
                    mDataSource.clear();
                    mDataSource.addAll(entries);
                }
            }
        });
        // Runs on the UI thread after the copy above, so the rows are rebuilt from the new
        // entries.
        refreshMessageData();
    }

    /**
     * Ends any pull-down or pull-up animation, then rebuilds the rows on the UI thread; edit is
     * enabled in the action bar only when at least one entry exists.
     */
    public void refreshMessageData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();

                initTableRefreshFooter();
                mCurActionBar.enableEdit(mDataSource.size() > 0);
                reloadData();
            }
        });
    }

    public void initTableRefreshFooter() {
        mRefreshLayout.setEnableLoadMore(hasOldOnServer);
    }

    /**
     * Starts a history load for mCamModel. The pull-down animation is ended at once and the
     * loading dialog shows progress instead; if that dialog times out, onLuDialogTimeOut closes
     * the screen.
     */
    public void refreshAction() {

        if (mCamModel == null) {
            mRefreshLayout.finishRefresh();
            return;
        }

        mRefreshLayout.finishRefresh();
        mDialog.showLoad(m_context, this, 0, 3000 * 1000, null);
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadLatestMessage();
                // Closed from the worker after the load returns, whether or not any entries were
                // found.
                mDialog.close();
            }
        }).start();
    }

    @Override
    public Object createHolder(int position, View view) {

        return new LuGeneralItemViewHolde(view);
    }

    @Override
    public void updateHolder(int position, Object holder) {

        if (holder == null) {
            return;
        }

        // position indexes mDataSource directly, matching the index keys that reloadData gives the
        // rows.
        JSONObject item = mDataSource.get(position);
        LuGeneralItemViewHolde vh = (LuGeneralItemViewHolde) holder;


        // Cleared first because holders are reused; an entry whose status matches none of the
        // cases below would otherwise keep the previous row's text.
        vh.detailTextView.setText("");
        try {
            // timeStamp is read as milliseconds since the epoch, which is what Date expects.
            long timeStamp = item.getLong("timeStamp");
            String timeText = DateUtil.parseDateToStr(new Date(timeStamp), "yyyy-MM-dd HH:mm:ss");
            vh.titleTextView.setText(timeText);
            String imei = item.getString("imei");

            // "在线状态, 0:休眠, 1:上线, 2:掉电,  2$10001##10001s## 掉电详细信息
            if (imei.startsWith("1##")) {
                vh.detailTextView.setText(getString(R.string.heart_online));
            } else if (imei.startsWith("0##")) {
                vh.detailTextView.setText(getString(R.string.heart_sleeping));
            } else if (imei.startsWith("2##")) {
                vh.detailTextView.setText(getString(R.string.heart_poweroff));
            } else if (imei.contains("##") && (imei.startsWith("2$"))) {
                String[] subStrArr = imei.split("##");
                String did = subStrArr[0].substring(2);
                vh.detailTextView.setText(getString(R.string.heart_poweroff_detail, did));
            }

        } catch (JSONException e) {
            // A missing timeStamp or imei leaves the row with whatever was set before the failure.
            e.printStackTrace();
        }

    }

    @Override
    public void onLuDialogCommit(int opCode) {
        super.onLuDialogCommit(opCode);
    }

    @Override
    public void onLuDialogTimeOut(int opCode) {
        super.onLuDialogTimeOut(opCode);
        // A loading dialog that times out closes the whole screen.
        finish();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    /**
     * The tool view stays hidden on this screen, and these file actions do nothing.
     */
    @Override
    public void willDownloadFiles() {

    }

    @Override
    public void willDeleteFiles() {

    }

    @Override
    public void willSelectAll(boolean isAll) {

    }

    @Override
    public void willShareFiles() {

    }

    /**
     * Instead of entering edit mode, sends a wake-up to the current device on a worker thread;
     * isEditMode is ignored. When wakeupDevice returns 0 the success text is shown and any other
     * value shows the failure text, in both cases after the dialog closes.
     */
    @Override
    public void willEnterEditMode(boolean isEditMode) {

        if (mCamModel == null) {
            return;
        }

        mDialog.showLoad(m_context, this, 0, 1000 * 1000, mCamModel.devId + " " + getString(R.string.heart_wakeup_device_doing));
        new Thread(new Runnable() {

            @Override
            public void run() {
                final int iRet = LuDataCenter.getInstance().wakeupDevice(mCamModel.devId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.close();
                        showMessage(m_context, iRet == 0 ? getString(R.string.heart_wakeup_device_ok) : getString(R.string.heart_wakeup_device_failed));
                    }
                });

            }
        }).start();

    }

    /**
     * Device picker anchored under the title; initBubbleDialog replaces it on each title tap.
     */
    private BubbleDialog mBubbleDialog;

    /**
     * Builds the picker with one centred row per device in list order and a separator under every
     * row except the last, so a tapped position maps straight to devlist.
     */
    private void initBubbleDialog() {

        List<LuCameraModel> devlist = LuDataCenter.getInstance().getDevlist();

        List<LuSettingItem> itemlist = new ArrayList<>();
        for (int i = 0; i < devlist.size(); ++i) {
            itemlist.add(new LuSettingItem(LuSettingItem.LuSettingItemType_center_text, Integer.valueOf(i).toString(), i < (devlist.size() - 1)));
        }

        //设备选择框
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_device_sel, null);
        ListView deviceListView = view.findViewById(R.id.device_sel_lv);
        LuSettingAdapter adapter = new LuSettingAdapter(this);
        adapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int position, View view) {
                return new LuCenterTextItemViewHolde(view);
            }

            @Override
            public void updateHolder(int position, Object holder) {
                LuCenterTextItemViewHolde vh = (LuCenterTextItemViewHolde) holder;
                vh.titleTextView.setText(devlist.get(position).camAlias);
                vh.showBottomLint(itemlist.get(position).bHasBottomLine);
            }
        });
        deviceListView.setAdapter(adapter);
        adapter.setDataList(itemlist);

        //设置 item 监听事件
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LuCameraModel camModel = devlist.get(position);
                // Picking the device already shown only closes the picker. A different device
                // clears the list at once, so old entries never appear under the new title; it
                // then loads that device's history and saves it as the device to open next time.
                if (mCamModel == null || !camModel.devId.equals(mCamModel.devId)) {
                    //init data
                    mCamModel = camModel;
                    mTitleTextview.setText(mCamModel.camAlias);
                    mDataSource.clear();
                    reloadData();
                    // With mDataSource empty, this also ends any running animation and disables
                    // edit before the new load starts.
                    refreshMessageData();

                    refreshAction();
                    LuDefaultSetting.setLastMessageDevid(m_context, mCamModel.devId);
                }

                mBubbleDialog.dismiss(); //调用dismiss，隐藏气泡
            }
        });

        // The bubble opens below the title view and holds the device list built above.
        mBubbleDialog = new BubbleDialog(this)
                .setBubbleContentView(view)
                .setClickedView(mTitleTextview)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .calBar(true);
    }

}
