/*
 * Shows the settings list of the "more" tab and handles taps on its rows. reloadData builds
 * mDataList as LuSettingItem rows keyed by cell-id strings; which rows appear depends on login
 * state, local-login mode and a hidden server-address flag. The adapter calls createHolder and
 * updateHolder to build and fill each row, taking titles from mTitleMap and current values from
 * LuDefaultSetting. Row taps dispatch on cellid to open screens, to log out on a worker thread
 * before showing a login screen, to pick a sort order through LuOptionSetActivity (answered via
 * willChangeOption), or to edit the server address in an input dialog.
 */
package mykj.cytxipc.com.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.Activity.Login.LuLocalLoginActivity;
import mykj.cytxipc.com.Activity.Login.LuLoginActivity;
import mykj.cytxipc.com.Activity.LuHeatBeatListActivity;
import mykj.cytxipc.com.Activity.LuLocalUserInfoActivity;
import mykj.cytxipc.com.Activity.LuMessageListActivity;
import mykj.cytxipc.com.Activity.LuMultiShareDeviceActivity;
import mykj.cytxipc.com.Activity.LuUserInfoActivity;
import mykj.cytxipc.com.Activity.Setting.LuOptionSetActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuSwitcherItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuTextEditItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuInputView;

public class LuMoreFragment extends LuRootBasicFragment implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {

    /**
     * Taken in onCreate from the activity's static instance; the logout threads use it to get back
     * onto the UI thread, so it must be set before any row is tapped.
     */
    public TabbarMainActivity mAct = null;

    private final String g_userinfo_cell = "g_userinfo_cell";
    private final String g_local_userinfo_cell = "g_local_userinfo_cell";
    private final String g_help_cell = "g_help_cell";
    private final String g_privacy_cell = "g_privacy_cell";
    private final String g_version_cell = "g_version_cell";
    private final String g_general_split_cell = "g_general_split_cell";
    private final String g_device_sort_type_cell = "g_device_sort_type_cell";
    private final String g_online_top_cell = "g_online_top_cell";
    private final String g_multi_share_device_cell = "g_multi_share_device_cell";
    private final String g_message_cell = "g_message_cell";
    private final String g_heart_beat_cell = "g_heart_beat_cell";
    private final String g_server_address = "g_server_address";
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();
    private Map<String, Integer> mImageMap = new HashMap<>();


    /**
     * Position in this list is the stored sort-type value: updateHolder reads it with
     * get(getDeviceSortType), so the stored value must be 0 to 3, and a stored 2 shows the third
     * label.
     */
    private ArrayList<String> mDeviceSortTypeList = new ArrayList<>();

    /**
     * Hides the base-class field of the same name; code in this class shows and closes this one.
     */
    public LuDialog mDialog = LuDialog.getInstance();

    private View mRootView = null;

    /**
     * lastTime, times and isShowServer drive the hidden server-address row that appears after fast
     * repeated taps on the version row.
     */
    private long lastTime;
    private int times;
    private boolean isShowServer;

    /**
     * Cached when the server-address row is bound and used as the starting text of its edit
     * dialog.
     */
    private String configAddress;

