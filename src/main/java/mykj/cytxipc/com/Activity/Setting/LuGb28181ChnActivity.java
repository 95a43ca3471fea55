/*
 * Edits one GB28181 video channel of a camera: its name, SIP id and stream type, for the camera
 * whose id arrives in the "devid" extra. On the first resume it asks LuDataCenter for
 * "getGB28181DevVideoChnParam". The reply comes back as a broadcast, and LuDeviceParamReceiver
 * stores it in mChnParam and redraws the list. Tapping a row opens a text dialog or
 * LuOptionSetActivity, and the edits only change mChnParam in memory. willEnterEditMode sends them
 * as "setGB28181DevVideoChnParam" while a 6-second loading dialog is shown. The device's answer or
 * the dialog's timeout becomes a g_set_record_result message; handleMessage then shows a success
 * tip that closes the screen, or a failure message.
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

public class LuGb28181ChnActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {

    /**
     * Message code shared by the receiver's set reply and the loading dialog's timeout. arg1 is 0
     * for success and -1 for failure.
     */
    private static final int g_set_record_result = 0x001;

    /**
     * Row identifiers. They are also the keys of mTitleMap and the switch cases in updateHolder
     * and itemClickedAction, so the literals passed to LuSettingItem in reloadData must equal
     * these values.
     */
    private final String g_chn_num_cell = "g_chn_num_cell";
    private final String g_chn_name = "g_chn_name";
    private final String g_chn_id = "g_chn_id";
    private final String g_chn_stream = "g_chn_stream";

    /**
     * Dialog type ids handed to mDialog and echoed back in onLuDialogCommit and onLuDialogTimeOut.
     * They must not clash with LuDialogType_name (1) or LuDialogType_chn_id (2).
     */
    private static final int LuDialogType_setRecord = 3;        //设置录像
    private static final int LuDialogType_set_record_ok = 4;     //设置成功

    private LuSettingAdapter        mListAdapter = null;
    private ListView                mListView = null;
    private List<LuSettingItem>     mDataList = new ArrayList<>();
    private Map<String,String>      mTitleMap = new HashMap<>();

    public LuCameraModel            mCamModel = null;
    private LuDeviceParamReceiver   mParamReceiver = null;

    /**
     * Channel parameters from the last "get" reply. It is null until that reply arrives, and every
     * handler that reads or edits it returns early while it is null. Local edits change this
     * object in place until they are saved.
     */
    private JSONObject              mChnParam = null;

    /**
     * Option labels for LuOptionSetActivity. A label's position in the list is the integer stored
     * in mChnParam; for example, enStrmType 1 shows the sub-stream label.
     */
    private ArrayList<String>       mChnNumArr = new ArrayList<>();
    private ArrayList<String>       mChnStreamArr = new ArrayList<>();

    private static final int LuDialogType_name        = 1;
    private static final int LuDialogType_chn_id        = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);

        Intent intentExtra = getIntent();
        String devId = intentExtra.getStringExtra("devid");
        String titleStr = intentExtra.getStringExtra("title");

        // The camera model is looked up in LuDataCenter's registry by the device id the caller
        // passed in.
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devId);
        applayCustomActionBar(titleStr);

        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

        mChnNumArr.add("0");  mChnNumArr.add("1");
        mChnStreamArr.add(getString(R.string.txt_main_stream));
        mChnStreamArr.add(getString(R.string.txt_sub_stream));

        setupSubviews();

        // The receiver is registered here, before onResume sends the first request, so the reply
        // can be caught. onDestroy unregisters it.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        m_context.registerReceiver(mParamReceiver, filter);

        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The request is sent only on the first appearance. Coming back from LuOptionSetActivity
        // therefore does not refetch the parameters and overwrite unsaved local edits.
        if (mIsFirstAppear){
            mIsFirstAppear = !mIsFirstAppear;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed, so teardown still reaches
        // super.onDestroy.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mListView = ((ListView) findViewById(R.id.listview));
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        // Titles are filled in before the first reloadData, so updateHolder can find them when the
        // rows are first drawn.
        initTitleMap();
        reloadData();
    }

    /**
     * Rebuilds the three fixed rows and hands them to the adapter. Row values are read from
     * mChnParam later, in updateHolder, so calling this is also how the screen redraws after
     * mChnParam changes. Only the last row has no bottom line.
     */
    public void reloadData() {

        synchronized (mDataList) {

            mDataList.clear();

            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, "g_chn_name", true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, "g_chn_id", true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, "g_chn_stream", false));
            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap(){
        mTitleMap.put("g_chn_name", getString(R.string.txt_chn_name));
        mTitleMap.put("g_chn_id", getString(R.string.txt_chn_id));
        mTitleMap.put("g_chn_stream", getString(R.string.txt_chn_stream));
    }

    /**
     * Only sends the request. The result arrives later, asynchronously, through
     * LuDeviceParamReceiver.
     */
    public void loadDeviceInfo() {

        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getGB28181DevVideoChnParam");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean willChangeOption(int index, String identify) {

        if (mChnParam == null){
            Log.i(TAG,"invalid param!");
            return false;
        }

        if (identify.equals("g_chn_num_cell")){
            try {
                mChnParam.put("", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }else if (identify.equals("g_chn_name")){
            try {
                mChnParam.put("aszName", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }else if (identify.equals("g_chn_id")){
            try {
                mChnParam.put("aszSipId", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }else if (identify.equals("g_chn_stream")){
            try {
                mChnParam.put("enStrmType", index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }

        return true;
    }

    @Override
    public Object createHolder(int position, View convertView) {

        LuSettingItem listItem = mDataList.get(position);
        if (listItem.celltype == LuSettingItem.LuSettingItemType_general) {
            return new LuGeneralItemViewHolde(convertView);
        }
        return null;
    }

    @Override
    public void updateHolder(int position, Object obj) {
        if (obj == null) {
            return;
        }
        LuSettingItem listItem = mDataList.get(position);
        if (listItem == null)
            return;
        if (listItem.celltype == LuSettingItem.LuSettingItemType_general) {
            LuGeneralItemViewHolde holder = (LuGeneralItemViewHolde) obj;

            // Views are recycled, so the detail text is cleared first. Otherwise a row could keep
            // stale text while mChnParam is still null.
            holder.detailTextView.setText("");
            holder.showBottomLint(listItem.bHasBottomLine);
            holder.titleTextView.setText(mTitleMap.get(listItem.cellid));

            // Until the first reply arrives, rows show only their titles.
            if (mChnParam == null){
                Log.i(TAG,"invalid param!");
                return;
            }

            try {
                switch (listItem.cellid){
                    case g_chn_num_cell:{

                        int iIndex = mChnParam.getInt("u32Num");
                        holder.detailTextView.setText(mChnNumArr.get(iIndex));
                        break;
                    }
                    case g_chn_name:{

                        String  aszName = mChnParam.getString("aszName");
                        holder.detailTextView.setText(aszName);
                        break;
                    }
                    case g_chn_id:{

                        String  aszId = mChnParam.getString("aszSipId");
                        holder.detailTextView.setText(aszId);
                        break;
                    }
                    case g_chn_stream:{

                        // The stream type number is used directly as a position in mChnStreamArr:
                        // 0 shows the main-stream label and 1 the sub-stream label.
                        int  enStrmType = mChnParam.getInt("enStrmType");
                        holder.detailTextView.setText(mChnStreamArr.get(enStrmType));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Opens an editor for the tapped row, starting from the row's current value in mChnParam. Name
     * and SIP id use a one-field input dialog; list choices use LuOptionSetActivity. Changes come
     * back through onLuDialogCommit or willChangeOption.
     */
    public void itemClickedAction(int position) {
        LuSettingItem listItem = mDataList.get(position);
        if (listItem == null) {
            return;
        }

        if (mChnParam == null){
            Log.i(TAG,"invalid param!");
            return;
        }

        switch (listItem.cellid){
            case g_chn_num_cell:{

                int index = 0;

                try {

                    index = mChnParam.getInt("");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(listItem.cellid));
                bundle.putInt("index", index);
                bundle.putString("identify", listItem.cellid);
                bundle.putStringArrayList("dataArr", mChnNumArr);
                Intent intent = new Intent();
                // LuOptionSetActivity reports the choice through this static callback, which calls
                // willChangeOption, so the callback is set right before the screen is launched.
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);

                break;
            }
            case g_chn_name:{

                String  aszName = "";

                try {
                    aszName = mChnParam.getString("aszName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                List<LuDialog.IptInFo> iptInFoList = new ArrayList<>();
                iptInFoList.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "", aszName));
                // The LuDialogType_name tag tells onLuDialogCommit which field the entered text
                // belongs to.
                mDialog.showIpt(m_context, this, LuDialogType_name, mTitleMap.get("g_chn_name"), false, iptInFoList);

                break;
            }
            case g_chn_id:{

                String  aszId = "";

                try {
                    aszId = mChnParam.getString("aszSipId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                List<LuDialog.IptInFo> iptInFoList = new ArrayList<>();
                // The SIP id uses the phone input type, while the name uses the text type.
                iptInFoList.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", aszId));
                mDialog.showIpt(m_context, this, LuDialogType_chn_id, mTitleMap.get("g_chn_id"), false, iptInFoList);

                break;
            }
            case g_chn_stream:{

                int  enStrmType = 0;
                try {
                    enStrmType = mChnParam.getInt("enStrmType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(listItem.cellid));
                bundle.putInt("index", enStrmType);
                bundle.putString("identify", listItem.cellid);
                bundle.putStringArrayList("dataArr", mChnStreamArr);
                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);

                break;
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_set_record_result){
            if (msg.arg1 == 0){
                mDialog.showHudTip(m_context,LuGb28181ChnActivity.this, LuDialogType_set_record_ok, 1000,"保存成功");
            }else {
                mDialog.close();
                showMessage(m_context, getString(R.string.global_operation_failed));
            }
        }
    }

    @Override
    public void onLuDialogCommit(int iType) {

        if (mChnParam == null){
            Log.i(TAG,"invalid param!");
            return;
        }

        if (iType == LuDialogType_name) {

            // The dialog has exactly one input field. Its trimmed text replaces the local value,
            // which reaches the device only when the changes are saved.
            String aszName = mDialog.getIptStrs().get(0).trim();

            try {
                mChnParam.put("aszName", aszName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            reloadData();
        }else if (iType == LuDialogType_chn_id){

            String aszId = mDialog.getIptStrs().get(0).trim();

            try {
                mChnParam.put("aszSipId", aszId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            reloadData();
        }

        // The base class runs its own handling after the field is stored.
        super.onLuDialogCommit(iType);
    }

    @Override
    public void onLuDialogTimeOut(int iType) {

        // The 6-second loading dialog ran out before any set reply came. This is treated as a
        // failure and goes through the same message path as a negative answer from the device.
        if (iType == LuDialogType_setRecord) {

            Message message = new Message();
            message.what = g_set_record_result;
            message.arg1 = -1;
            mUIHandler.sendMessage(message);

        }else if(iType == LuDialogType_set_record_ok) {

            // The success tip has timed out, so the screen closes.
            super.onLuDialogTimeOut(iType);
            finish();
        }

    }

    @Override
    public void willEnterEditMode(boolean bEnter) {

        if (mChnParam == null){
            Log.i(TAG,"invalid param!");
            return;
        }

        try {

            JSONObject jsonObject = new JSONObject();

            String aszName = mChnParam.getString("aszName");
            jsonObject.put("aszName", aszName);

            String aszSipId = mChnParam.getString("aszSipId");
            jsonObject.put("aszSipId", aszSipId);

            int enStrmType = mChnParam.getInt("enStrmType");
            jsonObject.put("enStrmType", enStrmType);

            // The loading dialog is shown before the request goes out, so its 6000 ms timeout
            // reports a failure if no reply arrives.
            mDialog.showLoad(m_context, LuGb28181ChnActivity.this,LuDialogType_setRecord, 6000 ,null);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setGB28181DevVideoChnParam", jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every device-parameter broadcast and ignores those for other devices or with no
     * result. A "get" reply replaces mChnParam completely, which drops any unsaved local edits. A
     * "set" reply is passed to handleMessage with arg1 0 or -1.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(LuDataCenter.g_deviceParamNotification)) {
                String devid = intent.getStringExtra("devid");
                String result = intent.getStringExtra("result");

                if (!devid.equals(mCamModel.devId))
                    return;
                if (result == null)
                    return;

                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.has("getGB28181DevVideoChnParam")) {
                        mChnParam = resultJson.getJSONObject("getGB28181DevVideoChnParam");

                        reloadData();
                    } else if (resultJson.has("setGB28181DevVideoChnParam")) {
                        boolean isOk = resultJson.getBoolean("setGB28181DevVideoChnParam");

                        Message message = new Message();
                        message.what = g_set_record_result;
                        message.arg1 = isOk ? 0 : -1;
                        mUIHandler.sendMessage(message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
