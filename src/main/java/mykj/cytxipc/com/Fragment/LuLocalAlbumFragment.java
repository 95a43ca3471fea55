/*
 * Runs the local album screen: a two-page pager of album fragments (index 0 has fileType 0 and
 * holds images, index 1 has fileType 1 and holds videos), a custom action bar with a segment
 * switch and edit and select-all controls, and a bottom tool view for delete and share. Action bar
 * and tool view callbacks come back here. Edit and select-all changes reach the child pages by
 * broadcast intents, and the pages report selection state back through updateSelectCount. Deletion
 * waits for a confirm dialog whose commit removes the selected records and reloads the page. Views
 * and pages are built once and then reused.
 */
package mykj.cytxipc.com.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Activity.LuLocalImagePreviewActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.Adapter.LuFragmentPagerAdapter;
import mykj.cytxipc.com.DataCenter.LuLocalFileModel;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuAlbumActionBar;
import mykj.cytxipc.com.View.LuAlbumToolView;
import mykj.cytxipc.com.ViewPager.LuViewPager;

public class LuLocalAlbumFragment extends LuRootBasicFragment implements LuAlbumToolView.LuAlbumToolViewCallback, LuAlbumFragment.LuAlbumFragmentCallback, LuFragmentPagerAdapter.LuFragmentPagerAdapterCallback, ViewPager.OnPageChangeListener, LuAlbumActionBar.LuAlbumActionBarCallback {

    /**
     * Lets onStart skip the reload on the first start, so only later restarts refresh the current
     * page.
     */
    public boolean mIsFirstAppear = true;
    public TabbarMainActivity mAct = null;
    private LuAlbumActionBar mAlbumActionBar = null;
    private LuViewPager mPager = null;
    private LuFragmentPagerAdapter mPagerAdapter = null;
    private List<LuAlbumFragment> mFragmentList = new ArrayList<LuAlbumFragment>();
    private LuAlbumToolView mToolview = null;
    private View mRootView = null;

    /**
     * Request code passed to showPrompt and matched again in onLuDialogCommit.
     */
    private static final int LuDialog_deleteFiles = 1;

    /**
     * Broadcast actions for the child album pages; each intent carries a boolean "value" extra.
     */
    public static final String g_albumEnterEditIntent = "g_albumEnterEditIntent";
    public static final String g_albumSelectAllIntent = "g_albumSelectAllIntent";
    public static final String g_albumSelectIntent = "g_albumSelectIntent";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this static reference is null, applayCustomActionBar returns early and no custom
        // bar is installed.
        mAct = TabbarMainActivity.g_TabbarMainActivity;

