/*
 * Runs the main tabbed screen, with four fragments switched by a bottom navigation bar and the
 * shared action bar rebuilt for each tab. On creation it requests storage and location permissions
 * and registers a receiver for device-state and system-dialog broadcasts. It then either sends the
 * user to login or opens live view for a "devid" notification extra. onStart prepares the SDK and
 * device reconnects, and onResume consumes static flags that other screens set (login needed,
 * select device tab, sync local devices). A double back press within two seconds exits, timed by a
 * handler that resets a flag.
 */
package mykj.cytxipc.com.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Activity.Login.LuLoginActivity;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDeviceStateCenter;
import mykj.cytxipc.com.Fragment.LuCloudFragment;
import mykj.cytxipc.com.Fragment.LuDeviceListFragment;
import mykj.cytxipc.com.Fragment.LuLocalAlbumFragment;
import mykj.cytxipc.com.Fragment.LuMoreFragment;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.Tools.NetworkUtils;
import mykj.cytxipc.com.View.LuActionBar;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation makes the PermissionsDispatcher library generate
 * TabbarMainActivityPermissionsDispatcher, which onCreate and onRequestPermissionsResult call to
 * route results to the annotated methods at the end of the class.
 */
@RuntimePermissions
public class TabbarMainActivity extends LuBasicActivity {
    private BottomNavigationView mNavigation;
    /**
     * The four fragments are created once in setupSubviews and reused, and showCurrentFragmet
     * compares them by identity to decide what to hide, show or reload.
     */
    private LuDeviceListFragment mDevListFragment;//设备
    private LuLocalAlbumFragment mAlbumFragment;
    private LuCloudFragment mCloudFragment;//云服务
    private LuMoreFragment mMoreFragment;//更多

    /**
     * Registered on m_context in onCreate and unregistered in onDestroy.
     */
    private LuGlobalIntentReceiver mGlobalReceiver = null;

    /**
     * True only between a first back press and the reset message delivered 2000 ms later, or until
     * a second press exits.
     */
    private boolean mWillBack = false;
    private final int g_reset_exit_msg = 1;
    /**
     * Created while the activity is constructed, so the delayed exit-reset message is handled on
     * that thread's looper.
     */
    private final LuHandler mHandler = new LuHandler();

    /**
     * Assigned the newest instance in onCreate so other classes can reach the running main screen.
     */
    public static TabbarMainActivity g_TabbarMainActivity = null;//供其他类直接访问的静态实例

    /**
     * Starts true, so the first onCreate or onResume routes to login; checkLoginState sets it to
     * false before leaving.
     */
    public static boolean isNeedCheckLogin = true;//用于标记是否需要检测登录状态
    /**
     * Read and cleared in onResume, which then selects the device tab.
     */
    public static boolean isNeedSelectDeviceSegment = false;//用于标记添加设备后跳转到设备选项卡
    /**
     * Read and cleared in onResume, which then runs checkLocalDevices.
     */
    public static boolean isNeedCheckLocalDevice = false;//用于标记本地设备是否都添加到了云端

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        g_TabbarMainActivity = this;

        setContentView(R.layout.activity_main_tabbar);

        Log.d(TAG, "--------------main activity oncreate");

        // The action bar is first set up for the device tab, because setupSubviews selects that
        // tab by default.
        applayCustomActionBar(getString(R.string.device_list_title));
        ((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.nav_add);
        ((LuActionBar) mActionBar).showNormalLeftBtn(false);

        // Selecting the default tab inside setupSubviews calls the navigation listener, which adds
        // the device list fragment as the first visible one.
        setupSubviews();

        // If all four permissions are already granted, the generated check calls permissionSucceed
        // directly; otherwise it requests them and the answer arrives in
        // onRequestPermissionsResult.
        TabbarMainActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);

        // One receiver handles both device-state updates from LuDeviceStateCenter and system
        // dialog closes, which report Home, recent-apps and lock presses.
        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter intfilter = new IntentFilter();
        intfilter.addAction(LuDeviceStateCenter.g_LuDeviceStateUpdateIntentAction);
        intfilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        m_context.registerReceiver(mGlobalReceiver, intfilter);

