/*
 * Exercises the device list and the screens around it against the in-process cloud and cameras
 * that AppTestSupport starts. It covers local and cloud logins, list order and camera states,
 * adding by hand, by QR image or by LAN search, removing by sliding a row, sharing, alarm message
 * paging and wake-up cameras. Each test starts logged out, with the main screen set to check the
 * login, and builds its own main screen through mainList or localList. Accounts and camera state
 * on the cloud outlive each test in the JVM, so account numbers come from a static counter, and
 * the test that changes a camera's password sets it back.
 */
package mykj.cytxipc.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.d.lib.slidelayout.SlideLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mykj.cytxipc.com.Activity.CaptureActivity;
import mykj.cytxipc.com.Activity.LuAddDeviceActivity;
import mykj.cytxipc.com.Activity.LuHeatBeatListActivity;
import mykj.cytxipc.com.Activity.LuLanSearchActivity;
import mykj.cytxipc.com.Activity.LuLiveviewActivity;
import mykj.cytxipc.com.Activity.LuMessageListActivity;
import mykj.cytxipc.com.Activity.LuMultiShareDeviceActivity;
import mykj.cytxipc.com.Activity.Login.LuLoginActivity;
import mykj.cytxipc.com.Activity.Setting.LuRootSettingActivity;
import mykj.cytxipc.com.Activity.Setting.LuSDFileListActivity;
import mykj.cytxipc.com.Activity.Setting.LuShareDeviceActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuMessageModel;
import mykj.cytxipc.com.Fragment.LuDeviceListFragment;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuCustomTextEditView;
import mykj.cytxipc.com.View.LuDialog;

/** The device list, adding, removing and sharing cameras, alarm messages, wake-up cameras. */
public class DevicesTest extends AppTestSupport {
    /**
     * Static, so each account registered in this JVM gets a new number and no two tests register
     * the same account on the cloud.
     */
    private static int sAccounts = 0;
    /**
     * The app's shared data center; tests call it directly to log in, add, share and read messages
     * as the screens would.
     */
    private final LuDataCenter dc = LuDataCenter.getInstance();
    private TabbarMainActivity mMain;
    /**
     * Kept so tests can pause and resume the main screen after a login or an add, which makes the
     * list pick up the new state.
     */
    private ActivityController<TabbarMainActivity> mMainCtl;
    /**
     * Kept so backToAddScreen resumes the same add screen after the scanner or the LAN search
     * returns.
     */
    private ActivityController<LuAddDeviceActivity> mAddCtl;

    @Before
    public void freshStart() {
        // Static, so it is set before every test to make the main screen check the login again.
        TabbarMainActivity.isNeedCheckLogin = true;
        // The data center outlives tests, so any login left by an earlier test ends here.
        dc.logout();
    }

    @Test
    public void listShowsEachCamerasLoginStateOnlineFirst() {
        // With no cameras stored, the list shows its empty view.
        ListView list = localList();
        assertEquals(View.VISIBLE, emptyView().getVisibility());
        // Logged out again so localList can log in with the three cameras now stored.
        dc.logout();
        LuDefaultSetting.setDeviceSortType(app, LuDefaultSetting.LuDevListSortType_devid);
        // Three outcomes: IPC100001 with its right password, IPC100002 with a wrong one, and
        // IPC900009, which never comes online.
        list = localList(cam("IPC100001", "123456"), cam("IPC100002", "000000"), cam("IPC900009", "1"));
        waitState(list, "IPC100001", R.string.global_online);
        waitState(list, "IPC100002", R.string.global_pwd_error);
        waitState(list, "IPC900009", R.string.global_not_online);
        assertEquals(Arrays.asList("IPC100002", "IPC100001", "IPC900009"), ids(list));
        assertEquals(View.GONE, emptyView().getVisibility());

        // Tapping an offline row only shows a toast, while the online row and its setting and
        // playback buttons each start a screen given the devid extra.
        row(list, 2).performClick();
        assertEquals(app.getString(R.string.global_not_online), ShadowToast.getTextOfLatestToast());
        row(list, 1).performClick();
        assertEquals("IPC100001", startedIntent(LuLiveviewActivity.class).getStringExtra("devid"));
        row(list, 1).findViewById(R.id.setting_button).performClick();
        assertEquals("IPC100001", startedIntent(LuRootSettingActivity.class).getStringExtra("devid"));
        row(list, 1).findViewById(R.id.playback_button).performClick();
        assertEquals("IPC100001", startedIntent(LuSDFileListActivity.class).getStringExtra("devid"));
    }

