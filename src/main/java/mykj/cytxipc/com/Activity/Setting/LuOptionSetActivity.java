/*
 * Shows a single-choice list built from the "dataArr" extra, with the row at position mIndex
 * checked and a tip row appended after the options when "tip" is non-empty. The choice goes out
 * through the static mInterface callback, not a result Intent, so the caller must call
 * setInterface before starting this screen. The adapter builds and fills rows through createHolder
 * and updateHolder, which look up positions in mDataList and mDataSource, so reloadData must fill
 * mDataList before any row is drawn.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuCheckItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuTipStringItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;

/**
 * Screen that lists one checkable row per "dataArr" entry, plus an optional tip row. Tapping an
 * option row reports its position and the "identify" extra to the static callback, then closes the
 * screen.
 */
public class LuOptionSetActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {
    /**
     * itemClickedAction ignores the boolean returned here and finishes the screen whatever the
     * receiver answers.
     */
    public interface LuOptionSetActivityCallback {
        boolean willChangeOption(int index, String identify);
    }
    /**
     * Used by callers as the request code for startActivityForResult when they open this screen.
     */
    public static int LuOptionSetActivityOKResult = 10010;
    /**
     * Static, so one receiver is shared by every instance of this screen, and the last
     * setInterface call wins.
     */
    public static LuOptionSetActivityCallback mInterface = null;
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private Map<String, String>mTitleMap = new HashMap<String,String>();
    /**
     * Position of the checked option, taken from the "index" extra; Bundle.getInt gives 0 when the
     * extra is absent.
     */
    private int     mIndex = 0;
    private String  mTipString = null;
    private String  mIdentify = null;
    /**
     * Option labels, where label i is the text of row i; rows are created only from this list.
     */
    private ArrayList<String> mDataSource = new ArrayList<String>();
    private final  int  LuDialogType_modify_ok=1;
    public  LuCameraModel mCamModel = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_lu_root_setting);
        Intent intent = getIntent();
        Bundle param =intent.getExtras();

        String title = param.getString("title");
        String devid = intent.getStringExtra("devid");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);
        mIndex    = param.getInt("index");
        mTipString= param.getString("tip");
        mIdentify = param.getString("identify");
        mDataSource = param.getStringArrayList("dataArr");

        // setupSubviews ends in reloadData, which reads mDataSource and mTipString, so the extras
        // must be read first.
        applayCustomActionBar(title);
        setupSubviews();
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
        mDataList.clear();
        for (int i=0;i<mDataSource.size();i++){
            // Every option except the last gets a bottom line; with 3 options, rows 0 and 1 have
            // one and row 2 has none.
            boolean hasLine = (i<mDataSource.size()-1);
            // The cell id is just the position as text, for example "2".
            LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_check, Integer.valueOf(i).toString(),hasLine);
            mDataList.add(item);
        }
        // The tip row always lands at position mDataSource.size(), after all options.
        if(mTipString != null && mTipString.length()>0){
            LuSettingItem item = new LuSettingItem(LuSettingItem.LuSettingItemType_tip, "tip");
            mDataList.add(item);
        }
        mListAdapter.setDataList(mDataList);
    }
    public static void setInterface(LuOptionSetActivityCallback callback){
        mInterface = callback;
    }


    @Override
    public Object createHolder(int i, View v) {
        LuSettingItem item = mDataList.get(i);
        // Any other cell type gets no holder (null), and updateHolder then returns at once.
        if (item.celltype==LuSettingItem.LuSettingItemType_check) {
            return new LuCheckItemViewHolde(v);
        }
        else if (item.celltype==LuSettingItem.LuSettingItemType_tip){
            return new LuTipStringItemViewHolde(v);
        }
        return null;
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
        // Positions below the option count are check rows; any later position is cast as the tip
        // holder, so only one tip row may follow.
        if (i < mDataSource.size()){
            LuCheckItemViewHolde holde =(LuCheckItemViewHolde)obj;
            holde.titleTextView.setText(mDataSource.get(i));
            // For example, mIndex 1 checks the second row and clears every other.
            holde.setChecked(i==mIndex);
            holde.showBottomLint(item.bHasBottomLine);
        }
        else {
            LuTipStringItemViewHolde holde =(LuTipStringItemViewHolde)obj;
            holde.titleTextView.setText(mTipString);
        }
    }
    public void itemClickedAction(int i) {
        LuSettingItem item = mDataList.get(i);
        // The tip row is no option: a tap on it chooses nothing and the screen stays.
        if (item==null || item.celltype!=LuSettingItem.LuSettingItemType_check){
            return;
        }
        if (mInterface!=null){
            // Options come first in mDataList, so position i equals the option index the caller
            // receives.
            mInterface.willChangeOption(i,mIdentify);
        }
        finish();
    }

    /////////////////////////////callback///////////////////////////////
    public void onLuDialogTimeOut(int type) {
        super.onLuDialogTimeOut(type);
        // Closes the screen once a dialog of type LuDialogType_modify_ok times out.
        if (type==LuDialogType_modify_ok){
            finish();
        }
    }



    public void initTitleMap(){

    }


}
