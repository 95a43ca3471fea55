/*
 * Shows local images full-screen in a pager, taking image paths ("dataArray"), matching file IDs
 * ("fileidArray") and a start "index" from the launching intent's extras. The title shows the
 * current position as position/total and is updated on every page change. Sharing and deleting act
 * only on the current image. A confirmed delete removes the database record, drops the same index
 * from both lists, clamps the current index, and either refreshes the pager or closes the screen
 * when no images are left.
 */
package mykj.cytxipc.com.Activity;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mykj.cytxipc.com.DataCenter.LuLocalFileModel;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuAlbumToolView;
import mykj.cytxipc.com.View.ZoomImageView;

public class LuLocalImagePreviewActivity extends LuBasicActivity
		implements ViewPager.OnPageChangeListener, LuAlbumToolView.LuAlbumToolViewCallback{

	/**
	 * Parallel to mFileIDArr: the same index refers to the same image in both lists, and deletion
	 * removes from both lists together.
	 */
	ArrayList<String> mImageUrls = null;
	ArrayList<String> mFileIDArr = null;
	ViewPager mViewPager = null;
	ImagePagerAdapter mPagerAdapter = null;
	private LuAlbumToolView	mToolview = null;

	/**
	 * The current page, starting at the "index" extra (default 0) and then kept up to date by
	 * onPageSelected.
	 */
	public int mCurIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_local_image_preview);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			mImageUrls = bundle.getStringArrayList("dataArray");
			mFileIDArr = bundle.getStringArrayList("fileidArray");
			mCurIndex = bundle.getInt("index",0);
		}
		// The empty title is replaced straight away by updateTitle.
		applayCustomActionBar("");
		updateTitle();

		mViewPager = findViewById(R.id.viewpager);
		mPagerAdapter = new ImagePagerAdapter(mImageUrls);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCurrentItem(mCurIndex);
		mViewPager.addOnPageChangeListener(this);

		mToolview = findViewById(R.id.toolview);
		mToolview.setInterface(this);
		mToolview.setEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = false;

	}

	/**
	 * For example, mCurIndex 2 with 5 images gives "3/5".
	 */
	public void updateTitle() {
		((LuActionBar)mActionBar).setTitle(String.format("%d/%d",mCurIndex + 1,mImageUrls.size()));
	}

	@Override
	public void onPageSelected(int pos) {
		mCurIndex = pos;
		Log.i("pageActivity","position:"+mCurIndex);
		updateTitle();
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void willDownloadFiles() {

	}

	@Override
	public void willDeleteFiles() {
		mDialog.showPrompt(m_context,this,LuDialog_deleteFiles,getString(R.string.lu_album_delete_sigle_picture));
	}

	@Override
	public void willShareFiles() {
		LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = true;
		String path = mImageUrls.get(mCurIndex);
		// Only the image currently on screen is shared.
		LuUtils.shareImages(m_context, new ArrayList<>(Arrays.asList(path)), getString(R.string.global_share));
	}

	private static final int LuDialog_deleteFiles			= 1;
	@Override
	public void onLuDialogCommit(int nTag) {
		Log.d(TAG,"onLuDialogCommit");
		if(nTag == LuDialog_deleteFiles) {
			String fileID = mFileIDArr.get(mCurIndex);
			LuLocalFileSQLiteOpenHelper mHelper = LuLocalFileSQLiteOpenHelper.getInstance(m_context);
			// If no record matches the ID, nothing is deleted from the database, but the entry is
			// still removed from the on-screen lists below.
			LuLocalFileModel file = mHelper.queryFileByFileID(fileID);
			if(file != null) {
				List<LuLocalFileModel> files = new ArrayList<>(Arrays.asList(file));
				mHelper.deleteFiles(files);
			}

			mImageUrls.remove(mCurIndex);
			mFileIDArr.remove(mCurIndex);
			// Clamps the index after removing the last page, for example deleting index 2 of 3
			// leaves size 2 and index 1, and leaves -1 when the list is now empty.
			if(mCurIndex >= mImageUrls.size())
			{
				mCurIndex = mImageUrls.size() - 1;
			}
			showMessage(m_context, getString(R.string.lu_album_delete_succeed_hint));
			if(mImageUrls.size() > 0)
			{
				// Because getItemPosition returns POSITION_NONE, this notify rebuilds every page,
				// so the deleted image disappears.
				mPagerAdapter.setDataList(mImageUrls);
				updateTitle();
			}
			else
			{
				// When the last image is deleted the preview closes, and the album reloads its
				// current page in onStart.
				finish();
			}
		}
		mDialog.close();
	}


	/**
	 * 普通图片的 PagerAdapter
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		ArrayList<String> mDatalist =null;
		/**
		 * Holds the inflated page view for each position; an entry is added in instantiateItem and
		 * removed in destroyItem.
		 */
		private SparseArray<View> mViews = new SparseArray<>();//管理缓存的view

		ImagePagerAdapter(ArrayList<String> datalist) {
			mDatalist = datalist;
		}


		public void setDataList(ArrayList<String> datalist) {
			mDatalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
			mViews.remove(position);
		}

		@Override
		public int getCount() {
			Log.d(TAG,"get count = " + mDatalist.size());
			return mDatalist.size();
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			//实例化
			View parentView = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);

			ZoomImageView zoomImageView = parentView.findViewById(R.id.zoom_image_view);

			Glide.with(LuLocalImagePreviewActivity.this)
					.load(mDatalist.get(position))
					.into(zoomImageView);
			// The page is inserted at index 0 of the container, and the same view is returned as
			// the page key.
			container.addView(parentView, 0);

			mViews.put(position, parentView);
			return parentView;
		}
		@Override
		public int getItemPosition(Object object){
			// Marks every page as changed, so notifyDataSetChanged destroys and re-creates all
			// live pages instead of keeping stale ones.
			return POSITION_NONE;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key is the inflated view itself, so a direct identity check is enough.
			return view == object;
		}
	}
}
