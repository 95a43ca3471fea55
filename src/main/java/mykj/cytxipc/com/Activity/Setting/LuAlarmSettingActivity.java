/*
 * Loads one camera's alarm control parameters, shows them as a list of option rows, lets the user
 * edit them and writes them back to the device. onCreate registers a broadcast receiver and builds
 * the rows. On first appearance, onResume requests "getAlarmControlParam", and the receiver stores
 * the reply in mAlarmInfo and rebuilds the rows. Tapping a row opens LuOptionSetActivity, whose
 * willChangeOption callback writes the chosen index into mAlarmInfo; the duration row uses an
 * input dialog instead. willEnterEditMode checks the duration and calls doSaveParam, and the set
 * reply comes back through the receiver to handleMessage. Until mAlarmInfo arrives, rows show no
 * values and taps open nothing.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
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
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter callbacks, which create and fill row holders, and the option screen
 * callback, which reports the index the user picked.
 */
public class LuAlarmSettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * Rows in display order; positions from the list view index straight into this list in
     * createHolder, updateHolder and itemClickedAction, so it is rebuilt only inside reloadData
     * under its own lock.
     */
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Maps each cell identifier to its row title; filled once by initTitleMap and also used for
     * option-screen and dialog titles.
     */
    private Map<String, String> mTitleMap = new HashMap<String, String>();
    public LuCameraModel mCamModel = null;

    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Parameter object from the device's "getAlarmControlParam" reply; null until the receiver
     * stores it, edited in place by the user's choices, and read field by field by doSaveParam.
     */
    private JSONObject mAlarmInfo = null;

    /**
     * Cell identifiers serve as row ids, as title-map keys and as the "identify" value that the
     * option screen hands back to willChangeOption.
     */
    final static private String g_motion_enable_cell = "g_motion_enable_cell";
    final static private String g_motion_sensitivity_cell = "g_motion_sensitivity_cell";
    final static private String g_gpio_alarm_cell = "g_gpio_alarm_cell";
    final static private String g_alarm_snap_cell = "g_alarm_snap_cell";
    final static private String g_alarm_snap_count_cell = "g_alarm_snap_count_cell";
    final static private String g_alarm_record_cell = "g_alarm_record_cell";
    final static private String g_alarm_stream_type_cell = "g_alarm_stream_type_cell";
    final static private String g_alarm_duration_cell = "g_alarm_duration_cell";
    final static private String g_alarm_push_cell = "g_alarm_push_cell";

    final static private String g_general_split_cell = "g_general_split_cell";

    /**
     * Dialog tags given to mDialog so the commit and timeout callbacks can tell which dialog
     * finished.
     */
    private static final int LuDialogType_recordDuration = 1;
    private static final int LuDialogType_setRecord = 2;
    private static final int LuDialogType_set_record_ok = 3;
    private static final int LuDialogType_recordDuration_confirm = 4;
    /**
     * Message "what" posted to mUIHandler after a save; arg1 is 0 on success and -1 on failure.
     */
    private static final int g_set_record_result = 1;

    /**
     * In every label list, position equals the integer stored in mAlarmInfo; for example
     * u8MdAlarmEnable 1 shows mEnableArr.get(1), the "open" label.
     */
    private ArrayList<String> mEnableArr = new ArrayList<String>();
    private ArrayList<String> mSnapCountArr = new ArrayList<String>();
    private ArrayList<String> mRecordStreamArr = new ArrayList<String>();
    private ArrayList<String> mMotionSensitiveArr = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        Intent intent = this.getIntent();
        String devID = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");

        this.mCamModel = LuDataCenter.getInstance().camModelForDevID(devID);

        applayCustomActionBar(title);
        ((LuActionBar) mActionBar).setNormalRightBtnText(this.getString(R.string.global_save));

        mEnableArr.add(this.getString(R.string.global_close));
        mEnableArr.add(this.getString(R.string.global_open));

        mRecordStreamArr.add(this.getString(R.string.global_main_stream));
        mRecordStreamArr.add(this.getString(R.string.global_sub_stream));

        mMotionSensitiveArr.add(this.getString(R.string.global_low));
        mMotionSensitiveArr.add(this.getString(R.string.global_medium));
        mMotionSensitiveArr.add(this.getString(R.string.global_high));

        // Builds 21 labels, "0" through "20", so a stored snap count is used directly as an index
        // and must lie in 0..20.
        for (int i = 0; i <= 20; i++) {
            mSnapCountArr.add(String.format("%d", i));
        }

        // Must run before reloadData, because reloadData hands the rows to mListAdapter, which is
        // created here.
        setupSubviews();

        // The receiver handles both get and set replies for this device and is removed in
        // onDestroy.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        LuAlarmSettingActivity.this.m_context.registerReceiver(mParamReceiver, intentFilter);
        // mAlarmInfo is still null here, so this gives the layout without a push row and with
        // blank values.
        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching only on first appearance means returning from the option screen does not
        // replace mAlarmInfo and lose the unsaved edits.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Exceptions are ignored so that a failed unregister cannot stop super.onDestroy from
        // running.
        try {
            LuAlarmSettingActivity.this.m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception err) {}
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        this.mListView = (ListView) this.findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(LuAlarmSettingActivity.this.m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        // Taps are routed by position to itemClickedAction.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                itemClickedAction(position);
            }
        });

        initTitleMap();
        reloadData();
    }

    /**
     * Rebuilds every row from scratch; the set of rows depends only on whether the device reply
     * contains u8AlarmMessagePush.
     */
    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();
            LuSettingItem mdAlarm = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_motion_enable_cell, true);
            mDataList.add(mdAlarm);
            LuSettingItem mdLevel = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_motion_sensitivity_cell, false);
            mDataList.add(mdLevel);
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));
            // With the push field present, that group has three rows: GPIO, duration and push.
            // Without it, the group has only GPIO and duration, so every later position shifts by
            // one.
            if(mAlarmInfo != null && mAlarmInfo.has("u8AlarmMessagePush")){
                LuSettingItem gpioAlarm = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_gpio_alarm_cell, true);
                mDataList.add(gpioAlarm);
                LuSettingItem alarmDuration = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alarm_duration_cell, true);
                mDataList.add(alarmDuration);
                LuSettingItem alarmPush = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alarm_push_cell, false);
                mDataList.add(alarmPush);
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));
            }else {
                LuSettingItem gpioAlarm = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_gpio_alarm_cell, true);
                mDataList.add(gpioAlarm);
                LuSettingItem alarmDuration = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alarm_duration_cell, false);
                mDataList.add(alarmDuration);
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));
            }

            LuSettingItem snapshot = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alarm_snap_cell, true);
            mDataList.add(snapshot);
            LuSettingItem snapCount = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alarm_snap_count_cell, false);
            mDataList.add(snapCount);
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));

            LuSettingItem record = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alarm_record_cell, true);
            mDataList.add(record);
            LuSettingItem recordStream = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_alarm_stream_type_cell, true);
            mDataList.add(recordStream);
            // The adapter receives this same list instance, so the positions it reports match
            // mDataList.
            this.mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap() {
        mTitleMap.put(g_motion_enable_cell, this.getString(R.string.alarm_motion_enable));
        mTitleMap.put(g_motion_sensitivity_cell, this.getString(R.string.alarm_motion_sensitive));
        mTitleMap.put(g_gpio_alarm_cell, this.getString(R.string.alarm_external_gpio));
        mTitleMap.put(g_alarm_snap_cell, this.getString(R.string.alarm_snapshot));
        mTitleMap.put(g_alarm_snap_count_cell, this.getString(R.string.alarm_snap_picture));
        mTitleMap.put(g_alarm_record_cell, this.getString(R.string.alarm_snap_video));
        mTitleMap.put(g_alarm_stream_type_cell, this.getString(R.string.alarm_stream_type));
        mTitleMap.put(g_alarm_duration_cell, this.getString(R.string.alarm_duration));
        mTitleMap.put(g_alarm_push_cell, this.getString(R.string.alarm_push));
    }

    /**
     * The reply is asynchronous and arrives as a broadcast whose result JSON carries the
     * "getAlarmControlParam" key.
     */
    public void loadDeviceInfo() {
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getAlarmControlParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the option screen with the picked position and the identifier sent in the bundle.
     * The position is stored as the field value because label lists are ordered by value. The
     * duration has no branch here because it is edited through a dialog. Returns true whether or
     * not the put succeeded.
     */
    @Override
    public boolean willChangeOption(int index, String identify) {
        try {
            if (identify.equals(g_alarm_stream_type_cell)) {
                mAlarmInfo.put("u8AlarmRecordStrChn", index);
            } else if (identify.equals(g_motion_enable_cell)) {
                mAlarmInfo.put("u8MdAlarmEnable", index);
            } else if (identify.equals(g_motion_sensitivity_cell)) {
                mAlarmInfo.put("u8MdAlarmLevel", index);
            } else if (identify.equals(g_gpio_alarm_cell)) {
                mAlarmInfo.put("u8GpioAlarmEnable", index);
            } else if (identify.equals(g_alarm_snap_cell)) {
                mAlarmInfo.put("u8AlarmSnapEnable", index);
            } else if (identify.equals(g_alarm_snap_count_cell)) {
                mAlarmInfo.put("u8AlarmSnapNumber", index);
            } else if (identify.equals(g_alarm_record_cell)) {
                mAlarmInfo.put("u8AlarmRecordEnable", index);
            } else if (identify.equals(g_alarm_push_cell)) {
                mAlarmInfo.put("u8AlarmMessagePush", index);
            }

            // Rebuilds the rows so the new value shows; the change stays local until doSaveParam
            // sends it.
            reloadData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public Object createHolder(int position, View view) {
        LuSettingItem item = mDataList.get(position);
        if (item.celltype == LuSettingItem.LuSettingItemType_general) {
            return new LuGeneralItemViewHolde(view);
        }
        return null;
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
        if (item.celltype == LuSettingItem.LuSettingItemType_general) {
            LuGeneralItemViewHolde cellHolder = (LuGeneralItemViewHolde) holder;
            // The value is cleared first, so a row stays blank when mAlarmInfo is null or a key
            // lookup below fails.
            cellHolder.detailTextView.setText("");
            cellHolder.showBottomLint(item.bHasBottomLine);
            cellHolder.titleTextView.setText(mTitleMap.get(item.cellid));
            if (mAlarmInfo == null) {
                return;
            }
            try {
                // Each case reads one integer field and shows the label at that index; a missing
                // field throws JSONException, which is caught below, and the value stays blank.
                switch (item.cellid) {
                    case g_motion_enable_cell: {
                        int i_index = mAlarmInfo.getInt("u8MdAlarmEnable");
                        cellHolder.detailTextView.setText(mEnableArr.get(i_index));
                        break;
                    }
                    case g_motion_sensitivity_cell: {
                        int i_index = mAlarmInfo.getInt("u8MdAlarmLevel");
                        cellHolder.detailTextView.setText(mMotionSensitiveArr.get(i_index));
                        break;
                    }
                    case g_gpio_alarm_cell: {
                        int i_index = mAlarmInfo.getInt("u8GpioAlarmEnable");
                        cellHolder.detailTextView.setText(mEnableArr.get(i_index));
                        break;
                    }
                    case g_alarm_push_cell: {
                        int i_index = mAlarmInfo.getInt("u8AlarmMessagePush");
                        cellHolder.detailTextView.setText(mEnableArr.get(i_index));
                        break;
                    }
                    case g_alarm_snap_cell: {
                        int i_index = mAlarmInfo.getInt("u8AlarmSnapEnable");
                        cellHolder.detailTextView.setText(mEnableArr.get(i_index));
                        break;
                    }
                    case g_alarm_snap_count_cell: {
                        int i_index = mAlarmInfo.getInt("u8AlarmSnapNumber");
                        cellHolder.detailTextView.setText(mSnapCountArr.get(i_index));
                        break;
                    }
                    case g_alarm_record_cell: {
                        int i_index = mAlarmInfo.getInt("u8AlarmRecordEnable");
                        cellHolder.detailTextView.setText(mEnableArr.get(i_index));
                        break;
                    }
                    case g_alarm_stream_type_cell: {
                        int i_index = mAlarmInfo.getInt("u8AlarmRecordStrChn");
                        cellHolder.detailTextView.setText(mRecordStreamArr.get(i_index));
                        break;
                    }
                    // Shown as a count and the seconds label; for example, 30 becomes "30 "
                    // followed by the localized word for seconds.
                    case g_alarm_duration_cell: {
                        int i_count = mAlarmInfo.getInt("u8AlarmRecordSeconds");
                        cellHolder.detailTextView.setText(String.format("%d %s", i_count, this.getString(R.string.global_second)));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For list-type rows, reads the current value and its label list, then opens the option
     * screen. For the duration row, opens an input dialog. Split rows match no branch, so nothing
     * opens.
     */
    public void itemClickedAction(int position) {
        LuSettingItem item = mDataList.get(position);
        // Nothing opens until the device's parameters have arrived.
        if (item == null || mAlarmInfo == null) {
            return;
        }
        int index = 0;
        ArrayList<String> dataArr = null;
        try {
            if (item.cellid.equals(g_motion_enable_cell)) {
                index = mAlarmInfo.getInt("u8MdAlarmEnable");
                dataArr = mEnableArr;
            } else if (item.cellid.equals(g_motion_sensitivity_cell)) {
                index = mAlarmInfo.getInt("u8MdAlarmLevel");
                dataArr = mMotionSensitiveArr;
            } else if (item.cellid.equals(g_gpio_alarm_cell)) {
                index = mAlarmInfo.getInt("u8GpioAlarmEnable");
                dataArr = mEnableArr;
            } else if (item.cellid.equals(g_alarm_push_cell)) {
                index = mAlarmInfo.getInt("u8AlarmMessagePush");
                dataArr = mEnableArr;
            } else if (item.cellid.equals(g_alarm_snap_cell)) {
                index = mAlarmInfo.getInt("u8AlarmSnapEnable");
                dataArr = mEnableArr;
            } else if (item.cellid.equals(g_alarm_snap_count_cell)) {
                index = mAlarmInfo.getInt("u8AlarmSnapNumber");
                dataArr = mSnapCountArr;
            } else if (item.cellid.equals(g_alarm_record_cell)) {
                index = mAlarmInfo.getInt("u8AlarmRecordEnable");
                dataArr = mEnableArr;
            } else if (item.cellid.equals(g_alarm_stream_type_cell)) {
                index = mAlarmInfo.getInt("u8AlarmRecordStrChn");
                dataArr = mRecordStreamArr;
            } else if (item.cellid.equals(g_alarm_duration_cell)) {
                // Defaults to 0 if the field is missing, so the dialog still opens with "0"
                // prefilled.
                int i_count = 0;
                try {
                    i_count = mAlarmInfo.getInt("u8AlarmRecordSeconds");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                List<LuDialog.IptInFo> iptArr = new ArrayList<LuDialog.IptInFo>();
                // Prefills the single input field with the current seconds value.
                LuDialog.IptInFo iptInfo = new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", Integer.valueOf(i_count).toString());
                iptArr.add(iptInfo);
                mDialog.showIpt(m_context, this, LuDialogType_recordDuration, mTitleMap.get(g_alarm_duration_cell), false, iptArr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // dataArr stays null for the duration and split rows, so only list-type options launch the
        // option screen.
        if (dataArr != null) {
            Bundle bd = new Bundle();
            bd.putString("title", mTitleMap.get(item.cellid));
            bd.putInt("index", index);
            bd.putString("identify", item.cellid);
            bd.putStringArrayList("dataArr", dataArr);

            Intent itt = new Intent();
            // Registers this activity on the option screen's static callback before launch, so
            // willChangeOption reaches it.
            LuOptionSetActivity.setInterface(this);
            itt.setClass(this, LuOptionSetActivity.class);
            itt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            itt.putExtras(bd);
            startActivityForResult(itt, LuOptionSetActivity.LuOptionSetActivityOKResult);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // A success shows a 1000 ms tip tagged set_record_ok, and that tip's timeout finishes the
        // screen. A failure closes the loading dialog and shows the failure text.
        if (msg.what == g_set_record_result) {
            if (msg.arg1 == 0) {
                mDialog.showHudTip(m_context, this, LuDialogType_set_record_ok, 1000, "保存成功");
            } else {
                mDialog.close();
                showMessage(m_context, LuAlarmSettingActivity.this.getString(R.string.global_operation_failed));
            }
        }
    }

    @Override
    public void onLuDialogCommit(int tag) {
        // Both the plain duration dialog and the short-duration warning dialog have one input
        // field; an empty entry becomes "10".
        if (tag == LuDialogType_recordDuration || tag == LuDialogType_recordDuration_confirm) {
            String recordDuration = mDialog.getIptStrs().get(0).trim();
            if (recordDuration.length() == 0) {
                recordDuration = "10";
            }
            try {
                // Stored as a String. org.json's getInt converts numeric strings, so "10" reads
                // back as 10 in updateHolder, willEnterEditMode and doSaveParam.
                mAlarmInfo.put("u8AlarmRecordSeconds", recordDuration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.reloadData();

            // For the warning dialog, the corrected value is saved right away and the base commit
            // handling is skipped.
            if (tag == LuDialogType_recordDuration_confirm) {
                doSaveParam();
                return;
            }
        }
        super.onLuDialogCommit(tag);
    }

    @Override
    public void onLuDialogTimeOut(int type) {
        if (type == LuDialogType_setRecord) {
            Message tipMsg = new Message();
            tipMsg.what = g_set_record_result;
            tipMsg.arg1 = -1;
            mUIHandler.sendMessage(tipMsg);
        } else if (type == LuDialogType_set_record_ok) {
            super.onLuDialogTimeOut(type);
            this.finish();
        }
    }

    @Override
    public void willEnterEditMode(boolean isBegin) {
        if (mAlarmInfo == null) {
            return;
        }
        try {
            int recordDuration = mAlarmInfo.getInt("u8AlarmRecordSeconds");
            if (recordDuration < 15) {
                List<LuDialog.IptInFo> iptArr = new ArrayList<LuDialog.IptInFo>();
                LuDialog.IptInFo iptInfo = new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", Integer.valueOf(recordDuration).toString());
                iptArr.add(iptInfo);
                mDialog.showIpt(m_context, this, LuDialogType_recordDuration_confirm, "时间过短，可能造成设备还来不及连网而再次休眠", false, iptArr);
            } else {
                this.doSaveParam();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.doSaveParam();
        }
    }

    /**
     * Builds a fresh object from the eight alarm fields, adding push only when the device reported
     * it. If any field is missing or not numeric, it throws before the loading dialog and request,
     * and only a failure message is shown.
     */
    public void doSaveParam() {
        try {
            JSONObject dic = new JSONObject();
            dic.put("u8MdAlarmEnable", mAlarmInfo.getInt("u8MdAlarmEnable"));
            dic.put("u8MdAlarmLevel", mAlarmInfo.getInt("u8MdAlarmLevel"));
            dic.put("u8GpioAlarmEnable", mAlarmInfo.getInt("u8GpioAlarmEnable"));
            dic.put("u8AlarmSnapEnable", mAlarmInfo.getInt("u8AlarmSnapEnable"));
            dic.put("u8AlarmSnapNumber", mAlarmInfo.getInt("u8AlarmSnapNumber"));
            dic.put("u8AlarmRecordEnable", mAlarmInfo.getInt("u8AlarmRecordEnable"));
            dic.put("u8AlarmRecordStrChn", mAlarmInfo.getInt("u8AlarmRecordStrChn"));
            dic.put("u8AlarmRecordSeconds", mAlarmInfo.getInt("u8AlarmRecordSeconds"));
            if(mAlarmInfo.has("u8AlarmMessagePush")) {
                dic.put("u8AlarmMessagePush", mAlarmInfo.getInt("u8AlarmMessagePush"));
            }
            // The loading dialog is shown before the request, so its 6000 ms timeout covers a
            // reply that never arrives.
            mDialog.showLoad(m_context, this, LuDialogType_setRecord, 6000, null);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setAlarmControlParam", dic);
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage(m_context, getString(R.string.global_operation_failed));
        }
    }

    /**
     * Handles parameter broadcasts for this camera. A get reply replaces mAlarmInfo and rebuilds
     * the rows. The boolean in a set reply becomes the arg1 of a message that handleMessage
     * reports.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String devID = intent.getStringExtra("devid");
                String res = intent.getStringExtra("result");
                // Broadcasts for other devices are ignored; the devid extra is expected to be
                // present.
                boolean bSame = devID.equals(LuAlarmSettingActivity.this.mCamModel.devId);
                if (bSame && res != null) {
                    try {
                        JSONObject dic = new JSONObject(res);
                        // A reply with neither key is ignored.
                        if (dic.has("getAlarmControlParam")) {
                            LuAlarmSettingActivity.this.mAlarmInfo = dic.getJSONObject("getAlarmControlParam");
                            LuAlarmSettingActivity.this.reloadData();
                        } else if (dic.has("setAlarmControlParam")) {
                            boolean bSet = dic.getBoolean("setAlarmControlParam");
                            Message tipMsg = new Message();
                            tipMsg.what = g_set_record_result;
                            tipMsg.arg1 = bSet ? 0 : -1;
                            mUIHandler.sendMessage(tipMsg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
