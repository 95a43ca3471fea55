/*
 * Plays back one recorded file from a camera's SD card. onCreate looks up the camera model from
 * the "devid" extra and reads the static fileModel for the title and file path. It registers a
 * receiver for device-parameter broadcasts, then setPlayMode sends a "playBackRecordFile" request.
 * When a reply for this device reports the playback started and nothing is playing yet, startVideo
 * sets up the decoder and opens the SD stream. handleVideoData drops frames until the first key
 * frame, then pushes each frame to the display manager. doBackAction tears everything down once,
 * whether it is reached from onStop or from the back action.
 */
package mykj.cytxipc.com.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDataCenterInterface;
import mykj.cytxipc.com.DataCenter.LuDevFileModel;
import mykj.cytxipc.com.DataCenter.LuMediaObject;
import mykj.cytxipc.com.DisplayManager.LuDisplayManager;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class LuSDPlaybackActivity extends LuBasicActivity implements LuDataCenterInterface, LuDisplayManager.LuDisplayManagerCallback {
    /**
     * Dialog type checked in onLuDialogCommit; committing this dialog opens the app's own system
     * settings page.
     */
    public static final int LuDialogType_permission = 3;
    /**
     * Static and dereferenced without a check in onCreate and setPlayMode, so it must be set
     * before this activity starts.
     */
    public static LuDevFileModel fileModel;

    public LuCameraModel mCamModel = null;
    /**
     * Guards doBackAction so teardown runs once, even though onStop and willReturnBack can both
     * reach it.
     */
    private boolean isDestroyed = false;
    /**
     * Becomes true on the first frame pushed to the display and false in stopVideo or
     * doBackAction; the receiver only calls startVideo while it is false.
     */
    private boolean isPlaying = false;
    /**
     * Frames are dropped while this is true; it turns false at the first key frame and nothing
     * here sets it back.
     */
    private boolean bWaitKeyframe= true;
    private LuGlobalIntentReceiver mGlobalReceiver = null;
    private boolean isStarted = false;
    private Button mKeyframeBtn = null;
    private LuDisplayManager mDispMan = null;
    private boolean isActiveState = false;
    private int mPlayMode = 0;
    private boolean isHiddenTool = false;
    private JSONObject mVideoControlJson = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Push handling is switched off for the whole playback; SplashActivity.onMessage returns
        // early while this is false, and doBackAction turns it back on.
        LuBasicApplication.g_enableNotification = false;
        Intent intent = getIntent();
        String devid = intent.getStringExtra("devid");
        // Every later request and the decoder use this model's devId, and setupSubviews reads its
        // previewPath.
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);
        setContentView(R.layout.activity_lu_sd_playback);
        applayCustomActionBar(fileModel.fileName);
        ((LuActionBar) mActionBar).showNormalRightBtn(false);
        // Must run before setPlayMode, which sets the text of the keyframe button found here.
        setupSubviews();
        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        // The receiver is registered before setPlayMode sends the request, so the device's reply
        // broadcast can reach onReceive.
        m_context.registerReceiver(mGlobalReceiver, filter);
        // 0: normal playback
        setPlayMode(0);
        Log.d(TAG, "did oncreate playback");
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();
        mDispMan = (LuDisplayManager)findViewById(R.id.displayManagerView);
        mDispMan.setInterface(this);
        mDispMan.previewPath = mCamModel.previewPath;
        // Puts the display manager in playback mode rather than live preview for the same camera.
        mDispMan.isPlaybackMode = true;
        mKeyframeBtn = (Button)findViewById(R.id.keyframe_button);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "will onresume playback");
        isActiveState = true;
        // Makes this activity the data center's callback target; doBackAction sets it back to null
        // before stopping the stream.
        LuDataCenter.getInstance().setInterface(this);
        Log.d(TAG, "did onresume playback");
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen in any way, including going to the background, ends playback and
        // finishes the activity instead of pausing it.
        doBackAction();
    }
    @Override
    public void willReturnBack() {
        doBackAction();
    }
    @Override
    protected void onDestroy() {
        try {
            // Any exception from unregistering is swallowed so that super.onDestroy still runs.
            m_context.unregisterReceiver(mGlobalReceiver);
        }
        catch (Exception e) {
        }
        super.onDestroy();
    }
    public void doBackAction() {
        if (isDestroyed) return;
        // The callback is detached first so no more frames are handed over while the decoder and
        // display are being released.
        LuDataCenter.getInstance().setInterface(null);
        isDestroyed = true;
        isPlaying = false;
        LuBasicApplication.g_enableNotification = true;
        stopVideo();
        mDispMan.destroyDisplayManager();
        finish();
    }
    /**
     * Sends the mode and the file path as one "playBackRecordFile" request; the device's answer
     * arrives later as a broadcast. The button then offers the other mode, e.g. mode 0 shows the
     * frame-by-frame label.
     */
    public void setPlayMode(int nPlayMode) {
        mPlayMode = nPlayMode;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("u8PlayMode", nPlayMode);
            jsonData.put("s8FileName", fileModel.filePath);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "playBackRecordFile", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mPlayMode == 0) {
            mKeyframeBtn.setText(getString(R.string.playback_by_frame));
        } else {
            mKeyframeBtn.setText(getString(R.string.playback_normal));
        }
    }
    /**
     * The decoder is initialised before SD playback starts and the listener opens, so it exists
     * when the first frames arrive.
     */
    public void startVideo() {
        mDispMan.initMediaDecoder(mCamModel.devId);
        LuDataCenter.getInstance().startPlaybackSD(mCamModel.devId);
        LuDataCenter.getInstance().openPlaybackListen(mCamModel.devId, true, false);
    }
    /**
     * Playback is stopped on the device before the decoder is released; isPlaying is cleared so a
     * later start reply can call startVideo again.
     */
    public void stopVideo() {
        LuDataCenter.getInstance().stopPlaybackSD(mCamModel.devId);
        mDispMan.deinitMediaDecoder();
        isPlaying = false;
    }
    /**
     * Only records the flag; didSingleTapDisplayView flips it on each tap.
     */
    public void doHideToolView(boolean bHide) {
        isHiddenTool = bHide;
    }
    public void keyframeBtnAction(View view) {
        // toggle between normal (0) and frame-by-frame (1) playback
        if (mPlayMode == 0) {
            setPlayMode(1);
        } else {
            setPlayMode(0);
        }
    }
    @Override
    public void onLuDialogCommit(int nDialogType) {
        super.onLuDialogCommit(nDialogType);
        // Any other dialog type is left to the base class handling above.
        if (nDialogType == LuDialogType_permission)
            LuUtils.toSelfSetting(m_context);
    }
    @Override
    public void handleVideoData(int type, byte[] data, int len, int width,
                                int height, boolean bKeyFrm, boolean bH265enc) {
        // Key-frame gate: for incoming frames P, P, K, P the two leading P frames are dropped, and
        // K and everything after it are pushed.
        if (bWaitKeyframe && bKeyFrm) {
            bWaitKeyframe = false;
        }
        if (bWaitKeyframe) { Log.d(TAG, "wait key frame..."); return; }
        // Set on the first pushed frame, so a repeated start reply (e.g. after keyframeBtnAction
        // changes mode) does not re-run startVideo while frames are flowing.
        if (!isPlaying) {
            isPlaying = true;
        }
        LuMediaObject obj = null;
        // The codec name passed on is chosen only from the bH265enc flag of each frame.
        if (bH265enc)
            obj = new LuMediaObject(data, len, width, height, "H265", true, bKeyFrm);
        else
            obj = new LuMediaObject(data, len, width, height, "H264", true, bKeyFrm);
        mDispMan.pushMediaData(obj);
    }
    @Override
    public void handleMediaData(LuMediaObject mediaObj) {
    }
    @Override
    public void didSingleTapDisplayView() {
        doHideToolView(!isHiddenTool);
    }
    @Override
    public void willEnterEditMode(boolean bIsEditMode) {
        // Forces sensor landscape whatever the value of bIsEditMode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    @Override
    public void didEncodeAudio(final byte[] adts) {
    }
    @Override
    public void didEndRecord(final int nErrorCode, final String strFullPath) {
    }

    @Override
    public void didStopRecord(String filePath, int errorCode, String arg) {
    }
    class LuGlobalIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries the device id and a JSON result string in extras.
            String devid = intent.getStringExtra("devid");
            String result = intent.getStringExtra("result");
            //不是当前设备的消息，不需要处理
            if (!devid.equals(mCamModel.devId)) return;
            if (result == null) return;
            try {
                JSONObject jsonObj = new JSONObject(result);
                //是本设备的消息，需要处理
                if (jsonObj.has("playBackRecordFile")) {
                    // The reply comes in two shapes, {"playBackRecordFile":true} or
                    // {"playBackRecordFile":{"playBackRecordFile":true}}; getBoolean throws
                    // JSONException on the nested form, so the catch reads the inner object
                    // instead.
                    boolean hasStarted = false;
                    try {
                        hasStarted = jsonObj.getBoolean("playBackRecordFile");
                        Log.d(TAG, "............1111");
                    } catch (JSONException e) {
                        JSONObject jobj_result = jsonObj.getJSONObject("playBackRecordFile");
                        hasStarted = jobj_result.getBoolean("playBackRecordFile");
                        Log.d(TAG, "............2222");
                    }
                    // Starts the stream only on a positive reply while nothing is playing.
                    if (hasStarted && !isPlaying) {
                        startVideo();
                    }
                } else if (jsonObj.has("FilePlayBackEnd")) {
                    jsonObj.getInt("FilePlayBackEnd");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
