/*
 * Drives the app's live-view and SD-card playback screens with Robolectric against the camera that
 * `cloud` models, checking its pictures, quality switching, PTZ, snapshots, recordings, audio mute
 * flags, image and exposure settings, flip and mirror, signal icons, full screen and playback
 * speed. Setup logs in, makes sure the camera is listed and online, and registers a receiver that
 * files every camera reply in `replies` under its top-level JSON key. `ask` clears that key, sends
 * a get request through the data center and waits for a fresh reply. Screens are opened through
 * `open`, which keeps the controller in `screen` so `leave` can tear it down. Pictures are judged
 * by `likeCamera`, which predicts a checker pattern from pan, tilt and zoom.
 */
package mykj.cytxipc.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.common.io.NIOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mykj.cytxipc.com.Activity.LuLiveviewActivity;
import mykj.cytxipc.com.Activity.LuSDPlaybackActivity;
import mykj.cytxipc.com.Activity.Setting.LuSDFileListActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDeviceStateCenter;
import mykj.cytxipc.com.DataCenter.LuLocalFileModel;
import mykj.cytxipc.com.DisplayManager.DisplayManagerView;
import mykj.cytxipc.com.DisplayManager.LuDisplayView;
import mykj.cytxipc.com.Fragment.LuDeviceListFragment;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;

/** Live view of stand-in camera IPC100001, and playback of a recording on its SD card. */
public class LiveviewTest extends AppTestSupport {
    /**
     * Device ID used everywhere: list rows are matched by substring on it, and snapshot names must
     * start with it plus an underscore.
     */
    static final String CAM = "IPC100001";
    final LuDataCenter dc = LuDataCenter.getInstance();
    /**
     * A later reply to the same command overwrites the earlier one, so `ask` removes the key
     * before asking and never reads an old answer.
     */
    final Map<String, JSONObject> replies = new ConcurrentHashMap<>();
    TabbarMainActivity main;
    /**
     * Holds only the most recently opened screen; `open` replaces it each time, so `leave` tears
     * down just that one.
     */
    ActivityController<? extends android.app.Activity> screen;

