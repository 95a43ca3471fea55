/*
 * Robolectric tests that drive the camera settings pages and the SD-card file list against the
 * simulated cameras held in cloud, then check what each camera stored. Most tests call online to
 * log in, add a camera and open the main tabs, then reach a page through the device list or start
 * it directly from extras. The static helpers tap adapter rows, fill the app's input and prompt
 * dialogs, and read row text, while waitUntil polls with a timeout for the camera's asynchronous
 * answers. The main field is set by online and read by deviceRow, so online must run before any
 * device row is looked up.
 */
package mykj.cytxipc.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Activity.LuLocalImagePreviewActivity;
import mykj.cytxipc.com.Activity.LuSDPlaybackActivity;
import mykj.cytxipc.com.Activity.Setting.*;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDevFileManage;
import mykj.cytxipc.com.DataCenter.LuDevFileModel;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.cytxipc.com.View.LuDialog;

/** The camera settings screens and the SD-card files, against the stand-in cameras. */
public class SettingsTest extends AppTestSupport {
    /**
     * The camera most tests use. The SD format test uses a second id so that this card's files
     * stay in place for the file-list tests.
     */
    private static final String CAM = "IPC100001";
    private final LuDataCenter dc = LuDataCenter.getInstance();
    /**
     * Set by each online call and read by deviceRow, so a test must bring a camera online before
     * it looks up the camera's row.
     */
    private TabbarMainActivity main;

