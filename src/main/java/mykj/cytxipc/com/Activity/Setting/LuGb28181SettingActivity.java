/*
 * Shows and edits a camera's GB28181 SIP registration settings as a list of twelve rows. On the
 * first resume it asks LuDataCenter for the device parameter "getGB28181Param". The answer arrives
 * as a broadcast, and LuDeviceParamReceiver parses it into mGb28181Param, the one JSON object that
 * every read and edit goes through. A row tap opens either an input dialog, committed in
 * onLuDialogCommit, or LuOptionSetActivity, answered through willChangeOption; each change is
 * written back into mGb28181Param and redrawn with reloadData. willEnterEditMode copies the twelve
 * fields into a new object and sends it as "setGB28181Param", and the device's reply or a
 * six-second loader timeout becomes a g_set_record_result message for handleMessage.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the list adapter's callback for creating and filling row holders and as the option
 * screen's callback. Both callbacks look rows up in mDataList by position or by cell id.
 */
public class LuGb28181SettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {

    /**
     * Row identifiers. Each one is the cellid stored in a LuSettingItem and the key into
     * mTitleMap, and the switch statements in updateHolder and itemClickedAction match on these
     * same strings.
     */
    private final String g_sip_enable_cell          = "g_sip_enable_cell";
    private final String g_sip_server_ip_cell       = "g_sip_server_ip_cell";
    private final String g_sip_server_port_cell     = "g_sip_server_port_cell";
    private final String g_sip_server_id_cell       = "g_sip_server_id_cell";
    private final String g_sip_server_domain_cell   = "g_sip_server_domain_cell";

    private final String g_sip_login_pwd_cell       = "g_sip_login_pwd_cell";
    private final String g_local_port_cell          = "g_local_port_cell";
    private final String g_sip_login_id_cell        = "g_sip_login_id_cell";
    private final String g_sip_protocol_cell        = "g_sip_protocol_cell";
    private final String g_register_valid_time_cell = "g_register_valid_time_cell";

    private final String g_register_interval_cell   = "g_register_interval_cell";
    private final String g_heartbeat_cycle_cell     = "g_heartbeat_cycle_cell";


    /**
     * Dialog type codes passed to mDialog so that onLuDialogCommit and onLuDialogTimeOut can tell
     * which dialog fired. Types 1 to 10 are input dialogs, 11 is the save-in-progress loader and
     * 12 is the success tip.
     */
    private static final int LuDialogType_sip_server        = 1;
    private static final int LuDialogType_sip_port          = 2;
    private static final int LuDialogType_server_id         = 3;
    private static final int LuDialogType_server_domain     = 4;
    private static final int LuDialogType_login_pwd         = 5;
    private static final int LuDialogType_local_port        = 6;
    private static final int LuDialogType_login_id          = 7;
    private static final int LuDialogType_valid_time        = 8;
    private static final int LuDialogType_reg_interval      = 9;
    private static final int LuDialogType_heart_circle      = 10;
    private static final int LuDialogType_setRecord         = 11;
    private static final int LuDialogType_set_record_ok     = 12;

    /**
     * The Message.what used for the save result, whether it comes from the device broadcast or
     * from the loader timing out. arg1 is 0 for success and -1 for failure.
     */
    private static final int g_set_record_result            = 1;

    private LuSettingAdapter mListAdapter    = null;
    private ListView mListView               = null;
    /**
     * Row model shared with the adapter through setDataList. reloadData rebuilds it under its own
     * lock, and createHolder, updateHolder and itemClickedAction read it by position.
     */
    private List<LuSettingItem> mDataList    = new ArrayList<>();
    /**
     * Maps each cell id to its localized row title. initTitleMap fills it once, and the same
     * titles label the input dialogs and the option screen.
     */
    private Map<String, String> mTitleMap    = new HashMap<>();

