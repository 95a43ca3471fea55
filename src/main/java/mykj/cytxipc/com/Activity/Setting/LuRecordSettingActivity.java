/*
 * Edits a camera's recording settings, picked by the "devid" extra, as five rows whose values come
 * from the device's "getRecordControlParam" JSON. onCreate registers LuDeviceParamReceiver, the
 * first onResume asks the device for its parameters, and the receiver stores the reply in
 * mRecordInfo and redraws the rows. Tapping a row either opens LuOptionSetActivity, whose
 * willChangeOption callback writes the chosen index back into mRecordInfo, or opens an input
 * dialog for the seconds per file. Changes stay only in mRecordInfo until willEnterEditMode sends
 * them with "setRecordControlParam". The reply then travels through mUIHandler to handleMessage,
 * which shows success and closes the screen or reports the failure.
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

public class LuRecordSettingActivity extends LuBasicActivity implements
        LuSettingAdapter.LuSettingAdapterCallback,LuOptionSetActivity.LuOptionSetActivityCallback{

    /**
     * Row ids that also travel to LuOptionSetActivity as "identify" and come back in
     * willChangeOption, so each must be distinct.
     */
    private final String g_record_type_cell = "g_record_type_cell";
    private final String g_record_stream_cell = "g_record_stream_cell";
    private final String g_prev_record_cell = "g_prev_record_cell";
    private final String g_record_duration_cell = "g_record_duration_cell";
    private final String g_record_strategy = "g_record_strategy";

    /**
     * Message code for the save result: arg1 is 0 on success and -1 on failure or timeout.
     */
    private final static int g_set_record_result = 1;
    /**
     * Dialog type codes that route onLuDialogCommit and onLuDialogTimeOut to the right branch.
     */
    private final static int LuDialogType_recordDuration = 1;
    private final static int LuDialogType_setRecord = 2;
    private final static int LuDialogType_set_record_ok = 3;

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private Map<String, String> mTitleMap = new HashMap<String, String>();
    public LuCameraModel mCamModel = null;

    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Null until the first "getRecordControlParam" reply; every reader checks for null before
     * touching it.
     */
    private JSONObject mRecordInfo = null;

    /**
     * In each option list, position i is the label for device value i, so a stored field is used
     * directly as a list index.
     */
    private ArrayList<String>mRecordTypeArr = new ArrayList<String>();
    private ArrayList<String>mRecordStreamArr = new ArrayList<String>();
    private ArrayList<String>mPrevRecordArr = new ArrayList<String>();
    private ArrayList<String>mRecordStrategyArr = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lu_root_setting);
        String title;
        Intent intent = getIntent();
        String devid = intent.getStringExtra("devid");
        title =intent.getStringExtra("title");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);
        applayCustomActionBar(title);
        LuActionBar actionBar = (LuActionBar)mActionBar;
        actionBar.setNormalRightBtnText(getString(R.string.global_save));
        ////////////////////////////////////////////////////
        mRecordTypeArr.add(getString(R.string.global_close));
        mRecordTypeArr.add(getString(R.string.txt_auto_record));
        mRecordTypeArr.add(getString(R.string.txt_bao_record));

        mRecordStreamArr.add(getString(R.string.global_main_stream));
        mRecordStreamArr.add(getString(R.string.global_sub_stream));
        // Builds "0" to "10", 11 entries, so the list position equals the pre-record seconds.
        for (int i=0;i<=10;i++){
             mPrevRecordArr.add(String.format("%d", i));
        }
        mRecordStrategyArr.add(getString(R.string.txt_auto_recover));
        mRecordStrategyArr.add(getString(R.string.txt_audo_stop));

        setupSubviews();
        // The receiver is registered on m_context and removed in onDestroy; it must exist before
        // loadDeviceInfo, so no reply is missed.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        m_context.registerReceiver(mParamReceiver,filter);
        reloadData();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Requests the parameters only on the first appearance, so coming back from the option
        // screen keeps unsaved edits.
        if (mIsFirstAppear){
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }
    @Override
    protected void onDestroy() {
        // If unregistering fails, for example because the receiver was never registered, the
        // exception is swallowed and teardown continues.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        }
        catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mListView=(ListView)findViewById(R.id.listview);

        mListAdapter=new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemClickedAction(i);
            }
        });
        initTitleMap();
        reloadData();
    }
    ///////////////////////////adapter//////////

    public void reloadData(){
        // The row set is fixed at five general rows whether or not data has arrived; only the last
        // one has no bottom line.
        synchronized (mDataList){
            mDataList.clear();
            LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_record_type_cell,true);
            mDataList.add(item);
            item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_record_stream_cell,true);
            mDataList.add(item);
            item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_prev_record_cell,true);
            mDataList.add(item);
            item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_record_duration_cell,true);
            mDataList.add(item);
            item = new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_record_strategy,false);
            mDataList.add(item);

            mListAdapter.setDataList(mDataList);
        }
    }


    @Override
    public Object createHolder(int i, View v) {
        LuSettingItem luSettingItem =mDataList.get(i);
        // Only general rows are built here, so any other cell type gets null.
        if (luSettingItem.celltype==LuSettingItem.LuSettingItemType_general){
            return new LuGeneralItemViewHolde(v);
        }
        return null;
    }

    public void initTitleMap(){
        mTitleMap.put(g_record_type_cell,getString(R.string.txt_record));
        mTitleMap.put(g_record_stream_cell,getString(R.string.record_set_stream_type));
        mTitleMap.put(g_prev_record_cell,getString(R.string.record_set_prev_length));
        mTitleMap.put(g_record_duration_cell,getString(R.string.record_set_record_length));
        mTitleMap.put(g_record_strategy,getString(R.string.txt_record_strategy));
    }
    /////////////////////get param///////////
    public void loadDeviceInfo(){
        try {
            // The reply comes back as a g_deviceParamNotification broadcast and is handled by
            // LuDeviceParamReceiver under the "getRecordControlParam" key.
            LuDataCenter.getInstance().getDeviceParam(mCamModel,"getRecordControlParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //////////////////////callback//////////
    @Override
    public boolean willChangeOption(int index, String identify) {
        // The index is the chosen row position, which equals the field value, so picking the
        // second stream row stores u8RecordStrChn = 1. The seconds-per-file row is not handled
        // here, because it uses an input dialog.
        if (identify.equals(g_record_stream_cell)){
            try {
                mRecordInfo.put("u8RecordStrChn",index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }
        else if (identify.equals(g_record_type_cell)){
            try {
                mRecordInfo.put("u8AutoRecordEnable",index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }
        else if (identify.equals(g_prev_record_cell)){
            try {
                mRecordInfo.put("u8PreRecordSeconds",index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }
        else if (identify.equals(g_record_strategy)){
            try {
                mRecordInfo.put("u8FullProcPolicy",index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }
        return true;
    }

    @Override
    public void updateHolder(int i, Object obj) {
        if (obj==null){
            return;
        }
        LuSettingItem item = mDataList.get(i);
        if (item==null){
            return;
        }
        if (item.celltype==LuSettingItem.LuSettingItemType_general){
            LuGeneralItemViewHolde holde =(LuGeneralItemViewHolde)obj;
            // The detail text is cleared first, so a reused row view shows no stale value when
            // data is missing or a read fails.
            holde.detailTextView.setText("");
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            if (mRecordInfo==null){
                return;
            }
            try {
                // Maps the row id to a small code; an unknown id stays -1 and leaves the detail
                // text empty.
                int index = -1;
                switch (item.cellid){
                    case g_record_stream_cell:
                        index = 1;
                        break;
                    case g_record_type_cell:
                        index = 0;
                        break;
                    case g_prev_record_cell:
                        index = 2;
                        break;
                    case g_record_strategy:
                        index = 4;
                        break;
                    case g_record_duration_cell:
                        index = 3;
                        break;
                    default:
                        break;
                }
                switch (index){
                    case 3:{
                        // getInt also parses numeric strings, so the text stored by
                        // onLuDialogCommit, such as "30", shows as "30" plus the seconds label.
                        int recordDuration = mRecordInfo.getInt("u16RecordSecondsPerFile");
                        holde.detailTextView.setText(String.format("%d %s", recordDuration, getString(R.string.global_second)));
                        break;
                    }
                    case 4:{
                        int strategy = mRecordInfo.getInt("u8FullProcPolicy");
                        // The policy value is used directly as a list position, so it must be 0 or
                        // 1.
                        holde.detailTextView.setText(mRecordStrategyArr.get(strategy));
                        break;
                    }
                    case 2:{
                        int prev = mRecordInfo.getInt("u8PreRecordSeconds");
                        // Device values above 10 are shown as "10", the last entry of
                        // mPrevRecordArr.
                        if(prev>10)
                            prev = 10;
                        Log.d(TAG,"u8PreRecordSeconds = "+prev);
                        holde.detailTextView.setText(mPrevRecordArr.get(prev));
                        break;
                    }
                    case 1:{
                        int recordStream = mRecordInfo.getInt("u8RecordStrChn");
                        holde.detailTextView.setText(mRecordStreamArr.get(recordStream));
                        break;
                    }
                    case 0:{
                        int recordType = mRecordInfo.getInt("u8AutoRecordEnable");
                        holde.detailTextView.setText(mRecordTypeArr.get(recordType));
                        break;
                    }
                    case -1:{
                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public void itemClickedAction(int i) {
        LuSettingItem item = mDataList.get(i);
        // Nothing opens until the device's parameters have arrived.
        if (item==null || mRecordInfo==null){
            return;
        }
        switch (item.cellid){
            case g_record_type_cell:{
                // Stays 0 if the field is missing, so the first option is then shown as checked.
                int value = 0;
                try {
                    value = mRecordInfo.getInt("u8AutoRecordEnable");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                Bundle param = new Bundle();
                param.putString("title", mTitleMap.get(item.cellid));
                param.putInt("index", value);
                param.putString("identify",item.cellid);
                param.putStringArrayList("dataArr",mRecordTypeArr);
                {
                    Intent intent = new Intent();
                    // The option screen reports back only through its static callback, so it must
                    // point at this activity before the screen starts.
                    LuOptionSetActivity.setInterface(this);
                    intent.setClass(this, LuOptionSetActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an option screen already on top instead of
                    // stacking another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtras(param);
                    startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
                }
                break;
            }
            case g_prev_record_cell:{
                int value = 0;
                try {
                    value = mRecordInfo.getInt("u8PreRecordSeconds");
                    // Clamped, as in updateHolder, so the checked index stays within the 11
                    // options.
                    if (value>10)
                        value  = 10;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                Bundle param = new Bundle();
                param.putString("title", mTitleMap.get(item.cellid));
                param.putInt("index", value);
                param.putString("identify",item.cellid);
                param.putStringArrayList("dataArr",mPrevRecordArr);
                {
                    Intent intent = new Intent();
                    LuOptionSetActivity.setInterface(this);
                    intent.setClass(this, LuOptionSetActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtras(param);
                    startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
                }
                break;
            }
            case g_record_stream_cell:{
                int value = 0;
                try {
                    value = mRecordInfo.getInt("u8RecordStrChn");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                Bundle param = new Bundle();
                param.putString("title", mTitleMap.get(item.cellid));
                param.putInt("index", value);
                param.putString("identify",item.cellid);
                param.putStringArrayList("dataArr",mRecordStreamArr);
                {
                    Intent intent = new Intent();
                    LuOptionSetActivity.setInterface(this);
                    intent.setClass(this, LuOptionSetActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtras(param);
                    startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
                }
                break;
            }
            case g_record_strategy:{
                int value = 0;
                try {
                    value = mRecordInfo.getInt("u8FullProcPolicy");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                Bundle param = new Bundle();
                param.putString("title",mTitleMap.get(item.cellid));
                param.putInt("index",value);
                param.putString("identify",item.cellid);
                param.putStringArrayList("dataArr",mRecordStrategyArr);
                {
                    Intent intent = new Intent();
                    LuOptionSetActivity.setInterface(this);
                    intent.setClass(this, LuOptionSetActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtras(param);
                    startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
                }
                break;
            }
            case g_record_duration_cell:{
                int recordDuration = 0;
                try {
                    recordDuration = mRecordInfo.getInt("u16RecordSecondsPerFile");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                List<LuDialog.IptInFo> iptDataArr = new ArrayList<LuDialog.IptInFo>();
                // The input is pre-filled with the current seconds, for example "60"; if the read
                // failed it is pre-filled with "0".
                LuDialog.IptInFo inFo = new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "", Integer.valueOf(recordDuration).toString());
                iptDataArr.add(inFo);
                // The entered value is picked up in onLuDialogCommit under
                // LuDialogType_recordDuration.
                mDialog.showIpt(m_context, this, LuDialogType_recordDuration, mTitleMap.get(g_record_duration_cell), false, iptDataArr);
                break;
            }
            default:
                break;
        }
    }
    /////////////////////////////callback///////////////////////////////

    @Override
    public void handleMessage(Message message) {
        // Both the receiver and the save timeout post here, so the result is always shown through
        // mUIHandler.
        if (message.what==g_set_record_result){
            if (message.arg1==0){
                // On success a 1000 ms tip of type LuDialogType_set_record_ok is shown, and its
                // timeout closes the screen.
                mDialog.showHudTip(m_context, this, LuDialogType_set_record_ok, 1000, "保存成功");
            }
            else {
                // Closes the loading dialog opened by willEnterEditMode before reporting the
                // failure.
                mDialog.close();
                showMessage(m_context,getString(R.string.global_operation_failed));
            }
        }
    }
    @Override
    public  void  onLuDialogCommit(int type){
        if(type==LuDialogType_recordDuration){
            String duration = mDialog.getIptStrs().get(0).trim();
            if(duration.length()==0){
                // Blank input falls back to "10". The value is stored as a string, so non-numeric
                // text makes getInt fail later, which leaves the row empty and makes Save report
                // failure.
                duration = "10";
            }
            try {
                mRecordInfo.put("u16RecordSecondsPerFile",duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }

        super.onLuDialogCommit(type);
    }

    @Override
    public void onLuDialogTimeOut(int type){
        // If the 6-second loading dialog times out without a reply, it is handled the same as a
        // failed save.
        if(type == LuDialogType_setRecord){
            Message message = new Message();
            message.what = g_set_record_result;
            message.arg1=-1;
            mUIHandler.sendMessage(message);
        }else  if (type==LuDialogType_set_record_ok){
            // Only after the success tip times out does the screen close.
            super.onLuDialogTimeOut(type);
            finish();
        }
    }
    /**
     * Triggered by the Save button. Only the five editable fields are sent, each read with getInt,
     * so a missing or non-numeric field aborts before the loading dialog appears, nothing is sent
     * and the failure is shown. Before the parameters arrive it does nothing.
     */
    @Override
    public  void willEnterEditMode(boolean bIsEdit){
        // mRecordInfo is filled only by a "getRecordControlParam" reply.
        if (mRecordInfo==null){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("u8AutoRecordEnable", mRecordInfo.getInt("u8AutoRecordEnable"));
            jsonObject.put("u8RecordStrChn", mRecordInfo.getInt("u8RecordStrChn"));
            jsonObject.put("u8PreRecordSeconds", mRecordInfo.getInt("u8PreRecordSeconds"));
            jsonObject.put("u16RecordSecondsPerFile", mRecordInfo.getInt("u16RecordSecondsPerFile"));
            jsonObject.put("u8FullProcPolicy", mRecordInfo.getInt("u8FullProcPolicy"));
            // Shown only after all five reads succeed. If no reply arrives within 6000 ms,
            // onLuDialogTimeOut reports failure.
            mDialog.showLoad(m_context, this, LuDialogType_setRecord, 1000 * 6, null);
            LuDataCenter.getInstance().setDeviceParam(mCamModel,"setRecordControlParam",jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage(m_context,getString(R.string.global_operation_failed));
        }
    }
    /**
     * Handles replies for this screen's camera: a "getRecordControlParam" object loads the values,
     * and a "setRecordControlParam" boolean gives the save result.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String devid = intent.getStringExtra("devid");
                String result = intent.getStringExtra("result");
                // Replies for other cameras, or ones without a result, are ignored.
                if (devid.equals(mCamModel.devId) &&result!=null) {
                    try {
                        JSONObject data = new JSONObject(result);
                        if (data.has("getRecordControlParam")){
                            // Replaces the whole object, so a later get reply discards any edits
                            // not yet saved.
                            mRecordInfo = data.getJSONObject("getRecordControlParam");
                            reloadData();
                        }
                        else if (data.has("setRecordControlParam")){
                            boolean ok = data.getBoolean("setRecordControlParam");
                            Message msg = new Message();
                            msg.what = g_set_record_result;
                            // Converts the device's boolean into the arg1 code that handleMessage
                            // checks: 0 for success, -1 for failure.
                            msg.arg1 = ok?0:-1;
                            mUIHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }

}
