/*
 * Searches the local network for cameras and lists each one found by device ID and IP address so
 * it can be picked for adding. onCreate registers a receiver, shows a loading dialog and starts
 * the search. When LuDataCenter broadcasts the search action, the receiver calls reloadData, which
 * rebuilds the rows from LuDataCenter.lanDevIDArr. Tapping a row either reports that the device is
 * already added or passes its ID to LuAddDeviceActivity through a static field and closes this
 * screen; willEnterEditMode runs the search again.
 */
package mykj.cytxipc.com.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.LuActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuLanSearchActivity extends LuBasicActivity implements
        LuSettingAdapter.LuSettingAdapterCallback {


    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;



    /**
     * Row descriptors, one per device whose devid could be read, keyed by that ID.
     */
    private List<LuSettingItem> mDataList = new ArrayList();

    /**
     * Raw search results; updateHolder and the click handler read them by row position.
     */
    private List<JSONObject> mLanDeviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_lu_root_setting);

        applayCustomActionBar(getString(R.string.add_device_lan));
        ((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.refresh);
        setupSubviews();

        // Register before starting the search so the completion broadcast cannot arrive unheard.
        // Removed again in onDestroy.
        mGlobalReceiver = new LuLanSearchActivity.LuGlobalIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_lanDeviceSearchIntentAction);
        m_context.registerReceiver(mGlobalReceiver, filter);

        mDialog.showLoad(m_context, this, 0, 3200, null);

        LuDataCenter.getInstance().searchLanDevices();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered; that exception is ignored
        // here, so super.onDestroy still runs.
        try {
            m_context.unregisterReceiver(mGlobalReceiver);
        } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {

        super.setupSubviews();
        mListView = (ListView)findViewById(R.id.listview);

        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject dic =  mLanDeviceList.get(position);
                try {
                    String DIDString = dic.getString("devid");
                    LuCameraModel camModel = LuDataCenter.getInstance().camModelForDevID(DIDString);
                    // A device that is already in the device list is refused with a message, and
                    // the screen stays open.
                    if (camModel != null) {
                        showMessage(m_context, getString(R.string.add_device_did_exist));
                        return;
                    }

                    // The ID with "&" appended is stored in LuAddDeviceActivity.scanedQRCodeString
                    // just before this screen closes.
                    LuAddDeviceActivity.scanedQRCodeString = DIDString+"&";
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        reloadData();
    }

    /**
     * Copies each entry of lanDevIDArr that is a JSON object into a new list; a null array gives
     * no rows, and other entries are skipped after their stack trace is printed.
     */
    public void reloadData() {

        JSONArray arr = LuDataCenter.getInstance().lanDevIDArr;
        List<JSONObject> lanDevices = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject dic = null;
                try {
                    dic = arr.getJSONObject(i);
                    lanDevices.add(dic);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        // Both lists are refilled in full each time, so repeated broadcasts replace the rows
        // instead of appending to them.
        mLanDeviceList.clear();
        mLanDeviceList.addAll(lanDevices);
        mDataList.clear();
        for (JSONObject dic: lanDevices) {
            try {
                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, dic.getString("devid"), false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mListAdapter.setDataList(mDataList);
    }

    @Override
    public Object createHolder(int position, View view) {

        // Only general rows get a holder; for any other type null is returned, and updateHolder
        // then does nothing.
        if (mDataList.get(position).celltype == LuSettingItem.LuSettingItemType_general) {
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

        JSONObject dic = mLanDeviceList.get(position);

        LuGeneralItemViewHolde vh = (LuGeneralItemViewHolde) holder;
        try {
            // If devid is missing the ip is not shown either, because the exception skips the
            // second line.
            vh.titleTextView.setText(dic.getString("devid"));
            vh.detailTextView.setText(dic.getString("ip"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void willEnterEditMode(boolean isEditMode) {

        // Same search as in onCreate, with the same loading dialog.
        mDialog.showLoad(m_context, this, 0, 3200, null);

        LuDataCenter.getInstance().searchLanDevices();
    }


    private LuGlobalIntentReceiver mGlobalReceiver = null;

    /**
     * Registered in onCreate for g_lanDeviceSearchIntentAction only. Without a handler it runs on
     * the main thread, so reloadData can update the adapter directly.
     */
    class LuGlobalIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_lanDeviceSearchIntentAction)) {
                reloadData();
            }
        }
    }
}