    /** Logged in locally with the camera added as the add-device screen does, and online. */
    @Before
    public void cameraOnline() {
        TabbarMainActivity.isNeedCheckLogin = true;
        main = start(TabbarMainActivity.class, new Intent());
        localLogin();
        // The camera is added only when the data center doesn't know it yet, so repeated setups
        // never add it twice.
        if (dc.camModelForDevID(CAM) == null) dc.addDevice(CAM, "123456", "cam");
        // The camera must be online before any test opens its live view; the limit is 15000 ms.
        waitUntil("camera online", () -> LuDeviceStateCenter.getInstance().isOnlineForDevID(CAM), 15000);
        // The receiver is registered only after the camera is online, so replies sent earlier are
        // not in `replies`; several tests first wait for the screen's own request to be answered.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A reply looks like {"getWifiSignal":{"u8SignalValue":10}}, and its first key
                    // names the command, here getWifiSignal.
                    JSONObject reply = new JSONObject(intent.getStringExtra("result"));
                    // Non-JSON results and empty objects throw here (an empty object has no first
                    // key) and are ignored by the catch below.
                    replies.put(reply.keys().next(), reply);
                } catch (Exception e) {
                    // not a reply of the camera
                }
            }
        }, new IntentFilter(LuDataCenter.g_deviceParamNotification));
    }

    /** Leaving the screen stops its streams, so the next test starts from a quiet camera. */
    @After
    public void leave() {
        // Skipped when no screen was opened or it is already destroyed; otherwise the lifecycle is
        // walked down in its normal order.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        idle(300);
    }

    @Test
    public void liveVideoFromTheCameraHidesTheSpinnerAndSavesTheThumbnail() {
        // Deleting the thumbnail first means the length check at the end can only pass if this run
        // saved a new one.
        File thumb = new File(dc.camModelForDevID(CAM).previewPath);
        thumb.delete();
        LuLiveviewActivity live = openLiveView();
        // The spinner must still be showing before the first picture arrives.
        assertEquals(View.VISIBLE, live.findViewById(R.id.loading_view).getVisibility());
        Bitmap picture = nextPicture(live);
        assertEquals(640, picture.getWidth());
        // At least 90% of sample points must match the pattern the camera draws at its current
        // PTZ.
        assertTrue(likeCamera(picture, cloud.getCamera(CAM).getPtz()) > 0.9);
        waitUntil("spinner hidden", () -> live.findViewById(R.id.loading_view).getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, live.findViewById(R.id.loading_textview).getVisibility());
        waitUntil("thumbnail saved", () -> thumb.length() > 0, 5000);
    }

    @Test
    public void qualityHdSdMdSwitchTheCamerasStream() throws Exception {
        // Level 0 is stored before opening, so the screen starts on the 640-wide stream.
        LuDefaultSetting.setStreamLevel(app, 0, CAM);
        LuLiveviewActivity live = openLiveView();
        assertEquals(640, nextPicture(live).getWidth());
        // Three steps, read column-wise from the arrays: HD to SD (level 1, 320 wide), SD to MD
        // (level 2, 320 wide), then MD back to HD (level 0, 640 wide); quality_button_2 is
        // expected to give SD on the first step but HD on the third.
        int[] pick = {R.id.quality_button_2, R.id.quality_button_3, R.id.quality_button_2};
        int[] level = {1, 2, 0};
        int[] width = {320, 320, 640};
        String[] label = {app.getString(R.string.global_sd), app.getString(R.string.global_md), app.getString(R.string.global_hd)};
        for (int i = 0; i < pick.length; i++) {
            live.findViewById(R.id.quality_button).performClick();
            assertEquals(View.VISIBLE, live.findViewById(R.id.videoquality_layout).getVisibility());
            live.findViewById(pick[i]).performClick();
            assertEquals(View.GONE, live.findViewById(R.id.videoquality_layout).getVisibility());
            // The quality button shows the label of the level just picked.
            assertEquals(label[i], ((Button) live.findViewById(R.id.quality_button)).getText().toString());
            assertEquals(level[i], LuDefaultSetting.getStreamLevel(app, CAM));
            nextPicture(live);   // at most one picture of the old stream is still shown
            assertEquals(width[i], nextPicture(live).getWidth());
            // Only level 2 maps to camera mode 1; levels 0 and 1 map to 0, so step two expects 1
            // and the others 0.
            assertEquals(level[i] == 2 ? 1 : 0, ask("getVideoStreamMode").getInt("u8Mode"));
        }
    }

    @Test
    public void ptzHeldMovesTheCameraAndAutoRunToggles() {
        LuLiveviewActivity live = openLiveView();
        live.findViewById(R.id.ptz_button).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.ptz_control_layout).getVisibility());
        int[] buttons = {R.id.ptz_right_button, R.id.ptz_up_button, R.id.ptz_zoomin_button};
        for (int i = 0; i < buttons.length; i++) {
            // A per-round copy, so the lambda below can capture the axis index.
            int axis = i;
            View button = live.findViewById(buttons[i]);
            // Axes follow likeCamera's order: 0 pan, 1 tilt, 2 zoom.
            int before = cloud.getCamera(CAM).getPtz()[axis];
            // The zoom-in round is skipped when zoom already reads 10, because the wait below
            // would otherwise time out on an unchanged value.
            if (i == 2 && before == 10) continue;
            // Holding the button starts motion and releasing it must stop motion, which
            // assertStill then checks.
            touch(button, MotionEvent.ACTION_DOWN);
            waitUntil("camera moves", () -> cloud.getCamera(CAM).getPtz()[axis] != before, 5000);
            touch(button, MotionEvent.ACTION_UP);
            assertStill();
        }
        int[] ptz = cloud.getCamera(CAM).getPtz();
        // One picture is discarded because it may predate the last move.
        nextPicture(live);
        assertTrue(likeCamera(nextPicture(live), ptz) > 0.9);

        // The reset button acts as an auto-run toggle: the first click selects it and pan starts
        // changing, the second deselects it and the camera must hold still.
        View autoRun = live.findViewById(R.id.ptz_reset_button);
        autoRun.performClick();
        assertTrue(autoRun.isSelected());
        waitUntil("camera cruises", () -> cloud.getCamera(CAM).getPtz()[0] != ptz[0], 5000);
        autoRun.performClick();
        assertFalse(autoRun.isSelected());
        assertStill();
    }

    @Test
    public void snapshotGoesIntoTheAlbum() {
        LuLiveviewActivity live = openLiveView();
        nextPicture(live);
        // Album type 0 holds photos here, type 1 videos.
        List<LuLocalFileModel> before = album(0);
        click(live, R.id.snap_button);
        assertEquals(app.getString(R.string.lu_album_capture_succeed), ShadowToast.getTextOfLatestToast());
        List<LuLocalFileModel> after = album(0);
        assertEquals(before.size() + 1, after.size());
        // Taken as newest because its path sorts highest; see `newest`.
        File photo = new File(newest(after).filePath);
        assertTrue(photo.getName().startsWith(CAM + "_") && photo.length() > 0);
        assertTrue(photo.getPath().startsWith(LuFileManager.IMAGE_FILE_PATH));
    }

    @Test
    public void recordGoesIntoTheAlbum() throws Exception {
        LuLiveviewActivity live = openLiveView();
        nextPicture(live);
        List<LuLocalFileModel> before = album(1);
        live.findViewById(R.id.record_button).performClick();
        assertTrue(live.findViewById(R.id.record_button).isSelected());
        assertEquals(View.VISIBLE, live.findViewById(R.id.recordflag_layout).getVisibility());
        // The file starts at a key frame, which the camera sends every two seconds.
        waitUntil("4 s recorded", () -> "00:00:04".equals(
                ((TextView) live.findViewById(R.id.recordtime_textview)).getText().toString()), 8000);
        // After about four seconds of recording, the second click stops it, and the file only
        // counts once the album gains a row.
        live.findViewById(R.id.record_button).performClick();
        assertEquals(View.GONE, live.findViewById(R.id.recordflag_layout).getVisibility());
        waitUntil("recording in the album", () -> album(1).size() == before.size() + 1, 5000);
        assertEquals(app.getString(R.string.lu_album_record_video_finish), ShadowToast.getTextOfLatestToast());
        File video = new File(newest(album(1)).filePath);
        assertTrue(video.getPath().startsWith(LuFileManager.VIDEO_FILE_PATH));
        // jcodec demuxes the saved MP4, and its video frames are counted until nextFrame returns
        // null.
        org.jcodec.common.DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack();
        int frames = 0;
        while (track.nextFrame() != null) frames++;
        // A recording of about four seconds must hold at least five frames.
        assertTrue(frames >= 5);
    }

    /** Stopped before the camera's next key frame, the SDK has no file to give: the user is told it failed. */
    @Test
    public void recordWithoutAKeyFrameIsReportedAsFailed() {
        LuLiveviewActivity live = openLiveView();
        nextPicture(live);
        int videos = album(1).size();
        // Start and stop at once, before any key frame can arrive.
        click(live, R.id.record_button);
        click(live, R.id.record_button);
        // Waits for any toast, since failure is only known once the SDK answers.
        waitUntil("record result", () -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(app.getString(R.string.lu_album_record_video_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(videos, album(1).size());
    }

    @Test
    public void snapshotAndRecordRefusedBeforeTheVideoPlays() {
        // A camera the relay does not know stays offline; a push notification still opens its live view.
        dc.addDevice("IPC109999", "123456", "gone");
        // Opened straight from an intent with a devid extra, because an offline camera cannot be
        // reached through the list.
        LuLiveviewActivity live = open(LuLiveviewActivity.class, new Intent().putExtra("devid", "IPC109999"));
        int photos = album(0).size();
        click(live, R.id.snap_button);
        assertEquals(app.getString(R.string.lu_liveview_need_connect), ShadowToast.getTextOfLatestToast());
        // With the toast cleared, the next check can only pass if the record click shows its own
        // toast.
        ShadowToast.reset();
        click(live, R.id.record_button);
        assertEquals(app.getString(R.string.lu_liveview_need_connect), ShadowToast.getTextOfLatestToast());
        // The refused record must not leave the button selected.
        assertFalse(live.findViewById(R.id.record_button).isSelected());
        assertEquals(photos, album(0).size());
    }

    @Test
    public void listenAndTalkReachTheSdk() {
        LuLiveviewActivity live = openLiveView();
        // SDK calls are read back from the log tag used by `sdkLog`.
        assertTrue(sdkLog().contains("AudioStart " + CAM + " 0"));
        // Opening starts audio with input and output both muted.
        assertEquals("AudioMute " + CAM + " 0 input=true output=true", lastMute());
        // Trace: listen unmutes output; speak then unmutes input; listen again mutes output but
        // leaves input open.
        live.findViewById(R.id.listen_button).performClick();
        assertTrue(live.findViewById(R.id.listen_button).isSelected());
        assertEquals("AudioMute " + CAM + " 0 input=true output=false", lastMute());
        live.findViewById(R.id.speak_button).performClick();
        assertTrue(live.findViewById(R.id.speak_button).isSelected());
        assertEquals("AudioMute " + CAM + " 0 input=false output=false", lastMute());
        live.findViewById(R.id.listen_button).performClick();
        assertEquals("AudioMute " + CAM + " 0 input=false output=true", lastMute());
    }

    @Test
    public void imageSlidersSetTheCamerasImage() throws Exception {
        LuLiveviewActivity live = openLiveView();
        live.findViewById(R.id.image_button).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.image_control_layout).getVisibility());
        int[] bars = {R.id.bright_seekbar, R.id.contrast_seekbar, R.id.saturation_seekbar, R.id.sharp_seekbar};
        int[] labels = {R.id.bright_value_textview, R.id.contrast_value_textview, R.id.saturation_value_textview,
                R.id.sharp_value_textview};
        String[] keys = {"u8Brightness", "u8Contrast", "u8Saturation", "u8Sharpness"};
        // The screen's own getImageParam request must be answered before the values are read back.
        waitUntil("image loaded", () -> replies.containsKey("getImageParam"), 5000);
        idle(100);
        JSONObject was = ask("getImageParam");
        idle(100);
        SeekBar bright = live.findViewById(bars[0]);
        assertEquals(String.valueOf(was.getInt(keys[0])), ((TextView) live.findViewById(labels[0])).getText().toString());
        // Letting go without moving must not change the camera's value.
        drag(bright, bright.getProgress());   // touched and let go where it stands
        assertEquals(was.getInt(keys[0]), ask("getImageParam").getInt(keys[0]));
        // Sliders get 61, 62, 63, 64 in turn (brightness, contrast, saturation, sharpness), and
        // each label must show its value at once.
        for (int i = 0; i < bars.length; i++) {
            drag(live.findViewById(bars[i]), 61 + i);
            assertEquals(String.valueOf(61 + i), ((TextView) live.findViewById(labels[i])).getText().toString());
        }
        JSONObject image = ask("getImageParam");
        // The camera then reports all four values.
        for (int i = 0; i < keys.length; i++) assertEquals(61 + i, image.getInt(keys[i]));
    }

    @Test
    public void exposureManualAndAutoReachTheCamera() throws Exception {
        LuLiveviewActivity live = openLiveView();
        waitUntil("exposure loaded", () -> replies.containsKey("getImageManualExpsoureParam"), 5000);
        idle(100);
        JSONObject was = ask("getImageManualExpsoureParam");
        idle(100);
        // The label shows milliseconds: u32ExpTimeUs 10000 is shown as "10".
        assertEquals(String.valueOf(was.getInt("u32ExpTimeUs") / 1000),
                ((TextView) live.findViewById(R.id.exposure_time_value_textview)).getText().toString());
        live.findViewById(R.id.expose_button).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.image_exposure_layout).getVisibility());
        // Manual mode enables both the time and gain sliders.
        live.findViewById(R.id.segment_manual_expose).performClick();
        SeekBar time = live.findViewById(R.id.exposure_time_seekbar);
        SeekBar gain = live.findViewById(R.id.gain_seekbar);
        assertTrue(time.isEnabled() && gain.isEnabled());
        drag(gain, gain.getProgress());   // touched and let go where it stands
        assertEquals(was.getInt("u32AGain"), ask("getImageManualExpsoureParam").getInt("u32AGain"));
        // Time progress 9 gives 10 ms, which is 10000 µs on the camera; gain progress 3 is
        // expected to reach the camera as 4096.
        drag(time, 9);
        drag(gain, 3);
        assertEquals("10", ((TextView) live.findViewById(R.id.exposure_time_value_textview)).getText().toString());
        JSONObject manual = ask("getImageManualExpsoureParam");
        assertEquals(1, manual.getInt("u8Enable"));
        assertEquals(10000, manual.getInt("u32ExpTimeUs"));
        assertEquals(4096, manual.getInt("u32AGain"));

        // Auto mode disables the time slider and clears u8Enable.
        live.findViewById(R.id.segment_auto_expose).performClick();
        assertFalse(time.isEnabled());
        assertEquals(0, ask("getImageManualExpsoureParam").getInt("u8Enable"));
        // The auto-exposure parameters are expected to hold 20480 in u32DGainMax.
        assertEquals(20480, ask("getImageAutoExpsoureParam").getInt("u32DGainMax"));
    }

    /** Each panel button opens its own panel and closes the others; a second tap closes it. */
    @Test
    public void whiteBalanceButtonOpensItsOwnPanel() {
        LuLiveviewActivity live = openLiveView();
        View expose = live.findViewById(R.id.image_exposure_layout);
        View wb = live.findViewById(R.id.image_wb_layout);
        // The exposure panel is opened first, so the wb click must close it.
        live.findViewById(R.id.expose_button).performClick();
        live.findViewById(R.id.wb_button).performClick();
        assertEquals(View.VISIBLE, wb.getVisibility());
        assertEquals(View.GONE, expose.getVisibility());
        assertTrue(live.findViewById(R.id.wb_button).isSelected());
        live.findViewById(R.id.wb_button).performClick();
        assertEquals(View.GONE, wb.getVisibility());
        assertFalse(live.findViewById(R.id.wb_button).isSelected());
    }

    @Test
    public void flipAndMirrorSetTheCamerasPicture() throws Exception {
        LuLiveviewActivity live = openLiveView();
        waitUntil("picture mode loaded", () -> replies.containsKey("getVideoControlParam"), 5000);
        idle(100);
        int mode = ask("getVideoControlParam").getInt("u8FilpMirror");
        live.findViewById(R.id.flip_button).performClick();
        // Flip toggles value 2 and rotate toggles value 1; from mode 0, flip gives 2, rotate gives
        // 3, flip gives 1 and rotate returns to 0.
        assertEquals(mode ^ 2, ask("getVideoControlParam").getInt("u8FilpMirror"));
        live.findViewById(R.id.rotate_button).performClick();
        assertEquals(mode ^ 3, ask("getVideoControlParam").getInt("u8FilpMirror"));
        live.findViewById(R.id.flip_button).performClick();
        live.findViewById(R.id.rotate_button).performClick();
        assertEquals(mode, ask("getVideoControlParam").getInt("u8FilpMirror"));
    }

    @Test
    public void signalIconsFollowTheCamerasSignal() {
        LuLiveviewActivity live = openLiveView();
        ImageView wifi = live.findViewById(R.id.iv_wifi_signal);
        ImageView g4 = live.findViewById(R.id.iv_4g_signal);
        // The first icon appears once the screen's own signal request is answered.
        waitUntil("wifi icon", () -> wifi.getVisibility() == View.VISIBLE, 5000);
        assertEquals(R.mipmap.signal_wifi_4, shadowOf(wifi.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, g4.getVisibility());   // an ordinary camera has no 4G
        int[] values = {10, 30, 60, 90};
        int[] wifiIcons = {R.mipmap.signal_wifi_1, R.mipmap.signal_wifi_2, R.mipmap.signal_wifi_3, R.mipmap.signal_wifi_4};
        int[] g4Icons = {R.mipmap.signal_4g_1, R.mipmap.signal_4g_2, R.mipmap.signal_4g_3, R.mipmap.signal_4g_4};
        for (int i = 0; i < values.length; i++) {
            // Replies are injected as broadcasts; 10, 30, 60 and 90 must give icon levels 1 to 4
            // for both Wi-Fi and 4G.
            reply("{\"getWifiSignal\":{\"u8SignalValue\":" + values[i] + "}}");
            reply("{\"get4gInfo\":{\"u8SignalValue\":" + values[i] + "}}");
            assertEquals(wifiIcons[i], shadowOf(wifi.getDrawable()).getCreatedFromResId());
            assertEquals(g4Icons[i], shadowOf(g4.getDrawable()).getCreatedFromResId());
        }
        // A get4gInfo reply makes the 4G icon visible.
        assertEquals(View.VISIBLE, g4.getVisibility());
    }

    @Test
    public void fullScreenAndBack() {
        LuLiveviewActivity live = openLiveView();
        // The action bar's right image is the full-screen button and requests sensor landscape.
        live.mActionBar.findViewById(R.id.right_imageview).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
        // The test turns the device itself, so the screen sees the landscape configuration.
        turn("land");
        assertEquals(View.VISIBLE, live.findViewById(R.id.exit_full_button).getVisibility());
        assertTrue((live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(live.getSupportActionBar().isShowing());

        View video = live.findViewById(R.id.display_view);
        // Each tap toggles the bottom toolbar; `tap` waits past the double-tap time so the two
        // taps stay separate.
        tap(video);
        assertEquals(View.GONE, live.findViewById(R.id.bottomtool_layout).getVisibility());
        tap(video);
        assertEquals(View.VISIBLE, live.findViewById(R.id.bottomtool_layout).getVisibility());

        // Back in full screen leaves full screen and asks for portrait instead of finishing.
        live.onBackPressed();
        assertFalse(live.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, live.getRequestedOrientation());
        turn("port");
        // After the turn to portrait, the requested orientation is expected to return to SENSOR
        // within one second.
        idle(1000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, live.getRequestedOrientation());
        assertEquals(View.GONE, live.findViewById(R.id.exit_full_button).getVisibility());
        assertTrue(live.getSupportActionBar().isShowing());
        // A second back, now in portrait, finishes the screen.
        live.onBackPressed();
        assertTrue(live.isFinishing());
    }

    @Test
    public void sdCardRecordingPlaysNormallyAndFrameByFrame() {
        // The row's playback button starts the SD file list, which is then built from the intent
        // it started.
        tapCameraRow(R.id.playback_button);
        LuSDFileListActivity files = open(LuSDFileListActivity.class, startedIntent(LuSDFileListActivity.class));
        ListView list = files.findViewById(R.id.listview);
        waitUntil("files listed", () -> list.getAdapter().getCount() > 0, 10000);
        int row = -1;
        // Picks the first file whose title starts with "N_" and ends with ".mp4".
        for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++) {
            String name = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title_textview)).getText().toString();
            if (name.startsWith("N_") && name.endsWith(".mp4")) row = i;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The dialog's play button starts the playback screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.play_button).performClick();
        LuSDPlaybackActivity play = open(LuSDPlaybackActivity.class, startedIntent(LuSDPlaybackActivity.class));
        assertTrue(LuSDPlaybackActivity.fileModel.fileName.startsWith("N_"));
        Button mode = play.findViewById(R.id.keyframe_button);
        // The mode button offers frame-by-frame, so normal playback is running.
        assertEquals(app.getString(R.string.playback_by_frame), mode.getText().toString());

        // Recorded when the camera started, before anything moved it.
        assertTrue(likeCamera(nextPicture(play), new int[]{0, 0, 1}) > 0.9);
        // Normal playback must show at least 4 pictures in 1.5 s.
        assertTrue(picturesWithin(play, 1500) >= 4);
        mode.performClick();
        assertEquals(app.getString(R.string.playback_normal), mode.getText().toString());
        idle(300);
        // After a 300 ms pause, frame-by-frame mode may show at most 3 pictures in 2 s.
        assertTrue(picturesWithin(play, 2000) <= 3);
    }

    // ---- helpers ----

    LuLiveviewActivity openLiveView() {
        // 0 means the row itself, not one of its buttons.
        tapCameraRow(0);
        return open(LuLiveviewActivity.class, startedIntent(LuLiveviewActivity.class));
    }

    /** Taps the camera's row in the device list tab (0), or a button of the row. */
    void tapCameraRow(int button) {
        // The list view is taken from whichever fragment is the device list tab.
        ListView list = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof LuDeviceListFragment) list = f.getView().findViewById(R.id.listview);
        // Effectively final copies (and the one-element array below) let the lambda read the list
        // and record the matching index.
        ListView rows = list;
        int[] at = {-1};
        waitUntil("camera listed", () -> {
            // Rows are built fresh with getView instead of read from the screen; when several rows
            // match, the last one wins.
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                TextView id = row.findViewById(R.id.devid_textview);
                if (id != null && id.getText().toString().contains(CAM)) at[0] = i;
            }
            return at[0] >= 0;
        }, 5000);
        View row = rows.getAdapter().getView(at[0], null, rows);
        // A button value of 0 clicks the row; any other value is a view ID inside the row.
        if (button == 0) rows.performItemClick(row, at[0], at[0]);
        else row.findViewById(button).performClick();
    }

    <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume to visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screen = c;
        return c.get();
    }

    static LuDisplayView display(android.app.Activity a) {
        return ((DisplayManagerView) a.findViewById(R.id.display_view)).currentDisplay();
    }

    /** The next picture the display shows. */
    static Bitmap nextPicture(android.app.Activity a) {
        // Change is judged by object identity, so the next picture must be a new Bitmap object,
        // not new pixels in the old one.
        Bitmap old = display(a).getBitmap();
        waitUntil("a new picture", () -> display(a).getBitmap() != null && display(a).getBitmap() != old, 10000);
        return display(a).getBitmap();
    }

    /**
     * Counts identity changes of the shown bitmap until the wall clock passes `ms`.
     */
    static int picturesWithin(android.app.Activity a, long ms) {
        int count = 0;
        Bitmap last = display(a).getBitmap();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // Each round idles 20 ms and sleeps 20 ms, so one round is about 40 ms; two pictures
            // inside the same round count as one, and 1500 ms gives about 37 rounds.
            idle(20);
            if (display(a).getBitmap() != last) {
                last = display(a).getBitmap();
                count++;
            }
            SystemClock.sleep(20);
        }
        return count;
    }

    /**
     * Share of sample points whose brightness is what the stand-in camera draws at this PTZ
     * (pan, tilt, zoom): under the text band a checker of bright and dark cells that moves with pan
     * and tilt and grows with zoom.
     */
    static double likeCamera(Bitmap bm, int[] ptz) {
        int w = bm.getWidth(), h = bm.getHeight();
        // For w 640, zoom 1: block 640*4/128 = 20 px; pan 9 gives ox 64; tilt shifts rows by
        // tilt*h/45 in the other direction.
        int block = Math.max(2, w * (ptz[2] + 3) / 128), ox = ptz[0] * w / 90, oy = -ptz[1] * h / 45;
        int n = 0, same = 0;
        // Rows start below the text band: for w 640 the first is 25*4+2 = 102; points are taken
        // every 3 px both ways.
        for (int y = 25 * Math.max(1, w / 160) + 2; y < h; y += 3) {
            for (int x = 0; x < w; x += 3) {
                int cx = Math.floorMod(x + ox, block), cy = Math.floorMod(y + oy, block);
                // Points within 2 px of a cell edge are skipped, so blur or scaling at the borders
                // doesn't count.
                if (cx < 2 || cx > block - 3 || cy < 2 || cy > block - 3) continue;
                // A cell is bright when the sum of its column and row is odd.
                boolean bright = ((Math.floorDiv(x + ox, block) + Math.floorDiv(y + oy, block)) & 1) == 1;
                int c = bm.getPixel(x, y);
                // Standard BT.601 luma weights; above 130 counts as bright.
                int luma = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
                n++;
                if ((luma > 130) == bright) same++;
            }
        }
        // If no point qualifies, n is 0 and the result is NaN, which fails every "> 0.9" check.
        return (double) same / n;
    }

    /** The camera's answer to a get... request the data center sends. */
    JSONObject ask(String cmd) throws Exception {
        // Removing the key first makes the wait below see only an answer to this request.
        replies.remove(cmd);
        dc.getDeviceParam(dc.camModelForDevID(CAM), cmd);
        waitUntil("reply to " + cmd, () -> replies.containsKey(cmd), 5000);
        // Returns the inner object, without the command-name wrapper.
        return replies.get(cmd).getJSONObject(cmd);
    }

    /** A camera reply as the data center hands it on. */
    void reply(String result) {
        // Sent as the data center's notification with the camera's devid; the test's own receiver
        // also stores it in `replies`.
        app.sendBroadcast(new Intent(LuDataCenter.g_deviceParamNotification).putExtra("devid", CAM).putExtra("result", result));
        // Idles so the broadcast is handled before the caller checks views.
        idle(0);
    }

    void assertStill() {
        // Lets the last move settle, then the PTZ must stay the same over 600 ms of real time.
        idle(400);
        int[] ptz = cloud.getCamera(CAM).getPtz();
        SystemClock.sleep(600);
        assertEquals(java.util.Arrays.toString(ptz), java.util.Arrays.toString(cloud.getCamera(CAM).getPtz()));
    }

    List<LuLocalFileModel> album(int type) {
        // Type 0 is photos and type 1 videos, as the tests use them.
        return LuLocalFileSQLiteOpenHelper.getInstance(app).queryAll(CAM, type);
    }

    static LuLocalFileModel newest(List<LuLocalFileModel> files) {
        LuLocalFileModel newest = null;
        // Picks the greatest filePath by string order; returns null for an empty list.
        for (LuLocalFileModel f : files) if (newest == null || f.filePath.compareTo(newest.filePath) > 0) newest = f;
        return newest;
    }

    static String sdkLog() {
        StringBuilder b = new StringBuilder();
        // Joins the message of every entry under this tag, one per line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pgLibLiveMultiRender")) b.append(item.msg).append('\n');
        return b.toString();
    }

    static String lastMute() {
        String last = null;
        // Keeps the latest AudioMute message; null when there is none.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pgLibLiveMultiRender"))
            if (item.msg.startsWith("AudioMute")) last = item.msg;
        return last;
    }

    /** A user drags a slider to a value and lets go. */
    static void drag(SeekBar bar, int value) {
        // The slider's registered listener is called directly around setProgress, as during a real
        // drag.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onStopTrackingTouch(bar);
    }

    static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (5, 5) whose down time equals its event time.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
    }

    static void tap(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // The up comes 50 ms after the down, at the same point.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        idle(400);   // past the double-tap time
    }

    void turn(String orientation) {
        // Appends the orientation qualifier ("land" or "port"), and the configuration change is
        // applied to the screen in `screen`.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        screen.configurationChange();
    }
}
