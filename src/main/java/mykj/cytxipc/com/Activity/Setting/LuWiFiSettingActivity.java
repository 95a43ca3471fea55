/*
 * Edits a camera's network mode and credentials as a three-row list: the online type, then either
 * the station SSID and password or the access-point name and password. On first resume it asks
 * LuDataCenter for the station parameters, the AP parameters and the scanned SSID list. Replies
 * arrive as broadcasts, which the inner receiver parses into shared fields before it redraws the
 * list. Option picks go through LuOptionSetActivity, which calls back into willChangeOption, and
 * the isFirstLoad flags let device data fill each edit box only once per load. willEnterEditMode
 * reads the visible edit boxes and sends set commands; when the confirmation tip times out, the
 * camera is disconnected or reconnected and the main tab screen is opened.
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
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuTextEditItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuWiFiTextEditItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 功能描述：WiFi 配置
 */
public class LuWiFiSettingActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback ,LuOptionSetActivity.LuOptionSetActivityCallback{
    /**
     * Message.what of a set reply; arg1 is 0 on success and -1 on failure.
     */
    private static final int g_set_wifi_result = 1;

    //在线类型
    private final String g_online_type_cell = "g_online_type_cell";
    //是否隐藏WiFi
    private final String g_wifi_hide_cell = "g_wifi_hide_cell";

    //WiFi名称
    private final String g_wifiname_cell = "g_wifiname_cell";
    //wifi密码
    private final String g_wifi_pwd_cell = "g_wifi_pwd_cell";
    //AP名称
    private final String g_ap_wifiname_cell = "g_ap_wifiname_cell";
    //AP 密码
    private final String g_ap_wifi_pwd_cell = "g_ap_wifi_pwd_cell";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * Rows currently shown, rebuilt by reloadData and read by position in createHolder,
     * updateHolder and itemClickedAction, so a position is only meaningful against the latest
     * rebuild.
     */
    private List<LuSettingItem> mDataList = new ArrayList<>();
    /**
     * Maps each cell id to its localized row title; filled by initTitleMap.
     */
    private Map<String,String> mTitleMap = new HashMap<>();
    public LuCameraModel mCamModel = null;

    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * Option labels whose index is the device's u8Mode value: 0 WiFi, 1 AP2.4G, 2 AP5.8G. The last
     * entry is dropped when the device reports no 5.8G support.
     */
    private ArrayList<String> mOnlineTypeArr = new ArrayList<>();
    private ArrayList<String> mHideApArr = new ArrayList<>();

    /**
     * Device mode index: 0 is station WiFi and any other value is an AP mode. It decides which row
     * set reloadData builds and indexes mOnlineTypeArr when the type row is drawn.
     */
    private int mOnlineType = 0;
    private int mHideAp = 0;

    /**
     * Local copy of LuDataCenter's SSID list, taken when the picker opens, so a picked index
     * refers to the list the user actually saw.
     */
    private ArrayList<String> mSSIDList = new ArrayList<>();

    /**
     * SSID for the station name box, set from the device reply or from the picker.
     */
    private String mCurrentSSID = null;

    /**
     * u8IsDoubleFreq from the station reply; while it is 0, the AP5.8G option is removed before
     * the type picker opens.
     */
    private int mSupportAp58 = 0;

    /**
     * Latest station parameter object from the device; null until its reply arrives.
     */
    private JSONObject mWifiJson = null;
    /**
     * Latest AP parameter object; null until its reply arrives.
     */
    private JSONObject mAPJson = null;

    /**
     * Each flag lets updateHolder write device data into its edit box once, so later redraws leave
     * the user's typing alone. A flag is cleared only when data is actually written, so a reply
     * that arrives after the first draw still fills the box.
     */
    private boolean isFirstLoadWifiName = true;
    private boolean isFirstLoadWifiPwd = true;
    private boolean isFirstLoadAPWifiName = true;
    private boolean isFirstLoadAPWifiPwd = true;
    private boolean isFirstLoadAPHideSsid = true;

