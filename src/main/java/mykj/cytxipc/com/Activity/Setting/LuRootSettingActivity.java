/*
 * Builds the settings page for a single camera, picked by the "devid" intent extra, and lets the
 * user rename, share, remove, reboot, reset or re-password it, or open sub-pages for Wi-Fi and
 * video encoding. reloadData chooses which rows appear from the device type, its state, sharing
 * and login, and the adapter calls createHolder and updateHolder to fill each row. Dialog commits
 * send requests through LuDataCenter, mostly on worker threads. Replies come back either as
 * broadcasts to LuDeviceParamReceiver or as messages handled in handleMessage. A second path
 * drives power-save entry and wake-up through DeviceWakeUpHelper and NetAtManager, and keeps the
 * matched camera's MAC in SharedPreferences so wake-up can still target it when a scan finds
 * nothing.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDeviceStateCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.DateUtil;
import mykj.cytxipc.com.Tools.DeviceWakeUpHelper;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.Tools.NetAtManager;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备设置根页面
 */

public class LuRootSettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Row ids, used at once as LuSettingItem cellids, as mTitleMap keys and as switch case labels.
     * They must stay final with literal values, because a switch on strings only accepts constant
     * expressions as labels.
     */
    private final String g_devid_cell = "g_devid_cell";
    private final String g_alias_cell = "g_alias_cell";
    private final String g_share_cell = "g_share_cell";
    private final String g_share_state_cell = "g_share_state_cell";
    private final String g_camera_pwd_cell = "g_camera_pwd_cell";
    private final String g_remove_cell = "g_remove_cell";
    private final String g_sdcard_cell = "g_sdcard_cell";
    private final String g_reboot_cell = "g_reboot_cell";
    private final String g_reset_cell = "g_reset_cell";
    private final String g_firmware_version_cell = "g_firmware_version_cell";
    private final String g_wifi_cell = "g_wifi_cell";
    private final String g_video_encode_cell = "g_video_encode_cell";
    private final String g_record_cell = "g_record_cell";
    private final String g_gb28181_cell = "g_gb28181_cell";

    private final String g_alarm_cell = "g_alarm_cell";
    private final String g_sd_files_cell = "g_sd_files_cell";
    private final String g_audio_encode_cell = "g_audio_encode_cell";
    private final String g_power_adc_cell = "g_power_adc_cell";
    private final String g_power_battery_cell = "g_power_battery_cell";
    private final String g_turn_off_power_time_cell = "g_turn_off_power_time_cell";
    private final String g_sleep_cell = "g_sleep_cell";
    private final String g_enter_power_save_cell = "g_enter_power_save_cell";
    private final String g_exit_power_save_cell = "g_exit_power_save_cell";

    /**
     * Separator rows use this id. createHolder returns no holder for them, so updateHolder skips
     * them.
     */
    private final String g_general_split_cell = "g_general_split_cell";

    public LuRootSettingActivity()
    {
        // The saved MAC is only filled later, by initWakeUpHelper, loadCameraMac or a wake-up
        // scan.
        mSavedCameraMac=null;
    }

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * Rows in display order. createHolder, updateHolder and itemClickedAction all index this list
     * by adapter position, so it must be the same list the adapter was given.
     */
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Maps a cellid to its localized title. It is filled once in setupSubviews, and a row whose id
     * has no entry gets a null title.
     */
    private Map<String, String> mTitleMap = new HashMap<String, String>();
    public LuCameraModel mCamModel = null;

    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * The last "GetDevStatus" payload from the receiver. It stays null until the first reply
     * arrives, and until then the battery and ADC rows show 0.
     */
    private JSONObject mDevStatusJson = null;
    /**
     * Filled from the "getSysControlParam" reply. While it is empty, the firmware row's detail
     * stays blank.
     */
    private String mFirmwareVersion = "";
    /**
     * Set by willReturnBack. It stops the reconnect loop in handleMessage and makes the receiver
     * ignore state broadcasts.
     */
    private boolean isDestroyed = false;
    /**
     * Set on first resume when a devType 1 camera is offline. The first state broadcast that finds
     * it online then loads device info once and clears the flag.
     */
    private boolean bStartVideoWhenOnline = false;

    /**
     * Created by initWakeUpHelper. Both power-save actions stop with a "not ready" message while
     * this is null.
     */
    private DeviceWakeUpHelper mWakeUpHelper = null;
    /**
     * The camera that power-save AT commands target. It comes from a scan or is rebuilt from the
     * saved MAC.
     */
    private NetAtManager.NetAtDevice mMatchedDevice = null;

    /**
     * The preference key is this prefix plus devId in the "device_settings" file, so each camera
     * keeps its own MAC. For example, devId "A1" is stored under "camera_mac_A1".
     */
    private static final String PREF_CAMERA_MAC = "camera_mac_";
    private String mSavedCameraMac = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);

        String title = getString(R.string.root_setting);
        applayCustomActionBar(title);

        Intent intent = getIntent();
        String devid = intent.getStringExtra("devid");
        // The model is dereferenced on the next line, so the passed devid must resolve to a known
        // camera.
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);
        mCamModel.updateAccessTime(m_context);

        // Builds the list and title map before the receiver is registered, so a broadcast arriving
        // early finds the adapter ready.
        setupSubviews();

        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        filter.addAction("LuDeviceStateUpdateIntentAction");
        // Listens for parameter replies and device-state changes. The registration is undone in
        // onDestroy.
        m_context.registerReceiver(mParamReceiver, filter);

        reloadData();

        // A devType 1 camera that is offline is woken off the UI thread. One second later the
        // first reconnect message starts the retry loop in handleMessage.
        if (mCamModel.devType == 1 && !mCamModel.isP2POnline()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LuDataCenter.getInstance().wakeupDevice(mCamModel.devId);
                    mUIHandler.sendEmptyMessageDelayed(g_reconnect_device_msg, 1000);
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first appearance, an online camera loads its info right away, while an offline
        // devType 1 camera waits for the online broadcast. Later resumes only rebuild the rows,
        // for example after a sub-page changed something.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            if (mCamModel.isP2POnline()) {
                bStartVideoWhenOnline = false;
                loadDeviceInfo();
            }
            else if (mCamModel.devType == 1) {
                bStartVideoWhenOnline = true;
            }
        }
        else {
            reloadData();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed, so teardown continues even if the
        // receiver is no longer registered.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void willReturnBack() {
        // Flagged before disconnecting, so a pending reconnect message does nothing once it is
        // handled.
        isDestroyed = true;
        if (mCamModel.devType == 1) {
            LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
        }
        super.willReturnBack();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();

        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        // The adapter builds and fills rows through the createHolder and updateHolder callbacks of
        // this activity.
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        // Titles must exist before the first reloadData, because updateHolder reads them for every
        // row.
        initTitleMap();
        reloadData();
    }

    public void reloadData() {
        // Rebuilt while holding the list's own lock, so the list is never seen half-filled while
        // the rows are re-added.
        synchronized (mDataList) {
            mDataList.clear();

            // A devType 1 camera, or any camera whose state() is 1, gets the full list. Other
            // cameras get only alias, share, id and remove.
            if(mCamModel.devType==1||mCamModel.state() == 1) {
                // A shared camera shows read-only info, the share source and firmware, with no
                // device-control rows.
                if (mCamModel.isShared) {
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alias_cell, true));
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_devid_cell, true));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_share_state_cell, true));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_firmware_version_cell, true));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_remove_cell, false));
                } else {
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alias_cell, true));
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_devid_cell, true));

                    if (LuDataCenter.getInstance().isLogined()) {
                        // This branch runs only when isShared is false, so the row added here is
                        // always g_share_cell.
                        String cellid = mCamModel.isShared ? g_share_state_cell : g_share_cell;
                        mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, cellid, true));
                    }

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_video_encode_cell, true));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_wifi_cell, true));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_reboot_cell, true));
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_reset_cell, true));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_remove_cell, false));

                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_firmware_version_cell, true));
                }
            }
            else {
                // When not logged in, only the alias row is added before the id row, and no share
                // row appears.
                if (LuDataCenter.getInstance().isLogined()) {
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alias_cell, true));
                    String cellid = mCamModel.isShared ? g_share_state_cell : g_share_cell;
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, cellid, false));
                } else {
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alias_cell, false));
                }
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_devid_cell, true));
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_remove_cell, false));
            }

            // Passes the same list instance to the adapter, which is why it is rebuilt in place
            // rather than replaced.
            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap() {
        // Titles are also set for ids that reloadData does not add. They are used when those rows
        // are present and as the title for the sub-pages they open.
        mTitleMap.put(g_devid_cell, getString(R.string.mine_cell_sort_devid));
        mTitleMap.put(g_alias_cell, getString(R.string.lu_device_setting_alias));
        mTitleMap.put(g_camera_pwd_cell, getString(R.string.lu_device_setting_pwd));
        mTitleMap.put(g_share_cell, getString(R.string.lu_device_setting_share));
        mTitleMap.put(g_share_state_cell, getString(R.string.device_setting_share_status));
        mTitleMap.put(g_wifi_cell, getString(R.string.device_setting_wifi));
        mTitleMap.put(g_video_encode_cell, getString(R.string.device_setting_video_encode));
        mTitleMap.put(g_audio_encode_cell, getString(R.string.device_setting_audio_encode));
        mTitleMap.put(g_record_cell, getString(R.string.device_setting_record));
        mTitleMap.put(g_gb28181_cell, getString(R.string.txt_gb28181));
        mTitleMap.put(g_alarm_cell, getString(R.string.device_setting_alarm));
        mTitleMap.put(g_turn_off_power_time_cell, getString(R.string.device_setting_poweroff));

        mTitleMap.put(g_sleep_cell, getString(R.string.device_setting_sleep));
        mTitleMap.put(g_enter_power_save_cell, getString(R.string.device_setting_enter_power_save));
        mTitleMap.put(g_exit_power_save_cell, getString(R.string.device_setting_exit_power_save));

        mTitleMap.put(g_remove_cell, getString(R.string.lu_device_setting_remove_device));
        mTitleMap.put(g_sdcard_cell, getString(R.string.lu_device_setting_sd));
        mTitleMap.put(g_reboot_cell, getString(R.string.lu_device_setting_reboot));
        mTitleMap.put(g_reset_cell, getString(R.string.lu_device_setting_reset));
        mTitleMap.put(g_firmware_version_cell, getString(R.string.lu_device_setting_firmware_ver)); // 设备固件版本
        mTitleMap.put(g_sd_files_cell, getString(R.string.device_setting_sd_files));
        mTitleMap.put(g_power_adc_cell, getString(R.string.device_setting_power_adc));

        mTitleMap.put(g_power_battery_cell, getString(R.string.device_setting_battery));


    }

    public void loadDeviceInfo() {
        // Does nothing while the camera is offline. After it reconnects, the state broadcast calls
        // this again.
        if (!mCamModel.isP2POnline()) {
            return;
        }

        try {
            // Both requests answer asynchronously. The receiver matches the replies by the keys
            // "getSysControlParam" and "GetDevStatus".
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getSysControlParam"); // 设备信息
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "GetDevStatus"); // 设备状态
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createHolder(int position, View itemView) {
        // Only general rows get a view holder. Split rows get null, which updateHolder treats as
        // nothing to fill.
        int celltype = mDataList.get(position).celltype;
        Object holder = null;
        if (celltype == LuSettingItem.LuSettingItemType_general) {
            holder = new LuGeneralItemViewHolde(itemView);
        }
        return holder;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) {
            return;
        }

        LuSettingItem item = mDataList.get(position);
        if (item == null) {
            return;
        }

        LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) holder;
        // The detail is cleared first, so no text from an earlier row remains when a view is
        // reused and no case below sets it.
        holde.detailTextView.setText("");
        holde.showBottomLint(item.bHasBottomLine);
        holde.titleTextView.setText(mTitleMap.get(item.cellid));

        if (!isLoadedParamForCellid(item.cellid)) {
            holde.detailTextView.setText(getString(R.string.lu_device_setting_loading));
            return;
        }

        // A devType 1 camera that is offline shows a waking-up hint on every row except the five
        // rows served from local data. itemClickedAction uses the same exclusion list, so the two
        // must be kept in sync.
        boolean isOfflineState = mCamModel.devType == 1&&!mCamModel.isP2POnline()
                && !item.cellid.equals(g_devid_cell)
                && !item.cellid.equals(g_alias_cell)
                && !item.cellid.equals(g_remove_cell)
                && !item.cellid.equals(g_share_cell)
                && !item.cellid.equals(g_share_state_cell);

        if (isOfflineState) {
            holde.detailTextView.setText(getString(R.string.heart_wakeup_device_doing));
            // The power-off end time is the stored start plus minutes × 60,000 ms. For example, a
            // start of 1,000,000 with 30 minutes gives 2,800,000, which is shown only while it is
            // still in the future.
            if(item.cellid.equals(g_turn_off_power_time_cell))
            {
                int minutes = LuDefaultSetting.getPoweroffDuration(m_context, mCamModel.devId);


                long power_off_time = LuDefaultSetting.getPoweroffBeginTimestamp(m_context, mCamModel.devId) + minutes*60*1000;
                boolean bPowerOff = (power_off_time > System.currentTimeMillis());
                if(bPowerOff){
                    String powerTimeString = DateUtil.getDateToString(power_off_time,"yyyy-MM-dd HH:mm:ss", false);
                    holde.detailTextView.setText(getString(R.string.power_off_keep_to,powerTimeString));
                }
            }
	}
        else {
            switch (item.cellid) {
                case g_devid_cell:
                    holde.detailTextView.setText(mCamModel.devId);
                    break;
                case g_alias_cell:
                    holde.detailTextView.setText(mCamModel.camAlias);
                    break;
                case g_share_state_cell:
                    holde.detailTextView.setText(getString(R.string.device_share_from,mCamModel.sharedBy));
                    break;
                case g_firmware_version_cell:
                    // Shows the text after the last underscore, or the whole string if there is
                    // none, since startPos then stays -1. For example, "X_1.0" becomes "1.0" and
                    // "1.0" stays "1.0".
                    if (mFirmwareVersion.length() > 0) {
                        int startPos = -1;
                        int last = mFirmwareVersion.lastIndexOf("_");
                        if (last != -1) {
                            startPos = last;
                        }
                        String firmwareVer = mFirmwareVersion.substring(startPos + 1);
                        holde.detailTextView.setText(firmwareVer);
                    }
                    break;
                case g_power_adc_cell: {
                    // The value falls back to 0 when no status has arrived, the key is absent or
                    // the value is not an integer.
                    int u32PowerAdcValue = 0;
                    if (mDevStatusJson != null && mDevStatusJson.has("u32PowerAdcValue")) {
                        try {
                            u32PowerAdcValue = mDevStatusJson.getInt("u32PowerAdcValue");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    holde.detailTextView.setText(Integer.valueOf(u32PowerAdcValue).toString());
                }
                break;
                case g_power_battery_cell: {
                    int u32BatteryLevel = 0;
                    if (mDevStatusJson != null && mDevStatusJson.has("u32BatteryLevel")) {
                        try {
                            u32BatteryLevel = mDevStatusJson.getInt("u32BatteryLevel");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    holde.detailTextView.setText(Integer.valueOf(u32BatteryLevel).toString());
                }
                break;
            }
        }
    }

    /**
     * Tap timing for the hidden gesture on the device-id row.
     */
    private long lastTime;
    private int times;

    public void itemClickedAction(int position) {
        LuSettingItem item = mDataList.get(position);
        if (item == null) {
            return;
        }

        // Blocks any action on rows that need a live connection while the camera is offline, using
        // the same cell exclusions as updateHolder.
        boolean isOfflineState = (mCamModel.devType == 1&& !mCamModel.isP2POnline())
                && !item.cellid.equals(g_devid_cell)
                && !item.cellid.equals(g_alias_cell)
                && !item.cellid.equals(g_remove_cell)
                && !item.cellid.equals(g_share_cell)
                && !item.cellid.equals(g_share_state_cell);

        if (isOfflineState) {
            showMessage(m_context, getString(R.string.heart_wakeup_device_doing));
            return;
        }

        Bundle bundle;
        switch (item.cellid) {
            case g_devid_cell:
                long currTime = System.currentTimeMillis();
                // A gap over one second resets the count, and a faster tap increments it. Starting
                // from an idle state, taps at 0, 300, 600 and 900 ms give counts 0, 1, 2 and 3, so
                // the fourth quick tap opens the password dialog. A fifth quick tap makes the
                // count 4 and opens nothing.
                if (currTime - lastTime > 1000) {
                    times = 0;
                } else {
                    times++;
                }

                lastTime = currTime;
                if (times == 3) {
                    List<LuDialog.IptInFo> iptInfos = new ArrayList<LuDialog.IptInFo>();
                    iptInfos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_old_pwd_placehold), ""));
                    iptInfos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_new_pwd_placehold), ""));
                    iptInfos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_new_pwd_again_placehold), ""));
                    // Uses the same dialog type as the camera password row, so the commit is
                    // handled by the editPassword branch.
                    mDialog.showIpt(m_context, this, LuDialogType_editPassword, getString(R.string.userinfo_modify_pwd), false, iptInfos);
                }
                break;
            case g_alias_cell: {
                List<LuDialog.IptInFo> iptInfos = new ArrayList<LuDialog.IptInFo>();
                iptInfos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text,
                        getString(R.string.lu_device_setting_alias_placehold), mCamModel.camAlias));
                mDialog.showIpt(m_context, this, LuDialogType_editAlias, mTitleMap.get(g_alias_cell), false, iptInfos);
            }
            break;
            case g_camera_pwd_cell: // 设备密码
            {
                List<LuDialog.IptInFo> iptInfos = new ArrayList<LuDialog.IptInFo>();
                iptInfos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_old_pwd_placehold), ""));
                iptInfos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_new_pwd_placehold), ""));
                iptInfos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, getString(R.string.login_new_pwd_again_placehold), ""));
                mDialog.showIpt(m_context, this, LuDialogType_editPassword, getString(R.string.userinfo_modify_pwd), false, iptInfos);
            }
            break;
            case g_remove_cell:
                // Builds a confirmation such as "<tip> Alias(ID) ?" from the camera's alias and
                // id.
                String prompt = String.format("%s %s(%s) ?", getString(R.string.lu_device_setting_remove_device_tip),
                        mCamModel.camAlias, mCamModel.devId);
                mDialog.showPrompt(m_context, this, LuDialogType_unbound, prompt);
                break;
            case g_share_cell:
                bundle = new Bundle();
                // Every sub-page receives the camera id and the row title in its bundle.
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuShareDeviceActivity.class, bundle);
                break;
            case g_wifi_cell:
                bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuWiFiSettingActivity.class, bundle);
                break;
            case g_video_encode_cell:
                bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuVideoEncoderActivity.class, bundle);
                break;
            case g_enter_power_save_cell:
                mDialog.showPrompt(m_context, this, LuDialogType_enter_power_save,
                        getString(R.string.device_setting_enter_power_save_confirm));
                break;
            case g_exit_power_save_cell:
                mDialog.showPrompt(m_context, this, LuDialogType_exit_power_save,
                        getString(R.string.device_setting_exit_power_save_confirm));
                break;
            case g_sleep_cell:
                mDialog.showPrompt(m_context, this, LuDialogType_sleep,
                        getString(R.string.device_setting_sleep_confirm));
                break;

            case g_turn_off_power_time_cell:
            {
                int minutes = LuDefaultSetting.getPoweroffDuration(m_context, mCamModel.devId);
                List<LuDialog.IptInFo> iptInfos = new ArrayList<LuDialog.IptInFo>();
                // The dialog is prefilled with the stored power-off minutes for this camera.
                iptInfos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", Integer.valueOf(minutes).toString()));
                mDialog.showIpt(m_context, this, LuDialogType_power_off, getString(R.string.input_power_off_time), false, iptInfos);
            }
            break;
            case g_sdcard_cell:
                bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuSDCardActivity.class, bundle);
                break;
            case g_sd_files_cell:
                bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                // Only the SD file list also gets the "isFromOnline" flag.
                bundle.putBoolean("isFromOnline", true);
                LuUtils.gotoActivity(m_context, LuSDFileListActivity.class, bundle);
                break;
            case g_record_cell:
                bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuRecordSettingActivity.class, bundle);
                break;
            case g_audio_encode_cell:
                bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuAudioEncodeActivity.class, bundle);
                break;
            case g_alarm_cell:
                bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuAlarmSettingActivity.class, bundle);
                break;
            case g_reboot_cell:
                mDialog.showPrompt(m_context, this, LuDialogType_reboot, getString(R.string.lu_device_setting_reboot_tip));
                break;
            case g_reset_cell:
                mDialog.showPrompt(m_context, this, LuDialogType_reset, getString(R.string.lu_device_setting_reset_tip));
                break;
            case g_gb28181_cell:
                bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(item.cellid));
                LuUtils.gotoActivity(m_context, LuGb28181MenuActivity.class, bundle);
                break;
            default:
                break;
        }
    }

    /**
     * Message codes for mUIHandler. Worker threads and the receiver post these codes, and they
     * come back here as message.what.
     */
    private final int g_message_type_delete_result = 1;
    private final int g_message_type_update_alias = 2;
    private final static int g_reconnect_device_msg = 10012;
    private final static int g_set_power_off_result = 10013;

    // handleMessage(Message message)：处理接收到的消息。
    @Override
    public void handleMessage(Message message) {
        // arg1 0 means removal succeeded and the page closes through willReturnBack. Any other
        // value shows the data center's last error text.
        if (message.what == g_message_type_delete_result) {
            mDialog.close();
            if (message.arg1 == 0) {
                showMessage(m_context, getString(R.string.lu_device_setting_remove_device_succeed));
                willReturnBack();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (message.what == g_message_type_update_alias) {
            mDialog.close();
            if (message.arg1 == 0) {
                showMessage(m_context, getString(R.string.modify_alias_succeed));
                // The alias row reads camAlias on every redraw, so a data refresh is enough to
                // show the new name.
                mListAdapter.notifyDataSetChanged();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
        else if (message.what == g_reconnect_device_msg) {
            // The reconnect loop: each round, if the camera is still offline, it drops and reopens
            // the connection and checks again after 5 seconds. It ends once the camera is online
            // or the page is returning, though a round already started still schedules its
            // follow-up.
            if (!isDestroyed) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCamModel.isP2POnline()) {
                            LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
                            LuDataCenter.getInstance().doConnectCamera(mCamModel);
                            mUIHandler.sendEmptyMessageDelayed(g_reconnect_device_msg, 5000);
                        }
                    }
                }).start();
            }
        }
        else if (message.what == g_set_power_off_result) {
            // On success, now is recorded as the power-off start, and the end is now + minutes ×
            // 60,000 ms. For example, 10 minutes puts the end 600,000 ms later. Committing the OK
            // dialog then disconnects and closes the page.
            if (message.arg1 == 0) {
                long power_off_time = System.currentTimeMillis();

                LuDefaultSetting.setPoweroffBeginTimestamp(m_context,  power_off_time,mCamModel.devId);

                int minutes = LuDefaultSetting.getPoweroffDuration(m_context, mCamModel.devId);
                power_off_time += minutes*60*1000;
                String powerTimeString = DateUtil.getDateToString(power_off_time,"yyyy-MM-dd HH:mm:ss", false);

                mDialog.showPromptOk(m_context, this, LuDialogType_power_off_ok, getString(R.string.camera_will_poweroff_time,powerTimeString));
            }
            else {
                mDialog.close();
                showMessage(m_context, getString(R.string.global_operation_failed));
            }
        }
    }

    /**
     * Dialog type ids. They are passed to mDialog and come back in onLuDialogCommit and
     * onLuDialogTimeOut, so each must be distinct.
     */
    private final int LuDialogType_editAlias = 1; // 编辑设备别名
    private final int LuDialogType_unbound = 2; // 删除绑定设备
    private final int LuDialogType_unbound_ok = 3; // 删除绑定设备
    private final int LuDialogType_reboot = 4; // 重启
    private final int LuDialogType_reboot_ok = 5; // 重启
    private final int LuDialogType_reset = 6; // 复位出厂配置
    private final int LuDialogType_editPassword = 7; // 修改设备密码
    private final int LuDialogType_power_off = 8; // 定时关机
    private final int LuDialogType_power_off_ok = 9; // 定时关机确认

    private final int LuDialogType_sleep = 10; // 待机电源控制

    private final int LuDialogType_enter_power_save = 11; // 进入省电模式
    private final int LuDialogType_exit_power_save = 12; // 退出省电模式

    /**
     * Holds the new password between sending the request and the "setDevLoginPasswd" reply, where
     * it is stored into the model.
     */
    private String mModifyNewPwd = null;


    @Override
    public void onLuDialogCommit(int dialogType) {
        if (dialogType == LuDialogType_editAlias) {
            List<String> iptStrs = mDialog.getIptStrs();
            // Only the trimmed first input is used. Whitespace alone counts as empty and is
            // rejected before any request is sent.
            final String alias = iptStrs.get(0).trim();
            if (alias.length() == 0) {
                showMessage(m_context, getString(R.string.modify_alias_cannot_empty));
            } else {
                // waiting for update alias
                mDialog.showLoad(m_context, this, 0, 300000000, null);
                // The update runs off the UI thread. Its integer result returns as arg1 of
                // g_message_type_update_alias.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int result = LuDataCenter.getInstance().updateCameraAlias(mCamModel, alias);
                        Message message = new Message();
                        message.what = g_message_type_update_alias;
                        message.arg1 = result;
                        mUIHandler.sendMessage(message);
                    }
                }).start();
            }
        } else if (dialogType == LuDialogType_unbound) {
            // waiting for unbound ...
            mDialog.showLoad(m_context, this, 0, 30000000, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = LuDataCenter.getInstance().deleteDevice(mCamModel);
                    Message message = new Message();
                    message.what = g_message_type_delete_result;
                    message.arg1 = result;
                    mUIHandler.sendMessage(message);
                }
            }).start();
        } else if (dialogType == LuDialogType_reboot) {
            // Sends the restart flag and then reconnects. The HUD uses reboot_ok, whose timeout
            // disconnects and closes the page.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("u8Restart", 1); // 重启
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "setSysControlParam", jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuDataCenter.getInstance().reconnectCamera(mCamModel);
            mDialog.showHudTip(m_context, this, LuDialogType_reboot_ok, 1000, getString(R.string.lu_device_setting_reboot_succeed));
        } else if (dialogType == LuDialogType_reset) {
            // Factory reset follows the same path as reboot, with the same HUD type and text.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("u8ResetDefault", 1); // 恢复出厂设置
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "setSysControlParam", jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LuDataCenter.getInstance().reconnectCamera(mCamModel);
            mDialog.showHudTip(m_context, this, LuDialogType_reboot_ok, 1000, getString(R.string.lu_device_setting_reboot_succeed));
        } else if (dialogType == LuDialogType_editPassword) {
            // update password
            List<String> iptStrs = mDialog.getIptStrs();
            String oldPwd = iptStrs.get(0).trim();
            final String newPwd = iptStrs.get(1).trim();
            String confirmPwd = iptStrs.get(2).trim();

            Log.i("LuRootSettingActivity", "modify device login password");

            // The checks run in order: the old password must equal the stored camPwd, the new one
            // must have at least 6 characters, and the confirmation must match. Each failure shows
            // its message and returns before any request is sent.
            if (!oldPwd.equals(mCamModel.camPwd)) {
                showMessage(m_context, getString(R.string.modify_pwd_invalid_olwd_pwd));
                return;
            }

            if (newPwd.length() < 6) {
                showMessage(m_context, getString(R.string.modify_pwd_invalid_new_pwd));
                return;
            }

            if (!newPwd.equals(confirmPwd)) {
                showMessage(m_context, getString(R.string.modify_pwd_not_match));
                return;
            }

            mDialog.showLoad(m_context, this, 0, 30000000, null);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("s8Id", mCamModel.devId);
                        jsonObj.put("s8Passwd", newPwd);
                        // Stored before sending, so the value is set before the reply can be
                        // handled. Success and failure are reported from the receiver, not from
                        // here.
                        mModifyNewPwd = newPwd;
                        LuDataCenter.getInstance().setDeviceParam(mCamModel, "setDevLoginPasswd", jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else if (dialogType == LuDialogType_power_off) {
            List<String> iptStrs = mDialog.getIptStrs();
            String minutesText = iptStrs.get(0).trim();
            // An empty field and the literal "0" are rejected before parsing; text that is not a
            // number is rejected when parsed.
            if((minutesText.length() == 0)||(minutesText.equals("0"))) {
                showMessage(m_context, getString(R.string.poseroff_too_short));
                return;
            }
            final int iValue;
            try {
                iValue = Integer.valueOf(minutesText);
            } catch (NumberFormatException e) {
                showMessage(m_context, getString(R.string.poseroff_too_short));
                return;
            }
            // The duration is saved locally before the request. The device's "SetTurnOffPowerTime"
            // reply then becomes g_set_power_off_result through the receiver.
            mDialog.showLoad(m_context, this, 0, 5000, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("u32TurnOffPowerTime", iValue);

                        LuDefaultSetting.setPoweroffDuration(m_context, iValue, mCamModel.devId);
                        LuDataCenter.getInstance().setDeviceParam(mCamModel, "SetTurnOffPowerTime", jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else if (dialogType == LuDialogType_power_off_ok) {
            // Confirmation after scheduling power-off: it disconnects a devType 1 camera and
            // leaves the page.
            super.onLuDialogCommit(dialogType);

            if (mCamModel.devType == 1) {
                LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
            }

            finish();
        }
        else if (dialogType == LuDialogType_sleep) {
            // Sleep sends a power-off time of 0 through the same "SetTurnOffPowerTime" request and
            // reuses the power_off_ok type id for its HUD.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("u32TurnOffPowerTime", 0);
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "SetTurnOffPowerTime", jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mDialog.showHudTip(m_context, this, LuDialogType_power_off_ok, 1000, getString(R.string.device_setting_sleep_success));
        } else if (dialogType == LuDialogType_enter_power_save) {
            enterPowerSaveMode();
        } else if (dialogType == LuDialogType_exit_power_save) {
            exitPowerSaveMode();
        }

    }

    @Override
    public void onLuDialogTimeOut(int dialogType) {
        super.onLuDialogTimeOut(dialogType);
        // Reached when the reboot or reset HUD expires, since both use reboot_ok. It drops the
        // devType 1 connection and closes the page.
        if (dialogType == LuDialogType_unbound_ok || dialogType == LuDialogType_reboot_ok) {
            if (mCamModel.devType == 1) {
                LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
            }

            finish();
        }
    }

    /**
     * Every cell counts as loaded here, so updateHolder never shows the loading text through this
     * class.
     */
    public boolean isLoadedParamForCellid(String cellid) {
        return true;
    }

    /**
     * Inner receiver that reads and updates the activity's fields directly and drives reloadData
     * and the UI handler.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String devid = intent.getStringExtra("devid");
                String params = intent.getStringExtra("result");
                // Replies for other cameras, or replies without a "result" payload, are ignored.
                if (devid.equals(mCamModel.devId) && params != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(params);
                        // One reply key is handled per broadcast, checked in this fixed order. A
                        // JSON error from any branch is caught below.
                        if (jsonObj.has("setDevLoginPasswd")) { // 设备登录密码
                            boolean isOK = jsonObj.getBoolean("setDevLoginPasswd");
                            if (isOK) {
                                // Success stores the new password off the UI thread and closes the
                                // loading dialog only after that finishes.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LuDataCenter.getInstance().updateCameraPassword(mCamModel, mModifyNewPwd);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mDialog.close();
                                                showMessage(m_context, getString(R.string.modify_pwd_success));
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                mDialog.close();
                                showMessage(m_context, getString(R.string.modify_pwd_failed));
                            }
                        } else if (jsonObj.has("getSysControlParam")) { // 设备通用参数
                            JSONObject genJson = jsonObj.getJSONObject("getSysControlParam");
                            // Throws JSONException if the firmware field is missing, which leaves
                            // the previous value in place.
                            mFirmwareVersion = genJson.getString("s8DevFirmwareVer");
                            mListAdapter.notifyDataSetChanged();
                        } else if (jsonObj.has("GetDevStatus")) { // 设备状态
                            // Status changes which rows carry data, so the row list is rebuilt
                            // rather than only redrawn.
                            mDevStatusJson = jsonObj.getJSONObject("GetDevStatus");
                            reloadData();
                        }
                        else if (jsonObj.has("SetTurnOffPowerTime")) { // 定时关机结果
                            boolean isOK = jsonObj.getBoolean("SetTurnOffPowerTime");
                            Message message = new Message();
                            message.what = g_set_power_off_result;
                            // Mapped to 0 for success and -1 for failure, matching the arg1 check
                            // in handleMessage.
                            message.arg1 = isOK ? 0:-1;

                            mUIHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {
                String devid = intent.getExtras().getString("devid");
                Log.w(TAG, "g_LuDeviceStateUpdateIntentAction devid = "+ devid);
                // Only broadcasts for this camera are acted on, and none after the page has
                // started returning.
                if (devid != null && mCamModel != null && devid.equals(mCamModel.devId)) {
                    if (isDestroyed) {
                        Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 2222 isDestroyed = " + isDestroyed);
                        return;
                    }

                    boolean isChanged = intent.getBooleanExtra("changed", false);
                    if (isChanged) {
                        reloadData();
                    }

                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction bStartVideoWhenOnline = " + bStartVideoWhenOnline);
                    // The first time the camera is seen online after an offline start, it loads
                    // device info once and clears the flag so this does not repeat.
                    if (bStartVideoWhenOnline && mCamModel.isP2POnline()) { // p2p 首次登录在线
                        Log.i(TAG, devid + " device is online, will connect video");
                        bStartVideoWhenOnline = false;
                        reloadData();
                        loadDeviceInfo();
                    }
                } else {
                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 1111111");
                }
            }
        }
    }


    private void initWakeUpHelper() {
        // The helper and its logging-only listener are created once. It is started only when a
        // local IP address can be read.
        if (mWakeUpHelper == null) {
            mWakeUpHelper = new DeviceWakeUpHelper(m_context);
            mWakeUpHelper.setListener(new DeviceWakeUpHelper.WakeUpListener() {
                @Override
                public void onCommandSent(String command) {
                    Log.i(TAG, "AT命令已发送: " + command);
                }

                @Override
                public void onCommandResponse(String response) {
                    Log.i(TAG, "AT响应: " + response);
                }

                @Override
                public void onDeviceStateChanged(String state) {
                    Log.i(TAG, "设备状态变化: " + state);
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "错误: " + error);
                }
            });

            // ===== 启动NetAtManager =====
            String localIP = LuUtils.getLocalIPAddress(m_context);
            if (localIP != null && !localIP.isEmpty()) {
                boolean started = mWakeUpHelper.start(localIP);
                Log.i(TAG, "NetAtManager启动" + (started ? "成功" : "失败") + "，本地IP: " + localIP);
            } else {
                Log.w(TAG, "无法获取本地IP地址，NetAtManager未启动");
            }
        }

        // 从SharedPreferences加载保存的MAC地址
        mSavedCameraMac = loadCameraMac();
        if (mSavedCameraMac != null) {
            Log.i(TAG, "从SharedPreferences加载到保存的MAC地址: " + mSavedCameraMac);
        }

        // ===== 获取摄像头设备列表并自动选择匹配的设备 =====
        NetAtManager netAtManager = mWakeUpHelper.getNetAtManager();
        if (netAtManager != null && mCamModel != null) {
            List<NetAtManager.NetAtDevice> allDevices = new ArrayList<>();
            // The AP bridge goes first in the list, but only the first non-AP device is picked.
            // Its MAC is saved and it is selected in the manager.
            NetAtManager.NetAtDevice apDevice = netAtManager.getAPDevice();
            if (apDevice != null) {
                allDevices.add(apDevice);
                Log.i(TAG, "发现AP网桥: " + apDevice.getDisplayName());
            }

            allDevices.addAll(netAtManager.getCameraDevices());

            for (NetAtManager.NetAtDevice device : allDevices) {
                if (!device.isAP) {
                    // 使用第一个摄像头设备
                    mMatchedDevice = device;

                    // 保存选中设备的MAC地址
                    mSavedCameraMac = device.getMacAddress();
                    saveCameraMac(mSavedCameraMac);

                    netAtManager.selectDevice(device);
                    Log.i(TAG, "已匹配设备: " + device.getDisplayName() + ", MAC: " + mSavedCameraMac);
                    break;
                }
            }

            if (mMatchedDevice == null) {
                Log.w(TAG, "初始化时未找到摄像头设备，将在退出省电时使用保存的MAC或重新扫描");
            }
        }
    }

    /**
     * 从MAC地址字符串创建设备对象
     * MAC格式: XX-XX-XX-XX-XX-XX
     *
     * @param macStr MAC地址字符串
     * @return 设备对象，失败返回null
     */
    private NetAtManager.NetAtDevice createDeviceFromMac(String macStr) {
        if (macStr == null || macStr.isEmpty()) {
            return null;
        }

        try {
            NetAtManager.NetAtDevice device = new NetAtManager.NetAtDevice();
            String[] parts = macStr.split("-");
            if (parts.length == 6) {
                for (int i = 0; i < 6; i++) {
                    // Each of the six parts is read as hex and narrowed to a byte, so "0A-FF-…"
                    // gives 0x0A and then -1 with the same bit pattern. Any other part count
                    // returns null, and a parse error is caught and returns null.
                    device.addr[i] = (byte) Integer.parseInt(parts[i], 16);
                }
                device.isAP = false;
                device.deviceIndex = 1;
                device.used = true;
                device.timeout = 4;
                Log.i(TAG, "从MAC地址创建设备对象: " + device.getDisplayName());
                return device;
            }
        } catch (Exception e) {
            Log.e(TAG, "解析MAC地址失败: " + macStr, e);
        }

        return null;
    }

    /**
     * 保存摄像头MAC地址到SharedPreferences
     *
     * @param mac MAC地址
     */
    private void saveCameraMac(String mac) {
        if (mac == null || mCamModel == null) {
            return;
        }

        android.content.SharedPreferences prefs = getSharedPreferences("device_settings", MODE_PRIVATE);
        // apply() writes asynchronously, so the value is readable from the preferences right away
        // while reaching disk later.
        prefs.edit().putString(PREF_CAMERA_MAC + mCamModel.devId, mac).apply();
        Log.i(TAG, "保存摄像头MAC地址: " + mac + " for device: " + mCamModel.devId);
    }

    /**
     * 从SharedPreferences加载保存的摄像头MAC地址
     *
     * @return 保存的MAC地址，未找到返回null
     */
    private String loadCameraMac() {
        if (mCamModel == null) {
            return null;
        }

        android.content.SharedPreferences prefs = getSharedPreferences("device_settings", MODE_PRIVATE);
        // Returns null when no MAC was saved for this devId.
        String mac = prefs.getString(PREF_CAMERA_MAC + mCamModel.devId, null);
        if (mac != null) {
            Log.i(TAG, "读取保存的摄像头MAC地址: " + mac + " for device: " + mCamModel.devId);
        }
        return mac;
    }


    /**
     * 进入省电模式
     * 流程：
     * 1. 确认摄像头设备信息已获取
     * 2. 设置省电模式
     * 3. 进入深度睡眠
     */
    private void enterPowerSaveMode() {
        // Both the helper and a matched camera must already exist. This path never scans.
        if (mWakeUpHelper == null) {
            showMessage(m_context, getString(R.string.device_setting_power_save_not_ready));
            return;
        }

        if (mMatchedDevice == null) {
            showMessage(m_context, getString(R.string.device_setting_power_save_device_not_found));
            return;
        }

        mDialog.showLoad(m_context, this, 0, 5000, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mWakeUpHelper.selectDevice(mMatchedDevice);

                    // Both calls always run, 200 ms apart, and success requires both to return
                    // true.
                    boolean transparentSuccess = mWakeUpHelper.setPowerSaveMode(4);

                    Thread.sleep(200);

                    boolean eorSuccess = mWakeUpHelper.enterDeepSleep(1);

                    final boolean success = transparentSuccess && eorSuccess;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.close();
                            if (success) {
                                showMessage(m_context, getString(R.string.device_setting_enter_power_save_success));
                                if (mCamModel != null) {
                                    // The camera is marked offline locally right away, since it
                                    // stops answering once asleep. The page closes after 500 ms.
                                    LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_offline, mCamModel.devId);
                                }

                                // 延迟返回上一页
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                            } else {
                                showMessage(m_context, getString(R.string.device_setting_enter_power_save_failed));
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "进入省电模式失败", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.close();
                            showMessage(m_context, getString(R.string.device_setting_enter_power_save_failed));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 退出省电模式
     * 流程：
     * 1. 启动NetAtManager
     * 2. 扫描摄像头设备，未找到则使用保存的MAC地址创建设备
     * 3. 确认AP网桥已找到
     * 4. 发送唤醒命令
     */
    private void exitPowerSaveMode() {
        if (mWakeUpHelper == null) {
            showMessage(m_context, getString(R.string.device_setting_power_save_not_ready));
            return;
        }

        mDialog.showLoad(m_context, this, 0, 10000, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetAtManager netAtManager = mWakeUpHelper.getNetAtManager();
                    // The manager is restarted with the current local IP, since the network may
                    // have changed since the page opened.
                    if (netAtManager != null) {
                        // 确保NetAtManager已启动
                        String localIP = LuUtils.getLocalIPAddress(m_context);
                        if (localIP != null && !localIP.isEmpty()) {
                            netAtManager.start(localIP);
                            Log.i(TAG, "NetAtManager已启动，本地IP: " + localIP);
                        }
                    }

                    // 最多等待约3秒扫描摄像头设备
                    for (int i = 0; i < 30 && mMatchedDevice == null; i++) {
                        Thread.sleep(100);
                        if (netAtManager != null) {
                            List<NetAtManager.NetAtDevice> cameras = netAtManager.getCameraDevices();
                            if (!cameras.isEmpty()) {
                                mMatchedDevice = cameras.get(0);
                                mSavedCameraMac = mMatchedDevice.getMacAddress();
                                saveCameraMac(mSavedCameraMac);
                                Log.i(TAG, "重新匹配到设备: " + mMatchedDevice.getDisplayName());
                                break;
                            }
                        }
                    }

                    // 如果扫描失败，尝试使用保存的MAC地址创建设备
                    if (mMatchedDevice == null && mSavedCameraMac == null) {
                        mSavedCameraMac = loadCameraMac();
                    }

                    if (mMatchedDevice == null && mSavedCameraMac != null) {
                        Log.i(TAG, "扫描未找到摄像头，使用保存的MAC地址: " + mSavedCameraMac);
                        mMatchedDevice = createDeviceFromMac(mSavedCameraMac);
                        if (mMatchedDevice != null) {
                            Log.i(TAG, "使用保存的MAC创建设备对象成功");
                        }
                    }

                    NetAtManager.NetAtDevice apDevice = netAtManager != null ? netAtManager.getAPDevice() : null;
                    // Wake-up needs the AP bridge, so a missing bridge fails before the camera is
                    // even checked.
                    if (apDevice == null) {
                        Log.e(TAG, "AP网桥未找到，无法发送唤醒命令");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.close();
                                showMessage(m_context, "AP网桥未找到，请确保设备在同一网络");
                            }
                        });
                        return;
                    }

                    if (mMatchedDevice == null) {
                        Log.e(TAG, "未找到摄像头设备，且无保存的MAC地址");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDialog.close();
                                showMessage(m_context, "未找到摄像头设备，请先在设备未休眠时进入设置页面");
                            }
                        });
                        return;
                    }

                    Log.i(TAG, "准备唤醒设备 - AP: " + apDevice.getDisplayName() + ", 目标: " + mMatchedDevice.getDisplayName());

                    mWakeUpHelper.selectDevice(mMatchedDevice);

                    // 发送唤醒命令
                    final boolean success = mWakeUpHelper.wakeupDevice();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.close();
                            if (success) {
                                showMessage(m_context, getString(R.string.device_setting_exit_power_save_success));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                            } else {
                                showMessage(m_context, getString(R.string.device_setting_exit_power_save_failed));
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "退出省电模式失败", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.close();
                            showMessage(m_context, getString(R.string.device_setting_exit_power_save_failed));
                        }
                    });
                }
            }
        }).start();
    }
}
