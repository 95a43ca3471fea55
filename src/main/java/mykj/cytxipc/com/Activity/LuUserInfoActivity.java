/*
 * Shows the user-account settings list: account, change password, a separator and logout.
 * reloadData builds LuSettingItem rows keyed by cell-id strings and hands them to
 * LuSettingAdapter. The adapter calls back createHolder and updateHolder, which pick a holder by
 * cell type and fill in titles and icons from the maps filled by initTitleMap. Taps are routed by
 * cell id: the password row opens the change-password screen and the logout row asks for
 * confirmation. On confirmation, logout runs on a worker thread and the main tab screen is then
 * opened on the UI thread.
 */
package mykj.cytxipc.com.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.Activity.Login.LuModifyLoginPwdActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuSwitcherItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuUtils;

public class LuUserInfoActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {
    /**
     * Cell ids tie each row to its title, its icon and its click action.
     */
    private final String g_mobile_cell = "g_mobile_cell";
    private final String g_modify_pwd_cell = "g_modify_pwd_cell";
    private final String g_logout_cell = "g_logout_cell";
    private final String g_general_split_cell = "g_general_split_cell";
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Keyed by cell id; the split cell has no entry in either map, which is safe because
     * updateHolder reads the maps only for general and switch cells.
     */
    private Map<String, String> mTitleMap = new HashMap<String, String>();
    private Map<String, Integer> mImageMap = new HashMap<String, Integer>();
    /**
     * Dialog type passed to showPrompt and matched again in onLuDialogCommit.
     */
    private final int LuDialogType_lgout = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the root settings layout, which supplies the listview used below.
        setContentView(R.layout.activity_lu_root_setting);
        applayCustomActionBar(getString(R.string.mine_cell_userinfo));
        setupSubviews();
        reloadData();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mListView = (ListView)findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        // Only the password and logout rows respond to taps; the account and split rows do
        // nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The position indexes mDataList directly, because the adapter was given this same
                // list in the same order.
                final LuSettingItem item = mDataList.get(position);
                if (item.cellid.equals(g_modify_pwd_cell)) {
                    LuUtils.gotoActivity(m_context, LuModifyLoginPwdActivity.class, null);
                } else if (item.cellid.equals(g_logout_cell)) {
                    mDialog.showPrompt(m_context, LuUserInfoActivity.this, LuDialogType_lgout, getString(R.string.userinfo_logout_confirm));
                }
            }
        });

        // Titles and icons are filled in before the first reloadData, so they exist by the time
        // the adapter asks for holders.
        initTitleMap();
        reloadData();
    }
    public void reloadData() {
        // clear() comes first, so calling this from both setupSubviews and onCreate still leaves
        // exactly four rows, not eight.
        synchronized (mDataList) {
            mDataList.clear();
            // cell types: 0 = detail, 5 = split
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_mobile_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_modify_pwd_cell, false));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_logout_cell, false));
            // The adapter receives the list object itself, so later changes to mDataList are what
            // it reads.
            mListAdapter.setDataList(mDataList);
        }
    }
    public void initTitleMap() {
        mTitleMap.put(g_mobile_cell, getString(R.string.userinfo_account));
        mTitleMap.put(g_modify_pwd_cell, getString(R.string.userinfo_modify_pwd));
        mTitleMap.put(g_logout_cell, getString(R.string.userinfo_logout));

        mImageMap.put(g_mobile_cell, R.mipmap.icon_mobile);
        mImageMap.put(g_modify_pwd_cell, R.mipmap.icon_modify);
        mImageMap.put(g_logout_cell, R.mipmap.icon_logout);
    }
    @Override
    public Object createHolder(int position, View convertView) {
        // Chooses the holder by the row's cell type; any other type, such as the split row, gets
        // null.
        LuSettingItem item = mDataList.get(position);
        // cell types: 0 = detail, 1 = switch
        if (item.celltype == LuSettingItem.LuSettingItemType_general) {
            LuGeneralItemViewHolde holde = new LuGeneralItemViewHolde(convertView);
            holde.iconImageView.setVisibility(View.VISIBLE);
            return holde;
        } else if (item.celltype == LuSettingItem.LuSettingItemType_switch) {
            final LuSwitcherItemViewHolde holdr = new LuSwitcherItemViewHolde(convertView);
            holdr.iconImageView.setVisibility(View.VISIBLE);
            holdr.switcherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored flag, saves its negation and shows it, e.g. stored false
                    // becomes true and the switch turns on.
                    boolean onlineOnTop = !LuDefaultSetting.isOnlineDeviceTop(m_context);
                    LuDefaultSetting.setOnlineDeviceTop(m_context, onlineOnTop);
                    holdr.setOn(onlineOnTop);
                }
            });
            return holdr;
        }
        return null;
    }
    @Override
    public void updateHolder(int position, Object holder) {
        // A null holder (the split row) and a missing item are skipped, so those rows get no text
        // or icon.
        if (holder == null) return;
        LuSettingItem item = mDataList.get(position);
        if (item == null) return;
        if (item.celltype == LuSettingItem.LuSettingItemType_general) {
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde)holder;
            // The detail text is reset first, so only the account row ends up showing text there.
            holde.detailTextView.setText("");
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            holde.iconImageView.setImageResource(mImageMap.get(item.cellid));
            if (item.cellid.equals(g_mobile_cell)) {
                // The account row shows the logged-in account name as its detail.
                holde.detailTextView.setText(LuDataCenter.getInstance().getLoginAccount());
            }
        } else if (item.celltype == LuSettingItem.LuSettingItemType_switch) {
            LuSwitcherItemViewHolde holde = (LuSwitcherItemViewHolde)holder;
            holde.iconImageView.setImageResource(mImageMap.get(item.cellid));
            holde.titleTextView.setText(mTitleMap.get(item.cellid));
            holde.setOn(LuDefaultSetting.isOnlineDeviceTop(m_context));
        }
    }

    @Override
    public void onLuDialogCommit(int nDialogIndex) {
        if (nDialogIndex == LuDialogType_lgout) {
            // The loading dialog is up before the worker starts, and the UI runnable below closes
            // it.
            mDialog.showLoad(m_context, LuUserInfoActivity.this, 0, 30000000L, getString(R.string.userinfo_logout_doing));
            // Logout runs off the UI thread; the dialog and navigation work is posted back with
            // runOnUiThread once it returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LuDataCenter.getInstance().logout();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.close();
                            // Both static flags on the main tab screen are set before it is
                            // opened.
                            TabbarMainActivity.isNeedCheckLogin = true;
                            TabbarMainActivity.isNeedSelectDeviceSegment = true;
                            LuUtils.gotoActivity(m_context, TabbarMainActivity.class, null);
                        }
                    });
                }
            }).start();
        }
    }
}