        // 需要检测登录时跳转登录界面，否则若通知中带有设备id则打开该设备的预览
        Log.d(TAG,"LuBasicApplication checkLoginState isNeedCheckLogin " + isNeedCheckLogin);
        // Login takes priority; the notification branch runs only when no login is needed and the
        // device list is already loaded.
        if(isNeedCheckLogin) {
            checkLoginState();
        }
        else if(LuBasicApplication.g_enableNotification && LuDataCenter.getInstance().isLoadedDevice) {
            Intent intent = getIntent();//在这之前，处于不需要验证登陆情况下，且设备已加载
            Log.d(TAG,"LuBasicApplication checkLoginState 3333 intent " + intent);
            if (intent != null) {
                Log.d(TAG,"LuBasicApplication checkLoginState 3333 intent extra " + intent.getExtras());
            }
            // A "devid" extra means the activity was started from a notification, so live view for
            // that device opens over this screen.
            if(intent != null && intent.hasExtra("devid")) {
                String devid = intent.getStringExtra("devid");
                Log.d(TAG,"LuBasicApplication checkLoginState will open message " + devid + " after login..");
                Bundle bundle = new Bundle();
                bundle.putString("devid", devid);
                LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
            }
        }

        closeAndroidPDialog();
    }

    private void closeAndroidPDialog(){//兼容安卓9.0以上版本，关闭使用隐藏API提醒弹窗
        Class aClass = null;
        // Each reflective step has its own try block, so a failure in the first does not stop the
        // second, and neither can stop onCreate.
        try {
            aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Gets the current ActivityThread through its static currentActivityThread method,
            // then sets its mHiddenApiWarningShown field to true, so the platform treats the
            // hidden-API warning as already shown.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupSubviews() {
        mDevListFragment = new LuDeviceListFragment();
        mAlbumFragment = new LuLocalAlbumFragment();
        mCloudFragment = new LuCloudFragment();
        mMoreFragment = new LuMoreFragment();
        mNavigation = (BottomNavigationView) findViewById(R.id.navigation);

        mNavigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);//始终显示标签

        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // setSelectedItemId notifies the listener registered just above, so the order of these two
        // calls decides whether the first fragment gets shown.
        mNavigation.setSelectedItemId(R.id.navigation_devlist);
    }

    /**
     * The fragment now visible; it is null until the first tab selection and is set only by
     * showCurrentFragmet.
     */
    private Fragment mCurFragment = null;
    /**
     * Each tab case shows its fragment and then rebuilds the action bar; the album tab lets its
     * fragment configure the bar itself. Returning false for an unknown item leaves the current
     * selection unchanged.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            Log.d("LuDeviceListFragment", "onNavigationItemSelected = " + item.getItemId());
            switch (item.getItemId()) {
                case R.id.navigation_devlist:
                    showCurrentFragmet(mDevListFragment);

                    // Only the device tab gets the add icon on the right button; the cloud and
                    // mine tabs hide both side buttons.
                    applayCustomActionBar(getString(R.string.device_list_title));
                    ((LuActionBar) mActionBar).setNormalRightBtnSrc(R.mipmap.nav_add);
                    ((LuActionBar) mActionBar).showNormalLeftBtn(false);
                    break;
                case R.id.navigation_cloud:
                    showCurrentFragmet(mCloudFragment);

                    applayCustomActionBar(getString(R.string.tabbar_cloud));
                    ((LuActionBar) mActionBar).showNormalRightBtn(false);
                    ((LuActionBar) mActionBar).showNormalLeftBtn(false);
                    break;
                case R.id.navigation_album:
                    showCurrentFragmet(mAlbumFragment);
                    mAlbumFragment.applayCustomActionBar();
                    break;
                case R.id.navigation_more:
                    showCurrentFragmet(mMoreFragment);
                    applayCustomActionBar(getString(R.string.tabbar_mine));
                    ((LuActionBar) mActionBar).showNormalRightBtn(false);
                    ((LuActionBar) mActionBar).showNormalLeftBtn(false);
                    break;
                default:
                    return false;
            }
            return true;
        }

    };

    /**
     * Clears the flag before launching login, so the onResume that follows returning to this
     * screen does not open login again.
     */
    public void checkLoginState() {
        isNeedCheckLogin = false;

        Intent intent  = getIntent();
        Log.d(TAG,"LuBasicApplication checkLoginState 1111 intent " + intent);
        if (intent != null) {
            Log.d(TAG,"LuBasicApplication checkLoginState 1111 intent extra " + intent.getExtras());
        }
        // The "devid" extra is passed on to the login screen, so the notified device can still be
        // opened once login succeeds.
        if(intent != null && intent.hasExtra("devid")) {
            String devid  = intent.getStringExtra("devid");
            Log.d(TAG,"LuBasicApplication checkLoginState will open message " + devid + " after login..");
            Bundle bundle = new Bundle();
            bundle.putString("devid", devid);
            LuUtils.gotoActivity(m_context, LuLoginActivity.class, bundle);
        }
        else {
            LuUtils.gotoActivity(m_context, LuLoginActivity.class, null);
        }
    }

    /**
     * Offers to upload devices saved locally that the logged-in account's device list lacks. For
     * example, if saved devices are A, B and C and the account has only B, the prompt lists "A、C".
     */
    public void checkLocalDevices() {
        if(!LuDefaultSetting.isNeedSyncLocalDevice(m_context)) {
            return;
        }
        // The sync flag is cleared before the login check, so even a logged-out call uses up the
        // one pending prompt.
        LuDefaultSetting.setNeedSyncLocalDevice(m_context, false);
        if(!LuDataCenter.getInstance().isLogined()) {
            return;
        }

        List<LuCameraModel> camList = LuDefaultSetting.getDeviceInfo(m_context);
        List<LuCameraModel> missingDevices = new ArrayList<>();
        String devidstr = "";
        for(LuCameraModel cam: camList) {
            LuCameraModel curCam = LuDataCenter.getInstance().camModelForDevID(cam.devId);
            if(curCam == null) {
                missingDevices.add(cam);
                if(devidstr.length() == 0) {
                    devidstr += cam.devId;
                }
                else {
                    devidstr = devidstr + "、" + cam.devId;
                }
            }
        }

        if(missingDevices.size() > 0) {
            mDialog.showPrompt(m_context, this, LuDialogType_syncLocalDevice, String.format("本地模式下有设备(%s)未添加到云端，是否立即添加？", devidstr));
        }
    }

    /**
     * The camera whose password is replaced when the invalid-password dialog is committed; it must
     * be non-null whenever that dialog type is committed.
     */
    LuCameraModel mInvalidPasswordCamera = null;
    /**
     * Dialog type codes passed to mDialog and matched again in onLuDialogCommit.
     */
    final int LuDialogType_invalidPassword = 1;
    final int LuDialogType_syncLocalDevice = 2;

    /**
     * Runs on the worker thread started in onLuDialogCommit, so every UI change is posted with
     * runOnUiThread. Each saved device missing from the data center is added in turn; addDevice
     * returning non-zero counts as a failure and its ID is appended to the failure list.
     */
    public void doAddLocalDevices() {
        String faildevids = "";
        boolean suc = false;
        List<LuCameraModel> camList = LuDefaultSetting.getDeviceInfo(m_context);
        for (LuCameraModel cam:camList) {
            LuCameraModel curCam = LuDataCenter.getInstance().camModelForDevID(cam.devId);
            if(curCam == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.setLoadTipText(getString(R.string.main_adding, cam.devId));
                    }
                });

                // Blocking call that uses the saved ID, password and alias; a return value of 0
                // means the device was added.
                int res = LuDataCenter.getInstance().addDevice(cam.devId, cam.camPwd, cam.camAlias, false);
                if(res != 0) {
                    if(faildevids.length() == 0) {
                        faildevids += cam.devId;
                    }
                    else {
                        faildevids = faildevids + "、" + cam.devId;
                    }
                }
                else {
                    suc = true;
                }
            }
        }

        // The account's device list is reloaded once, and only if at least one add succeeded, not
        // after every device.
        if(suc) {
            LuDataCenter.getInstance().loadUserDeviceList(true);
        }

        // An effectively final copy, because the anonymous Runnable below cannot capture the
        // reassigned faildevids.
        String finalAddFailedDevidsStr = faildevids;
        // The device list is refreshed, then either the failed IDs or the success prompt is shown;
        // with no missing devices nothing was attempted and the success prompt appears.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mDevListFragment != null) {
                    mDevListFragment.reloadData();
                }
                if(finalAddFailedDevidsStr.length() > 0) {
                    mDialog.showPromptOk(m_context, TabbarMainActivity.this, 0, String.format("(%s)添加到云端失败，可能已经被其他用户添加", finalAddFailedDevidsStr));
                }
                else {
                    mDialog.showPromptOk(m_context, TabbarMainActivity.this, 0, "添加成功");
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG,"onNewIntent..LuBasicApplication..g_enableNotification = " + LuBasicApplication.g_enableNotification + " intent = " + intent);
        if(LuBasicApplication.g_enableNotification && LuDataCenter.getInstance().isLoadedDevice) {
            if (intent != null) {
                Log.d(TAG,"onNewIntent..LuBasicApplication..g_enableNotification = " + LuBasicApplication.g_enableNotification + " extras = " + intent.getExtras());
            }
            if(intent != null && intent.hasExtra("devid")) {
                String devid  = intent.getStringExtra("devid");
                Log.d(TAG,"LuBasicApplication checkLoginState will open message " + devid + " after login..");
                Bundle bundle = new Bundle();
                bundle.putString("devid", devid);
                LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "main destroyed");
        // Any exception from unregistering is swallowed, so super.onDestroy always runs.
        try {
            unregisterReceiver(mGlobalReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop....");
        super.onStop();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart....");
        // Notifications are enabled on every start, before the SDK check, so onNewIntent and
        // onCreate can act on "devid" extras.
        LuBasicApplication.g_enableNotification = true;
        super.onStart();

        // On the first start the SDK is initialised, connectivity is probed and reconnects are
        // attempted. On later starts reconnects happen only if g_needReconnect was set, and it is
        // cleared first so each request triggers a single attempt.
        if(!LuDataCenter.getInstance().didInitedSDK()) {
            LuDataCenter.getInstance().initSDk();
            if(NetworkUtils.isNetworkAvailable(this)) {
                new CheckInternetTask().execute();
            }

            LuBasicApplication.g_needReconnect = false;
            LuDataCenter.getInstance().autoReconnectDevices();
        }
        else {
            if(LuBasicApplication.g_needReconnect) {
                LuBasicApplication.g_needReconnect = false;//重置标记，尝试连接一次
                LuDataCenter.getInstance().autoReconnectDevices();
            }
        }

        // A login is requested on every start, whichever SDK branch ran.
        LuDataCenter.getInstance().doLoginNow();
    }

    /**
     *	网络是否可用，请参考此类
     */
    private class CheckInternetTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return NetworkUtils.isInternetAvailable();
        }

        @Override
        protected void onPostExecute(Boolean canConnect) {
            if (!canConnect) {
                Log.i(TAG, "1-cannot connect to internet");
                LuDataCenter.getInstance().searchLanDevices();
            }
        }
    }

    /**
     * Both constructors pass straight to ActionBarDrawerToggle, and onDrawerOpened adds nothing
     * beyond the superclass behaviour.
     */
    private class LuActionBarDrawerToggle extends ActionBarDrawerToggle {

        public LuActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        public LuActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flags are handled in a fixed order: login first, then tab selection, then the
        // local-device sync prompt. The device list reloads on every resume.
        if(isNeedCheckLogin) {
            checkLoginState();//跳转了，里面会把标记改变
        }
        if(isNeedSelectDeviceSegment) {
            isNeedSelectDeviceSegment = false;
            mNavigation.setSelectedItemId(R.id.navigation_devlist);
        }
        if(isNeedCheckLocalDevice) {
            isNeedCheckLocalDevice = false;
            checkLocalDevices();
        }

        if(mDevListFragment != null) {//刷新数据
            mDevListFragment.reloadData();
        }
    }

    @Override
    public void onBackPressed() {//两次返回键之内退出
        // Example: a press at 0 s shows the confirm message and sets mWillBack. A second press at
        // 1.5 s exits and cancels the pending reset. A press at 2.5 s counts as a first press
        // again, because the reset message already cleared the flag at 2 s.
        if (mWillBack) {
            LuBasicApplication.shareInstance().exit(true);
            mWillBack = false;
            mHandler.removeMessages(g_reset_exit_msg);

        } else {
            mWillBack = true;
            showMessage(m_context, getString(R.string.global_exit_confirm));

            mHandler.sendEmptyMessageDelayed(g_reset_exit_msg, 2000);
        }
    }

    class LuGlobalIntentReceiver extends BroadcastReceiver {
        // 系统服务返回信息的键值
        private final String SYSTEM_DIALOG_REASON_KEY = "reason";
        // 按下HOME按钮
        private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        // 表示按下了最近任务列表 检索
        private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        // 锁屏 检索
        private final String SYSTEM_DIALOG_REASON_LOCK = "lock";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The "changed" extra defaults to true, so a broadcast without it still refreshes the
            // list; only an explicit false skips the reload.
            if (intent.getAction().equals(LuDeviceStateCenter.g_LuDeviceStateUpdateIntentAction)) {//收到设备状态改变的广播
                boolean changed = intent.getBooleanExtra("changed", true);
                if(changed && mDevListFragment != null) {//没有改变，不刷新界面
                    mDevListFragment.reloadData();
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {//收到系统对话框关闭的广播
                // System dialog closes without a "reason" extra are ignored.
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason == null)
                    return;
                Log.d(TAG, "请问现在是按了什么键？-->" + reason);
                // The reason decides the two setEnableExitAPP arguments: home passes (true,
                // false), recent apps (false, false) and lock (true, true); other reasons are
                // ignored.
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    // 短按Home键
                    Log.d(TAG, "按了Home键");
                    LuBasicApplication.shareInstance().setEnableExitAPP(true, false);
                } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                    // 长按Home键 或者 activity切换键
                    Log.d(TAG, "按了最近任务列表");
                    LuBasicApplication.shareInstance().setEnableExitAPP(false, false);
                } else if (reason.equals(SYSTEM_DIALOG_REASON_LOCK)) {
                    // 锁屏
                    Log.d(TAG, "按了锁屏键");
                    LuBasicApplication.shareInstance().setEnableExitAPP(true, true);
                }
            }
        }
    }

    /**
     * Its only handled message clears mWillBack, which ends the double-press exit window.
     */
    private class LuHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == g_reset_exit_msg) {
                mWillBack = false;
            }
        }

        /**
         * Convenience overload that wraps a bare message code in a new Message.
         */
        public void sendMessage(int what) {
            Message message = new Message();
            message.what = what;
            sendMessage(message);
        }
    }

    /**
     * Callable from any thread, because the refresh is posted to the UI thread; mDevListFragment
     * must already exist, which setupSubviews ensures.
     */
    public void refreshDeviceList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDevListFragment.refreshDeviceList();
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
    }

    @Override
    public void onLuDialogCommit(int type) {
        // For a password fix, the first dialog input is trimmed and stored on the camera. It is
        // persisted on a separate thread while the device login starts right away on the calling
        // thread, and then the base handler runs.
        if(type == LuDialogType_invalidPassword) {
            final String pwd = mDialog.getIptStrs().get(0).trim();
            mInvalidPasswordCamera.camPwd = pwd;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LuDataCenter.getInstance().updateCameraPassword(mInvalidPasswordCamera, pwd);
                }
            }).start();
            LuDataCenter.getInstance().loginDevice(mInvalidPasswordCamera.devId);
        }
        else if(type == LuDialogType_syncLocalDevice) {
            mDialog.showLoad(m_context, this, 0, 300000000L, "操作中...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doAddLocalDevices();
                }
            }).start();
            return;
        }
        super.onLuDialogCommit(type);
    }

    /**
     * The first visit to a fragment adds it to the container while hiding the current one, and
     * later visits only toggle visibility, so each fragment keeps its state. Selecting the tab
     * already shown does nothing.
     */
    public void showCurrentFragmet(Fragment targtfragmet) {
        if(mCurFragment == targtfragmet) {//打开相同视图，不切换
            return;
        }
        // 获取到Fragment管理器
        FragmentManager fm = getSupportFragmentManager();
        // 开启事务
        FragmentTransaction ft = fm.beginTransaction();
        // 判断是否已经添加
        if (!targtfragmet.isAdded()) {
            // 隐藏当前的fragment
            if (mCurFragment != null) {
                ft.hide(mCurFragment).add(R.id.content_framelayout, targtfragmet).commit();
            } else {
                ft.add(R.id.content_framelayout, targtfragmet).commit();
            }
        } else {
            ft.hide(mCurFragment).show(targtfragmet).commit();
        }
        mCurFragment = targtfragmet;

        // Only the device list and album reload when switched to; the cloud and more tabs keep
        // their content.
        if(mCurFragment == mDevListFragment) {
            mDevListFragment.reloadData();
        }
        else if(mCurFragment == mAlbumFragment) {
            mAlbumFragment.reloadData();
        }
    }

    @Override
    public void willEnterEditMode(boolean enterflag) {
        // Opens the add-device screen only while the device tab is showing.
        if(mCurFragment == mDevListFragment) {
            LuUtils.gotoActivity(m_context, LuAddDeviceActivity.class, null);
        }
    }


    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
        LuFileManager.initLocalDir(m_context);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // NOTE: delegate the permission handling to generated function
        super.onRequestPermissionsResult( requestCode, permissions, grantResults);
        // The base call comes first, then the generated dispatcher matches the request code and
        // calls permissionSucceed, permissionDenied or permissionAskAgain.
        TabbarMainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

        Log.d(TAG, "onRequestPermissionsResult");
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int type = grantResults[i];
            }
        }

    }

    /**
     * Called before a repeated request; it only logs and neither proceeds nor cancels the
     * PermissionRequest.
     */
    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");

    }

    /**
     * Only logs, so after a denial the local directories from permissionSucceed are not set up.
     */
    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void permissionDenied() {
        Log.d(TAG, "permissionDenied");
    }

    /**
     * Called when the user has chosen never to be asked again; it only logs.
     */
    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
    }
}