    @Test
    public void cloudListPutsAlarmedCamerasFirstAndHonoursOnlineOnTop() {
        cloudLogin();
        // Cameras added on the cloud account carry aliases, which the alias sort reads.
        dc.addDevice("IPC100001", "123456", "Alpha");
        dc.addDevice("IPC900009", "1", "Zulu");
        LuDefaultSetting.setDeviceSortType(app, LuDefaultSetting.LuDevListSortType_alias);
        ListView list = mainList();
        waitState(list, "IPC100001", R.string.global_online);
        assertEquals(Arrays.asList("IPC100001", "IPC900009"), ids(list));
        // With online-on-top off, the offline IPC900009 comes first, so the order above was the
        // online camera lifted to the top.
        LuDefaultSetting.setOnlineDeviceTop(app, false);
        deviceList().reloadData();
        assertEquals(Arrays.asList("IPC900009", "IPC100001"), ids(list));

        // A fresh alarm of the offline camera: after a refresh its row comes first, with the alarm icon.
        LuDefaultSetting.setOnlineDeviceTop(app, true);
        cloud.getHttp().addAlarmMessage("IPC900009", 1, 3);
        // The refresh fetches the new alarm, and the wait runs until the rebuilt list starts with
        // that camera.
        pullToRefresh(list);
        waitUntil("alarm first", () -> ids(list).get(0).equals("IPC900009"), 10000);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.alarmstate_imageview).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.alarmstate_imageview).getVisibility());
    }

    @Test
    public void accessTimeSortPutsTheCameraWatchedTodayBeforeOneWatchedAMonthAgo() {
        long now = System.currentTimeMillis();
        // 30L makes the product a long: 30 × 24 × 3600 × 1000 = 2,592,000,000, more than an int
        // holds.
        LuDefaultSetting.setLastAccessTime(app, now - 30L * 24 * 3600 * 1000, "IPC900008");
        LuDefaultSetting.setLastAccessTime(app, now, "IPC900009");
        LuDefaultSetting.setDeviceSortType(app, LuDefaultSetting.LuDevListSortType_accessTime);
        ListView list = localList(cam("IPC900008", "1"), cam("IPC900009", "1"));
        // Checked at once, without waiting for states: the access times alone order these two.
        assertEquals(Arrays.asList("IPC900009", "IPC900008"), ids(list));
    }

    @Test
    public void pullToRefreshReconnectsACameraThatRestarted() throws Exception {
        ListView list = localList(cam("IPC100001", "123456"));
        waitState(list, "IPC100001", R.string.global_online);
        // u8Restart set to 1 in the system control parameters restarts the camera, which drops its
        // connection.
        dc.setDeviceParam(dc.camModelForDevID("IPC100001"), LuDataCenter.JS_CMD_SET_SYS_CONTROL_PARAM,
                new JSONObject().put("u8Restart", 1));
        waitState(list, "IPC100001", R.string.global_not_online);
        // After the refresh, the restarted camera shows online again.
        pullToRefresh(list);
        waitState(list, "IPC100001", R.string.global_online);
    }

    @Test
    public void addCameraByHandRefusesEmptyIdAndDuplicates() {
        ListView list = localList();
        LuAddDeviceActivity add = openAddScreen();
        // Confirm with an empty id is refused, with the placeholder text shown as a toast.
        click(add, R.id.confirm_button);
        assertEquals(app.getString(R.string.add_device_id_placehold), ShadowToast.getTextOfLatestToast());
        type(add, R.id.devid_editview, "IPC100001");
        type(add, R.id.pwd_editview, "123456");
        click(add, R.id.confirm_button);
        waitToast(app.getString(R.string.add_device_succeed));
        // A successful add closes the add screen.
        assertTrue(add.isFinishing());
        // Resuming the main screen makes it load the list with the new camera.
        mMainCtl.pause().resume();
        waitState(list, "IPC100001", R.string.global_online);
        // With no alias typed, the row shows the id as its alias.
        assertEquals("IPC100001", text(row(list, 0), R.id.alias_textview));
        // The camera is also written to the saved device list.
        assertEquals("IPC100001", LuDefaultSetting.getDeviceInfo(app).get(0).devId);

        // A second add of the same id is refused, and the add screen stays open.
        add = openAddScreen();
        type(add, R.id.devid_editview, "IPC100001");
        click(add, R.id.confirm_button);
        assertEquals(app.getString(R.string.add_device_did_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void cloudRefusesACameraAnotherAccountOwns() {
        // The first account adds the camera; a second, newly registered account then logs in and
        // tries to add it.
        String owner = cloudLogin();
        assertEquals(0, dc.addDevice("IPC730003", "1", "Yard"));
        cloudLogin();
        mainList();
        LuAddDeviceActivity add = openAddScreen();
        type(add, R.id.devid_editview, "IPC730003");
        click(add, R.id.confirm_button);
        // The toast names the owner's account inside the app's message.
        waitToast("该设备已被" + owner + "用户添加");
        assertFalse(add.isFinishing());
        // The refused camera never reaches the data center.
        assertNull(dc.camModelForDevID("IPC730003"));
    }

    @Test
    public void qrImageFillsIdAndPassword() throws Exception {
        localList();
        LuAddDeviceActivity add = openAddScreen();
        // The scan icon sits inside the id field.
        add.findViewById(R.id.devid_editview).findViewById(R.id.righticon_imageview).performClick();
        CaptureActivity capture = startedActivity(CaptureActivity.class);
        click(capture, R.id.fl_zxing_ImportQRCode);
        // Importing from a picture starts a pick for result, which the test answers with the
        // generated PNG's file URI.
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrPng("IPC100002&888888"))));
        assertTrue(capture.isFinishing());
        // Text of the form IPC100002&888888 splits at the ampersand into the id and the password
        // fields.
        assertArrayEquals(new String[]{"IPC100002", "888888"}, backToAddScreen());

        // A code without "ID&PWD" is refused and the scanner stays.
        capture = start(CaptureActivity.class, new Intent());
        // A fresh scanner screen, started directly, because the first one finished.
        click(capture, R.id.fl_zxing_ImportQRCode);
        pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrPng("http://example.invalid/x&y"))));
        // The refusal appears in the app's prompt dialog, not as a toast.
        assertEquals(app.getString(R.string.global_invalid_id), promptText());
        assertFalse(capture.isFinishing());
    }

    @Test
    public void lanSearchListsLanCamerasAndATapFillsTheId() {
        localList(cam("IPC100001", "123456"));
        LuAddDeviceActivity add = openAddScreen();
        click(add, R.id.lan_search_button);
        // The search screen is built from the intent the add screen started it with.
        ActivityController<LuLanSearchActivity> lanCtl =
                Robolectric.buildActivity(LuLanSearchActivity.class, startedIntent(LuLanSearchActivity.class)).setup();
        LuLanSearchActivity lan = lanCtl.get();
        ListView found = lan.findViewById(R.id.listview);
        // Search results arrive asynchronously, so the test waits for the count.
        waitUntil("LAN camera", () -> found.getAdapter().getCount() == 1, 10000);
        View first = found.getAdapter().getView(0, null, found);
        assertEquals("IPC100002", text(first, R.id.title_textview));
        // The camera answers from loopback, so its address reads 127.0.0.1.
        assertEquals("127.0.0.1", text(first, R.id.detail_textview));
        found.performItemClick(first, 0, 0);
        assertTrue(lan.isFinishing());
        // A LAN pick fills only the id; the password field stays empty.
        assertArrayEquals(new String[]{"IPC100002", ""}, backToAddScreen());
        // After the search screen is destroyed, no receiver for the LAN search action may belong
        // to it or to its inner classes, whose names start with its own.
        lanCtl.pause().stop().destroy();
        for (android.content.BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(LuDataCenter.g_lanDeviceSearchIntentAction)))
            assertFalse(r.getClass().getName().startsWith(LuLanSearchActivity.class.getName()));
    }

    @Test
    public void wrongPasswordRowTakesTheRightOneAndComesOnline() {
        ListView list = localList(cam("IPC100002", "000000"));
        waitState(list, "IPC100002", R.string.global_pwd_error);
        // Tapping a row whose password was refused asks for a new one in the input dialog.
        row(list, 0).performClick();
        commitInput("888888");
        waitState(list, "IPC100002", R.string.global_online);
        // The wait also covers a save that lands after the state has changed.
        waitUntil("password saved", () -> "888888".equals(LuDefaultSetting.getDeviceInfo(app).get(0).camPwd), 5000);
    }

    @Test
    public void slidingARowOpensDeleteWhichRemovesTheCamera() {
        ListView list = localList(cam("IPC100001", "123456"));
        waitState(list, "IPC100001", R.string.global_online);
        View row = row(list, 0);
        // A leftward drag opens the row's SlideLayout and shows its delete button.
        swipeLeft(row);
        assertTrue(((SlideLayout) row).isOpen());
        row.findViewById(R.id.tv_delete).performClick();
        // Delete asks for confirmation first.
        commitPrompt();
        waitToast(app.getString(R.string.lu_device_setting_remove_device_succeed));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, emptyView().getVisibility());
        assertTrue(LuDefaultSetting.getDeviceInfo(app).isEmpty());
    }

    @Test
    public void shareOneCameraRefusesSelfAndRepeatsThenCancels() {
        // The friend is registered before this account logs in, so both exist on the cloud.
        String friend = register();
        String me = cloudLogin();
        dc.addDevice("IPC700001", "1", "Gate");
        ListView list = mainList();
        // Sharing goes ahead with the camera offline.
        waitState(list, "IPC700001", R.string.global_not_online);
        row(list, 0).findViewById(R.id.setting_button).performClick();
        LuRootSettingActivity settings = startedActivity(LuRootSettingActivity.class);
        // The settings row is found by its title, so its position is not relied on.
        tapTitled(settings.findViewById(R.id.listview), app.getString(R.string.lu_device_setting_share));
        LuShareDeviceActivity share = startedActivity(LuShareDeviceActivity.class);
        ListView shared = share.findViewById(R.id.listview);
        // The share screen shows the app's dialog while it loads; once the dialog closes, the list
        // is loaded.
        waitUntil("share list", () -> !dialogShowing(), 10000);
        assertEquals(0, shared.getAdapter().getCount());

        // shareBtnAction is called directly with a null view, as the layout's click handler would
        // be called.
        share.shareBtnAction(null);
        commitInput(me);
        assertEquals(app.getString(R.string.share_account_cannot_self), ShadowToast.getTextOfLatestToast());
        share.shareBtnAction(null);
        commitInput(friend);
        waitToast(app.getString(R.string.share_account_succeed, friend));
        assertEquals(friend, text(shared.getAdapter().getView(0, null, shared), R.id.title_textview));
        share.shareBtnAction(null);
        commitInput(friend);
        assertEquals(app.getString(R.string.share_account_exist), ShadowToast.getTextOfLatestToast());

        // With the cloud out of reach the cancel is refused and the friend stays.
        String server = LuDefaultSetting.getServerAddress(app);
        // With no server listening at this address, the cancel request fails.
        LuDefaultSetting.setServerAddress(app, "127.0.0.2:1");
        shared.performItemClick(shared.getAdapter().getView(0, null, shared), 0, 0);
        commitPrompt();
        waitToast("网络异常");
        assertEquals(1, shared.getAdapter().getCount());
        // The real address is restored before the second try and stays for later tests.
        LuDefaultSetting.setServerAddress(app, server);
        shared.performItemClick(shared.getAdapter().getView(0, null, shared), 0, 0);
        commitPrompt();
        waitToast(app.getString(R.string.share_account_cancel_succeed, friend));
        assertEquals(0, shared.getAdapter().getCount());
        assertTrue(dc.getSharedList("IPC700001").isEmpty());
    }

    @Test
    public void cancellingAShareTheFriendAlreadyDroppedKeepsRowsInStep() {
        String friend = register();
        String me = cloudLogin();
        dc.addDevice("IPC710001", "1", "Gate");
        assertEquals(0, dc.shareDevice("IPC710001", friend));
        // The share screen is opened straight from an intent that carries the devid and title
        // extras it reads.
        Intent intent = new Intent(app, LuShareDeviceActivity.class).putExtra("devid", "IPC710001").putExtra("title", "share");
        LuShareDeviceActivity share = start(LuShareDeviceActivity.class, intent);
        ListView shared = share.findViewById(R.id.listview);
        // The list is loaded from the cloud, hence the wait.
        waitUntil("share list", () -> shared.getAdapter().getCount() == 1, 10000);
        // The friend removes the shared camera from his own account first.
        assertEquals(0, dc.login(friend, "pass123"));
        assertEquals(0, dc.deleteDevice(dc.camModelForDevID("IPC710001")));
        // Logged back in as the owner before the cancel.
        assertEquals(0, dc.login(me, "pass123"));

        shared.performItemClick(shared.getAdapter().getView(0, null, shared), 0, 0);
        commitPrompt();
        waitUntil("refused", () -> !dialogShowing(), 10000);
        // The toast is the data center's last error text, strErr.
        assertEquals(dc.strErr, ShadowToast.getTextOfLatestToast());
        // The refused cancel keeps the row, and row 0 still names the friend.
        assertEquals(friend, text(shared.getAdapter().getView(0, null, shared), R.id.title_textview));
        shared.performItemClick(shared.getAdapter().getView(0, null, shared), 0, 0);
        // Tapping again prompts with the same friend, so the rows and the adapter data stayed in
        // step.
        assertEquals(app.getString(R.string.share_account_cancel_tip, friend), promptText());
    }

    @Test
    public void sharedRowWithAPendingPasswordOpensAndGoesWhenTheShareIsWithdrawn() {
        String friend = register();
        cloudLogin();
        // A pending password is set on the cloud for this camera before it is added.
        cloud.getHttp().setPendingPwd("IPC740001", "2");
        dc.addDevice("IPC740001", "1", "Gate");
        assertEquals(0, dc.shareDevice("IPC740001", friend));
        // From here the data center is logged in as the friend, who sees the shared camera.
        assertEquals(0, dc.login(friend, "pass123"));
        ListView list = mainList();
        waitState(list, "IPC740001", R.string.global_not_online);
        row(list, 0).performClick();
        // An offline shared row gives the same not-online toast as any offline row.
        assertEquals(app.getString(R.string.global_not_online), ShadowToast.getTextOfLatestToast());
        assertEquals(0, dc.cancelShared("IPC740001", friend));   // the owner takes the share back
        pullToRefresh(list);
        // Both the refresh and a reload run before the count is checked.
        deviceList().reloadData();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aPendingPasswordTheCameraTookIsUsedToLogInAgain() {
        cloud.getHttp().setPendingPwd("IPC100002", "777777");
        // The app logs in with 888888, while the cloud holds 777777 as the camera's pending
        // password.
        ListView list = localList(cam("IPC100002", "888888"));
        waitUntil("camera took it", () -> "777777".equals(cloud.getCamera("IPC100002").getPassword()), 15000);
        // The app then stores the new password for the camera as well.
        waitUntil("password saved", () -> "777777".equals(LuDefaultSetting.getDeviceInfo(app).get(0).camPwd), 5000);
        pullToRefresh(list);
        // After a refresh the camera is online under its new password.
        waitState(list, "IPC100002", R.string.global_online);
        cloud.getHttp().setPendingPwd("IPC100002", "888888");   // its own password back for the other tests
        pullToRefresh(list);
        waitUntil("password back", () -> "888888".equals(cloud.getCamera("IPC100002").getPassword()), 15000);
    }

    @Test
    public void shareSeveralCamerasFromTheMoreTab() {
        String friend = register();
        cloudLogin();
        dc.addDevice("IPC720001", "1", "Gate");
        dc.addDevice("IPC720002", "1", "Yard");
        mainList();
        // The More tab is the one fragment not hidden after the switch, so the stream's first
        // match is it.
        mMain.findViewById(R.id.navigation_more).performClick();
        idle(100);
        ListView more = mMain.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden())
                .findFirst().get().getView().findViewById(R.id.listview);
        tapTitled(more, app.getString(R.string.mine_cell_multi_share));
        LuMultiShareDeviceActivity multi = startedActivity(LuMultiShareDeviceActivity.class);
        // Confirm with no camera selected is refused with a toast.
        multi.findViewById(R.id.right_text_button).performClick();
        assertEquals(app.getString(R.string.share_account_no_device), ShadowToast.getTextOfLatestToast());

        ListView cams = multi.findViewById(R.id.listview);
        // Both cameras are picked by item clicks, and confirm then asks for the friend's account.
        for (int i = 0; i < 2; i++) cams.performItemClick(cams.getAdapter().getView(i, null, cams), i, i);
        multi.findViewById(R.id.right_text_button).performClick();
        commitInput(friend);
        waitToast(app.getString(R.string.share_account_succeed, friend));
        for (String id : new String[]{"IPC720001", "IPC720002"}) {
            // Each camera's share list on the cloud now begins with the friend, under the mobile
            // key.
            assertEquals(friend, dc.getSharedList(id).get(0).optString("mobile"));
        }
    }

    @Test
    public void alarmMessagesLoadOlderAndDeleteSelected() {
        // IPC500005 gets 104 messages added with 1 and then one added with 4, the newest;
        // IPC500006 gets 101.
        for (int i = 0; i < 104; i++) cloud.getHttp().addAlarmMessage("IPC500005", 1, 1);
        cloud.getHttp().addAlarmMessage("IPC500005", 4, 2);
        for (int i = 0; i < 101; i++) cloud.getHttp().addAlarmMessage("IPC500006", 1, 1);
        localList(cam("IPC500005", "1"), cam("IPC500006", "1"));
        // The message screen opens on the camera stored as the last one viewed.
        LuDefaultSetting.setLastMessageDevid(app, "IPC500005");
        LuMessageListActivity messages = start(LuMessageListActivity.class, new Intent());
        ListView list = messages.findViewById(R.id.listview);
        // The first page holds 100 messages.
        waitUntil("messages", () -> list.getAdapter().getCount() == 100, 10000);
        View newest = list.getAdapter().getView(0, null, list);
        assertTrue(text(newest, R.id.filetime_textview).endsWith("第二次有人棒状物体"));
        ((RefreshLayout) messages.findViewById(R.id.refreshLayout)).autoLoadMore();
        // Loading more brings the remaining 5: 100 + 5 = 105.
        waitUntil("older messages", () -> list.getAdapter().getCount() == 105, 10000);

        messages.findViewById(R.id.right_imageview).performClick();
        // The two newest, including the one added with 4, are selected and deleted, leaving 103.
        for (int i = 0; i < 2; i++) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        messages.findViewById(R.id.delete_btn).performClick();
        commitPrompt();
        waitToast(app.getString(R.string.lu_message_delete_succeed));
        assertEquals(103, list.getAdapter().getCount());
        // Read from the cloud: page 1 now starts with a type 1 message, and the page after the
        // 100th id holds 103 − 100 = 3.
        List<LuMessageModel> page = dc.loadMessage("IPC500005", 1, 0);
        assertEquals(1, page.get(0).msgType);
        assertEquals(3, dc.loadMessage("IPC500005", 2, page.get(99).msgid).size());
        // Deleting also leaves edit mode.
        assertFalse(((LuActionBar) messages.mActionBar).isEdit());

        // The other camera's older messages are offered, though this one's ran out.
        messages.findViewById(R.id.normal_title_layout).performClick();
        // The title opens a camera picker dialog, and the other camera is picked by its title.
        tapTitled(ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv), "IPC500006");
        waitUntil("other camera's messages", () -> list.getAdapter().getCount() == 100, 10000);
        ((RefreshLayout) messages.findViewById(R.id.refreshLayout)).autoLoadMore();
        // 101 messages: one page of 100, then 1 older.
        waitUntil("its older message", () -> list.getAdapter().getCount() == 101, 10000);
    }

    @Test
    public void deletingRefillsOlderMessagesOnlyWhenFewerThanTenRemain() {
        for (int i = 0; i < 110; i++) cloud.getHttp().addAlarmMessage("IPC600006", 1, 1);
        localList(cam("IPC600006", "1"));
        LuMessageListActivity messages = start(LuMessageListActivity.class, new Intent());
        ListView list = messages.findViewById(R.id.listview);
        waitUntil("messages", () -> list.getAdapter().getCount() == 100, 10000);
        // Select all 100 and keep 15: 85 go, leaving 15 shown and 10 older on the cloud; 15 is not
        // fewer than ten, so nothing is refilled.
        deleteAllBut(messages, 15);
        assertEquals(15, list.getAdapter().getCount());
        deleteAllBut(messages, 5);
        // Keep 5: 10 more go and 5 remain, fewer than ten, so the 10 older ones load: 5 + 10 = 15.
        assertEquals(15, list.getAdapter().getCount());
    }

    @Test
    public void wakeUpCameraSleepsIsWokenForLiveViewAndShowsItsHeartbeats() {
        ListView list = localList(cam("RW1000003", "654321"), cam("IPC100001", "123456"));
        // The wait is on the state text of the wake-up camera's row.
        waitUntil("sleeping", () -> "休眠中".equals(state(list, "RW1000003")), 10000);
        // Its row is found by id, since its position depends on the sort.
        row(list, ids(list).indexOf("RW1000003")).performClick();
        Intent live = startedIntent(LuLiveviewActivity.class);
        assertEquals("RW1000003", live.getStringExtra("devid"));
        // Only create runs on the live view, and that is enough for the camera to be woken.
        Robolectric.buildActivity(LuLiveviewActivity.class, live).create();
        waitUntil("camera woken", () -> cloud.getCamera("RW1000003").isAwake(), 10000);
        // Once woken, the camera comes online over P2P.
        waitUntil("online", () -> dc.camModelForDevID("RW1000003").isP2POnline(), 15000);

        LuHeatBeatListActivity beats = start(LuHeatBeatListActivity.class, new Intent());
        beats.findViewById(R.id.normal_title_layout).performClick();
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
        // The picker's order is not relied on: rw counts up to the RW1000003 row.
        int rw = 0;
        while (!"RW1000003".equals(text(picker.getAdapter().getView(rw, null, picker), R.id.title_textview))) rw++;
        picker.performItemClick(picker.getAdapter().getView(rw, null, picker), rw, rw);
        ListView history = beats.findViewById(R.id.listview);
        waitUntil("heartbeats", () -> history.getAdapter().getCount() >= 2, 10000);
        // The first heartbeat, the newest, is online; the last one is the earlier sleeping beat.
        assertEquals(app.getString(R.string.heart_online), text(history.getAdapter().getView(0, null, history), R.id.detail_textview));
        int last = history.getAdapter().getCount() - 1;
        assertEquals(app.getString(R.string.heart_sleeping), text(history.getAdapter().getView(last, null, history), R.id.detail_textview));
        // Picking a camera here stores it as the last message camera.
        assertEquals("RW1000003", LuDefaultSetting.lastMessageDevid(app));

        // The right button sends the wake-up, and the test waits for its success toast.
        beats.findViewById(R.id.right_text_button).performClick();
        waitToast(app.getString(R.string.heart_wakeup_device_ok));
    }

    // ---- helpers ----

    private static LuCameraModel cam(String id, String pwd) {
        return new LuCameraModel(RuntimeEnvironment.getApplication(), id, id, pwd);
    }

    /** A local login with these cameras stored, then the main screen's device list. */
    private ListView localList(LuCameraModel... cams) {
        // Stored before the main screen starts, so it loads these cameras.
        LuDefaultSetting.setDeviceInfo(app, Arrays.asList(cams));
        ListView list = mainList();
        // The list is taken before the login, and the same view is used after the resume.
        localLogin();
        mMainCtl.pause().resume();
        return list;
    }

    /** A new account registered on the cloud; the main screen sends to login, where it logs in on the cloud form. */
    private String cloudLogin() {
        String account = register();
        // The logout and the flag make the main screen send the user to the login screen.
        dc.logout();
        TabbarMainActivity.isNeedCheckLogin = true;
        mainList();
        // The started login screen is brought up, and the base class logs in on its cloud form.
        cloudLogin(startedActivity(LuLoginActivity.class), account, "pass123");
        return account;
    }

    private String register() {
        // 138 followed by the counter in eight digits, e.g. 13800000001 for the first account.
        String account = String.format("138%08d", ++sAccounts);
        // The SMS code the cloud issued is read back from its HTTP side to complete the
        // registration; every account gets pass123.
        assertEquals(0, dc.getSMSCode(account, 2));
        assertEquals(0, dc.regist(account, "pass123", cloud.getHttp().getSmsCode(account)));
        return account;
    }

    /** The main screen on its device list tab. */
    private ListView mainList() {
        // setup takes the screen through create, start and resume.
        mMainCtl = Robolectric.buildActivity(TabbarMainActivity.class, new Intent()).setup();
        mMain = mMainCtl.get();
        idle(100);
        return deviceList().getView().findViewById(R.id.listview);
    }

    private LuDeviceListFragment deviceList() {
        return (LuDeviceListFragment) mMain.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LuDeviceListFragment).findFirst().get();
    }

    private View emptyView() {
        return deviceList().getView().findViewById(R.id.emptyview);
    }

    private LuAddDeviceActivity openAddScreen() {
        // right_imageview on the main screen is its add button.
        mMain.findViewById(R.id.right_imageview).performClick();
        mAddCtl = Robolectric.buildActivity(LuAddDeviceActivity.class, startedIntent(LuAddDeviceActivity.class)).setup();
        return mAddCtl.get();
    }

    /** Back on the add screen: the id and password fields. */
    private String[] backToAddScreen() {
        // Pause and resume let the add screen take what the scanner or the search left for it.
        mAddCtl.pause().resume();
        LuAddDeviceActivity add = mAddCtl.get();
        return new String[]{((LuCustomTextEditView) add.findViewById(R.id.devid_editview)).getText(),
                ((LuCustomTextEditView) add.findViewById(R.id.pwd_editview)).getText()};
    }

    private void pullToRefresh(ListView list) {
        ((RefreshLayout) deviceList().getView().findViewById(R.id.refreshLayout)).autoRefresh();
        // The refresh shows the app's dialog, and the wait ends once it is not showing, up to 15
        // s.
        waitUntil("refresh done", () -> !dialogShowing(), 15000);
    }

    /** The row as the list shows it (laid out) for this position. */
    private static View row(ListView list, int pos) {
        // Measured and laid out at 480 × 4000 so rows exist as children; the tall height fits
        // every row these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The child index is the position minus the first visible position.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, so no layout is needed.
            ids.add(text(list.getAdapter().getView(i, null, list), R.id.devid_textview));
        }
        return ids;
    }

    private static String state(ListView list, String id) {
        int i = ids(list).indexOf(id);
        // null when the camera is not listed, so waits keep polling.
        return i < 0 ? null : text(list.getAdapter().getView(i, null, list), R.id.state_textview);
    }

    private void waitState(ListView list, String id, int state) {
        String expected = app.getString(state);
        waitUntil(id + " " + expected, () -> expected.equals(state(list, id)), 15000);
    }

    private static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        // Down at x 400, then moves to 100 every 10 ms: a 300 px leftward drag.
        int[] xs = {400, 380, 300, 200, 100};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], 50, 0);
            row.dispatchTouchEvent(e);
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 50, 0));
        // 500 ms lets the row finish sliding open.
        idle(500);
    }

    /** Edit mode, select all, unselect the first `keep` rows, delete them after the prompt. */
    private void deleteAllBut(LuMessageListActivity messages, int keep) {
        ListView list = messages.findViewById(R.id.listview);
        messages.findViewById(R.id.right_imageview).performClick();
        messages.findViewById(R.id.select_button).performClick();
        // After select all, clicking the first keep rows unselects them.
        for (int i = 0; i < keep; i++) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        messages.findViewById(R.id.delete_btn).performClick();
        commitPrompt();
        waitToast(app.getString(R.string.lu_message_delete_succeed));
        // Cleared so the next waitToast cannot match this toast.
        ShadowToast.reset();
    }

    private static void tapTitled(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(R.id.title_textview);
            if (t != null && title.equals(t.getText().toString())) {
                // The row's index is passed as both the position and the id.
                list.performItemClick(v, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private File qrPng(String content) throws Exception {
        // Encoded at 240 × 240 and copied pixel by pixel: set modules black, the rest white.
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // Written as a full-quality PNG into the app's cache dir.
        File f = File.createTempFile("qrcode", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static void commitInput(String text) {
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.lxDialogInputEdit0).findViewById(R.id.lgInputViewEdit)).setText(text);
        // The text goes into the inner edit of the dialog's first input field before the commit.
        input.findViewById(R.id.lxDialogInputCommitBtn).performClick();
    }

    private static void commitPrompt() {
        ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptCommitBtn).performClick();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean dialogShowing() {
        return LuDialog.getInstance().isShowing();
    }

    private static String promptText() {
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptTip);
        // null when the latest dialog has no prompt tip.
        return tip == null ? null : tip.getText().toString();
    }
}