    public LuMoreFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAct = TabbarMainActivity.g_TabbarMainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is cached so a second onCreateView returns the same view and skips the
        // setup below, which would otherwise add the four sort labels to mDeviceSortTypeList
        // again.
        Log.d(TAG, "mRootView = " + mRootView);
        if (mRootView != null)
            return mRootView;

        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.activity_lu_root_setting, container, false);

        // Filled before setupSubviews so the sort row has labels by the time any row is bound.
        mDeviceSortTypeList.add(getString(R.string.mine_cell_sort_add_time));
        mDeviceSortTypeList.add(getString(R.string.mine_cell_sort_access_time));
        mDeviceSortTypeList.add(getString(R.string.mine_cell_sort_devid));
        mDeviceSortTypeList.add(getString(R.string.mine_cell_sort_alias));

        // setupSubviews must run before the first reloadData, because reloadData hands the list to
        // mListAdapter, which setupSubviews creates.
        this.setupSubviews(rootView);
        this.reloadData();

        mRootView = rootView;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds on every return to the tab so login state and stored settings changed on other
        // screens are shown.
        this.reloadData();
    }

    public void setupSubviews(View rootView)
    {
        mListView = rootView.findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(this.m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The click position is used directly as an index into mDataList, which matches
                // the adapter's rows because both hold the same list and the ListView has no
                // header rows.
                LuSettingItem item = mDataList.get(position);
                if (item.cellid.equals(g_userinfo_cell)) {

                    Log.i(TAG, "g_userinfo_cell");

                    // When logged in this opens the profile; otherwise it shows a loading dialog,
                    // runs logout off the main thread, then back on the UI thread closes the
                    // dialog, sets the static flag on TabbarMainActivity and opens the login
                    // screen.
                    if (LuDataCenter.getInstance().isLogined()) {
                        LuUtils.gotoActivity(m_context, LuUserInfoActivity.class, null);
                    } else {
                        // This fragment is the dialog callback, so a timeout reaches the
                        // base-class onLuDialogTimeOut, which closes the dialog.
                        mDialog.showLoad(m_context, LuMoreFragment.this, 0, 30_000_000L, null);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                LuDataCenter.getInstance().logout();
                                mAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDialog.close();
                                        TabbarMainActivity.isNeedSelectDeviceSegment = true;
                                        LuUtils.gotoActivity(m_context, LuLoginActivity.class, null);
                                    }
                                });
                            }
                        }).start();
                    }
                }
                else if (item.cellid.equals(g_local_userinfo_cell)) {

                    Log.i(TAG, "g_local_userinfo_cell");

                    // Already in local mode opens local user info; otherwise it logs out the same
                    // way as above and then opens the local login screen.
                    if (LuDefaultSetting.isLoginAsLocalMode(m_context)) {
                        //如果已经是本地登录
                        LuUtils.gotoActivity(m_context, LuLocalUserInfoActivity.class, null);
                    }
                    else {

                        mDialog.showLoad(m_context, LuMoreFragment.this, 0, 30_000_000L, null);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LuDataCenter.getInstance().logout();
                                mAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDialog.close();
                                        TabbarMainActivity.isNeedSelectDeviceSegment = true;
                                        LuUtils.gotoActivity(m_context, LuLocalLoginActivity.class, null);
                                    }
                                });
                            }
                        }).start();
                    }

                } else if (item.cellid.equals(g_device_sort_type_cell)) {
                    //设备排序方式
                    int sortType = LuDefaultSetting.getDeviceSortType(m_context);

                    // LuOptionSetActivity gets the title, the current index, the list of labels
                    // and an identify string; the identify string comes back in willChangeOption
                    // to tell which option changed.
                    Bundle bundle = new Bundle();
                    bundle.putString("title", mTitleMap.get(item.cellid));
                    bundle.putInt("index", sortType);
                    bundle.putString("identify", g_device_sort_type_cell);
                    bundle.putStringArrayList("dataArr", mDeviceSortTypeList);


                    Intent intent = new Intent();
                    // The callback is registered through a static setter before the activity
                    // starts; the chosen value comes back through willChangeOption, not through an
                    // activity result, since onActivityResult is not overridden here.
                    LuOptionSetActivity.setInterface(LuMoreFragment.this);
                    intent.setClass(m_context, LuOptionSetActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);

                } else if (item.cellid.equals(g_multi_share_device_cell)) {
                    LuUtils.gotoActivity(m_context, LuMultiShareDeviceActivity.class, null);
                } else if (item.cellid.equals(g_privacy_cell)) {
                    showMessage(m_context, "请提供隐私政策的网址");

                } else if (item.cellid.equals(g_help_cell)) {
                    showMessage(m_context, "请提供帮助文档的网址");


                } else if (item.cellid.equals(g_message_cell)) {
                    LuUtils.gotoActivity(m_context, LuMessageListActivity.class, null);

                } else if (item.cellid.equals(g_heart_beat_cell)) {
                    LuUtils.gotoActivity(m_context, LuHeatBeatListActivity.class, null);
                } else if (item.cellid.equals(g_version_cell)) {

                    //连续快速点击版本号后显示服务器地址项
                    if (isShowServer)
                        return;
                    // A tap more than 1000 ms after the previous one resets the count to 0, and a
                    // faster tap adds 1. Taps at 0, 400, 800 and 1200 ms give counts 0, 1, 2 and
                    // 3, so four quick taps show the row. After that, taps return at once and
                    // nothing in this class clears the flag.
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastTime > 1000)
                        times = 0;
                    else
                        times++;
                    lastTime = System.currentTimeMillis();
                    if (times == 3){
                        isShowServer = true;
                        reloadData();
                    }

                }else if (item.cellid.equals(g_server_address)){

                    // One text field, pre-filled with the address last shown in the row.
                    List<LuDialog.IptInFo> iptInFoList = new ArrayList<>();
                    iptInFoList.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, getString(R.string.txt_input_address), configAddress));
                    mDialog.showIpt(m_context, new LuDialog.LuDialogCallback() {
                        @Override
                        public void onLuDialogDismiss(int identify) {
                            Log.d(TAG, "onLuDialogDismiss");
                        }

                        @Override
                        public void onLuDialogTimeOut(int identify) {
                            Log.d(TAG, "onLuDialogTimeOut");
                            mDialog.close();
                        }

                        @Override
                        public void onLuDialogCancel(int identify) {
                            Log.d(TAG, "onLuDialogCancel");
                            mDialog.close();
                        }

                        @Override
                        public void onLuDialogCommit(int identify) {
                            Log.d(TAG, "onLuDialogCommit");
                            // Identify 1 matches the value passed to showIpt below. An empty
                            // trimmed entry shows a toast and returns before close, so the dialog
                            // stays open for another try.
                            if (identify == 1) {
                                String address = mDialog.getIptStrs().get(0).trim();
                                if (TextUtils.isEmpty(address)){
                                    showMessage(m_context, getString(R.string.txt_input_address));
                                    return;
                                }
                                // Nothing here calls reloadData, so the row shows the new address
                                // only the next time it is bound, for example after the reloadData
                                // in onResume.
                                LuDefaultSetting.setServerAddress(m_context, address);
                            }
                            mDialog.close();
                        }

                        @Override
                        public void onLuDialogManuleCancel(int identify) {

                        }

                        @Override
                        public void onlxDialotChose(int index, Map.Entry<String, Integer> item) {
                            Log.d(TAG, "onlxDialotChose");
                            mDialog.close();
                        }
                    }, 1, mTitleMap.get(g_server_address), false, iptInFoList);

                }


            }
        });

        // Titles must be in place before the first rows are bound, since updateHolder reads them
        // from mTitleMap.
        this.initTitleMap();
        this.reloadData();
    }

    public void reloadData()
    {

        // Locks the list while it is cleared and rebuilt. Rows in order: user row, split, sort,
        // online-top switch, split, then multi-share and split only when logged in, then server
        // address only after the hidden taps, then version. Logged in with the server row hidden
        // gives 8 rows; logged out gives 6.
        synchronized (mDataList) {

            mDataList.clear();

            // The local user row is used only in local mode while not logged in; in every other
            // case the normal user row is used.
            if (LuDefaultSetting.isLoginAsLocalMode(m_context) && !LuDataCenter.getInstance().isLogined()) {
                //如果是本地登录
                LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_local_userinfo_cell, false);
                mDataList.add(item);
            } else {
                //正常个人信息
                LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_userinfo_cell, false);
                mDataList.add(item);
            }
            {
                LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false);
                mDataList.add(item);
            }

            {
                // Only this row passes true as the third argument, which updateHolder reads as
                // bHasBottomLine.
                LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_device_sort_type_cell, true);
                mDataList.add(item);
            }

            {
                LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_switch, g_online_top_cell, false);
                mDataList.add(item);
            }

            {
                LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false);
                mDataList.add(item);
            }

            if (LuDataCenter.getInstance().isLogined())
            {
                {
                    LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_multi_share_device_cell, false);
                    mDataList.add(item);
                }
                {
                    LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false);
                    mDataList.add(item);
                }
            }

            if (isShowServer){
                LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_server_address, false);
                mDataList.add(item);
            }

            {
                //程序版本号
                LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_version_cell, false);
                mDataList.add(item);
            }
            // The adapter gets the same list object the click handler and holder callbacks index
            // into.
            mListAdapter.setDataList(mDataList);

        }

    }

    /**
     * Keys for help, privacy, message and heart-beat rows get titles here even though reloadData
     * does not add those rows.
     */
    public void initTitleMap()
    {

        mTitleMap.put(g_userinfo_cell, getString(R.string.mine_cell_userinfo));
        mTitleMap.put(g_local_userinfo_cell, getString(R.string.mine_cell_userinfo));
        mTitleMap.put(g_version_cell, getString(R.string.mine_cell_app_ver));
        mTitleMap.put(g_server_address, getString(R.string.txt_server_address));
        mTitleMap.put(g_device_sort_type_cell, getString(R.string.mine_cell_sort));
        mTitleMap.put(g_online_top_cell, getString(R.string.mine_cell_ontop));
        mTitleMap.put(g_multi_share_device_cell, getString(R.string.mine_cell_multi_share));
        mTitleMap.put(g_help_cell, "帮助文档");
        mTitleMap.put(g_privacy_cell, getString(R.string.mine_cell_privacy));
        mTitleMap.put(g_message_cell, getString(R.string.mine_cell_alarm));
        mTitleMap.put(g_heart_beat_cell, getString(R.string.mine_cell_heart));

        mImageMap.put(g_userinfo_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_local_userinfo_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_version_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_server_address, R.mipmap.set_icon_on);
        mImageMap.put(g_device_sort_type_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_online_top_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_multi_share_device_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_help_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_privacy_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_message_cell, R.mipmap.set_icon_on);
        mImageMap.put(g_heart_beat_cell, R.mipmap.set_icon_on);


    }

    @Override
    public Object createHolder(int position, View view) {
        // Holder type follows the row type. Split rows, and any type not listed, get null, which
        // makes updateHolder skip them.
        LuSettingItem item = mDataList.get(position);
        if (item.celltype == LuSettingItem.LuSettingItemType_general) {

            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(view);
            holde.iconImageView.setVisibility(View.GONE);

            return holde;
        }
        else if (item.celltype == LuSettingItem.LuSettingItemType_switch){

            //在线设备置顶
            LuSwitcherItemViewHolde holder = new LuSwitcherItemViewHolde(view);

            holder.iconImageView.setVisibility(View.GONE);

            // Each tap flips the stored online-top setting and updates this holder's switch right
            // away, without a reload.
            holder.switcherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isOnTop = LuDefaultSetting.isOnlineDeviceTop(m_context);
                    isOnTop = !isOnTop;
                    LuDefaultSetting.setOnlineDeviceTop(m_context, isOnTop);
                    holder.setOn(isOnTop);

                }
            });
            return holder;
        }else if (item.celltype == LuSettingItem.LuSettingItemType_righttext){

            return new LuTextEditItemViewHolde(view);
        }


        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null)
        {
            return;
        }
        LuSettingItem item = mDataList.get(position);
        if (item == null)
            return;

        if (item.celltype == LuSettingItem.LuSettingItemType_general) {
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) holder;
            // Cleared first so general rows with no branch below, such as multi-share, show no
            // detail text.
            holde.detailTextView.setText("");

            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));

            if (item.cellid.equals(g_version_cell)) {
                holde.detailTextView.setText(LuUtils.getAppVersion(m_context));
            } else if (item.cellid.equals(g_userinfo_cell)) {
                if (LuDataCenter.getInstance().isLogined()) {
                    holde.detailTextView.setText(LuDataCenter.getInstance().getLoginAccount());
                } else {
                    holde.detailTextView.setText(getString(R.string.mine_login_state));
                }
            } else if (item.cellid.equals(g_local_userinfo_cell)) {
                // Local mode shows a fixed string; otherwise it shows the not-logged-in text.
                if (LuDefaultSetting.isLoginAsLocalMode(m_context)) {
                    holde.detailTextView.setText("X12345");
                } else {
                    holde.detailTextView.setText(getString(R.string.mine_login_state));
                }
            }
            else if (item.cellid.equals(g_device_sort_type_cell)) {
                int sortType = LuDefaultSetting.getDeviceSortType(m_context);
                // Throws if the stored sort type is outside 0 to 3, the range of
                // mDeviceSortTypeList.
                holde.detailTextView.setText(mDeviceSortTypeList.get(sortType));
            }else if (item.cellid.equals(g_server_address)){
                // Refreshes configAddress so the edit dialog opens with the value shown in the
                // row.
                configAddress = LuDefaultSetting.getServerAddress(m_context);
                holde.detailTextView.setText(configAddress);
            }
        }
        else if (item.celltype == LuSettingItem.LuSettingItemType_switch)
        {
            LuSwitcherItemViewHolde holde = (LuSwitcherItemViewHolde)holder;
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            holde.showBottomLint(item.bHasBottomLine);
            boolean isOnTop = LuDefaultSetting.isOnlineDeviceTop(m_context);
            holde.setOn(isOnTop);

        }
    }

    @Override
    public boolean willChangeOption(int index, String identify) {
        // Only the sort option is handled: the chosen index is saved and the list rebuilt so the
        // sort row shows the new label. Every identify, handled or not, returns true.
        if (identify.equals(g_device_sort_type_cell)){
            //设备排序
            LuDefaultSetting.setDeviceSortType(m_context, index);

            this.reloadData();
        }

        return true;
    }
}
