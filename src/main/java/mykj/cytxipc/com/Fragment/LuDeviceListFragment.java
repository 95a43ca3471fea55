/*
 * Lists the user's cameras in a pull-to-refresh list and sends each tap to live view, the SD-card
 * file list or settings. When the device state does not allow that, it shows a re-enter-password
 * dialog or an error instead. reloadData sorts the data center's devices by alarm level and the
 * online-first setting into two index-aligned lists, mCameraList and mDevidDataList, which the
 * adapter callbacks and click handlers use by position. Dialog commits come back through
 * onLuDialogCommit: a new password is stored and the device is logged in again, or the device is
 * deleted on a worker thread. The delete result is posted through mUIHandler to handleMessage. The
 * root view is cached, so a recreated view reuses the built list.
 */
package mykj.cytxipc.com.Fragment;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.d.lib.slidelayout.SlideLayout;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Activity.LuLiveviewActivity;
import mykj.cytxipc.com.Activity.Setting.LuRootSettingActivity;
import mykj.cytxipc.com.Activity.Setting.LuSDFileListActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuDevListItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDeviceStateCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.Tools.NetAtManager;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuEmptyView;
import mykj.cytxipc.com.View.LuInputView;

public class LuDeviceListFragment extends LuRootBasicFragment implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Read from a static field in onCreate; the refresh thread uses it to get back onto the UI
     * thread.
     */
    public TabbarMainActivity mAct = null;

    private LuSettingAdapter mDevidListAdapter = null;
    private ListView mListView = null;
    /**
     * Index-aligned with mCameraList; both are rebuilt together in reloadData, so position i in
     * one names the same camera in the other.
     */
    private List<LuSettingItem> mDevidDataList = new ArrayList<>();
    private List<LuCameraModel> mCameraList = new ArrayList<>();
    private LuEmptyView mEmptyView = null;
    private RefreshLayout mRefreshLayout = null;

    private NetAtManager mNetAtManager = null;

    private View mRootView = null;

    /**
     * Sent by the delete thread; arg1 carries deleteDevice's return value, and 0 means success.
     */
    private static final int g_message_type_delete_result = 1;      // 删除设备结果

    /**
     * Set when delete is tapped, read by the delete thread and cleared in handleMessage.
     */
    private LuCameraModel mEditCamera = null;                       // 当前编辑的摄像机

    /**
     * Camera whose password dialog is open; onLuDialogCommit reads it.
     */
    private LuCameraModel mInvalidPasswordCamera = null;
    /**
     * Passed as the tag when showing a dialog and compared in onLuDialogCommit to tell which
     * dialog committed.
     */
    private final int LuDialogType_invalidPassword = 1;         // 密码错误弹窗. 重新输入密码
    private final int LuDialogType_unbound = 2;                 // 删除设备弹窗，是否解绑对应设备


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        mAct = TabbarMainActivity.g_TabbarMainActivity;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "mRootView = " + mRootView);
        // A recreated view returns the cached tree, whose adapter and listeners are already
        // attached.
        if (mRootView != null) {
            return mRootView;
        }

        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_lu_device_list, container, false);

        mEmptyView = view.findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.lu_device_empty_tip, R.mipmap.blank_photo_bg);
        mListView = view.findViewById(R.id.listview);

        mDevidListAdapter = new LuSettingAdapter(m_context);
        mDevidListAdapter.setInterface(this);
        mListView.setAdapter(mDevidListAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes mCameraList directly, which relies on its order matching
                // the adapter's items.
                LuCameraModel cameraModel = mCameraList.get(i);
                itemClickedAction(cameraModel);
            }
        });

        // 滑动刷新
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader header = new ClassicsHeader(m_context);
        header.setEnableLastTime(false);
        header.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(header);
        // These are static fields, so the texts are shared by every ClassicsHeader in the process.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Ends the pull gesture at once; the loading dialog below covers the wait.
                mRefreshLayout.finishRefresh();

                // Tag 0 and a timeout argument of 10 * 1000 * 1000 = 10,000,000; the dialog is
                // closed explicitly below.
                mDialog.showLoad(m_context, LuDeviceListFragment.this, 0, 10 * 1000 * 1000, null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The device list is only requested again when logged in, but reconnecting
                        // runs either way.
                        if (LuDataCenter.getInstance().isLogined()) {       // 登录成功，则重新请求列表
                            LuDataCenter.getInstance().loadUserDeviceList(false);
                        }
                        LuDataCenter.getInstance().autoReconnectDevices();

                        try {
                            // Keeps the dialog up one more second after the calls above return.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The dialog is closed on the UI thread, posted through the activity.
                        mAct.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.close();
                            }
                        });
                    }
                }).start();
            }
        });


        mRootView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void reloadData() {
        // Does nothing until both onCreate and onCreateView have run.
        if (m_context == null || mDevidListAdapter == null) {
            return;
        }

        List<LuCameraModel> orglist = LuDataCenter.getInstance().getDevlist();

        // 排序. 有报警的在众多设备的前面，然后是在线设备(设置了在线置顶时)，然后是其余设备
        List<LuCameraModel> danger_list = new ArrayList<>();
        List<LuCameraModel> warn_list = new ArrayList<>();
        List<LuCameraModel> tip_list = new ArrayList<>();
        List<LuCameraModel> onlineList = new ArrayList<>();
        List<LuCameraModel> offlineList = new ArrayList<>();

        // Order within each group follows the data center's list. Example: offline A then online
        // B, both level 0. With online-first on, the result is B, A; with it off, the result is A,
        // B. Levels other than 1 to 3 fall through to the online or offline group.
        for (int i = 0; i < orglist.size(); i ++) {
            LuCameraModel camera = orglist.get(i);
            if (camera.lastAlarmLevel == 3) {
                danger_list.add(camera);
            }
            else if (camera.lastAlarmLevel == 2) {
                warn_list.add(camera);
            }
            else if (camera.lastAlarmLevel == 1) {
                tip_list.add(camera);
            }
            else {
                // The setting is read again for every camera.
                if (camera.isOnline() && LuDefaultSetting.isOnlineDeviceTop(m_context)) {
                    onlineList.add(camera);
                }
                else {
                    offlineList.add(camera);
                }
            }
        }

        mCameraList.clear();
        mCameraList.addAll(danger_list);
        mCameraList.addAll(warn_list);
        mCameraList.addAll(tip_list);
        mCameraList.addAll(onlineList);
        mCameraList.addAll(offlineList);

        mDevidDataList.clear();
        for (LuCameraModel camera: mCameraList) {
            // Every row is a device-list item keyed by devId.
            LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_devlist, camera.devId, false);
            mDevidDataList.add(item);
        }

        mDevidListAdapter.setDataList(mDevidDataList);
    }

    public void refreshDeviceList() {
        // Redraws rows without re-sorting; call reloadData when devices or alarm levels change.
        mDevidListAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateHolder(int position, Object holder) {
        // The adapter may pass a null holder, for example when createHolder returned null.
        if (holder == null) {
            return;     // 没有 holder 则不用刷新
        }

        LuSettingItem item = mDevidDataList.get(position);
        if (item == null) {
            return;
        }

        if (item.celltype == LuSettingItem.LuSettingItemType_devlist) {
            // The cast holds because createHolder builds this holder type for device-list rows.
            LuDevListItemViewHolde devHolder = (LuDevListItemViewHolde) holder;
            devHolder.updateModel(m_context, mCameraList.get(position));
        }
    }

    /**
     * return 具体的 view holder
     */
    @Override
    public Object createHolder(final int position, View cellview) {
        // Only device-list rows get a holder; any other type returns null. Button listeners read
        // the device from the view's tag or the holder's model, not from this position.
        if (mDevidDataList.get(position).celltype == LuSettingItem.LuSettingItemType_devlist) {
            final LuDevListItemViewHolde holdr = new LuDevListItemViewHolde(m_context, cellview);

            holdr.settingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // The tag holds the device id string that settings receives under "devid".
                    bundle.putString("devid", (String) view.getTag());
                    LuUtils.gotoActivity(m_context, LuRootSettingActivity.class, bundle);
                }
            });

            holdr.sdfilesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LuCameraModel cam = LuDataCenter.getInstance().camModelForDevID((String) view.getTag());
                    if (cam.disabled) {         // 已经被管理员停用，则提示
                        showMessage(m_context, "该设备已被管理员停用，请联系管理员");
                        return;
                    }
                    int state = cam.state();
                    // Same checks as itemClickedAction, but it opens the SD-card file list;
                    // devType 1 skips the state check.
                    if (cam.devType == 1 || state == 1) {      // 可以直接进入
                        Bundle bundle = new Bundle();
                        bundle.putString("devid", cam.devId);
                        LuUtils.gotoActivity(m_context, LuSDFileListActivity.class, bundle);
                    }
                    else if (state == 2) {        // 密码错误，则显示弹窗，可以直接输入密码，然后重新登录
                        List<LuDialog.IptInFo> iptintfolist = new ArrayList<>();
                        LuDialog.IptInFo ifo = new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "密码错误", "");
                        iptintfolist.add(ifo);
                        mInvalidPasswordCamera = cam;
                        mDialog.showIpt(m_context, LuDeviceListFragment.this, LuDialogType_invalidPassword, cam.camAlias, false, iptintfolist);
                    }
                    else {
                        String errstr = LuDeviceStateCenter.getInstance().errorForDevid(cam.devId);
                        showMessage(m_context, errstr);
                    }
                }
            });

            holdr.slideLayout.setOnStateChangeListener(new SlideLayout.OnStateChangeListener() {
                @Override
                public void onStateChanged(SlideLayout slideLayout, boolean open) {

                }

            });

            holdr.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the slide row before the prompt appears.
                    holdr.slideLayout.setOpen(false, false);

                    // Kept so the delete thread started from onLuDialogCommit knows which camera
                    // to remove.
                    mEditCamera = holdr.getModel();

                    // Builds the prompt text followed by the alias and, in parentheses, the device
                    // id, then " ?".
                    String tip = String.format("%s %s(%s) ?", getString(R.string.lu_device_setting_remove_device_tip), holdr.getModel().camAlias, holdr.getModel().devId);
                    mDialog.showPrompt(m_context, LuDeviceListFragment.this, LuDialogType_unbound, tip);
                }
            });

            holdr.slideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an open row only closes it; a tap on a closed row acts like a list
                    // item click.
                    if (holdr.slideLayout.isOpen()) {
                        holdr.slideLayout.setOpen(false, true);
                    }
                    else {
                        itemClickedAction(holdr.getModel());
                    }
                }
            });

            return holdr;
        }
        return null;
    }

    /**
     * Checks in order: disabled first, then devType 1 or state 1 opens live view, then state 2
     * asks for a new password, and any other state shows the error text from the state center.
     */
    public void itemClickedAction(LuCameraModel camera) {
        Log.d(TAG, "will play camera " + camera.devId);
        if (camera.disabled) {         // 已经被管理员停用，则提示
            showMessage(m_context, "该设备已被管理员停用，请联系管理员");
            return;
        }
        int state = camera.state();
        if (camera.devType == 1 || state == 1) {      // 可以直接播放
            Bundle bundle = new Bundle();
            bundle.putString("devid", camera.devId);
            LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
        }
        else if (state == 2) {        // 密码错误，则显示弹窗，可以直接输入密码，然后重新登录
            List<LuDialog.IptInFo> iptintfolist = new ArrayList<>();
            LuDialog.IptInFo ifo = new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "密码错误", "");
            iptintfolist.add(ifo);
            // Remembered so the commit handler knows whose password to replace.
            mInvalidPasswordCamera = camera;
            mDialog.showIpt(m_context, LuDeviceListFragment.this, LuDialogType_invalidPassword, camera.camAlias, false, iptintfolist);
        }
        else {
            String errstr = LuDeviceStateCenter.getInstance().errorForDevid(camera.devId);
            showMessage(m_context, errstr);
        }
    }


    @Override
    public void handleMessage(Message msg) {
        // Reached through mUIHandler, so it runs on the thread that created the handler in
        // onCreate; it closes the loading dialog opened for the delete.
        if (msg.what == g_message_type_delete_result) {
            mDialog.close();
            // On success the list is rebuilt from the data center; otherwise the data center's
            // last error string is shown.
            if (msg.arg1 == 0) {
                // 成功, 重新加载设备列表
                showMessage(m_context, getString(R.string.lu_device_setting_remove_device_succeed));
                reloadData();

            }
            else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
            mEditCamera = null;
        }

    }

    /************************ 弹窗点击回调 ************************/
    @Override
    public void onLuDialogCommit(int tag) {
        // The first input field, trimmed, becomes the new password.
        if (tag == LuDialogType_invalidPassword) {
            String pwd = mDialog.getIptStrs().get(0).trim();
            // Set on the model right away, so loginDevice below can use it before the worker
            // thread finishes.
            mInvalidPasswordCamera.camPwd = pwd;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stored on a worker thread; loginDevice runs on this thread without waiting
                    // for it.
                    LuDataCenter.getInstance().updateCameraPassword(mInvalidPasswordCamera, pwd);
                }
            }).start();
            LuDataCenter.getInstance().loginDevice(mInvalidPasswordCamera.devId);
            super.onLuDialogCommit(tag);
        }

        else if (tag == LuDialogType_unbound) {
            // Timeout argument 30 * 1000 * 1000 = 30,000,000; handleMessage closes the dialog when
            // the result arrives.
            mDialog.showLoad(m_context, this, 0, 30 * 1000 * 1000, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread; the int result is posted back as arg1 for
                    // handleMessage.
                    int ret = LuDataCenter.getInstance().deleteDevice(mEditCamera);
                    Message msg = new Message();
                    msg.what = g_message_type_delete_result;
                    msg.arg1 = ret;
                    mUIHandler.sendMessage(msg);
                }
            }).start();
        }


    }

}