    public LuCameraModel mCamModel           = null;
    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * Latest GB28181 parameters received from the device. The field is null until the first
     * getGB28181Param reply arrives; while it is null, every edit path returns early and the rows
     * show titles only.
     */
    private JSONObject mGb28181Param = null;
    /**
     * Labels for option indexes. u8Enable 0 and 1 show close and open, and enTransProtocol 0 to 3
     * show UDP, TCP, TLS and D-TLS, so the order of the add calls in onCreate decides which label
     * each stored number shows.
     */
    private ArrayList<String> mSipEnableArr         = new ArrayList<>();
    private ArrayList<String> mSipProtocolArr       = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);

        // The extras "devid" and "title" select the camera model from LuDataCenter and label the
        // action bar. mCamModel is later used for every request and to filter broadcasts.
        Intent intent        = getIntent();
        String devId         = intent.getStringExtra("devid");
        String title         = intent.getStringExtra("title");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devId);
        applayCustomActionBar(title);
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

        // These lists are filled before setupSubviews, so they are ready when rows bind and when
        // the option screen opens.
        mSipEnableArr.add(getString(R.string.global_close));
        mSipEnableArr.add(getString(R.string.global_open));

        mSipProtocolArr.add(getString(R.string.txt_udp));
        mSipProtocolArr.add(getString(R.string.txt_tcp));
        mSipProtocolArr.add(getString(R.string.txt_tls));
        mSipProtocolArr.add(getString(R.string.txt_d_tls));

        this.setupSubviews();

        // The receiver is registered after the list exists because it calls reloadData on each
        // reply. onDestroy removes it again.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        m_context.registerReceiver(mParamReceiver, intentFilter);
        // Rebuilds the list after setupSubviews has already done so once. With mGb28181Param still
        // null, the rows show titles and empty details.
        this.reloadData();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // mIsFirstAppear limits the parameter request to the first resume, so coming back from
        // LuOptionSetActivity does not replace mGb28181Param and its unsaved edits.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            this.loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {

        // Any exception from unregistering, such as the one thrown for a receiver that is not
        // registered, is swallowed so that destruction always proceeds.
        try { m_context.unregisterReceiver(mParamReceiver); } catch(Exception e) {}
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {

        super.setupSubviews();
        mListView  = (ListView)this.findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);

        // A row tap passes only its position; itemClickedAction looks the row up in mDataList.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                LuGb28181SettingActivity.this.itemClickedAction(i);
            }
        });

        // Titles must be in mTitleMap before reloadData starts binding, because updateHolder reads
        // a title for every row.
        this.initTitleMap();
        this.reloadData();
    }

    /**
     * Rebuilds the twelve rows in display order and hands the list to the adapter. It runs after
     * every change to mGb28181Param so that the detail texts are bound again from it.
     */
    public void reloadData() {

        synchronized (mDataList) {

            mDataList.clear();
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_sip_enable_cell,          true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_sip_server_ip_cell,       true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_sip_server_port_cell,     true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_sip_server_id_cell,       true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_sip_server_domain_cell,   true));

            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_sip_login_pwd_cell,       true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_local_port_cell,          true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_sip_login_id_cell,        true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_sip_protocol_cell,        true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_register_valid_time_cell, true));

            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_register_interval_cell,    true));
            // Only the last row is created without a bottom line.
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_heartbeat_cycle_cell,      false));

            mListAdapter.setDataList(mDataList);
        }
    }

    /**
     * Maps each cell id to its string resource. The keys must be the same constants used in
     * reloadData, or a row would get a null title.
     */
    public void initTitleMap() {

        mTitleMap.put(g_sip_enable_cell            , getString(R.string.txt_enable));
        mTitleMap.put(g_sip_server_ip_cell         , getString(R.string.txt_sip_address));
        mTitleMap.put(g_sip_server_port_cell       , getString(R.string.txt_sip_port));
        mTitleMap.put(g_sip_server_id_cell         , getString(R.string.txt_sip_server_id));
        mTitleMap.put(g_sip_server_domain_cell     , getString(R.string.txt_sip_server_domain));

        mTitleMap.put(g_sip_login_pwd_cell         , getString(R.string.txt_login_pwd));
        mTitleMap.put(g_local_port_cell            , getString(R.string.txt_local_port));
        mTitleMap.put(g_sip_login_id_cell          , getString(R.string.txt_login_id));
        mTitleMap.put(g_sip_protocol_cell          , getString(R.string.txt_protocol));
        mTitleMap.put(g_register_valid_time_cell   , getString(R.string.txt_valid_time));

        mTitleMap.put(g_register_interval_cell     , getString(R.string.txt_re_interval));
        mTitleMap.put(g_heartbeat_cycle_cell       , getString(R.string.txt_heart_circle));

    }

    /**
     * Asks LuDataCenter for the device's "getGB28181Param". Nothing is returned here; the values
     * arrive later through LuDeviceParamReceiver. A JSONException while building the request is
     * only printed.
     */
    public void loadDeviceInfo() {

        try {

            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getGB28181Param");

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Called by LuOptionSetActivity with the chosen list index and the identify string that
     * itemClickedAction sent. The index is stored as-is under the JSON key of the matching row,
     * and the list is redrawn; itemClickedAction opens that screen only for the enable and
     * protocol rows. Returns false only when no parameters have loaded; an unknown identify still
     * returns true without any change.
     */
    @Override
    public boolean willChangeOption(int selIndex, String identify) {

        if (mGb28181Param == null) {

            Log.i(TAG, "1-invalid param!");
            return false;
        }

        if (identify.equals(this.g_sip_enable_cell)) {

            try { mGb28181Param.put("u8Enable", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_sip_server_ip_cell)) {

            try { mGb28181Param.put("aszIpAddr", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_sip_server_port_cell)) {

            try { mGb28181Param.put("aszSrvSockPort", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_sip_server_id_cell)) {

            try { mGb28181Param.put("aszSrvSipId", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_sip_server_domain_cell)) {

            try { mGb28181Param.put("aszDomainId", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_sip_login_pwd_cell)) {

            try { mGb28181Param.put("aszPasswd", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_local_port_cell)) {

            try { mGb28181Param.put("u32DevSockPort", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_sip_login_id_cell)) {

            try { mGb28181Param.put("aszDevSipId", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_sip_protocol_cell)) {

            try { mGb28181Param.put("enTransProtocol", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_register_valid_time_cell)) {

            try { mGb28181Param.put("u32RegisterExpiresTime_sec", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_register_interval_cell)) {

            try { mGb28181Param.put("u32RegisterInterval_sec", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (identify.equals(this.g_heartbeat_cycle_cell)) {

            try { mGb28181Param.put("u32HeartbeatInterval_sec", selIndex); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        }

        return true;
    }

    /**
     * Every row built in reloadData is of the general type and gets a LuGeneralItemViewHolde. Any
     * other cell type would get null, which updateHolder ignores.
     */
    @Override
    public Object createHolder(int position, View view) {

        LuSettingItem itemData = mDataList.get(position);
        if (itemData.celltype == LuSettingItem.LuSettingItemType_general) {
            return new LuGeneralItemViewHolde(view);
        }
        return null;
    }

    /**
     * Clears the detail text first so that a row never keeps a value from an earlier binding, then
     * sets the bottom line and the title. Details are filled from mGb28181Param only once it has
     * loaded.
     */
    @Override
    public void updateHolder(int position, Object holder) {

        if (holder == null) return;

        LuSettingItem itemData = mDataList.get(position);
        if (itemData == null) return;

        if (itemData.celltype == LuSettingItem.LuSettingItemType_general) {

            LuGeneralItemViewHolde itemHolder = (LuGeneralItemViewHolde)holder;
            itemHolder.detailTextView.setText("");
            itemHolder.showBottomLint(itemData.bHasBottomLine);
            itemHolder.titleTextView.setText(mTitleMap.get(itemData.cellid));

        } else {

            return;
        }

        if (this.mGb28181Param == null) return;

        try {

            // Each row has one getter. A missing key, or a value that cannot convert to the
            // requested type, throws JSONException; that ends the switch and leaves the row's
            // detail empty.
            switch (itemData.cellid) {

                case g_sip_enable_cell: {

                    // For example, u8Enable 1 shows mSipEnableArr.get(1), the open label.
                    int selIndex = mGb28181Param.getInt("u8Enable");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(mSipEnableArr.get(selIndex));

                } break;
                case g_sip_server_ip_cell: {

                    String value = mGb28181Param.getString("aszIpAddr");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(value);

                } break;
                case g_sip_server_port_cell: {

                    int value = mGb28181Param.getInt("aszSrvSockPort");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(String.valueOf(value));

                } break;
                case g_sip_server_id_cell: {

                    String value = mGb28181Param.getString("aszSrvSipId");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(value);

                } break;
                case g_sip_server_domain_cell:  {

                    String value = mGb28181Param.getString("aszDomainId");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(value);

                } break;
                case g_sip_login_pwd_cell: {

                    // the password is only checked for presence, never shown
                    mGb28181Param.getString("aszPasswd");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText("........");

                } break;
                case g_local_port_cell: {

                    int value   = mGb28181Param.getInt("u32DevSockPort");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(String.valueOf(value));

                } break;
                case g_sip_login_id_cell: {

                    String value   = mGb28181Param.getString("aszDevSipId");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(value);

                } break;
                case g_sip_protocol_cell: {

                    // enTransProtocol is an index into mSipProtocolArr; for example, 2 shows the
                    // TLS label.
                    int selIndex = mGb28181Param.getInt("enTransProtocol");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(mSipProtocolArr.get(selIndex));

                } break;
                case g_register_valid_time_cell:  {

                    int value   = mGb28181Param.getInt("u32RegisterExpiresTime_sec");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(String.valueOf(value));

                } break;
                case g_register_interval_cell:  {

                    int value   = mGb28181Param.getInt("u32RegisterInterval_sec");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(String.valueOf(value));

                } break;
                case g_heartbeat_cycle_cell:  {

                    int value   = mGb28181Param.getInt("u32HeartbeatInterval_sec");
                    ((LuGeneralItemViewHolde)holder).detailTextView.setText(String.valueOf(value));

                } break;

                default: break;
            }

        } catch (JSONException e) { e.printStackTrace(); }

    }

    /**
     * Opens the editor for the tapped row, prefilled with the current value. Text-style rows get
     * an input dialog whose type code routes the result to onLuDialogCommit. The enable and
     * protocol rows open LuOptionSetActivity, whose choice returns through willChangeOption.
     * Nothing happens until parameters have loaded.
     */
    public void itemClickedAction(int index) {

        LuSettingItem itemData = mDataList.get(index);
        if (itemData == null) return;

        if (mGb28181Param == null) {

            Log.i(TAG, "3-invalid param!");
            return;
        }

        switch (itemData.cellid) {

            case g_sip_server_ip_cell: {

                String value = "";
                // If the key is missing, the exception is printed and the dialog opens with an
                // empty field.
                try { value = mGb28181Param.getString("aszIpAddr"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "", value));
                mDialog.showIpt(m_context, this, LuDialogType_sip_server, mTitleMap.get(g_sip_server_ip_cell), false, iptArr);

            } break;
            case g_sip_server_port_cell: {

                int value = 0;
                // A missing or unconvertible port leaves 0, so the field shows "0".
                try { value = mGb28181Param.getInt("aszSrvSockPort"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", String.valueOf(value)));
                mDialog.showIpt(m_context, this, LuDialogType_sip_port, mTitleMap.get(g_sip_server_port_cell), false, iptArr);

            } break;
            case g_sip_server_id_cell: {

                String value = "";
                try { value = mGb28181Param.getString("aszSrvSipId"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                // SIP ids use the phone input type, like the port and time fields, while the
                // address and domain use plain text.
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", value));
                mDialog.showIpt(m_context, this, LuDialogType_server_id, mTitleMap.get(g_sip_server_id_cell), false, iptArr);

            } break;
            case g_sip_server_domain_cell: {

                String value = "";
                try { value = mGb28181Param.getString("aszDomainId"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "", value));
                mDialog.showIpt(m_context, this, LuDialogType_server_domain, mTitleMap.get(g_sip_server_domain_cell), false, iptArr);

            } break;
            case g_sip_login_pwd_cell: {

                String pwd = "";
                try { pwd = mGb28181Param.getString("aszPasswd"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                // The password field uses the pwd input type and is prefilled with the stored
                // password.
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, "", pwd));
                mDialog.showIpt(m_context, this, LuDialogType_login_pwd, mTitleMap.get(g_sip_login_pwd_cell), false, iptArr);

            } break;
            case g_local_port_cell: {

                int value = 0;
                try { value = mGb28181Param.getInt("u32DevSockPort"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", String.valueOf(value)));
                mDialog.showIpt(m_context, this, LuDialogType_local_port, mTitleMap.get(g_local_port_cell), false, iptArr);

            } break;
            case g_sip_login_id_cell: {

                String value = "";
                try { value = mGb28181Param.getString("aszDevSipId"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", value));
                mDialog.showIpt(m_context, this, LuDialogType_login_id, mTitleMap.get(g_sip_login_id_cell), false, iptArr);

            } break;
            case g_register_valid_time_cell: {

                int value = 0;
                try { value = mGb28181Param.getInt("u32RegisterExpiresTime_sec"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", String.valueOf(value)));
                mDialog.showIpt(m_context, this, LuDialogType_valid_time, mTitleMap.get(g_register_valid_time_cell), false, iptArr);

            } break;
            case g_register_interval_cell: {

                int value = 0;
                try { value = mGb28181Param.getInt("u32RegisterInterval_sec"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", String.valueOf(value)));
                mDialog.showIpt(m_context, this, LuDialogType_reg_interval, mTitleMap.get(g_register_interval_cell), false, iptArr);

            } break;
            case g_heartbeat_cycle_cell: {

                int value = 0;
                try { value = mGb28181Param.getInt("u32HeartbeatInterval_sec"); } catch (JSONException e) { e.printStackTrace(); }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", String.valueOf(value)));
                mDialog.showIpt(m_context, this, LuDialogType_heart_circle, mTitleMap.get(g_heartbeat_cycle_cell), false, iptArr);

            } break;

            case g_sip_enable_cell: {

                int value = 0;
                try { value = mGb28181Param.getInt("u8Enable"); } catch (JSONException e) { e.printStackTrace(); }

                // The bundle keys title, index, identify and dataArr carry the row title, the
                // current selection, the cell id that comes back to willChangeOption, and the
                // labels to list.
                Bundle datas = new Bundle();
                datas.putString("title", mTitleMap.get(itemData.cellid));
                datas.putInt("index", value);
                datas.putString("identify", itemData.cellid);
                datas.putStringArrayList("dataArr", mSipEnableArr);

                Intent intent = new Intent();
                // The callback is registered statically on LuOptionSetActivity before launch
                // instead of being passed in the intent.
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                // If an option screen is already in the task, these flags bring that instance
                // forward instead of creating another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(datas);
                // The request code is LuOptionSetActivityOKResult; the selection itself reaches
                // willChangeOption through the registered callback.
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);

            } break;
            case g_sip_protocol_cell: {

                int value = 0;
                try { value = mGb28181Param.getInt("enTransProtocol"); } catch (JSONException e) { e.printStackTrace(); }

                Bundle datas = new Bundle();
                datas.putString("title", mTitleMap.get(itemData.cellid));
                datas.putInt("index", value);
                datas.putString("identify", itemData.cellid);
                datas.putStringArrayList("dataArr", mSipProtocolArr);

                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(datas);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);

            } break;

            default: break;
        }

    }


    /**
     * Runs on the UI handler for save results. An arg1 of 0 shows a one-second success tip, whose
     * timeout then finishes the screen; any other value closes the loader and shows the generic
     * failure message.
     */
    @Override
    public void handleMessage(Message msg) {

        if (msg.what == g_set_record_result) {

            if (msg.arg1 == 0) {

                mDialog.showHudTip(m_context, this, LuDialogType_set_record_ok, 1000L, "保存成功");

            } else {

                mDialog.close();
                this.showMessage(m_context, getString(R.string.global_operation_failed));
            }
        }
    }

    /**
     * Reads the first input field of the committed dialog, trims it, stores it under the key for
     * that dialog type and redraws. Text fields are stored as strings. super is called only when
     * parameters have loaded, because the early return skips it.
     */
    @Override
    public void onLuDialogCommit(int type) {

        if (mGb28181Param == null) {

            Log.i(TAG, "4-invalid param!");
            return;
        }

        if (type == LuDialogType_sip_server) {

            String value =  mDialog.getIptStrs().get(0).trim();
            try { mGb28181Param.put("aszIpAddr", value); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_sip_port) {

            String portStr =  mDialog.getIptStrs().get(0).trim();
            // Ports and times are stored as numbers, matching the getInt reads in updateHolder and
            // willEnterEditMode. An empty or non-numeric entry keeps the old value.
            try { mGb28181Param.put("aszSrvSockPort", Integer.parseInt(portStr)); } catch (JSONException | NumberFormatException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_server_id) {

            String value =  mDialog.getIptStrs().get(0).trim();
            try { mGb28181Param.put("aszSrvSipId", value); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_server_domain) {

            String value =  mDialog.getIptStrs().get(0).trim();
            try { mGb28181Param.put("aszDomainId", value); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_login_pwd) {

            String value =  mDialog.getIptStrs().get(0).trim();
            try { mGb28181Param.put("aszPasswd", value); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_local_port) {

            String portStr =  mDialog.getIptStrs().get(0).trim();
            // Trimming first lets an entry such as " 5060 " parse to 5060, since Integer.parseInt
            // rejects surrounding spaces.
            try { mGb28181Param.put("u32DevSockPort", Integer.parseInt(portStr)); } catch (JSONException | NumberFormatException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_login_id) {

            String value =  mDialog.getIptStrs().get(0).trim();
            try { mGb28181Param.put("aszDevSipId", value); } catch (JSONException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_valid_time) {

            String value =  mDialog.getIptStrs().get(0).trim();
            // Values beyond int range, such as 3000000000, also throw NumberFormatException, so
            // the old value stays.
            try { mGb28181Param.put("u32RegisterExpiresTime_sec", Integer.parseInt(value)); } catch (JSONException | NumberFormatException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_reg_interval) {

            String value =  mDialog.getIptStrs().get(0).trim();
            try { mGb28181Param.put("u32RegisterInterval_sec", Integer.parseInt(value)); } catch (JSONException | NumberFormatException e) { e.printStackTrace(); }
            this.reloadData();

        } else if (type == LuDialogType_heart_circle) {

            String value =  mDialog.getIptStrs().get(0).trim();
            try { mGb28181Param.put("u32HeartbeatInterval_sec", Integer.parseInt(value)); } catch (JSONException | NumberFormatException e) { e.printStackTrace(); }
            this.reloadData();
        }

        super.onLuDialogCommit(type);
    }

    /**
     * A timeout on the save loader is reported as a failed save, and the end of the success tip
     * closes the screen. The base handler is called only for the success tip.
     */
    @Override
    public void onLuDialogTimeOut(int type) {

        if (type == LuDialogType_setRecord)  {

            Message msg = new Message();
            msg.what = g_set_record_result;
            msg.arg1 = -1;
            mUIHandler.sendMessage(msg);

        } else if (type == LuDialogType_set_record_ok) {

            super.onLuDialogTimeOut(type);
            finish();
        }
    }

    /**
     * Builds a new object from the twelve device fields in mGb28181Param and sends it as
     * "setGB28181Param". Every key is read through getInt or getString, so if a field is missing
     * or cannot convert, the call throws, nothing is sent and no loader appears.
     */
    @Override
    public void willEnterEditMode(boolean bEdit) {

        if (mGb28181Param == null) {

            Log.i(TAG, "invalid param!");
            return;
        }

        try {

            // Only these twelve keys are sent; any other fields in the device's reply are left out
            // of the set request.
            JSONObject setParam = new JSONObject();
            setParam.put("u8Enable", mGb28181Param.getInt("u8Enable"));
            setParam.put("aszIpAddr", mGb28181Param.getString("aszIpAddr"));
            setParam.put("aszSrvSipId", mGb28181Param.getString("aszSrvSipId"));

            setParam.put("aszSrvSockPort", mGb28181Param.getInt("aszSrvSockPort"));
            setParam.put("aszDomainId", mGb28181Param.getString("aszDomainId"));
            setParam.put("aszDevSipId", mGb28181Param.getString("aszDevSipId"));

            setParam.put("u32DevSockPort", mGb28181Param.getInt("u32DevSockPort"));
            setParam.put("aszPasswd", mGb28181Param.getString("aszPasswd"));
            setParam.put("enTransProtocol", mGb28181Param.getInt("enTransProtocol"));

            setParam.put("u32RegisterExpiresTime_sec", mGb28181Param.getInt("u32RegisterExpiresTime_sec"));
            setParam.put("u32RegisterInterval_sec", mGb28181Param.getInt("u32RegisterInterval_sec"));
            setParam.put("u32HeartbeatInterval_sec", mGb28181Param.getInt("u32HeartbeatInterval_sec"));

            // the parameters carry the login password, so they are not logged
            Log.i(TAG, "set gb28181 param");

            // The loader's type code, LuDialogType_setRecord, is what onLuDialogTimeOut turns into
            // a failure if no reply arrives within 6000 ms.
            mDialog.showLoad(m_context, this, LuDialogType_setRecord, 6000L, null);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setGB28181Param", setParam);

        } catch (JSONException e) { e.printStackTrace(); }

    }

    /**
     * Receives every device-parameter broadcast and keeps only replies for this screen's camera. A
     * "getGB28181Param" entry replaces mGb28181Param and triggers a redraw; a "setGB28181Param"
     * boolean becomes a g_set_record_result message posted to mUIHandler.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {

                String devId        = intent.getStringExtra("devid");
                String paramStr     = intent.getStringExtra("result");
                // A reply without a "result" string, or one for another device, is ignored.
                if (devId.equals(mCamModel.devId) && paramStr != null) {

                    try {

                        JSONObject param = new JSONObject(paramStr);
                        // The get key is checked first, so a reply that carries both keys is
                        // handled as a load.
                        if (param.has("getGB28181Param")) {

                            mGb28181Param = param.getJSONObject("getGB28181Param");
                            reloadData();

                        } else if (param.has("setGB28181Param")) {

                            boolean bOk = param.getBoolean("setGB28181Param");
                            Message msg = new Message();
                            msg.what    = g_set_record_result;
                            // true maps to arg1 0 and false to -1, the same codes that
                            // handleMessage checks and onLuDialogTimeOut sends.
                            msg.arg1    = bOk ? 0 : -1;
                            mUIHandler.sendMessage(msg);
                        }

                    } catch (JSONException e) { e.printStackTrace(); }

                }

            }
        }
    }

}