        // Runs before onCreateView, so mPager is still null and the segment starts at index 0.
        applayCustomActionBar();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "mRootView = " + mRootView);

        // Reuse the already built view hierarchy
        if (mRootView != null) {
            return mRootView;
        }

        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.activity_lu_local_album, container, false);

        mToolview = rootView.findViewById(R.id.toolview);
        mToolview.setVisibility(View.GONE);
        mToolview.setInterface(this);

        // The order of mFragmentList is the page order; willGetItem and getCurrentAlbumFragment
        // index into it by pager position.
        LuAlbumFragment iFragment = new LuAlbumFragment();
        iFragment.fileType = 0;
        iFragment.setInterface(this);
        mFragmentList.add(iFragment);

        LuAlbumFragment vFragment = new LuAlbumFragment();
        vFragment.fileType = 1;
        vFragment.setInterface(this);
        mFragmentList.add(vFragment);

        FragmentManager fm = getChildFragmentManager();

        // Only the page on screen is resumed; the other page stays created but not resumed.
        mPagerAdapter = new LuFragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPagerAdapter.setInterface(this);
        mPager = (LuViewPager) rootView.findViewById(R.id.album_viewpager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(0);
        mPager.addOnPageChangeListener(this);

        // Cached so a later onCreateView returns the same hierarchy instead of building a second
        // set of pages.
        mRootView = rootView;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Clears the flag that willPlayFile and willShareFiles set before handing off to another
        // app.
        LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        if (!mIsFirstAppear) {
            // Only the visible page is reloaded on a restart; the other page is not refreshed
            // here.
            getCurrentAlbumFragment().reloadData();
        }

        mIsFirstAppear = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Any pending selection is dropped when the screen stops.
        willEnterEditMode(false);
    }

    public void reloadData() {
        // A null pager means the views and pages have not been built yet, so nothing is reloaded.
        if (mPager != null) {
            for (LuAlbumFragment fragment : mFragmentList) {
                fragment.reloadData();
            }
        }
    }
    /**
     * Enables the edit button only when the current page has at least one file.
     */
    public void autoEnableEdit() {
        LuAlbumFragment fragment = getCurrentAlbumFragment();
        int count = fragment.getFileCount();
        mAlbumActionBar.enableEdit(count > 0);
    }
    public void applayCustomActionBar() {
        if (mAct == null) {
            return;
        }
        // A tab switch only hides this fragment (no onStop): leave edit mode before the bar is replaced.
        if (mAlbumActionBar != null) {
            willEnterEditMode(false);
        }
        ActionBar ab = mAct.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // A new bar is created on every call and replaces the old custom view.
            mAlbumActionBar = new LuAlbumActionBar(m_context);
            mAlbumActionBar.showNormalLeftBtn(false);

            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    Toolbar.LayoutParams.MATCH_PARENT,
                    Toolbar.LayoutParams.MATCH_PARENT);

            ab.setCustomView(mAlbumActionBar, layoutParams);
            // Zero insets on the parent Toolbar let the custom bar fill its full width.
            Toolbar parent = (Toolbar) mAlbumActionBar.getParent();
            parent.setContentInsetsAbsolute(0, 0);
            ab.setElevation(0);
        }
        mAlbumActionBar.setInterface(this);
        mAlbumActionBar.setSegmentIndex(mPager!=null?mPager.getCurrentItem():0);
    }


    @Override
    public void willEnterEditMode(boolean enter) {
        // Returning early when the state is unchanged avoids a duplicate broadcast, e.g. onStop
        // outside edit mode sends nothing.
        if (enter == mAlbumActionBar.isEdit()) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(g_albumEnterEditIntent);
        intent.putExtra("value", enter);
        m_context.sendBroadcast(intent);

        mAlbumActionBar.setEdit(enter);
        // While editing, the bar is disabled and pager swiping is stopped, so the page cannot
        // change during a selection. The tool view stays disabled until a page reports a nonzero
        // selection.
        mAlbumActionBar.setEnable(!enter);
        mPager.setScroll(!enter);
        mToolview.setVisibility(enter?View.VISIBLE:View.GONE);
        mToolview.setEnabled(false);
    }

    @Override
    public void willPlayFile(LuLocalFileModel file) {

        // Videos open in the system player; the flag keeps the app from exiting automatically
        // while that player is in front.
        if (file.isVideo) {
            LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = true;
            LuUtils.playVideoBySystem(file.filePath, m_context);
        } else {
            List<LuLocalFileModel> list = getCurrentAlbumFragment().getFiles();
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> fileIDs = new ArrayList<>();
            int index = 0;
            // Collects only images for the preview, and index is the tapped file's position among
            // them: for [image A, video, image B] with B tapped, paths is [A, B] and index is 1.
            for (int i = 0; i < list.size(); i++) {
                LuLocalFileModel fileModel = list.get(i);
                if (!fileModel.isVideo) {
                    if (fileModel.fileID.equals(file.fileID)) {
                        index = paths.size();
                    }
                    paths.add(fileModel.filePath);
                    fileIDs.add(fileModel.fileID);
                }
            }
            Bundle extras = new Bundle();
            extras.putInt("index", index);
            extras.putStringArrayList("dataArray", paths);
            extras.putStringArrayList("fileidArray", fileIDs);

            LuUtils.gotoActivity(m_context, LuLocalImagePreviewActivity.class, extras);
        }
    }
    @Override
    public void willDownloadFiles() {

    }

    @Override
    public void updateSelectCount(boolean isSelectAll, boolean isZero) {
        mAlbumActionBar.setSelectAll(isSelectAll);
        mToolview.setEnabled(!isZero);
    }

    @Override
    public void willSelectAll(boolean isSelect) {

        Intent intent = new Intent();
        intent.setAction(g_albumSelectAllIntent);
        intent.putExtra("value", isSelect);
        m_context.sendBroadcast(intent);

        mAlbumActionBar.setSelectAll(isSelect);
        // Selecting all enables the tools and clearing all disables them, matching what the pages
        // will report.
        mToolview.setEnabled(isSelect);
    }

    @Override
    public void willSelectSegmentIndex(int index) {
        mAlbumActionBar.setSegmentIndex(index);
        // Changing the pager item also fires onPageScrolled, which sets the segment again and
        // rechecks whether edit is enabled.
        mPager.setCurrentItem(index);
    }

    @Override
    public void willDeleteFiles() {
        LuAlbumFragment f = getCurrentAlbumFragment();

        // Nothing is selected, so the user gets a message and no confirm dialog is shown.
        if (f.getSelectCount() == 0) {
            showMessage(m_context, getString(R.string.lu_download_need_select_file));
            return;
        }

        mDialog.showPrompt(m_context, this, LuDialog_deleteFiles, getString(R.string.lu_download_delete_all_confirm));
    }

    @Override
    public void willShareFiles() {
        LuAlbumFragment f = getCurrentAlbumFragment();

        if (f.getSelectCount() == 0) {
            showMessage(m_context, getString(R.string.lu_download_need_select_file));
            return;
        }

        List<LuLocalFileModel> list = f.getselectFiles();

        ArrayList<String> paths = new ArrayList<>();

        for (int i = 0; i < list.size(); i ++) {
            LuLocalFileModel fileModel = list.get(i);
            paths.add(fileModel.filePath);
        }
        LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = true;
        // Page 0 holds images and page 1 holds videos, so the pager position picks the share type.
        if (mPager.getCurrentItem() == 0) {
            LuUtils.shareImages(m_context, paths, getString(R.string.global_share));
        } else {
            LuUtils.shareVideos(m_context, paths, getString(R.string.global_share));
        }
    }

    public LuAlbumFragment getCurrentAlbumFragment() {
        // The pager position indexes mFragmentList directly, which relies on the list holding the
        // pages in pager order.
        int index = mPager.getCurrentItem();
        return mFragmentList.get(index);
    }

    @Override
    public void onLuDialogCommit(int from) {
        Log.d(TAG, "onLuDialogCommit");

        if (from == LuDialog_deleteFiles) {
            LuAlbumFragment f = getCurrentAlbumFragment();

            List<LuLocalFileModel> files = f.getselectFiles();

            // The selection is read before the reload, because the reload refreshes the page from
            // the database.
            LuLocalFileSQLiteOpenHelper.getInstance(m_context).deleteFiles(files);
            int count = f.reloadData();
            // When nothing is left on the page, edit mode ends and the edit button is disabled,
            // since there is nothing left to select.
            if (count == 0) {
                willEnterEditMode(false);
                autoEnableEdit();
            }
            showMessage(m_context, getString(R.string.lu_album_delete_file_succeed));
        }
        // The dialog is closed whatever request code came back.
        mDialog.close();
    }


    @Override
    public int willGetCount() {
        // Fixed at two to match the two pages added in onCreateView.
        return 2;
    }

    @Override
    public Fragment willGetItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public void willInstantiateItem(Object object, int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called many times during a swipe; the null check covers the case where no custom bar was
        // installed.
        if (mAlbumActionBar != null) {
            mAlbumActionBar.setSegmentIndex(position);
            autoEnableEdit();
        }
    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
