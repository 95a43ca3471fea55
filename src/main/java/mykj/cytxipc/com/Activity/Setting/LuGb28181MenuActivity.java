/*
 * Menu screen for a camera's GB28181 settings. It has two fixed rows: one opens
 * LuGb28181SettingActivity and the other opens LuGb28181ChnActivity. Each is given the device id
 * and the row's title. On the first resume, it asks for "getSysControlParam" and "GetDevStatus" if
 * the camera is P2P online; later resumes only rebuild the list. The rows show titles only and no
 * values.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.content.Intent;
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
import mykj.cytxipc.com.Tools.LuUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LuGb28181MenuActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

    /**
     * Row identifiers. They must match the literals used in reloadData and the switch cases in
     * updateHolder and itemClickedAction.
     */
    private final String g_gb28181_param_cell = "g_gb28181_param_cell";
    private final String g_gb28181_chn_cell = "g_gb28181_chn_cell";

    private LuSettingAdapter        mListAdapter = null;
    private ListView                mListView = null;
    private boolean                 isDestroyed = false;

    private List<LuSettingItem>     mDataList = new ArrayList<>();
    private Map<String,String>      mTitleMap = new HashMap<>();

    public LuCameraModel            mCamModel = null;

    private JSONObject              mDevStatusJson = null;

    private boolean                 bStartVideoWhenOnline = false;
    private String                  mFirmwareVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        applayCustomActionBar(getString(R.string.txt_gb28181));

        Intent intentExtra = getIntent();
        String devId = intentExtra.getStringExtra("devid");

        mCamModel = LuDataCenter.getInstance().camModelForDevID(devId);
        // The camera's access time is updated each time this menu is created.
        mCamModel.updateAccessTime(m_context);

        setupSubviews();

        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mIsFirstAppear){
            mIsFirstAppear = !mIsFirstAppear;

            // On the first appearance, only an online camera is queried. An offline camera with
            // devType 1 only sets bStartVideoWhenOnline.
            if(mCamModel.isP2POnline()){
                bStartVideoWhenOnline = false;
                loadDeviceInfo();
            }else if(mCamModel.devType == 1){
                bStartVideoWhenOnline = true;
            }
        }else {
            // On later resumes, for example after coming back from a sub-screen, the rows are
            // simply rebuilt.
            reloadData();
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void willReturnBack() {
        super.willReturnBack();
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

        initTitleMap();
        reloadData();
    }

    /**
     * Rebuilds the two fixed rows; only the last row has no bottom line.
     */
    public void reloadData() {

        synchronized (mDataList) {

            mDataList.clear();

            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, "g_gb28181_param_cell", true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, "g_gb28181_chn_cell", false));

            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap(){
        mTitleMap.put("g_gb28181_param_cell", getString(R.string.txt_gb_platform));
        mTitleMap.put("g_gb28181_chn_cell", getString(R.string.txt_video_chn_info));
    }

    public void loadDeviceInfo(){

        // The online check is repeated here, so this method does nothing for an offline camera
        // whoever calls it.
        if(!mCamModel.isP2POnline()){
            return;
        }
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getSysControlParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "GetDevStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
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

        // The cast is unchecked, which holds only because reloadData adds general rows only, and
        // createHolder's null for any other type is skipped above.
        LuGeneralItemViewHolde holder = (LuGeneralItemViewHolde) obj;

        holder.detailTextView.setText("");
        holder.showBottomLint(listItem.bHasBottomLine);

        holder.titleTextView.setText(mTitleMap.get(listItem.cellid));
        // Neither row has a detail value, so only the title text shows.
        switch (listItem.cellid){
            case g_gb28181_param_cell:{
                break;
            }
            case g_gb28181_chn_cell:{
                break;
            }

        }

    }

    /**
     * Both rows open their sub-screen with the same bundle: "devid", which the sub-screen uses to
     * look up the camera model, and "title", its action bar title.
     */
    public void itemClickedAction(int position) {
        LuSettingItem listItem = mDataList.get(position);
        if (listItem == null) {
            return;
        }

        switch (listItem.cellid){
            case g_gb28181_param_cell:{

                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(listItem.cellid));
                LuUtils.gotoActivity(m_context, LuGb28181SettingActivity.class, bundle);
                break;
            }
            case g_gb28181_chn_cell:{

                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                bundle.putString("title", mTitleMap.get(listItem.cellid));
                LuUtils.gotoActivity(m_context, LuGb28181ChnActivity.class, bundle);

                break;
            }
        }

    }

    /**
     * This screen sends no messages and opens no dialogs, so these handlers are empty.
     */
    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onLuDialogCommit(int iType) {

    }

    @Override
    public void onLuDialogTimeOut(int iType) {

    }

}
