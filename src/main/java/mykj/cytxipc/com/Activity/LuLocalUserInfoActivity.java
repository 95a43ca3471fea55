/*
 * Shows a settings-style list for the local account: a change-password row, switches for
 * remember-password and auto-login, a logout row, and separators between them. Each row is
 * identified by a cellid string, and the title and icon of each general or switch row are looked
 * up in maps keyed by that cellid. The adapter calls createHolder and then updateHolder for each
 * position, and the switch rows read and write their values through LuDefaultSetting. Logout is
 * confirmed in a dialog, runs on a background thread, and then clears the stored account and opens
 * TabbarMainActivity.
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

import mykj.cytxipc.com.Activity.Login.LuModifyLocalPwdActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuSwitcherItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuUtils;

public class LuLocalUserInfoActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback {

 	/**
 	 * Cell IDs double as keys into mTitleMap and mImageMap and are matched with equals in the
 	 * click and holder callbacks.
 	 */
 	private final String g_modify_pwd_cell				= "g_modify_pwd_cell";
	private final String g_remember_pwd					= "g_remember_pwd";
	private final String g_auto_login					= "g_auto_login";
 	private final String g_logout_cell					= "g_logout_cell";
 	/**
 	 * Both separator rows share this ID; separators are never looked up in the maps because they
 	 * get no holder.
 	 */
 	private final String g_general_split_cell			= "g_general_split_cell";

	private LuSettingAdapter		mListAdapter = null;
	private ListView				mListView = null;

	private List<LuSettingItem> mDataList					= new ArrayList<>();
	private Map<String,String> mTitleMap                    = new HashMap<String, String>();
	private Map<String,Integer> mImageMap                   = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_lu_root_setting);
			applayCustomActionBar(getString(R.string.mine_cell_userinfo));

			// setupSubviews already calls reloadData, and since reloadData clears the list first,
			// the second call does not duplicate rows.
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

			mListView = findViewById(R.id.listview);
			mListAdapter = new LuSettingAdapter(m_context);
			mListAdapter.setInterface(this);
			mListView.setAdapter(mListAdapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
					LuSettingItem item = mDataList.get(pos);

					// Only these two rows react to a tap; the switch rows respond through their
					// own button listener, and separators do nothing.
					if(item.cellid.equals(g_modify_pwd_cell))
					{
						LuUtils.gotoActivity(m_context, LuModifyLocalPwdActivity.class,null);
					}
					else if(item.cellid.equals(g_logout_cell))
					{
						mDialog.showPrompt(m_context,LuLocalUserInfoActivity.this,LuDialogType_lgout,getString(R.string.userinfo_logout_confirm));
					}
				}
			});
			// The maps are filled before the first reload so that updateHolder finds a title and
			// an icon for every row.
			initTitleMap();
			reloadData();
	}
	public void reloadData() {
			synchronized (mDataList) {
					mDataList.clear();
					mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general,g_modify_pwd_cell,false));
					mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split,g_general_split_cell,false));

					mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_switch,g_remember_pwd,true));
					mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_switch,g_auto_login,false));

					mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split,g_general_split_cell,false));

					mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general,g_logout_cell,false));


					// The order of the adds fixes the positions that the click listener,
					// createHolder and updateHolder all read from mDataList.
					mListAdapter.setDataList(mDataList);
			}
	}
	public void initTitleMap()
	{
		mTitleMap.put(g_modify_pwd_cell,getString(R.string.userinfo_modify_pwd));
		mTitleMap.put(g_remember_pwd, getString(R.string.login_remember_pwd));
		mTitleMap.put(g_auto_login, getString(R.string.login_auto_login));
		mTitleMap.put(g_logout_cell,getString(R.string.userinfo_logout));
		mImageMap.put(g_modify_pwd_cell,R.mipmap.icon_modify);
		mImageMap.put(g_remember_pwd, R.mipmap.set_icon_on);
		mImageMap.put(g_auto_login, R.mipmap.icon_mobile);
		mImageMap.put(g_logout_cell, R.mipmap.icon_logout);

	}

	//LuSettingAdapterCallback
	@Override
	public Object createHolder(int position, View convertView) {
			final LuSettingItem item = mDataList.get(position);

			// Separator rows get a null holder, and updateHolder returns early on null.
			if(item.celltype == LuSettingItem.LuSettingItemType_general)
			{
					LuGeneralItemViewHolde holde= new LuGeneralItemViewHolde(convertView);
					holde.iconImageView.setVisibility(View.VISIBLE);
					return holde;
			}
			else if(item.celltype == LuSettingItem.LuSettingItemType_switch)
			{
					final LuSwitcherItemViewHolde holdr= new LuSwitcherItemViewHolde(convertView);
					holdr.iconImageView.setVisibility(View.VISIBLE);

					holdr.switcherButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
									if(item.cellid.equals(g_remember_pwd)){
											// Writes the inverse of the stored value and then sets
											// the switch from what was stored, so the switch
											// always mirrors the saved setting.
											LuDefaultSetting.setRememberPwd(m_context,!LuDefaultSetting.isRememberPwd(m_context));
											holdr.setOn(LuDefaultSetting.isRememberPwd(m_context));
									}else if(item.cellid.equals(g_auto_login)){
											LuDefaultSetting.setAutoLogin(m_context,!LuDefaultSetting.isAutoLogin(m_context));
											holdr.setOn(LuDefaultSetting.isAutoLogin(m_context));
									}
							}
					});
					return holdr;
			}
			else
					return null;
	}
	@Override
	public void updateHolder(int position, Object holder) {

			if(holder==null)return;
			LuSettingItem item = mDataList.get(position);
			if(item==null)return;

			if(item.celltype == LuSettingItem.LuSettingItemType_general)
			{
					LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde)holder;
					holde.detailTextView.setText("");
					holde.showBottomLint(item.bHasBottomLine);
					holde.titleTextView.setText( mTitleMap.get(item.cellid));
					// Every general and switch cellid needs an entry in mImageMap, because
					// unboxing a missing Integer here would throw.
					holde.iconImageView.setImageResource( mImageMap.get(item.cellid));
			}
			else if(item.celltype == LuSettingItem.LuSettingItemType_switch)
			{
					LuSwitcherItemViewHolde holde = (LuSwitcherItemViewHolde)holder;
					holde.iconImageView.setImageResource( mImageMap.get(item.cellid));
					holde.titleTextView.setText(mTitleMap.get(item.cellid));
					if(item.cellid.equals(g_remember_pwd)){
							// The switch state is read from LuDefaultSetting on every update, not
							// from the item.
							holde.setOn(LuDefaultSetting.isRememberPwd(m_context));
					}else if(item.cellid.equals(g_auto_login)){
							holde.setOn(LuDefaultSetting.isAutoLogin(m_context));
					}
			}

	}




	private final int LuDialogType_lgout				= 1;
	@Override
	public void onLuDialogCommit(int nTag) {
			if(nTag == LuDialogType_lgout)
			{
					// The loading dialog stays up until the logout thread closes it on the UI
					// thread.
					mDialog.showLoad(m_context,LuLocalUserInfoActivity.this,0, 30000000L,getString(R.string.userinfo_logout_doing));
					// localLogout runs off the main thread, and everything that touches views or
					// starts an activity is posted back with runOnUiThread.
					new Thread(new Runnable() {
							@Override
							public void run() {
									LuDataCenter.getInstance().localLogout();
									runOnUiThread(new Runnable() {
											@Override
											public void run() {
													mDialog.close();
													// Clears the saved local account before
													// TabbarMainActivity opens.
													LuDefaultSetting.setLocalAccountInfo(m_context,"","");
													// Static flags that TabbarMainActivity reads after
													// it is opened below.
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
