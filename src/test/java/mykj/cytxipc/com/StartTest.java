/*
 * Robolectric tests that walk the app from its splash screen through login, the main tabs and the
 * More tab, checking toasts, dialogs, started intents and the settings saved in LuDefaultSetting.
 * Each test is reset by freshStart, then uses toLogin, toLocalLogin or startApp to reach the
 * screen it needs. toLogin keeps the main tabs controller in mMain, so cloudLogin, pause and
 * resume, and openMoreRow(mMain.get(), ...) rely on it having run first. The ListView helpers
 * build rows from the adapter and fire item clicks on them. Cloud tests read SMS codes and the
 * relay port from the base class's cloud object.
 */
package mykj.cytxipc.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import mykj.cytxipc.com.Activity.Login.LuLocalLoginActivity;
import mykj.cytxipc.com.Activity.Login.LuLoginActivity;
import mykj.cytxipc.com.Activity.Login.LuModifyLocalPwdActivity;
import mykj.cytxipc.com.Activity.Login.LuModifyLoginPwdActivity;
import mykj.cytxipc.com.Activity.Login.LuRegistActivity;
import mykj.cytxipc.com.Activity.LuLiveviewActivity;
import mykj.cytxipc.com.Activity.LuLocalUserInfoActivity;
import mykj.cytxipc.com.Activity.LuUserInfoActivity;
import mykj.cytxipc.com.Activity.Setting.LuOptionSetActivity;
import mykj.cytxipc.com.Activity.SplashActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDeviceStateCenter;
import mykj.cytxipc.com.Fragment.LuCloudFragment;
import mykj.cytxipc.com.Fragment.LuDeviceListFragment;
import mykj.cytxipc.com.Fragment.LuLocalAlbumFragment;
import mykj.cytxipc.com.Fragment.LuMoreFragment;
import mykj.cytxipc.com.Service.LuForceBackgroundService;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuCustomTextEditView;

/** The app's start, local and cloud accounts, main tabs and the More tab. */
public class StartTest extends AppTestSupport {
    /**
     * Set only by toLogin, so it is null until a test reaches the login screen through toLogin,
     * toLocalLogin or startApp.
     */
    private ActivityController<TabbarMainActivity> mMain;
    /**
     * Process-wide singleton shared by every test, so its login and device state lasts from one
     * test to the next unless freshStart clears it.
     */
    private final LuDataCenter dc = LuDataCenter.getInstance();

    /** Every test starts as a new run of the app would: login needed, no account loaded. */
    @Before
    public void freshStart() {
        // The flag is static, so an earlier test can leave it false; true makes the main tabs send
        // to the login screen, which each startedActivity(LuLoginActivity.class) below expects.
        TabbarMainActivity.isNeedCheckLogin = true;
        dc.logout();
    }

    /**
     * An empty intent carries no push body, so the splash just opens the main tabs; the login
     * screen and then the local login screen follow in that order.
     */
    @Test
    public void splashOpensTabsWhichSendToLogin() {
        start(SplashActivity.class, new Intent());
        startedActivity(TabbarMainActivity.class);
        // By the time the main tabs are up, the SDK is initialised and the password directory
        // exists on storage.
        assertTrue(dc.didInitedSDK());
        assertTrue(new File(LuFileManager.PWD_FILE_PATH).isDirectory());
        startedActivity(LuLoginActivity.class);
        startedActivity(LuLocalLoginActivity.class);
        localLogin();
        assertTrue(LuDataCenter.getInstance().isLoadedDevice);
    }

