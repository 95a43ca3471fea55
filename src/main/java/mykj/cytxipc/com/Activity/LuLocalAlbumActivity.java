/*
 * Shows local album files on two swipeable pages: page 0 is a fragment with fileType 0 and page 1
 * is a fragment with fileType 1, under a custom segmented action bar and a bottom tool bar. When
 * the action bar toggles edit mode or select-all, the activity broadcasts an intent that carries
 * the new boolean in the "value" extra. Fragments report their selection state back through
 * updateSelectCount, which decides whether the tool bar is enabled. Delete and share always act on
 * the fragment at the pager's current position. A confirmed delete removes the selected records
 * through the SQLite helper and then reloads that fragment.
 */
package mykj.cytxipc.com.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Adapter.LuFragmentPagerAdapter;
import mykj.cytxipc.com.DataCenter.LuLocalFileModel;
import mykj.cytxipc.com.Fragment.LuAlbumFragment;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuAlbumActionBar;
import mykj.cytxipc.com.View.LuAlbumToolView;
import mykj.cytxipc.com.ViewPager.LuViewPager;

public class LuLocalAlbumActivity extends LuBasicActivity
		implements LuAlbumActionBar.LuAlbumActionBarCallback, ViewPager.OnPageChangeListener, LuFragmentPagerAdapter.LuFragmentPagerAdapterCallback, LuAlbumToolView.LuAlbumToolViewCallback, LuAlbumFragment.LuAlbumFragmentCallback {

	/**
	 * Broadcast action sent by willEnterEditMode whenever edit mode actually changes; the "value"
	 * extra holds the new edit state.
	 */
	public final static String g_albumEnterEditIntent = "g_albumEnterEditIntent";
	public final static String g_albumSelectIntent = "g_albumSelectIntent";
	/**
	 * Broadcast action sent by willSelectAll; the "value" extra holds whether everything is
	 * selected.
	 */
	public final static String g_albumSelectAllIntent = "g_albumSelectAllIntent";


	private LuAlbumActionBar mAlbumActionBar = null;
	private LuViewPager mPager = null;
	private LuFragmentPagerAdapter mPagerAdapter = null;
	/**
	 * Fragments in page order, so a pager position indexes straight into this list;
	 * getCurrentAlbumFragment and willGetItem both rely on that.
	 */
	private List<LuAlbumFragment> mFragmentList =  new ArrayList<>();
	private LuAlbumToolView mToolview = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lu_local_album);
		applayCustomActionBar();
		mToolview = findViewById(R.id.toolview);
		// The tool bar stays hidden until edit mode is entered.
		mToolview.setVisibility(View.GONE);
		mToolview.setInterface(this);

		LuAlbumFragment mFragment1 = new LuAlbumFragment();
		mFragment1.fileType = 0;
		mFragment1.setInterface(this);
		mFragmentList.add(mFragment1);

		LuAlbumFragment mFragment2 = new LuAlbumFragment();
		mFragment2.fileType = 1;
		mFragment2.setInterface(this);
		mFragmentList.add(mFragment2);

		FragmentManager fm = getSupportFragmentManager();
		// With this behaviour only the visible page's fragment is resumed, and the other page is
		// held at STARTED.
		mPagerAdapter = new LuFragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		// The adapter gets its page count and fragments from this activity through willGetCount
		// and willGetItem.
		mPagerAdapter.setInterface(this);

		mPager = findViewById(R.id.album_viewpager);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);//设置起始页
		mPager.addOnPageChangeListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag that is set just before the system video player or the share sheet is
		// opened, so it is false again once this screen is back in front.
		LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = false;

	}

	/*
	 ** 非首次显示时，刷新当前页面的数据
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The first start is skipped; on later starts, for example after returning from the image
		// preview where files can be deleted, only the visible page reloads.
		if (!mIsFirstAppear) {
			LuAlbumFragment fragment = getCurrentAlbumFragment();
			fragment.reloadData();
		}
		mIsFirstAppear = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen always drops edit mode; when not editing, the call returns early and
		// sends no broadcast.
		willEnterEditMode(false);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	public void applayCustomActionBar() {

		ActionBar lActionBar = getSupportActionBar();
		if (lActionBar != null) {

			lActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			// mActionBar is inherited, and it is cast to LuAlbumActionBar below so this activity
			// can act as its callback.
			mActionBar = new LuAlbumActionBar(m_context);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lActionBar.setCustomView(mActionBar, layout);

			Toolbar parent = (Toolbar) mActionBar.getParent();
			// Removes the Toolbar's default content insets so the custom bar spans the full width.
			parent.setContentInsetsAbsolute(0, 0);

			lActionBar.setElevation(0);
		}
		mAlbumActionBar = (LuAlbumActionBar)mActionBar;
		mAlbumActionBar.setInterface(this);
	}

	@Override
	public void setupSubviews() {
		super.setupSubviews();

	}

	/**
	 * Edit can only be started when the visible page has files: 0 files disables it, and 1 or more
	 * enables it.
	 */
	public void autoEnableEdit() {
		LuAlbumFragment fragment = getCurrentAlbumFragment();
		int filecount = fragment.getFileCount();
		mAlbumActionBar.enableEdit(filecount > 0);
	}


	/*LuAlbumActionBarCallback*/
	@Override
	public void willEnterEditMode(boolean isEdit) {
		// Returning when the state is unchanged avoids a duplicate broadcast, such as when onStop
		// runs while the screen is not in edit mode.
		if(isEdit == mAlbumActionBar.isEdit())
			return;

		Intent intent = new Intent();
		intent.setAction(g_albumEnterEditIntent);
		intent.putExtra("value", isEdit);
		m_context.sendBroadcast(intent);

		mAlbumActionBar.setEdit(isEdit);
		mAlbumActionBar.setEnable(!isEdit);
		// Swiping is blocked while editing so the selection stays on a single page.
		mPager.setScroll(!isEdit);
		mToolview.setVisibility(isEdit?View.VISIBLE:View.GONE);
		// The tool bar starts disabled because nothing is selected yet; updateSelectCount or
		// willSelectAll turns it on later.
		mToolview.setEnabled(false);
	}

	@Override
	public void willSelectAll(boolean isSelect) {
		Intent intent = new Intent();
		intent.setAction(g_albumSelectAllIntent);
		intent.putExtra("value", isSelect);
		m_context.sendBroadcast(intent);

		mAlbumActionBar.setSelectAll(isSelect);
		// Select-all enables the tool bar, and deselect-all disables it.
		mToolview.setEnabled(isSelect);
	}

	@Override
	public void willSelectSegmentIndex(int index) {
		mAlbumActionBar.setSegmentIndex(index);
		// Keeps the pager in step with a segment tap; onPageScrolled does the reverse when the
		// user swipes.
		mPager.setCurrentItem(index);
	}

	@Override
	public void updateSelectCount(boolean isSelectAll,boolean nothingSelect) {
		mAlbumActionBar.setSelectAll(isSelectAll);
		mToolview.setEnabled(!nothingSelect);
	}

	@Override
	public void willPlayFile(LuLocalFileModel fileinfo) {
		// Videos open in the system player; images open in the in-app preview together with every
		// other image on the current page.
		if(fileinfo.isVideo) {
			LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = true;
			LuUtils.playVideoBySystem(fileinfo.filePath,m_context);
		}
		else {
			List<LuLocalFileModel> files = getCurrentAlbumFragment().getFiles();
			ArrayList<String> dataArray = new ArrayList<>();
			ArrayList<String> dataFileID = new ArrayList<>();
			int clickIndex = 0;
			for(int i=0;i<files.size();i++) {
				LuLocalFileModel file = files.get(i);
				if(file.isVideo) continue;

				// clickIndex is the size of the list before the add, which is an index into the
				// images-only list: for [image A, video B, image C], tapping C gives 1.
				if(file.fileID.equals(fileinfo.fileID))clickIndex = dataArray.size();

				dataArray.add(file.filePath);
				dataFileID.add(file.fileID);
			}
			Bundle bundle = new Bundle();
			bundle.putInt("index", clickIndex);
			bundle.putStringArrayList("dataArray",dataArray);
			bundle.putStringArrayList("fileidArray",dataFileID);
			LuUtils.gotoActivity(m_context,LuLocalImagePreviewActivity.class,bundle);
		}
	}

	/*LuAlbumToolViewCallback*/
	@Override
	public void willDownloadFiles(){

	}
	/**
	 * Nothing is deleted here: the prompt carries the tag LuDialog_deleteFiles, and the deletion
	 * happens in onLuDialogCommit.
	 */
	@Override
	public void willDeleteFiles(){
		LuAlbumFragment fragment = getCurrentAlbumFragment();
		if (fragment.getSelectCount() == 0) {
			showMessage(m_context,getString(R.string.lu_download_need_select_file));
			return;
		}
		mDialog.showPrompt(m_context,this,LuDialog_deleteFiles,getString(R.string.lu_download_delete_all_confirm));
	}
	@Override
	public void willShareFiles(){
		LuAlbumFragment fragment = getCurrentAlbumFragment();
		if (fragment.getSelectCount() == 0) {
			showMessage(m_context,getString(R.string.lu_download_need_select_file));
			return;
		}
		List<LuLocalFileModel> files = fragment.getselectFiles();
		ArrayList<String> dataArray =new ArrayList<>();
		for(int i=0;i<files.size();i++)
		{
			LuLocalFileModel item = files.get(i);
			dataArray.add(item.filePath);
		}

		LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = true;

		// The share call is chosen by page: page 0 is shared as images and any other page as
		// videos.
		if(mPager.getCurrentItem() == 0)
			LuUtils.shareImages(m_context,dataArray,getString(R.string.global_share));
		else
			LuUtils.shareVideos(m_context,dataArray,getString(R.string.global_share));

	}

	/*ViewPager.OnPageChangeListener */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// This fires repeatedly during a drag with the left-most visible position, so the segment
		// and edit availability follow the swipe.
		mAlbumActionBar.setSegmentIndex(position);
		autoEnableEdit();
	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	//LuFragmentPagerAdapterCallback
	@Override
	public int willGetCount() {
		// Fixed at 2 to match the two fragments added in onCreate.
		return 2;
	}

	@Override
	public Fragment willGetItem(int pos) {
		return mFragmentList.get(pos);
	}

	@Override
	public void willInstantiateItem(Object container, int position) {
		LuAlbumFragment fragment = mFragmentList.get(position);
	}

	private static final int LuDialog_deleteFiles			= 1;
	@Override
	public void onLuDialogCommit(int nTag) {
		Log.d(TAG,"onLuDialogCommit");
		if(nTag == LuDialog_deleteFiles) {

			LuAlbumFragment fragment = getCurrentAlbumFragment();
			List<LuLocalFileModel> files = fragment.getselectFiles();
			LuLocalFileSQLiteOpenHelper mHelper = LuLocalFileSQLiteOpenHelper.getInstance(m_context);
			// The selected records are removed through the helper before the reload, so the reload
			// no longer lists them.
			mHelper.deleteFiles(files);
			int ret = fragment.reloadData();
			// When reloadData returns 0, edit mode is left and the edit button is re-evaluated
			// from getFileCount.
			if(ret == 0)
			{
				willEnterEditMode(false);
				autoEnableEdit();
			}

			showMessage(m_context, getString(R.string.lu_album_delete_file_succeed));
		}
		// The dialog is closed for every tag, including ones this method does not handle.
		mDialog.close();
	}

	public LuAlbumFragment getCurrentAlbumFragment() {
		int index = mPager.getCurrentItem();
		// Assumes the pager position is 0 or 1, matching the two list entries.
		return mFragmentList.get(index);
	}
}