    /**
     * Dialog types handed to mDialog.showHudTip and matched again in onLuDialogTimeOut.
     */
    private final int LuDialogType_set_wifi = 1;
    private final int LuDialogType_set_wifi_ok = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        Intent intent = getIntent();
        // The device id selects the camera model used by every request and by the receiver's
        // device filter.
        String devId = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devId);

        applayCustomActionBar(title);
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

        // Order matters: the list index is what gets sent to and read from the device as u8Mode.
        mOnlineTypeArr.add("WiFi");
        mOnlineTypeArr.add("AP2.4G");
        mOnlineTypeArr.add("AP5.8G");

        mHideApArr.add(getString(R.string.global_close));
        mHideApArr.add(getString(R.string.global_open));

        setupSubviews();

        // Registered here, before any request goes out in onResume, so no reply is missed; it is
        // unregistered in onDestroy.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter paramFilter = new IntentFilter();
        paramFilter.addAction(LuDataCenter.g_deviceParamNotification);
        m_context.registerReceiver(mParamReceiver, paramFilter);
        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Device parameters are requested only on the first appearance, not on every return from
        // the picker screen.
        if (mIsFirstAppear){
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed so super.onDestroy still runs.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e){

        }

        super.onDestroy();
    }

    /**布局子界面*/
    @Override
    public void setupSubviews()
    {
        super.setupSubviews();

        mListView = findViewById(R.id.listview);
        // The adapter is created here and reloadData hands rows to it, so this must run before the
        // first reloadData.
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        // Taps pass the list position to itemClickedAction, which uses it as an index into
        // mDataList.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemClickedAction(i);
            }
        });

        initTitleMap();
        reloadData();

    }//end method

    /**
     * 功能描述：加载数据，刷新列表
     */
    public void reloadData(){
        // Station mode builds the type row, an SSID box with a search button and a password row;
        // any AP mode builds the type row, an AP name row and an AP password row. Example:
        // mOnlineType 1 gives g_online_type_cell, g_ap_wifiname_cell, g_ap_wifi_pwd_cell.
        synchronized (mDataList){
            mDataList.clear();

            if(mOnlineType == 0){
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general,g_online_type_cell,true));
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_wifi_textfield,g_wifiname_cell,true));
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_righttext,g_wifi_pwd_cell,false));
            } else {
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general,g_online_type_cell,true));
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_righttext,g_ap_wifiname_cell,true));
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_righttext,g_ap_wifi_pwd_cell,false));
            }

            mListAdapter.setDataList(mDataList);
        }
    }//end method

    /**
     * Row titles come from this map, so it must be filled before rows are drawn; setupSubviews
     * calls it before reloadData.
     */
    public void initTitleMap(){

        mTitleMap.put(g_online_type_cell, getString(R.string.wifi_set_online_type));
        mTitleMap.put(g_wifiname_cell, getString(R.string.wifi_set_wifi_name));
        mTitleMap.put(g_wifi_pwd_cell, getString(R.string.wifi_set_wifi_pwd));
        mTitleMap.put(g_wifi_hide_cell, getString(R.string.txt_hide_wifi));

        mTitleMap.put(g_ap_wifiname_cell, getString(R.string.wifi_set_ap_name));
        mTitleMap.put(g_ap_wifi_pwd_cell, getString(R.string.wifi_set_ap_pwd));
    }

    /**
     * 功能描述：加载状态
     */
    public void loadDeviceInfo() {
        try {
            // Requests are asynchronous, and LuDeviceParamReceiver handles their replies. If
            // building one request throws JSONException, the rest of this try is skipped, but the
            // SSID scan below is still requested.
            LuDataCenter.getInstance().getDeviceParam(mCamModel,"getWifiSsidParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel,"getAPSsidParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        searchSSIDList();

    }


    /**
     * 功能描述：获取 AP 类型的WiFi列表
     */
    public void searchSSIDList(){
        try {
            // The reply arrives as a getAPSsidList broadcast that refills LuDataCenter.ssidList;
            // showSSIDList reads that shared list later, not this reply.
            LuDataCenter.getInstance().getDeviceParam(mCamModel,"getAPSsidList");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showSSIDList(){

        // The picker shows whatever list the previous scan left; an empty list only produces a
        // message.
        synchronized (mSSIDList){
            mSSIDList.clear();
            mSSIDList.addAll(LuDataCenter.getInstance().ssidList);
        }

        if(mSSIDList.size() == 0){
            showMessage(m_context,getString(R.string.wifi_set_empty));
        } else {
            // indexOf gives -1 when the current SSID is not in the scan, and that -1 is passed as
            // the starting index.
            int index = mSSIDList.indexOf(mCurrentSSID);
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.wifi_set_select_wifi));
            bundle.putInt("index", index);
            bundle.putString("identify", g_wifiname_cell);
            bundle.putStringArrayList("dataArr", mSSIDList);
            Intent intent = new Intent();
            // The picker reports back through this static callback, and "identify" tells
            // willChangeOption which row the chosen index belongs to.
            LuOptionSetActivity.setInterface(this);
            intent.setClass(m_context, LuOptionSetActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtras(bundle);
            startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
        }
        // A new scan starts right away so the next press of the search button sees a fresher list.
        searchSSIDList();
    }

    @Override
    public boolean willChangeOption(int option,String identify)
    {
        // Switching mode re-arms all four name and password flags so the newly shown rows are
        // filled from mWifiJson or mAPJson.
        if(identify.equals(g_online_type_cell)){
            mOnlineType = option;

            isFirstLoadWifiName = true;
            isFirstLoadWifiPwd = true;
            isFirstLoadAPWifiName = true;
            isFirstLoadAPWifiPwd = true;

            reloadData();
        } else if(identify.equals(g_wifiname_cell)){
            // option indexes mSSIDList, the snapshot the picker showed. Only the name flag is
            // re-armed, so the chosen SSID is written into the box while a typed password stays.
            mCurrentSSID = mSSIDList.get(option);
            isFirstLoadWifiName = true;
            reloadData();
        } else if(identify.equals(g_wifi_hide_cell)){
            mHideAp = option;
            reloadData();
        }
        // Returns true for every identify, handled or not.
        return true;
    }

    @Override
    public Object createHolder(int position, View view) {

        // The holder type follows the row's celltype, and the SSID row's search button opens the
        // scan picker. Unknown types yield null, which updateHolder ignores.
        LuSettingItem item = mDataList.get(position);
        if(item.celltype == LuSettingItem.LuSettingItemType_general){
            return new LuGeneralItemViewHolde(view);
        } else if(item.celltype == LuSettingItem.LuSettingItemType_wifi_textfield){

            final LuWiFiTextEditItemViewHolde holde = new LuWiFiTextEditItemViewHolde(view);
            holde.mSearchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSSIDList();
                }
            });

            return holde;
        } else if(item.celltype == LuSettingItem.LuSettingItemType_righttext){
            Log.e(TAG,"item.cellid = "+item.cellid);
            return  new LuTextEditItemViewHolde(view);
        }

        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if(holder == null){
            return;
        }

        LuSettingItem item = mDataList.get(position);

        if(item == null){
            return;
        }

        if(item.celltype == LuSettingItem.LuSettingItemType_general){
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde)holder;
            // The detail is cleared first so a general row shows no value unless its id is handled
            // below. Example: mOnlineType 1 shows "AP2.4G".
            holde.detailTextView.setText("");
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));

            switch (item.cellid){
                case g_online_type_cell:
                    holde.detailTextView.setText(mOnlineTypeArr.get(mOnlineType));
                    break;
            }

        } else if(item.celltype == LuSettingItem.LuSettingItemType_wifi_textfield){

            LuWiFiTextEditItemViewHolde holde = (LuWiFiTextEditItemViewHolde)holder;
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));


            if(item.cellid.equals(g_wifiname_cell)){
                Log.d(TAG,"g_wifiname_cell " + isFirstLoadWifiName +  "\n wifi info " + mCurrentSSID);
                // Written only while an SSID is known and the flag is armed.
                if (mCurrentSSID!= null && isFirstLoadWifiName){
                    isFirstLoadWifiName = false;
                    holde.editTextView.setText(mCurrentSSID);
                }
            }
        } else if(item.celltype == LuSettingItem.LuSettingItemType_righttext){
            LuTextEditItemViewHolde holde = (LuTextEditItemViewHolde)holder;
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));


            // Password rows get the right button and secret mode, and the AP name row sets both
            // off explicitly.
            if(item.cellid.equals(g_wifi_pwd_cell)){
                holde.showRightBtn(true);
                holde.setSecret(true);

                Log.d(TAG,"g_wifi_pwd_cell " + isFirstLoadWifiPwd +  "\n wifi info " + mWifiJson);
                if(mWifiJson!= null && isFirstLoadWifiPwd){
                    isFirstLoadWifiPwd = false;
                    try {
                        // The station password is s8PassWd of the station reply, and the AP rows
                        // read s8PassWd and s8Ssid of the AP reply. A missing field is only
                        // printed and leaves the box unchanged, although its flag is already
                        // cleared.
                        holde.editTextView.setText(mWifiJson.getString("s8PassWd"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if(item.cellid.equals(g_ap_wifi_pwd_cell)){
                holde.showRightBtn(true);
                holde.setSecret(true);
                if(mAPJson!= null && isFirstLoadAPWifiPwd){
                    isFirstLoadAPWifiPwd = false;
                    try {
                        holde.editTextView.setText(mAPJson.getString("s8PassWd"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if(item.cellid.equals(g_ap_wifiname_cell)){
                holde.showRightBtn(false);
                holde.setSecret(false);

                if(mAPJson!= null && isFirstLoadAPWifiName){
                    isFirstLoadAPWifiName = false;
                    try {
                        holde.editTextView.setText(mAPJson.getString("s8Ssid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

        }


    }//end func

    public void itemClickedAction(int position){
        LuSettingItem item = mDataList.get(position);

        if(item == null){
            return;
        }

        // Only these ids open the picker; the name and password rows are edited in place.
        switch (item.cellid){
            case g_online_type_cell:{ //在线类型

                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(item.cellid) );
                bundle.putInt("index", mOnlineType);
                bundle.putString("identify", item.cellid);

                // Without dual-band support, AP5.8G is removed for the rest of the activity's
                // life; repeating the removal does nothing. Picker indexes then map to u8Mode 0 or
                // 1.
                if(mSupportAp58 == 0){
                    mOnlineTypeArr.remove("AP5.8G");
                }

                bundle.putStringArrayList("dataArr", mOnlineTypeArr);
                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(m_context, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
                break;
            }
            case g_wifi_hide_cell:{//是否隐藏

                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(item.cellid) );
                bundle.putInt("index", mHideAp);
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", mHideApArr);
                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(m_context, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);

            }//end case
        }//end switch
    }//end method

    @Override
    public  void onLuDialogCommit(int dialogType){

    }

    @Override
    public  void onLuDialogTimeOut(int dialogType) {
        // A timeout of the plain set dialog is posted to mUIHandler as a failed set, with arg1 -1.
        if(dialogType == LuDialogType_set_wifi){
            Message message = new Message();
            message.what = g_set_wifi_result;
            message.arg1 = -1;
            Log.i(TAG, "onLuDialogTimeOut = "+dialogType);
            mUIHandler.sendMessage(message);
        }else if(dialogType == LuDialogType_set_wifi_ok){
            // The _ok tip runs for 5000 ms after the set commands. When it expires, the camera
            // link is dropped for devType 1 and re-established otherwise, and the user is sent to
            // TabbarMainActivity.
            super.onLuDialogTimeOut(dialogType);
            if (mCamModel.devType == 1) {
                LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
            } else {
                LuDataCenter.getInstance().reconnectCamera(mCamModel);
            }

            LuUtils.gotoActivity(m_context, TabbarMainActivity.class,null);
        }
    }

    @Override
    public void handleMessage(Message message) {
    }//end method

    @Override
    public void willEnterEditMode(boolean enter){

        try {
            // Edit boxes are reached through the tags of visible child views 1 and 2. This relies
            // on the row order reloadData builds and on those rows being on screen, because
            // getChildAt counts visible children, not adapter positions.
            if(mOnlineType == 0){
                LuWiFiTextEditItemViewHolde holder_ssid = (LuWiFiTextEditItemViewHolde) mListView.getChildAt(1).getTag();
                String  ssid = holder_ssid.editTextView.getText().toString().trim();

                LuTextEditItemViewHolde holder_pwd = (LuTextEditItemViewHolde) mListView.getChildAt(2).getTag();
                String pwd = holder_pwd.editTextView.getText().toString().trim();

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("u8Mode",mOnlineType);
                jsonObj.put("s8Ssid",ssid);
                jsonObj.put("s8PassWd",pwd);
                Log.d(TAG,"set wifi mode " + jsonObj);
                mDialog.showHudTip(m_context,this,LuDialogType_set_wifi_ok,5000L,"设置Wifi成功，正在建立新链接......");
                LuDataCenter.getInstance().setDeviceParam(mCamModel,"setWifiSsidParam",jsonObj);
            } else {
                LuTextEditItemViewHolde holder_ssid = (LuTextEditItemViewHolde) mListView.getChildAt(1).getTag();
                String  ssid = holder_ssid.editTextView.getText().toString().trim();

                LuTextEditItemViewHolde holder_pwd = (LuTextEditItemViewHolde) mListView.getChildAt(2).getTag();
                String pwd = holder_pwd.editTextView.getText().toString().trim();

                // AP mode sends two commands: setWifiSsidParam carrying only u8Mode, then
                // setAPSsidParam with name and password. Example: AP2.4G sends {"u8Mode":1}, then
                // {"u8Mode":1,"s8Ssid":…,"s8PassWd":…}.
                JSONObject wifiObj = new JSONObject();
                wifiObj.put("u8Mode",mOnlineType);
                //AP
                JSONObject jsonObj = new JSONObject();

                jsonObj.put("u8Mode",mOnlineType);
                jsonObj.put("s8Ssid",ssid);
                jsonObj.put("s8PassWd",pwd);
                Log.d(TAG,"set ap mode " + jsonObj);
                mDialog.showHudTip(m_context,this,LuDialogType_set_wifi_ok,5000L,"设置Wifi成功，正在建立新链接......");

                LuDataCenter.getInstance().setDeviceParam(mCamModel,"setWifiSsidParam",wifiObj);
                LuDataCenter.getInstance().setDeviceParam(mCamModel,"setAPSsidParam",jsonObj);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every device-parameter broadcast arrives here, and replies for other devices are ignored.
     * Each reply is handled by the first key it contains, in the order below.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification))
            {
                String devid = intent.getStringExtra("devid");
                String result = intent.getStringExtra("result");

                if (devid.equals(mCamModel.devId))
                {
                    if (result != null) {
                        try {
                            // The reply is a JSON object keyed by command name; parse errors and
                            // missing keys fall to the outer catch and are only printed.
                            JSONObject jsonObj = new JSONObject(result);

                            if (jsonObj.has("getWifiSsidParam")) {
                                mWifiJson = jsonObj.getJSONObject("getWifiSsidParam");
                                Log.i(TAG, "mWifiJson = " + mWifiJson);
                                try {
                                    // Each field is read in its own try, so a missing field keeps
                                    // its member's earlier value without stopping the rest. A
                                    // missing u8IsDoubleFreq therefore keeps mSupportAp58 at its
                                    // previous value, 0 at start.
                                    mOnlineType = mWifiJson.getInt("u8Mode");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    mCurrentSSID = mWifiJson.getString("s8Ssid");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    mSupportAp58 = mWifiJson.getInt("u8IsDoubleFreq");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.i(TAG,"mOnlineType = "+ mOnlineType + ", mCurrentSSID = "
                                        +mCurrentSSID + ", mSupportAp58:" + mSupportAp58);

                                // The redraw switches the row set if u8Mode changed; flags are not
                                // re-armed here, so boxes already filled keep their text.
                                reloadData();

                            } else if (jsonObj.has("getAPSsidParam")) {
                                mAPJson = jsonObj.getJSONObject("getAPSsidParam");
                                reloadData();
                            } else if (jsonObj.has("getApSsidParam")) {
                                mAPJson = jsonObj.getJSONObject("getApSsidParam");
                                reloadData();
                            }  else if (jsonObj.has("setWifiSsidParam")) {
                                // Set replies become g_set_wifi_result messages on mUIHandler,
                                // with arg1 0 for true and -1 for false.
                                boolean isOk = jsonObj.getBoolean("setWifiSsidParam");

                                Message message = new Message();
                                message.what = g_set_wifi_result;
                                message.arg1 = isOk ? 0 : -1;
                                Log.i(TAG, "JS_CMD_SET_WIFI_SSID_PARAM = "+isOk);
                                mUIHandler.sendMessage(message);
                            } else if (jsonObj.has("setAPSsidParam")) {
                                boolean isOk = jsonObj.getBoolean("setAPSsidParam");

                                Message message = new Message();
                                message.what = g_set_wifi_result;
                                message.arg1 = isOk ? 0 : -1;
                                Log.i(TAG, "JS_CMD_SET_AP_SSID_PARAM = "+isOk);
                                mUIHandler.sendMessage(message);
                            } else if (jsonObj.has("setApSsidParam")) {
                                boolean isOk = jsonObj.getBoolean("setApSsidParam");

                                Message message = new Message();
                                message.what = g_set_wifi_result;
                                message.arg1 = isOk ? 0 : -1;
                                Log.i(TAG, "setApSsidParam = "+isOk);
                                mUIHandler.sendMessage(message);
                            } else if (jsonObj.has("getAPSsidList")) {
                                // Locks mSSIDList, the same lock showSSIDList holds while copying
                                // the shared list.
                                synchronized (mSSIDList){
                                    JSONArray jsonArray = jsonObj.getJSONArray("getAPSsidList");
                                    // An empty scan leaves the previous shared list untouched
                                    // rather than clearing it.
                                    if (jsonArray.length()  > 0)
                                    {
                                        LuDataCenter.getInstance().ssidList.clear();
                                        for(int i = 0; i < jsonArray.length(); i++)
                                        {
                                            LuDataCenter.getInstance().ssidList.add(jsonArray.getString(i));
                                        }
                                    }
                                }
                            }
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                    }//end result
                }//end if
            }//end if
        }//end onReceive
    }//end inner class

}//end class