    // The root list's rows, rename, firmware.
    @Test
    public void rootSettingsShowIdFirmwareAndRename() {
        LuRootSettingActivity root = openRoot(CAM);
        ListView list = root.findViewById(R.id.listview);
        // Row 9 shows the firmware only after the camera answers, so the test waits for it before
        // it checks the id in row 1.
        waitUntil("firmware", () -> "V1.0.0".equals(detail(list, 9)), 10000);
        assertEquals(CAM, detail(list, 1));
        // Row 0 opens the alias dialog. A blank-only alias is refused with a toast and the dialog
        // stays open for the next input.
        tap(list, 0);
        input("   ");
        assertEquals(app.getString(R.string.modify_alias_cannot_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(LuDialog.getInstance().isShowing());
        input("Garden");
        waitToast(R.string.modify_alias_succeed);
        assertEquals("Garden", detail(list, 0));
        // The new alias is checked both on screen and in the first entry of the saved device list.
        assertEquals("Garden", LuDefaultSetting.getDeviceInfo(app).get(0).camAlias);
    }

    // Four quick taps on the id row change the camera's password; reset brings its default back.
    @Test
    public void hiddenCameraPasswordChangeThenFactoryReset() throws Exception {
        LuRootSettingActivity root = openRoot(CAM);
        ListView list = root.findViewById(R.id.listview);
        // Three taps leave the dialog closed; the fourth opens the password dialog.
        for (int i = 0; i < 3; i++) tap(list, 1);
        assertFalse(LuDialog.getInstance().isShowing());
        tap(list, 1);
        String pwd = dc.camModelForDevID(CAM).camPwd;
        // Each try breaks one rule: a wrong old password, a five-character new one, and two new
        // entries that differ. Each must bring the refusal toast at the same index.
        String[][] tries = {{"nope", "abc123", "abc123"}, {pwd, "abc12", "abc12"}, {pwd, "abc123", "abc124"}};
        int[] refusals = {R.string.modify_pwd_invalid_olwd_pwd, R.string.modify_pwd_invalid_new_pwd, R.string.modify_pwd_not_match};
        for (int i = 0; i < tries.length; i++) {
            input(tries[i]);
            assertEquals(app.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
        }
        // With the current password and a matching six-character new one, the change goes through,
        // and the camera and the app's model both hold the new value.
        input(pwd, "abc123", "abc123");
        waitToast(R.string.modify_pwd_success);
        assertEquals("abc123", cloud.getCamera(CAM).getPassword());
        assertEquals("abc123", dc.camModelForDevID(CAM).camPwd);

        // Row 7 is reset. Once its prompt is confirmed the page closes, and the camera's password
        // is 123456 again although it was just changed.
        tap(list, 7);
        commit();
        waitUntil("reset tip closes the page", root::isFinishing, 5000);
        assertEquals("123456", cloud.getCamera(CAM).getPassword());
    }

    // Reboot leaves the page, the app reconnects once the camera is back.
    @Test
    public void rebootReconnects() {
        LuRootSettingActivity root = openRoot(CAM);
        // Row 6 is reboot. Confirming drops the link at once, so the model is offline right after
        // commit.
        tap(root.findViewById(R.id.listview), 6);
        commit();
        LuCameraModel cam = dc.camModelForDevID(CAM);
        assertFalse(cam.isP2POnline());
        waitUntil("reboot tip closes the page", root::isFinishing, 5000);
        // The same model object is polled for up to 15 s until it comes back online without
        // further calls.
        waitUntil("online after the reboot", cam::isP2POnline, 15000);
    }

    // A camera that is not online (here its password is wrong) offers alias, id and remove only.
    @Test
    public void removeCameraNotOnline() {
        // The wrong password keeps the camera from coming online, and the test waits for the state
        // the label names before it opens the settings page.
        LuCameraModel cam = online(CAM, "wrong1", false);
        waitUntil("password refused", () -> cam.state() == 2, 15000);
        deviceRow(CAM).findViewById(R.id.setting_button).performClick();
        LuRootSettingActivity root = startedActivity(LuRootSettingActivity.class);
        ListView list = root.findViewById(R.id.listview);
        // Only four rows are shown, with remove at index 3. Its prompt names the camera by the
        // alias cam that online gives, followed by the id.
        assertEquals(4, list.getCount());
        tap(list, 3);
        assertTrue(promptText().contains("cam(" + CAM + ")"));
        commit();
        waitToast(R.string.lu_device_setting_remove_device_succeed);
        assertTrue(root.isFinishing());
        // After removal the model is gone from the data center and the saved device list is empty.
        assertNull(dc.camModelForDevID(CAM));
        assertTrue(LuDefaultSetting.getDeviceInfo(app).isEmpty());
    }

    // A sleeping wake-up camera is woken first; meanwhile its rows only say so.
    @Test
    public void wakeUpCameraIsWokenFirst() {
        String id = "RW1000003";
        // The test does not wait for online, because the camera starts asleep and is awake only
        // after its settings page has opened.
        online(id, false);
        assertFalse(cloud.getCamera(id).isAwake());
        deviceRow(id).findViewById(R.id.setting_button).performClick();
        LuRootSettingActivity root = startedActivity(LuRootSettingActivity.class);
        ListView list = root.findViewById(R.id.listview);
        // While the camera wakes, row 3 shows the waking text instead of its value, and tapping
        // the row only repeats that text as a toast.
        assertEquals(app.getString(R.string.heart_wakeup_device_doing), detail(list, 3));
        tap(list, 3);
        assertEquals(app.getString(R.string.heart_wakeup_device_doing), ShadowToast.getTextOfLatestToast());
        waitUntil("woken and online", () -> dc.camModelForDevID(id).isP2POnline(), 20000);
        assertTrue(cloud.getCamera(id).isAwake());
        waitUntil("firmware", () -> "V1.0.0".equals(detail(list, 9)), 10000);
        // Once the camera is up, leaving through the back handler finishes the page.
        root.willReturnBack();
        assertTrue(root.isFinishing());
    }

    // Wi-Fi mode, a network picked from the camera's scan, a new password, saved.
    @Test
    public void wifiPickNetworkAndSave() throws Exception {
        LuRootSettingActivity root = openRoot(CAM);
        tap(root.findViewById(R.id.listview), 4);
        LuWiFiSettingActivity wifi = startedActivity(LuWiFiSettingActivity.class);
        ListView list = wifi.findViewById(R.id.listview);
        // The SSID the camera holds is read from its stored settings, so the screen can be
        // compared with it.
        String ssid = cloud.getCamera(CAM).getSettings("WifiSsidParam").getString("s8Ssid");
        // Row 1 is an edit field, read through the on-screen child. It fills only after the
        // camera's answer arrives.
        waitUntil("read", () -> edit(list, 1).getText().length() > 0, 10000);
        // Mode option 0 keeps station mode, which the saved u8Mode of 0 confirms at the end.
        pick(list, 0, 0);
        waitUntil("ssid", () -> ssid.equals(edit(list, 1).getText().toString()), 10000);
        // The search button opens the picker over the scanned networks, and its row 1 must be the
        // second entry of the data center's SSID list.
        child(list, 1).findViewById(R.id.search_btn).performClick();
        LuOptionSetActivity picker = startedActivity(LuOptionSetActivity.class);
        assertEquals(dc.ssidList.get(1), title(picker.findViewById(R.id.listview), 1));
        tap(picker.findViewById(R.id.listview), 1);
        waitUntil("picked ssid", () -> dc.ssidList.get(1).equals(edit(list, 1).getText().toString()), 5000);
        // The password is typed into the on-screen row 2, as a user would type it.
        edit(list, 2).setText("newpass99");
        save(wifi);
        // A saved Wi-Fi change leads back to the main tabs instead of only finishing the page.
        startedIntent(TabbarMainActivity.class);
        JSONObject kept = cloud.getCamera(CAM).getSettings("WifiSsidParam");
        assertEquals(0, kept.getInt("u8Mode"));
        assertEquals(dc.ssidList.get(1), kept.getString("s8Ssid"));
        assertEquals("newpass99", kept.getString("s8PassWd"));
    }

    // AP mode sends the mode, then the AP's name and password.
    @Test
    public void wifiApModeSave() throws Exception {
        // No root page is involved: the Wi-Fi page starts from the two extras it reads, devid and
        // title.
        LuWiFiSettingActivity wifi = start(LuWiFiSettingActivity.class, extras(online(CAM, true), "Wi-Fi"));
        ListView list = wifi.findViewById(R.id.listview);
        // The test waits for both the mode text and the SSID field, since the camera fills both
        // in.
        waitUntil("read", () -> !detail(list, 0).isEmpty() && edit(list, 1).getText().length() > 0, 10000);
        tap(list, 0);
        LuOptionSetActivity picker = startedActivity(LuOptionSetActivity.class);
        // The mode picker offers three options. Option 1 is AP, which shows when the SSID field
        // switches to a name built from the camera id.
        assertEquals(3, picker.<ListView>findViewById(R.id.listview).getCount());
        tap(picker.findViewById(R.id.listview), 1);
        waitUntil("AP rows", () -> "AP-IPC100001".equals(edit(list, 1).getText().toString()), 5000);
        edit(list, 1).setText("Cam-AP");
        save(wifi);
        startedIntent(TabbarMainActivity.class);
        // The mode and the AP name land in two separate settings objects, WifiSsidParam and
        // APSsidParam.
        assertEquals(1, cloud.getCamera(CAM).getSettings("WifiSsidParam").getInt("u8Mode"));
        assertEquals("Cam-AP", cloud.getCamera(CAM).getSettings("APSsidParam").getString("s8Ssid"));
    }

    // Sub stream codec, resolution, frame rate and bit rate.
    @Test
    public void videoEncodingSubStream() throws Exception {
        LuRootSettingActivity root = openRoot(CAM);
        tap(root.findViewById(R.id.listview), 3);
        LuVideoEncoderActivity video = startedActivity(LuVideoEncoderActivity.class);
        ListView list = video.findViewById(R.id.listview);
        // The sub stream segment is chosen first. Its rows read empty until the camera returns the
        // sub stream's values.
        child(list, 0).findViewById(R.id.segment_streamtype_sub).performClick();
        waitUntil("sub stream read", () -> !detail(list, 1).isEmpty(), 10000);
        pick(list, 1, 1);
        pick(list, 2, 1);
        pick(list, 3, 5);
        tap(list, 4);
        input("300");
        // Frame rate option 5 shows as 10 fps, and the bit rate input in between does not change
        // it.
        assertEquals("10 fps", detail(list, 3));
        save(video);
        waitUntil("saved", video::isFinishing, 10000);
        JSONObject kept = cloud.getCamera(CAM).getSettings("VideoEncParam1");
        // The expected fields, in order, are codec type, width, height, frame rate and bit rate.
        // The frame rate of 10 and the bit rate of 300 come from the choices above.
        assertEquals("2 160 90 10 300", kept.getInt("u8VideoCodecType") + " " + kept.getInt("u16VideoWidth") + " "
                + kept.getInt("u16VideoHeight") + " " + kept.getInt("u8FrameRate") + " " + kept.getInt("u16BitRateKps"));
    }

    // Audio (no entry in this build: started with the extras it reads).
    @Test
    public void audioSettings() throws Exception {
        LuAudioEncodeActivity audio = start(LuAudioEncodeActivity.class, extras(online(CAM, true), "Audio"));
        ListView list = audio.findViewById(R.id.listview);
        waitUntil("read", () -> !detail(list, 0).isEmpty(), 10000);
        pick(list, 0, 0);
        pick(list, 1, 1);
        pick(list, 2, 4);
        pick(list, 3, 1);
        // The speaker bar is found in row 5 of a fresh adapter view.
        SeekBar speaker = row(list, 5).findViewById(R.id.seekbar);
        speaker.setProgress(30);
        // setProgress does not fire onStopTrackingTouch, so the listener is called by hand, as the
        // end of a drag would call it.
        shadowOf(speaker).getOnSeekBarChangeListener().onStopTrackingTouch(speaker);
        save(audio);
        waitUntil("saved", audio::isFinishing, 10000);
        JSONObject kept = cloud.getCamera(CAM).getSettings("AudioParam");
        // The last field, 30, is the volume set on the bar.
        assertEquals("0 false 1 10 16000 30", kept.getInt("u8Enable") + " " + kept.getBoolean("Enable") + " "
                + kept.getInt("u32ChnNum") + " " + kept.getInt("u8EncodeType") + " " + kept.getInt("u32SampleRate")
                + " " + kept.getInt("u8AoutVolume"));
    }

    // Alarm; a duration under 15 s is asked for again before saving.
    @Test
    public void alarmSettingsAskAgainForShortDuration() throws Exception {
        LuAlarmSettingActivity alarm = start(LuAlarmSettingActivity.class, extras(online(CAM, true), "Alarm"));
        ListView list = alarm.findViewById(R.id.listview);
        // The alarm page is ready once it has its 12 rows and the first row shows a value.
        waitUntil("read", () -> list.getCount() == 12 && !detail(list, 0).isEmpty(), 10000);
        pick(list, 1, 2);
        pick(list, 5, 0);
        pick(list, 8, 3);
        tap(list, 4);
        // 10 s is under the 15 s floor, so Save opens a new input dialog whose title is checked
        // below.
        input("10");
        save(alarm);
        assertEquals("时间过短，可能造成设备还来不及连网而再次休眠",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogInputTitle)).getText().toString());
        // 20 s passes, and the save goes through without a second tap on Save.
        input("20");
        waitUntil("saved", alarm::isFinishing, 10000);
        JSONObject kept = cloud.getCamera(CAM).getSettings("AlarmControlParam");
        // The last field is 20, the re-entered duration, not the refused 10.
        assertEquals("2 0 3 20", kept.getInt("u8MdAlarmLevel") + " " + kept.getInt("u8AlarmMessagePush") + " "
                + kept.getInt("u8AlarmSnapNumber") + " " + kept.getInt("u8AlarmRecordSeconds"));
    }

    // Recording.
    @Test
    public void recordSettings() throws Exception {
        LuRecordSettingActivity record = start(LuRecordSettingActivity.class, extras(online(CAM, true), "Record"));
        ListView list = record.findViewById(R.id.listview);
        waitUntil("read", () -> !detail(list, 0).isEmpty(), 10000);
        pick(list, 0, 1);
        pick(list, 1, 0);
        pick(list, 2, 10);
        tap(list, 3);
        // The seconds per file are typed into the input dialog that row 3 opens.
        input("120");
        pick(list, 4, 1);
        save(record);
        waitUntil("saved", record::isFinishing, 10000);
        JSONObject kept = cloud.getCamera(CAM).getSettings("RecordControlParam");
        // The expected values follow the rows set above, in order: 1, 0, 10, 120 and 1.
        assertEquals("1 0 10 120 1", kept.getInt("u8AutoRecordEnable") + " " + kept.getInt("u8RecordStrChn") + " "
                + kept.getInt("u8PreRecordSeconds") + " " + kept.getInt("u16RecordSecondsPerFile") + " "
                + kept.getInt("u8FullProcPolicy"));
    }

    // A save the camera does not answer ends after 6 s with a failure; the screen stays.
    @Test
    public void unansweredSaveFails() {
        LuCameraModel cam = online(CAM, true);
        LuRecordSettingActivity record = start(LuRecordSettingActivity.class, extras(cam, "Record"));
        ListView list = record.findViewById(R.id.listview);
        waitUntil("read", () -> !detail(list, 0).isEmpty(), 10000);
        // Cutting the link after the read leaves the camera unable to answer the save.
        dc.doDisconnectCamera(cam);
        save(record);
        // This idles just past the 6 s wait, so the failure toast must already be there.
        idle(6100);
        assertEquals(app.getString(R.string.global_operation_failed), ShadowToast.getTextOfLatestToast());
        // Neither the progress dialog nor a finishing page remains, so the page stays for another
        // try.
        assertFalse(LuDialog.getInstance().isShowing() || record.isFinishing());
    }

    // Before the camera answers, the rows and Save do nothing.
    @Test
    public void rowsAndSaveWaitForTheCamerasAnswer() {
        LuCameraModel cam = online(CAM, true);
        // The camera is disconnected before the pages start, so neither page ever gets the
        // camera's values.
        dc.doDisconnectCamera(cam);
        LuAlarmSettingActivity alarm = start(LuAlarmSettingActivity.class, extras(cam, "Alarm"));
        tap(alarm.findViewById(R.id.listview), 0);
        save(alarm);
        LuRecordSettingActivity record = start(LuRecordSettingActivity.class, extras(cam, "Record"));
        tap(record.findViewById(R.id.listview), 0);
        save(record);
        // Neither a tapped row nor Save opened a dialog or closed either page.
        assertFalse(LuDialog.getInstance().isShowing() || alarm.isFinishing() || record.isFinishing());
    }

    // The tip row under the options chooses nothing.
    @Test
    public void optionPickerTipRowChoosesNothing() {
        // With two options and a tip, adapter position 2 is the tip row after A and B.
        LuOptionSetActivity picker = start(LuOptionSetActivity.class, new Intent().putExtra("title", "Pick")
                .putExtra("tip", "Tip").putStringArrayListExtra("dataArr", new ArrayList<>(Arrays.asList("A", "B"))));
        List<Integer> chosen = new ArrayList<>();
        // The listener only records indexes, so an empty list afterwards shows that the tap
        // reached no choice.
        LuOptionSetActivity.setInterface((index, identify) -> chosen.add(index));
        tap(picker.findViewById(R.id.listview), 2);
        assertTrue(chosen.isEmpty());
        assertFalse(picker.isFinishing());
    }

    // SD card sizes and format (on the second camera, whose card no other test reads).
    @Test
    public void sdCardInfoAndFormat() {
        String id = "IPC100002";
        LuSDCardActivity sd = start(LuSDCardActivity.class, extras(online(id, true), "SD"));
        ListView list = sd.findViewById(R.id.listview);
        // Row 0 is the total size and row 1 the used size, which must not be 0 MB while files
        // exist.
        waitUntil("sizes", () -> "8192 MB".equals(detail(list, 0)), 10000);
        assertFalse(cloud.getCamera(id).getSdFiles().isEmpty());
        assertFalse("0 MB".equals(detail(list, 1)));
        // Row 3's button starts the format, and its prompt is confirmed with commit.
        row(list, 3).findViewById(R.id.confirm_button).performClick();
        commit();
        waitToast(R.string.lu_device_setting_sd_format_success);
        // The used size drops to 0 MB and the camera keeps no files.
        waitUntil("emptied", () -> "0 MB".equals(detail(list, 1)), 5000);
        assertTrue(cloud.getCamera(id).getSdFiles().isEmpty());
    }

    // GB28181 menu, platform and video channel.
    @Test
    public void gb28181PlatformAndChannel() throws Exception {
        LuGb28181MenuActivity menu = start(LuGb28181MenuActivity.class, extras(online(CAM, true), "GB28181"));
        ListView menuList = menu.findViewById(R.id.listview);
        tap(menuList, 0);
        LuGb28181SettingActivity platform = startedActivity(LuGb28181SettingActivity.class);
        ListView list = platform.findViewById(R.id.listview);
        waitUntil("read", () -> !detail(list, 0).isEmpty(), 10000);
        // Option 1 on row 0 turns the platform on, as the saved u8Enable of 1 shows.
        pick(list, 0, 1);
        tap(list, 1);
        input("10.1.2.3");
        String localPort = detail(list, 6);
        // Each number row gets an empty entry. Row 6's local port reads the same afterwards, so an
        // empty entry leaves the value unchanged.
        for (int numberRow : new int[]{2, 6, 9, 10, 11}) {
            tap(list, numberRow);
            input("");
        }
        assertEquals(localPort, detail(list, 6));
        tap(list, 2);
        // 5070 becomes the server port, saved as aszSrvSockPort.
        input("5070");
        // Option 1 on row 8 is the transport, saved as enTransProtocol 1.
        pick(list, 8, 1);
        save(platform);
        waitUntil("saved", platform::isFinishing, 10000);
        JSONObject kept = cloud.getCamera(CAM).getSettings("GB28181Param");
        assertEquals("1 10.1.2.3 5070 1", kept.getInt("u8Enable") + " " + kept.getString("aszIpAddr") + " "
                + kept.getInt("aszSrvSockPort") + " " + kept.getInt("enTransProtocol"));

        // The menu page is still behind the finished platform page, so its list can be tapped
        // again.
        tap(menuList, 1);
        LuGb28181ChnActivity chn = startedActivity(LuGb28181ChnActivity.class);
        ListView chnList = chn.findViewById(R.id.listview);
        waitUntil("read", () -> !detail(chnList, 0).isEmpty(), 10000);
        tap(chnList, 0);
        input("Gate");
        // Option 1 on row 2 is the stream type, saved as enStrmType 1 next to the name Gate.
        pick(chnList, 2, 1);
        save(chn);
        waitUntil("saved", chn::isFinishing, 10000);
        kept = cloud.getCamera(CAM).getSettings("GB28181DevVideoChnParam");
        assertEquals("Gate 1", kept.getString("aszName") + " " + kept.getInt("enStrmType"));
    }

    // Search by type, date and time; pages of 20 through the footer.
    @Test
    public void sdFilesSearchAndPages() throws Exception {
        LuSDFileListActivity sd = openSdFiles();
        ListView list = sd.findViewById(R.id.listview);
        // total is the card's file count, which openSdFiles ensures is more than 20.
        int total = cloud.getCamera(CAM).getSdFiles().size();
        waitUntil("first page", () -> list.getCount() == 20, 10000);
        TextView tip = sd.findViewById(R.id.tip_textview);
        // The tip holds the total and how many files are shown: first 20, then every file after
        // the footer load.
        assertEquals(app.getString(R.string.sd_files_count_info, total, 20), tip.getText().toString());
        ((RefreshLayout) sd.findViewById(R.id.refreshLayout)).autoLoadMore();
        // One footer load must bring in every remaining file, so the card may hold at most one
        // more page beyond the first.
        waitUntil("second page", () -> list.getCount() == total, 10000);
        assertEquals(app.getString(R.string.sd_files_count_info, total, total), tip.getText().toString());

        // Type 3 is Picture, and the list then shows at most one page of .jpg files.
        chooseType(sd, 3);
        long pictures = cloud.getCamera(CAM).getSdFiles().stream().filter(p -> p.endsWith(".jpg")).count();
        // Math.min covers a card with fewer than 20 pictures; for example, 12 pictures give a list
        // of 12.
        waitUntil("pictures", () -> list.getCount() == Math.min(20, pictures) && fileName(list, 0).endsWith(".jpg"), 10000);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // The search runs only when the action bar's Search is pressed, and yesterday yields no
        // files.
        pickDate(sd, day);
        save(sd);
        waitUntil("nothing yesterday", () -> !LuDialog.getInstance().isShowing() && list.getCount() == 0, 10000);

        // Back to today with an end time of 00:00, which leaves no files in range, as the wait
        // label says.
        pickDate(sd, Calendar.getInstance());
        sd.findViewById(R.id.endtime_layout).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only moves the dialog's clock; the positive button passes the time to the
        // page.
        time.updateTime(0, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("00:00", ((TextView) sd.findViewById(R.id.endtime_textview)).getText().toString());
        save(sd);
        waitUntil("nothing before 00:01", () -> !LuDialog.getInstance().isShowing() && list.getCount() == 0, 10000);
    }

    // Download queue, progress and cancel; the file lands in the album; play.
    @Test
    public void sdFilesDownloadAndPlay() throws Exception {
        LuSDFileListActivity sd = openSdFiles();
        ListView list = sd.findViewById(R.id.listview);
        waitUntil("files", () -> list.getCount() == 20, 10000);
        chooseType(sd, 1);
        waitUntil("normal videos", () -> !LuDialog.getInstance().isShowing() && list.getCount() == 2, 10000);
        List<Integer> parts = new ArrayList<>();
        // Both rows are watched before any download starts, so every text change from the queue
        // onward is caught.
        List<String> first = watch(list, 0, parts), second = watch(list, 1, new ArrayList<>());
        menu(list, 0, R.id.download_button);
        menu(list, 1, R.id.download_button);
        // Both files are queued, then row 1's on-screen button takes the second back out, leaving
        // it not downloaded.
        child(list, 1).findViewById(R.id.download_btn).performClick();
        waitUntil("downloaded", () -> shown(list, 0).endsWith(app.getString(R.string.lu_download_state_downloaded)), 15000);
        // The first text each row took was the wait state, which shows that both were queued.
        assertTrue(first.get(0).endsWith(app.getString(R.string.lu_download_state_wait)));
        assertTrue(second.get(0).endsWith(app.getString(R.string.lu_download_state_wait)));
        assertTrue(shown(list, 1).endsWith(app.getString(R.string.lu_download_state_not_download)));
        // At least one part-way progress value was seen, and the bar is hidden once row 0 is done.
        assertFalse(parts.isEmpty());
        assertEquals(View.INVISIBLE, child(list, 0).findViewById(R.id.progressbar).getVisibility());
        LuDevFileModel video = model(list, 0);
        // The file on disk is as long as the camera reported, and the local record marks it as
        // type 1.
        assertEquals(video.fileSize, new java.io.File(video.targetPath).length());
        assertEquals(1, LuLocalFileSQLiteOpenHelper.getInstance(app).queryFileByFileID(video.fileID).filetype);
        // A downloaded video plays in an outside viewer through ACTION_VIEW. One not downloaded
        // opens the SD playback page with the very same model object.
        menu(list, 0, R.id.play_button);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        menu(list, 1, R.id.play_button);
        assertEquals(CAM, startedIntent(LuSDPlaybackActivity.class).getStringExtra("devid"));
        assertSame(model(list, 1), LuSDPlaybackActivity.fileModel);

        chooseType(sd, 3);
        waitUntil("pictures", () -> !LuDialog.getInstance().isShowing() && list.getCount() > 1, 10000);
        menu(list, 0, R.id.download_button);
        // The picture at row 0 is waited on through its model's download state, not through the
        // row text.
        waitUntil("picture", () -> model(list, 0).downloadState == LuDevFileManage.LuDownloadState_succeed, 15000);
        LuDevFileModel picture = model(list, 0);
        // Pictures are stored with type 0 and videos with type 1.
        assertEquals(0, LuLocalFileSQLiteOpenHelper.getInstance(app).queryFileByFileID(picture.fileID).filetype);
        menu(list, 0, R.id.play_button);
        Intent preview = startedIntent(LuLocalImagePreviewActivity.class);
        // The preview gets a one-path list holding the downloaded picture. A picture not
        // downloaded only shows a toast.
        assertEquals(Arrays.asList(picture.targetPath), preview.getStringArrayListExtra("dataArray"));
        menu(list, 1, R.id.play_button);
        assertEquals(app.getString(R.string.sd_files_picture_cannot_play), ShadowToast.getTextOfLatestToast());
    }

    // Delete; leaving while downloading asks first and cancels.
    @Test
    public void sdFilesDeleteAndLeaveWhileDownloading() throws Exception {
        LuSDFileListActivity sd = openSdFiles();
        ListView list = sd.findViewById(R.id.listview);
        waitUntil("files", () -> list.getCount() == 20, 10000);
        LuDevFileModel gone = model(list, 0);
        menu(list, 0, R.id.delete_button);
        // The delete prompt names the file before commit.
        assertEquals("确定要删除文件 " + gone.fileName + " ?", promptText());
        commit();
        // fileName gives an empty string when the list is empty, so the wait can end even if no
        // row is left.
        waitUntil("deleted", () -> !LuDialog.getInstance().isShowing() && !fileName(list, 0).equals(gone.fileName), 10000);
        assertFalse(cloud.getCamera(CAM).getSdFiles().contains(gone.filePath));

        // Rows whose download already succeeded are skipped, so the tap starts a new download.
        int file = 0;
        while (model(list, file).downloadState == LuDevFileManage.LuDownloadState_succeed) file++;
        menu(list, file, R.id.download_button);
        // The type is switched while the download runs, and the wait lasts until the manager
        // reports that nothing is downloading.
        chooseType(sd, 3);
        waitUntil("downloaded", () -> !LuDevFileManage.getInstance().isDownloading(), 15000);
        ((RefreshLayout) sd.findViewById(R.id.refreshLayout)).autoLoadMore();
        waitUntil("the rest of all files", () -> !LuDialog.getInstance().isShowing()
                && list.getCount() == cloud.getCamera(CAM).getSdFiles().size(), 10000);
        while (model(list, file).downloadState == LuDevFileManage.LuDownloadState_succeed) file++;
        // A second download, started on the full list, keeps the manager busy when the page is
        // left.
        menu(list, file, R.id.download_button);
        sd.willReturnBack();
        // Leaving during a download asks first. Confirming finishes the page and stops the
        // download.
        assertEquals(app.getString(R.string.sd_files_stop_when_exit), promptText());
        commit();
        assertTrue(sd.isFinishing());
        assertFalse(LuDevFileManage.getInstance().isDownloading());
    }

    /** Local login, the camera added as the add screen does, the main tabs (waiting until it is online). */
    private LuCameraModel online(String id, boolean wait) {
        // Uses the password the camera itself holds.
        return online(id, cloud.getCamera(id).getPassword(), wait);
    }

    private LuCameraModel online(String id, String pwd, boolean wait) {
        TabbarMainActivity.isNeedCheckLogin = true;
        // setup creates, starts and resumes the main tabs before the local login.
        ActivityController<TabbarMainActivity> c = Robolectric.buildActivity(TabbarMainActivity.class, new Intent()).setup();
        localLogin();
        main = c.get();
        // The alias is always cam, and the remove test's prompt check relies on it.
        dc.addDevice(id, pwd, "cam");
        LuCameraModel cam = dc.camModelForDevID(id);
        // Without wait, the model is returned at once, possibly still connecting.
        if (wait) waitUntil(id + " online", cam::isP2POnline, 15000);
        // The main tabs go through pause and resume after the camera is added and before any of
        // its rows is looked up.
        c.pause().resume();
        return cam;
    }

    /** The device list's settings button of that camera. */
    private LuRootSettingActivity openRoot(String id) {
        online(id, true);
        deviceRow(id).findViewById(R.id.setting_button).performClick();
        return startedActivity(LuRootSettingActivity.class);
    }

    /** The device list's SD button, with more than a page of files on the card (alarm snapshots). */
    private LuSDFileListActivity openSdFiles() throws Exception {
        LuCameraModel cam = online(CAM, true);
        // More than 20 files are needed so that the list spans two pages, and the card is filled
        // only when it holds fewer.
        if (cloud.getCamera(CAM).getSdFiles().size() <= 20) {
            // Alarm snapshots, 20 per alarm, and alarm recording are turned on. The two
            // PtzControlCmd calls bracket the wait for more than 23 files.
            dc.setDeviceParam(cam, "setAlarmControlParam", new JSONObject("{u8MdAlarmEnable:1,u8AlarmSnapEnable:1,"
                    + "u8AlarmSnapNumber:20,u8AlarmRecordEnable:1,u8AlarmRecordSeconds:15}"));
            dc.setDeviceParam(cam, "PtzControlCmd", new JSONObject("{u8Cmd:4}"));
            waitUntil("alarm pictures", () -> cloud.getCamera(CAM).getSdFiles().size() > 23, 30000);
            dc.setDeviceParam(cam, "PtzControlCmd", new JSONObject("{u8Cmd:0}"));
        }
        deviceRow(CAM).findViewById(R.id.playback_button).performClick();
        return startedActivity(LuSDFileListActivity.class);
    }

    /**
     * Searches the main list for the row whose settings button's tag equals the device id. If no
     * row matches, the test fails.
     */
    private View deviceRow(String id) {
        ListView list = main.findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            if (id.equals(row.findViewById(R.id.setting_button).getTag())) return row;
        }
        throw new AssertionError("no row for " + id);
    }

    /**
     * Carries only devid and title, the extras that pages started without the root page are given
     * here.
     */
    private static Intent extras(LuCameraModel cam, String title) {
        return new Intent().putExtra("devid", cam.devId).putExtra("title", title);
    }

    /**
     * Builds a fresh view with no convertView, so it shows current adapter data but is not the
     * view on screen.
     */
    private static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    /** The row on screen (what the user sees and types in). */
    private static View child(ListView list, int pos) {
        // Runs pending layout first, then maps the adapter position to a child index by
        // subtracting the first visible position. A row scrolled off screen gives null.
        idle(0);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int pos) {
        // The fresh view stands in the click for the row, and both the position and the id are
        // pos.
        list.performItemClick(row(list, pos), pos, pos);
    }

    /** Each text that the detail line of the row on screen takes from now on; part-way bar values go to parts. */
    private static List<String> watch(ListView list, int pos, List<Integer> parts) {
        // The bar and the text view come from the same on-screen row, so the listener reads them
        // together.
        ProgressBar bar = child(list, pos).findViewById(R.id.progressbar);
        List<String> texts = new ArrayList<>();
        ((TextView) child(list, pos).findViewById(R.id.detail_textview)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
                // An update sets the text, then the bar: here the bar still holds the update before.
                if (bar.getProgress() > 0 && bar.getProgress() < 100) parts.add(bar.getProgress());
            }
        });
        // The list starts empty and fills as the row's text changes.
        return texts;
    }

    /** The detail line of the row on screen: size, then the download state. */
    private static String shown(ListView list, int pos) {
        return ((TextView) child(list, pos).findViewById(R.id.detail_textview)).getText().toString();
    }

    /**
     * Reads from a fresh adapter view, which holds the value the adapter currently shows.
     */
    private static String detail(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.detail_textview)).getText().toString();
    }

    private static String title(ListView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.title_textview)).getText().toString();
    }

    private static EditText edit(ListView list, int pos) {
        // Edit fields are taken from the on-screen row, which holds what was typed.
        return child(list, pos).findViewById(R.id.edittext_view);
    }

    /** Taps a row that opens the option picker and picks an option there. */
    private void pick(ListView list, int pos, int option) {
        tap(list, pos);
        // The picker must be the next started activity, and picking an option finishes it.
        LuOptionSetActivity picker = startedActivity(LuOptionSetActivity.class);
        tap(picker.findViewById(R.id.listview), option);
        assertTrue(picker.isFinishing());
        // Lets the page apply the choice before the caller reads any rows.
        idle(0);
    }

    /** Fills the input dialog on screen and presses OK. */
    private static void input(String... texts) {
        // Texts fill the dialog's fields in order, so one text fills only the first field and
        // three fill all of them.
        int[] ids = {R.id.lxDialogInputEdit0, R.id.lxDialogInputEdit1, R.id.lxDialogInputEdit2};
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < texts.length; i++) {
            ((TextView) d.findViewById(ids[i]).findViewById(R.id.lgInputViewEdit)).setText(texts[i]);
        }
        // OK is pressed even for refused input, and the dialog decides whether it closes.
        d.findViewById(R.id.lxDialogInputCommitBtn).performClick();
    }

    private static void commit() {
        // Presses OK on the newest prompt dialog, such as the reset, reboot, remove, format,
        // delete or leave prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptCommitBtn).performClick();
    }

    private static String promptText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lxDialogPromptTip)).getText().toString();
    }

    /** The action bar's right text button: Save, or Search on the file list. */
    private static void save(LuBasicActivity screen) {
        screen.mActionBar.findViewById(R.id.right_text_button).performClick();
    }

    private static LuDevFileModel model(ListView list, int pos) {
        // The play button's tag holds the file's model.
        return (LuDevFileModel) row(list, pos).findViewById(R.id.play_btn).getTag();
    }

    private static String fileName(ListView list, int pos) {
        // Positions past the end give an empty name instead of failing.
        return list.getCount() <= pos ? "" : model(list, pos).fileName;
    }

    /** The file type bubble of the file list: All, Normal video, Alarm video, Picture. */
    private static void chooseType(LuSDFileListActivity sd, int type) {
        sd.findViewById(R.id.filetype_layout).performClick();
        // The bubble opens as a dialog with a list, and the item is clicked with a null view.
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
        types.performItemClick(null, type, type);
    }

    private static void pickDate(LuSDFileListActivity sd, Calendar day) {
        sd.findViewById(R.id.filedate_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Year, month and day are copied from the calendar; both sides use zero-based months.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Taps a file row and a button of the menu it opens. */
    private static void menu(ListView list, int pos, int button) {
        tap(list, pos);
        // The button is looked up in the newest dialog, which is the menu the tap opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }
}