    /**
     * With storage denied, the splash asks for it with request code 1, and the main screen opens
     * only once the result says granted.
     */
    @Test
    public void splashWaitsForStoragePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // Request code 1 is the one fed back to onRequestPermissionsResult in both calls below.
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.txt_permission_failed), ShadowToast.getTextOfLatestToast());
        idle(1000);
        // Drains the started-activity queue: any intent started while permission is denied has no
        // component, so the main tabs were not opened during that second.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) assertNull(i.getComponent());
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        startedIntent(TabbarMainActivity.class);
    }

    /**
     * Accepting the privacy dialog clears the need to show it again; then an empty account, a
     * wrong password and the stored password are tried in turn.
     */
    @Test
    public void localLoginRefusesEmptyAccountAndWrongPassword() {
        LuLocalLoginActivity login = toLocalLogin();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(LuDefaultSetting.isNeedShowPrivacy(app));
        dc.modifyLocalPassword(LOCAL_PASSWORD);

        click(login, R.id.login_button);
        // With no account typed, the toast shows the account prompt string and no password check
        // is made.
        assertEquals(app.getString(R.string.txt_account), ShadowToast.getTextOfLatestToast());
        type(login, R.id.account_editview, "X12345");
        type(login, R.id.pwd_editview, "wrong77");
        click(login, R.id.login_button);
        waitToast(R.string.txt_pwd_err);
        assertFalse(dc.isLoadedDevice);

        type(login, R.id.pwd_editview, LOCAL_PASSWORD);
        click(login, R.id.login_button);
        // Devices load asynchronously after a correct password, so the test polls for up to ten
        // seconds instead of asserting at once.
        waitUntil("login", () -> dc.isLoadedDevice, 10000);
        assertTrue(login.isFinishing());
        assertTrue(LuDefaultSetting.isLoginAsLocalMode(app));
    }

    /**
     * Each checkbox writes its setting as soon as it is clicked, before any login is attempted.
     */
    @Test
    public void rememberPasswordAndAutoLoginBoxes() {
        LuLocalLoginActivity login = toLocalLogin();
        dc.modifyLocalPassword(LOCAL_PASSWORD);
        type(login, R.id.account_editview, "X12345");
        type(login, R.id.pwd_editview, LOCAL_PASSWORD);
        login.findViewById(R.id.remember_pwd_checkbox).performClick();
        login.findViewById(R.id.auto_login_checkbox).performClick();
        assertTrue(LuDefaultSetting.isRememberPwd(app) && LuDefaultSetting.isAutoLogin(app));

        // A new local login screen reads the remembered password into the field and, with auto
        // login on, logs in by itself.
        LuLocalLoginActivity again = start(LuLocalLoginActivity.class, new Intent());
        assertEquals(LOCAL_PASSWORD, ((LuCustomTextEditView) again.findViewById(R.id.pwd_editview)).getText());
        waitUntil("auto login", () -> dc.isLoadedDevice, 10000);
        assertTrue(again.isFinishing());

        // Without "remember password" the field stays empty, so auto login waits for the user.
        dc.localLogout();
        // Unticks "remember password" on the earlier screen, which also clears the remembered
        // value, so the third screen starts empty.
        again.findViewById(R.id.remember_pwd_checkbox).performClick();
        LuLocalLoginActivity third = start(LuLocalLoginActivity.class, new Intent());
        assertEquals("", ((LuCustomTextEditView) third.findViewById(R.id.pwd_editview)).getText());
        idle(500);
        // Half a second with no wrong-password toast and no device load shows that auto login did
        // not try an empty password.
        assertNotEquals(app.getString(R.string.txt_pwd_err), ShadowToast.getTextOfLatestToast());
        assertFalse(dc.isLoadedDevice || third.isFinishing());
    }

    @Test
    public void forgotPasswordShowsTheStoredCipherText() {
        LuLocalLoginActivity login = toLocalLogin();
        dc.modifyLocalPassword(LOCAL_PASSWORD);
        click(login, R.id.recover_pwd_textview);
        Dialog prompt = ShadowDialog.getLatestDialog();
        String text = ((TextView) prompt.findViewById(R.id.lxDialogPromptTip)).getText().toString();
        // The tip is the prefix string followed by whatever readPasswordFromSDCard returns, and
        // the next assertion proves that value is not the plain password.
        assertEquals(app.getString(R.string.txt_pwd_tips) + LuUtils.readPasswordFromSDCard(), text);
        assertFalse(text.contains(LOCAL_PASSWORD));
        prompt.findViewById(R.id.lxDialogPromptCommitBtn).performClick();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void changeLocalPasswordChecksOldLengthAndConfirmation() {
        // More row 0 opens the local account screen while logged in locally; its row 0 opens the
        // password change screen.
        LuLocalUserInfoActivity info = openMoreRow(startApp(), 0, LuLocalUserInfoActivity.class);
        tap(info.findViewById(R.id.listview), 0);
        LuModifyLocalPwdActivity modify = startedActivity(LuModifyLocalPwdActivity.class);
        // Each try breaks one rule: a wrong old password, a five-character new password, and a
        // confirmation that does not match. Example: "abc12" is refused, while "abc123" with six
        // characters passes once the other rules hold.
        String[][] tries = {{"nope77", "abc123", "abc123"}, {LOCAL_PASSWORD, "abc12", "abc12"},
                {LOCAL_PASSWORD, "abc123", "abc124"}};
        // Matched by index with tries, so refusals[1] is the toast expected for the five-character
        // password.
        int[] refusals = {R.string.modify_login_pwd_invalid_old, R.string.modify_login_pwd_invalid_new,
                R.string.modify_pwd_not_match};
        for (int i = 0; i < tries.length; i++) {
            fillPasswords(modify, tries[i]);
            assertEquals(app.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
        }
        fillPasswords(modify, new String[]{LOCAL_PASSWORD, "abc123", "abc123"});
        waitToast(R.string.modify_login_pwd_success);
        assertTrue(modify.isFinishing());
        // The new password is checked both by the data center and in the saved account info under
        // the "password" key.
        assertTrue(dc.checkLocalPass("abc123"));
        assertEquals("abc123", LuDefaultSetting.getLocalAccountInfo(app).get("password"));
    }

    @Test
    public void localAccountScreenSwitchesAndLogout() {
        LuLocalUserInfoActivity info = openMoreRow(startApp(), 0, LuLocalUserInfoActivity.class);
        ListView list = info.findViewById(R.id.listview);
        // Rows 2 and 3 hold the remember-password and auto-login switches; row() builds a fresh
        // view each time, so these clicks reach the adapter's own listeners.
        row(list, 2).findViewById(R.id.switcher_button).performClick();
        row(list, 3).findViewById(R.id.switcher_button).performClick();
        assertTrue(LuDefaultSetting.isRememberPwd(app) && LuDefaultSetting.isAutoLogin(app));

        // Row 5 is logout. Confirming it sends the app back through the main tabs to the login
        // screens, clears local mode and empties the saved account info.
        tap(list, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptCommitBtn).performClick();
        startedActivity(TabbarMainActivity.class);
        startedActivity(LuLoginActivity.class);
        startedActivity(LuLocalLoginActivity.class);
        assertFalse(dc.isLoadedDevice);
        assertFalse(LuDefaultSetting.isLoginAsLocalMode(app));
        assertTrue(LuDefaultSetting.getLocalAccountInfo(app).isEmpty());
    }

    @Test
    public void mainTabsAndMoreTabSortOrderOnlineTopAndVersion() {
        TabbarMainActivity main = startApp();
        // Tabs are paired by index with the fragment each should show; the device list comes last
        // so the loop ends back on its starting tab.
        int[] tabs = {R.id.navigation_cloud, R.id.navigation_album, R.id.navigation_more, R.id.navigation_devlist};
        Class<?>[] shown = {LuCloudFragment.class, LuLocalAlbumFragment.class, LuMoreFragment.class,
                LuDeviceListFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            idle(100);
            assertEquals(shown[i], shownFragment(main).getClass());
        }
        ListView list = moreList(main);
        // More row 2 opens the sort options. Picking option 2 closes that screen, stores sort type
        // 2 and shows the device-id label in row 2.
        tap(list, 2);
        LuOptionSetActivity options = startedActivity(LuOptionSetActivity.class);
        tap(options.findViewById(R.id.listview), 2);
        assertTrue(options.isFinishing());
        assertEquals(2, LuDefaultSetting.getDeviceSortType(app));
        assertEquals(app.getString(R.string.mine_cell_sort_devid), detail(list, 2));

        // Compared with the value read before the tap, so the test holds whichever way the setting
        // started.
        boolean onTop = LuDefaultSetting.isOnlineDeviceTop(app);
        row(list, 3).findViewById(R.id.switcher_button).performClick();
        assertEquals(!onTop, LuDefaultSetting.isOnlineDeviceTop(app));
        assertEquals(LuUtils.getAppVersion(app), detail(list, 5));
    }

    /**
     * The server row is hidden until row 5 has been tapped four times, and a new address takes
     * effect only after the app is started again.
     */
    @Test
    public void hiddenServerRowAfterFourQuickTapsIsUsedAtNextStart() {
        LuDefaultSetting.setServerAddress(app, "127.0.0.1:1");   // the app last ran with a wrong address
        // Exits the app so the next start reads the wrong address saved above.
        LuBasicApplication.shareInstance().exit(true);
        TabbarMainActivity main = startApp();
        // A known camera lets the test watch whether the app can reach the server address.
        dc.addDevice("IPC100001", "123456", "cam");
        ListView list = moreList(main);
        // After three taps the list still has 6 rows; the fourth tap puts the server row at index
        // 5, showing the saved address.
        for (int i = 0; i < 3; i++) tap(list, 5);
        assertEquals(6, list.getAdapter().getCount());
        tap(list, 5);
        assertEquals("127.0.0.1:1", detail(list, 5));
        tap(list, 5);
        Dialog input = ShadowDialog.getLatestDialog();
        TextView edit = input.findViewById(R.id.lxDialogInputEdit0).findViewById(R.id.lgInputViewEdit);
        assertEquals("127.0.0.1:1", edit.getText().toString());
        // Points at the test server's relay port.
        edit.setText("127.0.0.1:" + cloud.getRelayPort());
        input.findViewById(R.id.lxDialogInputCommitBtn).performClick();
        assertEquals("127.0.0.1:" + cloud.getRelayPort(), LuDefaultSetting.getServerAddress(app));
        idle(3000);
        // Three seconds after saving, the camera is still offline: this run keeps using the old
        // address.
        assertFalse(LuDeviceStateCenter.getInstance().isOnlineForDevID("IPC100001"));

        // Two back presses in quick succession leave the app, as backTwiceLeavesTheApp shows; the
        // restarted splash then uses the new address and the camera comes online.
        main.onBackPressed();
        main.onBackPressed();
        start(SplashActivity.class, new Intent());
        startedActivity(TabbarMainActivity.class);
        waitUntil("camera online", () -> LuDeviceStateCenter.getInstance().isOnlineForDevID("IPC100001"), 15000);
    }

    @Test
    public void pushClickOpensThatCamerasLiveView() {
        // The camera is saved beforehand so the push names a device the app already knows.
        LuDefaultSetting.setDeviceInfo(app, Collections.singletonList(new LuCameraModel(app, "IPC100001", "cam", "123456")));
        // The push body nests JSON as a string: extra.transmission holds an escaped object whose
        // deviceId names the camera.
        Intent push = new Intent().putExtra("body", "{\"extra\":{\"transmission\":\"{\\\"deviceId\\\":\\\"IPC100001\\\"}\"}}");
        start(SplashActivity.class, push);
        // The splash passes the pushed device ID on to the main tabs in the "devid" extra.
        Intent toMain = startedIntent(TabbarMainActivity.class);
        assertEquals("IPC100001", toMain.getStringExtra("devid"));
        ActivityController<TabbarMainActivity> main = Robolectric.buildActivity(TabbarMainActivity.class, toMain).setup();
        startedActivity(LuLoginActivity.class);
        LuLocalLoginActivity login = startedActivity(LuLocalLoginActivity.class);
        dc.modifyLocalPassword(LOCAL_PASSWORD);
        type(login, R.id.account_editview, "X12345");
        type(login, R.id.pwd_editview, LOCAL_PASSWORD);
        click(login, R.id.login_button);
        // After login the pending push opens live view for that camera.
        assertEquals("IPC100001", startedIntent(LuLiveviewActivity.class).getStringExtra("devid"));

        // With the app running and logged in, the main screen opens it at once.
        start(SplashActivity.class, push);
        // Delivers the new intent to the main tabs already running instead of building another
        // instance.
        main.newIntent(startedIntent(TabbarMainActivity.class));
        assertEquals("IPC100001", startedIntent(LuLiveviewActivity.class).getStringExtra("devid"));
    }

    @Test
    public void appKeepsAForegroundBackgroundService() {
        // App startup has already queued a start of the background service, with no screen opened.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LuForceBackgroundService.class.getName(), intent.getComponent().getClassName());
        ServiceController<LuForceBackgroundService> service =
                Robolectric.buildService(LuForceBackgroundService.class, intent).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Service1", notification.getChannelId());
        // The service holds a wake lock while running, releases it on destroy, and then queues a
        // start of itself again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(LuForceBackgroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        TabbarMainActivity main = startApp();
        // The first back only shows the exit toast; after 2.1 seconds that window has passed, so
        // the next back shows the toast again and the third, inside the window, finishes the
        // screen and shuts the SDK down.
        main.onBackPressed();
        assertEquals(app.getString(R.string.global_exit_confirm), ShadowToast.getTextOfLatestToast());
        idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(dc.didInitedSDK());

        // The local login screen asks for the same double back before finishing.
        LuLocalLoginActivity login = start(LuLocalLoginActivity.class, new Intent());
        login.onBackPressed();
        assertFalse(login.isFinishing());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void cloudRegisterLoginAndOfferToAddLocalCameras() {
        String account = "13900000001";
        // A camera saved on the device before registering is what the main screen later offers to
        // add to the cloud account.
        LuDefaultSetting.setDeviceInfo(app, Collections.singletonList(new LuCameraModel(app, "IPC100002", "cam", "888888")));
        startApp();
        // Resets login state as a new run of the app would, keeping the saved camera and the
        // finished setup.
        freshStart();   // the next run of the app
        LuLoginActivity login = toLogin();
        click(login, R.id.regist_textview);
        LuRegistActivity regist = startedActivity(LuRegistActivity.class);
        requestSmsCode(regist, account);
        // A bad code is refused with the test server's error text; the real one is then read from
        // that server's SMS record.
        fillRegist(regist, account, "000000x", "cloud123");
        waitToast("wrong verification code");
        fillRegist(regist, account, cloud.getHttp().getSmsCode(account), "cloud123");
        waitToast(R.string.regist_account_succeed);
        assertTrue(regist.isFinishing());

        cloudLogin(login, account, "cloud123");
        // Pausing and resuming the main tabs is what brings up the offer dialog listing the saved
        // camera.
        mMain.pause().resume();   // back on the main screen
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(R.id.lxDialogPromptTip)).getText().toString().contains("IPC100002"));
        offer.findViewById(R.id.lxDialogPromptCommitBtn).performClick();
        // Polls until the latest prompt shows the success text, since the cameras are added
        // asynchronously.
        waitUntil("cameras added", () -> "添加成功".equals(promptText()), 10000);

        dc.logout();
        // A fresh cloud login returns 0 and lists the camera, so the add was stored with the
        // account.
        assertEquals(0, dc.login(account, "cloud123"));
        assertNotNull(dc.camModelForDevID("IPC100002"));
    }

    @Test
    public void cloudRecoverAccountScreenAndPasswordChange() {
        String account = "13900000002";
        // Registers straight through the data center, asking for the code with type 2 as passed,
        // so the test starts from an existing cloud account.
        dc.getSMSCode(account, 2);
        assertEquals(0, dc.regist(account, "first123", cloud.getHttp().getSmsCode(account)));
        LuLoginActivity login = toLogin();
        click(login, R.id.recover_pwd_textview);
        LuRegistActivity recover = startedActivity(LuRegistActivity.class);
        requestSmsCode(recover, account);
        // The recovery screen is the register screen with the same field ids, so fillRegist serves
        // both.
        fillRegist(recover, account, cloud.getHttp().getSmsCode(account), "second123");
        waitToast(R.string.recover_pwd_succeed);

        cloudLogin(login, account, "second123");
        // With a cloud account, More row 0 opens the cloud user info screen, whose row 0 shows the
        // account and row 1 opens the password change screen.
        LuUserInfoActivity info = openMoreRow(mMain.get(), 0, LuUserInfoActivity.class);
        ListView list = info.findViewById(R.id.listview);
        assertEquals(account, detail(list, 0));
        tap(list, 1);
        LuModifyLoginPwdActivity modify = startedActivity(LuModifyLoginPwdActivity.class);
        fillPasswords(modify, new String[]{"first123", "third123", "third123"});
        // The original password is refused as the old one because recovery replaced it.
        assertEquals(app.getString(R.string.modify_login_pwd_invalid_old), ShadowToast.getTextOfLatestToast());
        fillPasswords(modify, new String[]{"second123", "third123", "third123"});
        waitToast(R.string.modify_login_pwd_success);

        // Row 3 is logout; after confirming, the data center is logged out and only the newest
        // password logs in.
        tap(list, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptCommitBtn).performClick();
        startedActivity(TabbarMainActivity.class);
        startedActivity(LuLoginActivity.class);
        assertFalse(dc.isLogined());
        assertEquals(0, dc.login(account, "third123"));
    }

    /** Splash, main tabs, login screen, local login: the main screen with the local account. */
    private TabbarMainActivity startApp() {
        toLocalLogin();
        localLogin();
        return mMain.get();
    }

    /** Splash, the main tabs (kept in mMain), and the login screen they send to. */
    private LuLoginActivity toLogin() {
        start(SplashActivity.class, new Intent());
        // Builds the main tabs from the exact intent the splash started, so extras such as "devid"
        // reach it, and keeps the controller in mMain.
        mMain = Robolectric.buildActivity(TabbarMainActivity.class, startedIntent(TabbarMainActivity.class)).setup();
        return startedActivity(LuLoginActivity.class);
    }

    /**
     * Goes on from the login screen to the local login screen the tabs open next, leaving mMain
     * set.
     */
    private LuLocalLoginActivity toLocalLogin() {
        toLogin();
        return startedActivity(LuLocalLoginActivity.class);
    }

    /**
     * The code button lives inside the code field view; the test waits for the sent toast before
     * any code is read from the test server.
     */
    private void requestSmsCode(LuRegistActivity regist, String account) {
        type(regist, R.id.account_editview, account);
        regist.findViewById(R.id.code_editview).findViewById(R.id.code_button).performClick();
        waitToast(R.string.regist_account_send_mobile);
    }

    /**
     * Types all three fields before pressing the button, which serves for both registering and
     * recovering a password.
     */
    private void fillRegist(LuRegistActivity regist, String account, String code, String pwd) {
        type(regist, R.id.account_editview, account);
        type(regist, R.id.code_editview, code);
        type(regist, R.id.pwd_editview, pwd);
        click(regist, R.id.login_button);
    }

    /**
     * Index 0 is the old password, 1 the new one and 2 the confirmation; the local and cloud
     * change screens share these ids.
     */
    private void fillPasswords(android.app.Activity screen, String[] oldNewConfirm) {
        type(screen, R.id.oldpwd_editview, oldNewConfirm[0]);
        type(screen, R.id.newpwd_editview, oldNewConfirm[1]);
        type(screen, R.id.confirmpwd_editview, oldNewConfirm[2]);
        click(screen, R.id.confirm_button);
    }

    /**
     * The idle lets the tab switch take effect before the shown fragment's list is read.
     */
    private ListView moreList(TabbarMainActivity main) {
        main.findViewById(R.id.navigation_more).performClick();
        idle(100);
        return shownFragment(main).getView().findViewById(R.id.listview);
    }

    /**
     * Taps the More row at pos and returns the screen of the given class that it started.
     */
    private <T extends android.app.Activity> T openMoreRow(TabbarMainActivity main, int pos, Class<T> screen) {
        tap(moreList(main), pos);
        return startedActivity(screen);
    }

    /**
     * Returns the first fragment that is not hidden, or null if there is none, which callers then
     * dereference.
     */
    private static Fragment shownFragment(TabbarMainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) return f;
        }
        return null;
    }

    /**
     * Builds a new row view from the adapter with no recycled view, so it works without layout,
     * and each call gives a different view.
     */
    private static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    /**
     * Passes pos as both position and id, so listeners that read either get the same value.
     */
    private static void tap(ListView list, int pos) {
        list.performItemClick(row(list, pos), pos, pos);
    }

    /**
     * Reads the detail text of a freshly built row, which reflects the adapter's current data.
     */
    private static String detail(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.detail_textview)).getText().toString();
    }

    /**
     * Null when the latest dialog has no tip view, such as an input dialog, so waitUntil keeps
     * polling instead of failing.
     */
    private static String promptText() {
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptTip);
        return tip == null ? null : tip.getText().toString();
    }
}
