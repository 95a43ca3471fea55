/*
 * Shows the live video of one camera, chosen by the "devid" intent extra, and lets the user set
 * image, exposure, white balance, flip and mirror, PTZ movement, stream quality and two-way audio,
 * and take snapshots and recordings. onCreate looks up the camera model, registers a broadcast
 * receiver for device parameter replies and device state updates, and starts a signal poll every
 * 10 seconds. onResume makes this screen the data center's interface and either opens the stream
 * at once or sets bStartVideoWhenOnline, so that the receiver opens it when the device reports
 * online. Frames come in through handleVideoData, are dropped until the first keyframe, and go to
 * the display manager. Slider releases and button taps build JSON objects that setDeviceParam
 * sends to the device, whose replies come back through the receiver and refresh the controls;
 * doBackAction is the teardown shared by onStop, back navigation and the action bar, and
 * isDestroyed makes it run once.
 */
package mykj.cytxipc.com.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDataCenterInterface;
import mykj.cytxipc.com.DataCenter.LuDeviceStateCenter;
import mykj.cytxipc.com.DataCenter.LuLocalFileModel;
import mykj.cytxipc.com.DataCenter.LuMediaObject;
import mykj.cytxipc.com.DisplayManager.LuDisplayManager;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.DateUtil;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuActionBar;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

/**
 * 直播观看类
 */
public class LuLiveviewActivity extends LuBasicActivity implements LuDataCenterInterface, LuDisplayManager.LuDisplayManagerCallback {

    /**
     * Camera model looked up in onCreate from the "devid" extra; onCreate reads its fields right
     * after the lookup, so the launching intent must carry an id the data center can resolve.
     * Every stream, audio, record and parameter call in this class passes it or its devId.
     */
    public LuCameraModel mCamModel = null;


    // 定义继承于BroadcastReceiver的内部类
    class LuGlobalIntentReceiver extends BroadcastReceiver {

        /**
         * Handles the two actions registered in onCreate. A parameter reply carries a "devid" and
         * a JSON "result" string; the first key found in the else-if chain decides how the reply
         * is applied, so a reply holding several keys is handled for one of them only. A state
         * update may open a stream whose start was deferred.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "LuGlobalIntentReceiver " + intent.getAction());
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String devid = intent.getStringExtra("devid");
                String result = intent.getStringExtra("result");
                // The receiver sees replies for every device, so this filter keeps only this
                // camera's; a reply without "result" is ignored. devid.equals runs on the extra
                // directly, so the broadcast must include "devid".
                if (devid.equals(mCamModel.devId) && result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if(json.has("getImageParam")){
                            json = json.getJSONObject("getImageParam");
                            setImageParam(json);
                        }else if(json.has("getVideoControlParam")){
                            json = json.getJSONObject("getVideoControlParam");
                            // Keeps the device's real flip/mirror code, so flipBtnAction and
                            // mirrorBtnAction toggle from the device state and not from the
                            // initial 0.
                            mFlip = json.getInt("u8FilpMirror");
                        } else if (json.has("get4gInfo")) {
                            json = json.getJSONObject("get4gInfo");
                            int u8SignalValue = json.getInt("u8SignalValue");
                            ImageView ivSignal = (ImageView)findViewById(R.id.iv_4g_signal);
                            ivSignal.setVisibility(View.VISIBLE);
                            // The signal value is sorted into four icons in steps of 25. For
                            // example, 10 gives icon 1, 40 gives icon 2, 74 gives icon 3 and 75 or
                            // more gives icon 4. The icon stays hidden until the first reply makes
                            // it visible.
                            if (u8SignalValue < 25) {
                                ivSignal.setImageResource(R.mipmap.signal_4g_1);
                            } else if (u8SignalValue < 50) {
                                ivSignal.setImageResource(R.mipmap.signal_4g_2);
                            } else if (u8SignalValue < 75) {
                                ivSignal.setImageResource(R.mipmap.signal_4g_3);
                            } else {
                                ivSignal.setImageResource(R.mipmap.signal_4g_4);
                            }
                        } else if (json.has("getWifiSignal")) {
                            json = json.getJSONObject("getWifiSignal");
                            int u8SignalValue = json.getInt("u8SignalValue");
                            // Same four-step bucketing as the 4G icon, applied to the Wi-Fi icon.
                            ImageView ivSignal = (ImageView)findViewById(R.id.iv_wifi_signal);
                            ivSignal.setVisibility(View.VISIBLE);
                            if (u8SignalValue < 25) {
                                ivSignal.setImageResource(R.mipmap.signal_wifi_1);
                            } else if (u8SignalValue < 50) {
                                ivSignal.setImageResource(R.mipmap.signal_wifi_2);
                            } else if (u8SignalValue < 75) {
                                ivSignal.setImageResource(R.mipmap.signal_wifi_3);
                            } else {
                                ivSignal.setImageResource(R.mipmap.signal_wifi_4);
                            }
                        } else if (json.has("getImageAutoExpsoureParam")){
                            json =  json.getJSONObject("getImageAutoExpsoureParam");
                            setAutoExposeParam(json);
                        } else if (json.has("getImageManualExpsoureParam")) {
                            json = json.getJSONObject("getImageManualExpsoureParam");
                            setManualExposeParam(json);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals(LuDeviceStateCenter.g_LuDeviceStateUpdateIntentAction)) {
                // A null id or a missing model ends handling here before any field is read, which
                // the parameter branch above does not check.
                String devid = intent.getExtras().getString("devid");
                Log.w(TAG, "g_LuDeviceStateUpdateIntentAction devid = " + devid);
                if (devid == null || mCamModel == null || !devid.equals(mCamModel.devId)) {
                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 1111111");
                    return;
                }
                // After teardown or while paused, state changes are ignored, because onResume
                // checks isP2POnline itself and decides whether to start or defer.
                if (isDestroyed || !isActiveState) {
                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 2222 isDestroyed = " + isDestroyed + " isActiveState = " + isActiveState);
                    return;
                }
                Log.w(TAG, "g_LuDeviceStateUpdateIntentAction bStartVideoWhenOnline = " + bStartVideoWhenOnline);
                // The flag is cleared before startVideo, so a second state broadcast arriving soon
                // after cannot open the stream again.
                if (bStartVideoWhenOnline && mCamModel.isP2POnline()) {
                    Log.i(TAG, devid + " device is online, will connect video");
                    bStartVideoWhenOnline = false;
                    mDispMan.setLoadingTip(getString(R.string.liveview_connecting));
                    startVideo();
                } else if (bStartVideoWhenOnline && !mCamModel.isP2POnline()) {
                    Log.i(TAG, devid + " device is offline, will reconnect it after 200ms...");
                    doChangeResolution();
                }
            }
        }
    }

    /**
     * Set by onResume or doChangeResolution when the device was offline at start time; the
     * receiver and the delayed restart clear it when they open the stream.
     */
    private boolean bStartVideoWhenOnline = false;
    /**
     * Set true whenever the stream is stopped by onPause or doChangeResolution, and false again in
     * startVideo.
     */
    private boolean bIgnoreVideo = false;
    /**
     * Becomes true only in doBackAction and is never reset. From then on doBackAction,
     * handleMessage, the receiver, onPause and the delayed restart all return early.
     */
    private boolean isDestroyed = false;
    /**
     * True once the first frame after a keyframe reaches handleVideoData, false after stopVideo.
     * Snapshots and starting a recording require it.
     */
    private boolean isPlaying = false;
    /**
     * Level passed to openVideo by the latest startVideo. stopVideo closes this level even if
     * mCamModel.streamLevel was changed in between by a quality listener.
     */
    private int streamLevel = 1;
    /**
     * Stays true until a keyframe arrives and is set again on every stop, so each new decoder from
     * initMediaDecoder receives a keyframe first.
     */
    private boolean bWaitKeyframe = true;
    /**
     * Message codes for mUIHandler, handled in handleMessage. doBackAction removes all three so no
     * delayed message fires after teardown.
     */
    private final static int g_reset_screen_sensor_msg = 1;
    private final static int g_reconnect_device_msg = 2;
    private final static int g_get_signal_msg = 3;
    private LuGlobalIntentReceiver mGlobalReceiver = null;
    /**
     * Audio toggles sent together on every openListen call, including the one in startVideo, so a
     * restarted stream keeps the chosen listen and speak state.
     */
    private boolean isListening = false;
    private boolean isSpeaking = false;
    private boolean isRecording = false;
    private LinearLayout mTopToolLayout = null;
    private LinearLayout mBottomToolLayout = null;
    private RelativeLayout mPtzControlLayout = null;
    private LinearLayout mImageControlLayout = null;
    private SeekBar brightSeekbar = null;
    private SeekBar contrastSeekbar = null;
    private SeekBar saturationSeekbar = null;
    private SeekBar sharpSeekbar = null;
    private TextView brightTextView = null;
    private TextView contrastTextView = null;
    private TextView saturationTextView = null;
    private TextView sharpTextView = null;
    private ImageButton mRecordBtn = null;
    private ImageButton mPTZControlBtn = null;
    private ImageButton mImageParamBtn = null;
    private ImageButton mListenBtn = null;
    private ImageButton mSpeakBtn = null;
    private Button mVideoQualityBtn = null;
    private int tapStaticCount;
    /**
     * When true, doBackAction sets TabbarMainActivity.isNeedCheckLocalDevice on leaving this
     * screen.
     */
    public static boolean isNeedCheckLocalDevice = false;

    private Button mQualityBtn1 = null;
    private Button mQualityBtn2 = null;
    private Button mQualityBtn3 = null;
    /**
     * Popup with the three quality buttons, shown by qualityBtnAction. Nearly every other control
     * and each quality choice hides it first.
     */
    private LinearLayout mQualityLayout = null;

    /**
     * Display view that decodes and draws frames, shows loading tips and animation, and takes
     * snapshots and recordings. It calls back into this activity for taps and edit mode.
     */
    private LuDisplayManager mDispMan = null;
    private LinearLayout mExposeLayout;
    private ImageButton mExposeParamBtn;
    private TextView mRedValue;
    private TextView mGreenBlueValue;
    private TextView mBlueValue;
    private TextView mGreenRedValue;
    private SeekBar mBlueBar;
    private SeekBar mGreenRedBar;
    private SeekBar mRedBar;
    private SeekBar mGreenBlueBar;
    private TextView mIspGainValue;
    private TextView mDGainValue;
    private TextView mGainValue;
    private TextView mExposeValue;
    private SeekBar mIspGain;
    private SeekBar mDGain;
    private SeekBar mGain;
    private SeekBar mExposeTime;
    private ImageButton mWbParamBtn;
    private LinearLayout mWbLayout;
    private SegmentedGroup mSegment;
    private SegmentedGroup mSegmentWb;

    /**
     * True between onResume and onPause. The receiver and the delayed restart in
     * doChangeResolution check it, so no stream is opened while the screen is paused.
     */
    private boolean isActiveState = false;
    /**
     * Tracks onConfigurationChanged. While it is true, back returns to portrait instead of leaving
     * the screen.
     */
    private boolean isLandscape = false;
    /**
     * Whether the tool bars are hidden; each single tap on the video toggles it through
     * doHideToolView.
     */
    private boolean isHiddenTool = false;
    // 0: normal, 1: mirror, 2: flip, 3: flip + mirror
    private int mFlip = 0;

    /**
     * Command codes sent as "u8Cmd" by physicsPTZControl. The stop code is sent on every touch
     * release and on the second tap of the reset button.
     */
    private static final int LuPTZOperateType_stop = 0;
    private static final int LuPTZOperateType_ptzup = 1;
    private static final int LuPTZOperateType_ptzdown = 2;
    private static final int LuPTZOperateType_ptzleft = 3;
    private static final int LuPTZOperateType_ptzright = 4;
    private static final int LuPTZOperateType_zoomin = 9;
    private static final int LuPTZOperateType_zoomout = 10;
    private static final int LuPTZOperateType_ptzcenter = 18;




    /**
     * Quality choices set level 0, 1 or 2 on the model. A listener restarts the stream only when
     * the level actually changes; picking the current level just closes the popup.
     */
    View.OnClickListener hdQualityListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCamModel.streamLevel != 0) {
                mCamModel.streamLevel = 0;
                doChangeResolution();
            }
            mQualityLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Level 1 choice; same rule as above, so choosing the level already in use does not restart
     * the stream.
     */
    View.OnClickListener sdQualityListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCamModel.streamLevel != 1) {
                mCamModel.streamLevel = 1;
                doChangeResolution();
            }
            mQualityLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Level 2 choice; same rule as above.
     */
    View.OnClickListener mdQualityListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCamModel.streamLevel != 2) {
                mCamModel.streamLevel = 2;
                doChangeResolution();
            }
            mQualityLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Hide flags for the four tool panels. Each panel button, when opening its panel, hides the
     * other three layouts and marks them hidden, so at most one panel shows at a time.
     */
    private boolean isPTZHide = true;        // 初始为隐藏状态
    private boolean isImageHide = true;      // 初始为隐藏状态
    private boolean isExposeHide = true;
    private boolean isWbHide = true;

    // 滚动条监听
        private SeekBar.OnSeekBarChangeListener seekbarChangedListen = new SeekBar.OnSeekBarChangeListener() {
        // One listener serves all twelve sliders. onProgressChanged only mirrors the value into
        // the slider's label. onStopTrackingTouch sends the final value once per release, so
        // dragging itself sends nothing to the device.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Image and white-balance labels show the raw progress. Exposure and gain labels show
            // progress + 1, so the lowest position reads 1, which matches the one step added when
            // converting to device units.
            if(seekBar == brightSeekbar){
                brightTextView.setText(Integer.valueOf(progress).toString());
            }else if(seekBar == contrastSeekbar){
                contrastTextView.setText(Integer.valueOf(progress).toString());
            }else if(seekBar == saturationSeekbar){
                saturationTextView.setText(Integer.valueOf(progress).toString());
            }else if(seekBar == sharpSeekbar){
                sharpTextView.setText(Integer.valueOf(progress).toString());
            } else if (seekBar == mExposeTime) {
                // For example, progress 9 shows 10, the same step that onStopTrackingTouch turns
                // into 10000 µs.
                mExposeValue.setText(Integer.valueOf(progress + 1).toString());
            } else if (seekBar == mGain) {
                mGainValue.setText(Integer.valueOf(progress + 1).toString());
            } else if (seekBar == mDGain) {
                mDGainValue.setText(Integer.valueOf(progress + 1).toString());
            } else if (seekBar == mIspGain) {
                mIspGainValue.setText(Integer.valueOf(progress + 1).toString());
            } else if (seekBar == mGreenRedBar) {
                mGreenRedValue.setText(Integer.valueOf(progress).toString());
            } else if (seekBar == mRedBar) {
                mRedValue.setText(Integer.valueOf(progress).toString());
            } else if (seekBar == mBlueBar) {
                mBlueValue.setText(Integer.valueOf(progress).toString());
            } else if (seekBar == mGreenBlueBar) {
                mGreenBlueValue.setText(Integer.valueOf(progress).toString());
            }
        }

        // Touching any slider closes the quality popup.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mQualityLayout.setVisibility(View.GONE);
        }

        // Image sliders each send a one-field object to "setImageParam", so only the moved
        // property is named in the request.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == brightSeekbar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Brightness", seekBar.getProgress());
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (seekBar == contrastSeekbar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Contrast", seekBar.getProgress());
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (seekBar == saturationSeekbar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Saturation", seekBar.getProgress());
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (seekBar == sharpSeekbar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Sharpness", seekBar.getProgress());
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (seekBar == mExposeTime) {
                // Exposure time is (progress + 1) × 1000 µs; progress 9 sends 10000. Each
                // manual-exposure request also carries u8Enable as the current isManualExpose, 0
                // or 1.
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Enable", isManualExpose);
                    json.put("u32ExpTimeUs", (seekBar.getProgress() + 1) * 1000);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "set u32ExpTimeUs:" + json);
            } else if (seekBar == mGain) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Enable", isManualExpose);
                    // Gain steps are 1024 units each: progress 3 sends (3 + 1) × 1024 = 4096. The
                    // digital and ISP gain sliders below use the same scale.
                    json.put("u32AGain", (seekBar.getProgress() + 1) * 1024);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "set u32AGain:" + json);
            } else if (seekBar == mDGain) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Enable", isManualExpose);
                    json.put("u32DGain", (seekBar.getProgress() + 1) * 1024);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "set u32DGain:" + json);
            } else if (seekBar == mIspGain) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Enable", isManualExpose);
                    json.put("u32ISPDGain", (seekBar.getProgress() + 1) * 1024);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "set u32ISPDGain:" + json);
            } else if (seekBar == mGreenRedBar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Enable", isManualExpose);
                    json.put("u32ISPDGain", (seekBar.getProgress() + 1) * 1024);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "set u32ISPDGain:" + json);
            } else if (seekBar == mRedBar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Enable", isManualExpose);
                    json.put("u32ISPDGain", (seekBar.getProgress() + 1) * 1024);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "set u32ISPDGain:" + json);
            } else if (seekBar == mBlueBar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Enable", isManualExpose);
                    json.put("u32ISPDGain", (seekBar.getProgress() + 1) * 1024);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "set u32ISPDGain:" + json);
            } else if (seekBar == mGreenBlueBar) {
                JSONObject json = new JSONObject();
                try {
                    json.put("u8Enable", isManualExpose);
                    json.put("u32ISPDGain", (seekBar.getProgress() + 1) * 1024);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "set u32ISPDGain:" + json);
            }
        }
    };
    /**
     * 0 for auto and 1 for manual exposure. It is set by the exposure segment and by
     * manual-exposure replies, and sent as u8Enable with each manual-exposure slider release.
     */
    int isManualExpose = 0;
    /**
     * 0 for auto and 1 for manual white balance, set by the white-balance segment and by
     * setWbParam.
     */
    int isManualWb = 0;

    // ==================== just for android ====================

    public static LuLiveviewActivity g_liveviewActivity;

    /**
     * Dialog type for the storage permission prompt. onLuDialogCommit opens the app's settings
     * page when this prompt is confirmed.
     */
    public static final int LuDialogType_permission = 3;

    /**
     * Order matters: the model must be resolved before the layout and setupSubviews, which read
     * its preview path, alias and stream level. The receiver is registered after the views exist,
     * because the receiver updates them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g_liveviewActivity = this;
        // Notifications are turned off while watching; doBackAction turns them back on.
        LuBasicApplication.g_enableNotification = false;
        Intent intent = getIntent();
        String devid = intent.getStringExtra("devid");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);
        mCamModel.updateAccessTime(m_context);

        // For devType 1, a worker thread wakes the device and then posts a reconnect message.
        // handleMessage then retries the connection every 5 s until the device is P2P online.
        // These devices also get a wake-up tip here and are disconnected in doBackAction.
        if (mCamModel.devType == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LuDataCenter.getInstance().wakeupDevice(mCamModel.devId);
                    mUIHandler.sendEmptyMessage(g_reconnect_device_msg);
                }
            }).start();
        }

        // Must precede setupSubviews, which finds every control by id in this layout.
        setContentView(R.layout.activity_lu_liveview);

        applayCustomActionBar(mCamModel.camAlias);
        ((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.video_btn_enlarge);

        setupSubviews();
        layoutSubviews();
        if ((mCamModel.devType == 1)) {
            mDispMan.setLoadingTip(getString(R.string.heart_wakeup_device_doing));
        }

        // Registered on m_context and unregistered in onDestroy, where a failing unregister is
        // swallowed.
        mGlobalReceiver = new LuGlobalIntentReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        filter.addAction(LuDeviceStateCenter.g_LuDeviceStateUpdateIntentAction);
        m_context.registerReceiver(mGlobalReceiver, filter);

        // The PermissionsDispatcher helper runs the permission check. On success permissionSucceed
        // is called, which only logs.
        LuLiveviewActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
        Log.d(TAG, "did oncreate liveview");

        // First signal poll after 10 s; each poll schedules the next one.
        mUIHandler.sendEmptyMessageDelayed(g_get_signal_msg, 10000);
    }

    /**
     * Binds views and listeners. The display manager gets the camera's preview path, the same path
     * doBackAction snapshots into, and isPlaybackMode false marks it as live.
     */
    @Override
    public void setupSubviews() {
        super.setupSubviews();

        mDispMan = (LuDisplayManager)findViewById(R.id.displayManagerView);
        mDispMan.setInterface(this);
        mDispMan.previewPath = mCamModel.previewPath;
        mDispMan.isPlaybackMode = false;

        mTopToolLayout = (LinearLayout)findViewById(R.id.toptool_layout);
        mBottomToolLayout = (LinearLayout)findViewById(R.id.bottomtool_layout);
        mPtzControlLayout = (RelativeLayout)findViewById(R.id.ptz_control_layout);
        mImageControlLayout = (LinearLayout)findViewById(R.id.image_control_layout);

        brightSeekbar = (SeekBar)findViewById(R.id.bright_seekbar);
        contrastSeekbar = (SeekBar)findViewById(R.id.contrast_seekbar);
        saturationSeekbar = (SeekBar)findViewById(R.id.saturation_seekbar);
        sharpSeekbar = (SeekBar)findViewById(R.id.sharp_seekbar);
        brightSeekbar.setOnSeekBarChangeListener(seekbarChangedListen);
        contrastSeekbar.setOnSeekBarChangeListener(seekbarChangedListen);
        saturationSeekbar.setOnSeekBarChangeListener(seekbarChangedListen);
        sharpSeekbar.setOnSeekBarChangeListener(seekbarChangedListen);
        brightTextView = (TextView)findViewById(R.id.bright_value_textview);
        contrastTextView = (TextView)findViewById(R.id.contrast_value_textview);
        saturationTextView = (TextView)findViewById(R.id.saturation_value_textview);
        sharpTextView = (TextView)findViewById(R.id.sharp_value_textview);

        ImageButton zoomInButton, zoomOutButton, resetButton, leftButton, rightButton, down, up;
        zoomInButton = (ImageButton)findViewById(R.id.ptz_zoomin_button);
        zoomOutButton = (ImageButton)findViewById(R.id.ptz_zoomout_button);
        resetButton = (ImageButton)findViewById(R.id.ptz_reset_button);
        leftButton = (ImageButton)findViewById(R.id.ptz_left_button);
        rightButton = (ImageButton)findViewById(R.id.ptz_right_button);
        up = (ImageButton)findViewById(R.id.ptz_up_button);
        down = (ImageButton)findViewById(R.id.ptz_down_button);
        resetButton.setOnClickListener(clickListener);
        zoomInButton.setOnTouchListener(onTouchListener);
        zoomOutButton.setOnTouchListener(onTouchListener);
        leftButton.setOnTouchListener(onTouchListener);
        rightButton.setOnTouchListener(onTouchListener);
        up.setOnTouchListener(onTouchListener);
        down.setOnTouchListener(onTouchListener);

        mRecordBtn = (ImageButton) findViewById(R.id.record_button);
        mPTZControlBtn = (ImageButton)findViewById(R.id.ptz_button);
        mImageParamBtn = (ImageButton)findViewById(R.id.image_button);
        mExposeParamBtn= (ImageButton)findViewById(R.id.expose_button);
        mWbParamBtn = (ImageButton) findViewById(R.id.wb_button);
        mListenBtn = (ImageButton)findViewById(R.id.listen_button);
        mSpeakBtn = (ImageButton)findViewById(R.id.speak_button);
        mVideoQualityBtn = (Button) findViewById(R.id.quality_button);
        // The label comes from the model's current level; doChangeResolution refreshes it after
        // each change.
        mVideoQualityBtn.setText(mCamModel.streamLevelDescrib(m_context));

        mExposeLayout = (LinearLayout)findViewById(R.id.image_exposure_layout);
        mSegment = (SegmentedGroup)findViewById(R.id.segment_expose);
        mWbLayout = (LinearLayout)findViewById(R.id.image_wb_layout);
        mSegmentWb = (SegmentedGroup)findViewById(R.id.segment_wb);
        mQualityBtn1 = (Button)findViewById(R.id.quality_button_1);
        mQualityBtn2 = (Button)findViewById(R.id.quality_button_2);
        mQualityBtn3 = (Button)findViewById(R.id.quality_button_3);
        mQualityLayout = (LinearLayout)findViewById(R.id.videoquality_layout);
        // Auto sends the auto-exposure limits and turns manual mode off; manual only turns it on.
        // The four exposure sliders are enabled in manual mode only. A clearCheck call passes id
        // -1, which matches neither branch.
        mSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.segment_auto_expose) {
                    setAutoExpose(true);
                    setManualExpose(false);
                    isManualExpose = 0;
                    refreshExposeWidgetStatus(false);
                } else if (checkedId == R.id.segment_manual_expose) {
                    setAutoExpose(false);
                    setManualExpose(true);
                    isManualExpose = 1;
                    refreshExposeWidgetStatus(true);
                }
            }
        });
        // Auto or manual white balance sends the enable flag through setWb and enables the four
        // colour sliders only in manual mode.
        mSegmentWb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.segment_auto_wb) {
                    setWb(false);
                    isManualWb = 0;
                    refreshWbWidgetStatus(false);
                } else if (checkedId == R.id.segment_manual_wb) {
                    setWb(true);
                    isManualWb = 1;
                    refreshWbWidgetStatus(true);
                }
            }
        });
        mExposeTime = (SeekBar) findViewById(R.id.exposure_time_seekbar);
        mGain = (SeekBar) findViewById(R.id.gain_seekbar);
        mDGain = (SeekBar) findViewById(R.id.d_gain_seekbar);
        mIspGain = (SeekBar) findViewById(R.id.isp_gain_seekbar);
        mExposeTime.setOnSeekBarChangeListener(seekbarChangedListen);
        mGain.setOnSeekBarChangeListener(seekbarChangedListen);
        mDGain.setOnSeekBarChangeListener(seekbarChangedListen);
        mIspGain.setOnSeekBarChangeListener(seekbarChangedListen);

        mExposeValue = (TextView) findViewById(R.id.exposure_time_value_textview);
        mGainValue = (TextView) findViewById(R.id.gain_value_textview);
        mDGainValue = (TextView) findViewById(R.id.d_gain_value_textview);
        mIspGainValue = (TextView) findViewById(R.id.isp_gain_value_textview);

        mGreenRedBar = (SeekBar) findViewById(R.id.green_red_seekbar);
        mRedBar = (SeekBar) findViewById(R.id.red_seekbar);
        mBlueBar = (SeekBar) findViewById(R.id.blue_seekbar);
        mGreenBlueBar = (SeekBar) findViewById(R.id.green_blue_seekbar);
        mGreenRedBar.setOnSeekBarChangeListener(seekbarChangedListen);
        mRedBar.setOnSeekBarChangeListener(seekbarChangedListen);
        mBlueBar.setOnSeekBarChangeListener(seekbarChangedListen);
        mGreenBlueBar.setOnSeekBarChangeListener(seekbarChangedListen);

        mGreenRedValue = (TextView) findViewById(R.id.green_red_value_textview);
        mRedValue = (TextView) findViewById(R.id.red_value_textview);
        mBlueValue = (TextView) findViewById(R.id.blue_value_textview);
        mGreenBlueValue = (TextView) findViewById(R.id.green_blue_value_textview);

    }

    /**
     * Handles the reset button only. The first tap sends the centre command and marks the button
     * selected; the next tap sends stop and clears it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ptz_reset_button) {
                if (isAutoRun) {
                    isAutoRun = false;
                    physicsPTZControl(LuPTZOperateType_stop);
                } else {
                    isAutoRun = true;
                    physicsPTZControl(LuPTZOperateType_ptzcenter);
                }
                ImageButton imageButton = findViewById(R.id.ptz_reset_button);
                imageButton.setSelected(isAutoRun);
            }
        }
    };

    private boolean isAutoRun = false;

    /**
     * Press sends the move or zoom command and release or cancel sends stop, so the camera moves
     * only while a button is held. Returning false lets the button run its own touch handling too.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mQualityLayout.setVisibility(View.GONE);
                int id = v.getId();
                // -1 marks a view id with no command: nothing is sent on press, but release still
                // sends stop.
                int ptzCmd = -1;
                if (id == R.id.ptz_left_button) {
                    ptzCmd = LuPTZOperateType_ptzleft;
                } else if (id == R.id.ptz_right_button) {
                    ptzCmd = LuPTZOperateType_ptzright;
                } else if (id == R.id.ptz_up_button) {
                    ptzCmd = LuPTZOperateType_ptzup;
                } else if (id == R.id.ptz_down_button) {
                    ptzCmd = LuPTZOperateType_ptzdown;
                } else if (id == R.id.ptz_zoomin_button) {
                    ptzCmd = LuPTZOperateType_zoomin;
                } else if (id == R.id.ptz_zoomout_button) {
                    ptzCmd = LuPTZOperateType_zoomout;
                }
                if (ptzCmd != -1) {
                    physicsPTZControl(ptzCmd);
                }
            } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                physicsPTZControl(LuPTZOperateType_stop);
            }
            return false;
        }
    };

    /**
     * Last grant result per permission name from onRequestPermissionsResult; it is only logged.
     */
    private Map<String, Integer> mPermissionResultMap = new HashMap<>();

    /**
     * Registers this screen with the data center on every resume, because doBackAction clears the
     * interface. It also reloads the device parameters so the controls show the device's current
     * values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "will onresume liveview");
        isActiveState = true;
        LuDataCenter.getInstance().setInterface(this);
        // Online: open the stream now. Offline: defer, and let the state receiver open it when the
        // device comes online.
        if (mCamModel.isP2POnline()) {
            bStartVideoWhenOnline = false;
            startVideo();
        } else {
            bStartVideoWhenOnline = true;
        }
        loadDeviceParam();
        Log.d(TAG, "did onresume liveview");
    }

    /**
     * After teardown nothing is done here, since doBackAction already stopped the stream.
     * Otherwise the stream stops, the keyframe wait is rearmed and the loading animation is shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!isDestroyed) {
            isActiveState = false;
            bIgnoreVideo = true;
            bWaitKeyframe = true;
            stopVideo();
            mDispMan.startAnimal(true);
        }
    }

    /**
     * Leaving the foreground tears the screen down and finishes it, so coming back means a new
     * activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        doBackAction();
    }

    @Override
    public void willReturnBack() {
        doBackAction();
    }

    /**
     * In landscape, back only returns to portrait.
     */
    @Override
    public void onBackPressed() {
        if (isLandscape) {
            exitFullscreenBtnAction(null);
            return;
        }
        doBackAction();
    }

    /**
     * The catch absorbs an unregister of a receiver that is no longer registered.
     */
    @Override
    protected void onDestroy() {
        try {
            m_context.unregisterReceiver(mGlobalReceiver);
        } catch (Exception e) { }
        super.onDestroy();
    }

    /**
     * Portrait restores the window flags, the action bar and the themed bottom bar, and hides the
     * exit button. Landscape goes fullscreen, hides the action bar, shows the exit button and
     * gives both tool bars the overlay background.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            hideActionBar(false);
            findViewById(R.id.exit_full_button).setVisibility(View.GONE);
            mBottomToolLayout.setBackgroundColor(ContextCompat.getColor(m_context, R.color.liveivew_theam_color));
            mTopToolLayout.setBackgroundColor(ContextCompat.getColor(m_context, R.color.clearColor));
        } else {
            isLandscape = true;
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideActionBar(true);
            findViewById(R.id.exit_full_button).setVisibility(View.VISIBLE);
            mBottomToolLayout.setBackgroundColor(ContextCompat.getColor(m_context, R.color.liveview_bottom_tool_background));
            mTopToolLayout.setBackgroundColor(ContextCompat.getColor(m_context, R.color.liveview_bottom_tool_background));
        }
    }

    /**
     * Asks the notch library for the display cutout and logs whether there is one and its
     * rectangles.
     */
    private void layoutSubviews() {
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.d(TAG, "notchScreenInfo.hasNotch = " + notchScreenInfo.hasNotch);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                if(notchScreenInfo.hasNotch){
                    List<Rect> notchRects = notchScreenInfo.notchRects;
                    Log.d(TAG, "notchRects = " + notchRects);
                    if(notchRects.size() > 0){
                        int notchWidth = notchRects.get(0).width();
                    }
                }
            }
        });
    }

    /**
     * All three messages are ignored after teardown.
     */
    @Override
    public void handleMessage(Message msg) {
        if(isDestroyed){return;}
        // Posted 1 s after exitFullscreenBtnAction forces portrait; it hands orientation back to
        // the sensor.
        if (msg.what == g_reset_screen_sensor_msg) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (msg.what == g_reconnect_device_msg) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!mCamModel.isP2POnline()) {
                        LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
                        LuDataCenter.getInstance().doConnectCamera(mCamModel);
                        mUIHandler.sendEmptyMessageDelayed(g_reconnect_device_msg, 5000);
                    }
                }
            }).start();
        } else if (msg.what == g_get_signal_msg) {
            // Queries Wi-Fi and 4G signal off the main thread; the replies come back through the
            // receiver.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LuDataCenter.getInstance().getDeviceParam(mCamModel, "getWifiSignal");
                        LuDataCenter.getInstance().getDeviceParam(mCamModel, "get4gInfo");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }).start();
            // Rescheduled on every tick, whatever the queries return, until doBackAction removes
            // it.
            mUIHandler.sendEmptyMessageDelayed(g_get_signal_msg, 10000);
        }
    }

    // ==================== logic operation ====================

    public void doBackAction() {
        // Runs once, guarded by isDestroyed. The interface is detached first, so the data center
        // stops calling back into this screen during teardown.
        if(isDestroyed){return;}
        LuDataCenter.getInstance().setInterface(null);
        if (isNeedCheckLocalDevice) {
            TabbarMainActivity.isNeedCheckLocalDevice = true;
        }
        isDestroyed = true;
        isPlaying = false;
        LuBasicApplication.g_enableNotification = true;
        mUIHandler.removeMessages(g_reset_screen_sensor_msg);
        mUIHandler.removeMessages(g_reconnect_device_msg);
        mUIHandler.removeMessages(g_get_signal_msg);
        stopTimer();
        if (isRecording) {
            LuDataCenter.getInstance().stopRecord(mCamModel.devId);
        }
        // The snapshot to the preview path is taken before stopVideo and destroyDisplayManager,
        // while the last frame is still available.
        mDispMan.snapsot(mCamModel.previewPath);
        stopVideo();
        mDispMan.destroyDisplayManager();
        // Only wake-up devices (devType 1) are disconnected on leaving; other cameras keep their
        // connection.
        if (mCamModel.devType == 1) {
            LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
        }
        this.finish();
    }

    /**
     * The decoder is set up before openVideo so that the first frames have somewhere to go. The
     * level is recorded for stopVideo, and the audio toggles are reapplied to the new stream.
     */
    public void startVideo() {
        bIgnoreVideo = false;
        mDispMan.initMediaDecoder(mCamModel.devId);
        streamLevel = mCamModel.streamLevel;
        LuDataCenter.getInstance().openVideo(mCamModel.devId, streamLevel);
        LuDataCenter.getInstance().openListen(mCamModel.devId, isListening, isSpeaking);

    }

    /**
     * Closes the level recorded by startVideo, then releases the decoder. isPlaying stays false
     * until handleVideoData sees a keyframe again.
     */
    public void stopVideo() {
        LuDataCenter.getInstance().closeVideo(mCamModel.devId, streamLevel);
        mDispMan.deinitMediaDecoder();
        isPlaying = false;
    }

    /**
     * Saves the level for this device, relabels the button and stops the stream. A worker thread
     * then reopens it after 200 ms. The receiver also calls this for offline retries with an
     * unchanged level.
     */
    public void doChangeResolution() {
        LuDefaultSetting.setStreamLevel(m_context, mCamModel.streamLevel, mCamModel.devId);
        mVideoQualityBtn.setText(mCamModel.streamLevelDescrib(m_context));
        bIgnoreVideo = true;
        bWaitKeyframe = true;
        stopVideo();
        mDispMan.startAnimal(true);

        // startVideo runs on this worker thread, not the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A screen paused or left meanwhile starts nothing; onResume starts the video.
                if (isDestroyed || !isActiveState) {
                    return;
                }

                if (mCamModel.isP2POnline()) {
                    bStartVideoWhenOnline = false;
                    startVideo();
                } else {
                    bStartVideoWhenOnline = true;
                }
            }
        }).start();
    }

    /**
     * Sends six queries whose replies come back to the receiver, each under its own key. A
     * JSONException from one query skips the ones after it.
     */
    public void loadDeviceParam() {
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getImageParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getVideoControlParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getWifiSignal");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "get4gInfo");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getImageAutoExpsoureParam");
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getImageManualExpsoureParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Showing the tools brings back only the top and bottom bars; the panels stay closed until
     * their buttons are tapped.
     */
    public void doHideToolView(boolean isHidden) {
        // Hiding also closes the image, PTZ, exposure and white-balance panels and clears their
        // buttons.
        mQualityLayout.setVisibility(View.GONE);
        isHiddenTool = isHidden;
        if (isHidden) {
            mTopToolLayout.setVisibility(View.GONE);
            mBottomToolLayout.setVisibility(View.GONE);
            mPtzControlLayout.setVisibility(View.GONE);
            mImageControlLayout.setVisibility(View.GONE);
            mExposeLayout.setVisibility(View.GONE);
            mWbLayout.setVisibility(View.GONE);

            isImageHide = true;
            isPTZHide = true;
            isExposeHide = true;
            isWbHide = true;
            mImageParamBtn.setSelected(false);
            mPTZControlBtn.setSelected(false);
            mExposeParamBtn.setSelected(false);
            mWbParamBtn.setSelected(false);
        } else {
            mTopToolLayout.setVisibility(View.VISIBLE);
            mBottomToolLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the flip part of the code: 0→2, 1→3, 2→0, 3→1. The whole code is then sent, so with
     * mirror on (1), flip gives 3.
     */
    public void flipBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        if (mFlip == 0) {
            mFlip = 2;
        } else if (mFlip == 1) {
            mFlip = 3;
        } else if (mFlip == 2) {
            mFlip = 0;
        } else if (mFlip == 3) {
            mFlip = 1;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("u8FilpMirror", mFlip);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setVideoControlParam", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the mirror part of the code: 0↔1 and 2↔3, sending the whole code as flipBtnAction
     * does.
     */
    public void mirrorBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        if (mFlip == 0) {
            mFlip = 1;
        } else if (mFlip == 1) {
            mFlip = 0;
        } else if (mFlip == 2) {
            mFlip = 3;
        } else if (mFlip == 3) {
            mFlip = 2;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("u8FilpMirror", mFlip);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setVideoControlParam", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only closes the quality popup.
     */
    public void lightBtnAction(View view) {
        mQualityLayout.setVisibility(View.GONE);
    }

    /**
     * Puts the current level on the first button and the other two after it, wiring each button to
     * the listener that matches its label. A level outside 0 to 2 leaves the previous wiring but
     * still shows the popup.
     */
    public void qualityBtnAction(View v) {
        if (mCamModel.streamLevel == 0) {
            mQualityBtn1.setText(R.string.global_hd);
            mQualityBtn1.setOnClickListener(hdQualityListen);
            mQualityBtn2.setText(R.string.global_sd);
            mQualityBtn2.setOnClickListener(sdQualityListen);
            mQualityBtn3.setText(R.string.global_md);
            mQualityBtn3.setOnClickListener(mdQualityListen);
        } else if (mCamModel.streamLevel == 1) {
            mQualityBtn1.setText(R.string.global_sd);
            mQualityBtn1.setOnClickListener(sdQualityListen);
            mQualityBtn2.setText(R.string.global_hd);
            mQualityBtn2.setOnClickListener(hdQualityListen);
            mQualityBtn3.setText(R.string.global_md);
            mQualityBtn3.setOnClickListener(mdQualityListen);
        } else if (mCamModel.streamLevel == 2) {
            mQualityBtn1.setText(R.string.global_md);
            mQualityBtn1.setOnClickListener(mdQualityListen);
            mQualityBtn2.setText(R.string.global_hd);
            mQualityBtn2.setOnClickListener(hdQualityListen);
            mQualityBtn3.setText(R.string.global_sd);
            mQualityBtn3.setOnClickListener(sdQualityListen);
        }
        mQualityLayout.setVisibility(View.VISIBLE);
    }

    // MARK: - SnapShot & Record Video MP4

    public void snapBtnAction(View v) {
        // A snapshot needs a playing stream and the storage permission; a missing permission shows
        // the prompt that leads to settings.
        tapStaticCount = 0;
        mQualityLayout.setVisibility(View.GONE);

        if (!isPlaying) {
            showMessage(m_context, getString(R.string.lu_liveview_need_connect));
            return;
        }
        if (LuUtils.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mDialog.showPrompt(m_context, this, LuDialogType_permission, getString(R.string.lu_permission_request_title),
                    getString(R.string.lu_permission_storage_message), getString(R.string.global_cancel), getString(R.string.lu_permission_confirm));
            return;
        }

        // The millisecond timestamp gives names like devId_yyyyMMddHHmmssSSS.jpg, so two captures
        // in the same second still differ.
        String dayTime = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
        String fileName = mCamModel.devId + "_" + dayTime + ".jpg";
        String filePath = LuFileManager.IMAGE_FILE_PATH + fileName;
        // 0 from snapsot means the file was written; only then is it added to the local file
        // database, with type 0.
        if (mDispMan.snapsot(filePath) == 0) {
            LuLocalFileModel model = new LuLocalFileModel(filePath, mCamModel.devId, 0, null);
            LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(model);
            showMessage(m_context, getString(R.string.lu_album_capture_succeed));
        } else {
            showMessage(m_context, getString(R.string.lu_album_capture_fail));
        }
    }

    /**
     * Stopping is allowed even when the stream has dropped. Starting needs a playing stream and
     * the storage permission.
     */
    public void recordBtnAction(View v) {
        tapStaticCount = 0;
        mQualityLayout.setVisibility(View.GONE);

        if (!isRecording && !isPlaying) {
            showMessage(m_context, getString(R.string.lu_liveview_need_connect));
            return;
        }
        if (!isRecording) {
            if (LuUtils.lacksPermission(m_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                mDialog.showPrompt(m_context, this, LuDialogType_permission, getString(R.string.lu_permission_request_title),
                        getString(R.string.lu_permission_storage_message), getString(R.string.global_cancel), getString(R.string.lu_permission_confirm));
                return;
            }
            isRecording = true;
            String dayTime = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyyMMddHHmmssSSS");
            String fileName = mCamModel.devId + "_" + dayTime + ".mp4";
            // Unlike the snapshot path, a "/" is inserted between the video directory and the file
            // name.
            String filePath = LuFileManager.VIDEO_FILE_PATH + "/" + fileName;
            Log.i(TAG, "record filepath " + filePath);
            // Level 0 passes 0 and every other level passes 1. Both the data center and the
            // display manager get the same path.
            LuDataCenter.getInstance().startRecord(filePath, mCamModel.devId, (streamLevel == 0 ? 0 : 1), 0);
            mDispMan.startRecord(filePath);
        } else {
            isRecording = false;
            LuDataCenter.getInstance().stopRecord(mCamModel.devId);
            mDispMan.stopRecord();
        }
        mRecordBtn.setSelected(isRecording);
    }

    /**
     * Both audio flags are always sent together, so toggling one keeps the other.
     */
    public void listenBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        isListening = !isListening;
        LuDataCenter.getInstance().openListen(mCamModel.devId, isListening, isSpeaking);
        mListenBtn.setSelected(isListening);
    }

    /**
     * Same pattern as listenBtnAction, toggling the speak flag.
     */
    public void speakBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        isSpeaking = !isSpeaking;
        LuDataCenter.getInstance().openListen(mCamModel.devId, isListening, isSpeaking);
        mSpeakBtn.setSelected(isSpeaking);
    }

    /**
     * Opening the PTZ panel closes the image, exposure and white-balance panels. Tapping again
     * only hides the PTZ panel.
     */
    public void ptzBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        if (isPTZHide) {
            mExposeLayout.setVisibility(View.GONE);
            mWbLayout.setVisibility(View.GONE);
            mPtzControlLayout.setVisibility(View.VISIBLE);  // 此处要求为显示
            mImageControlLayout.setVisibility(View.GONE);

            isImageHide = true;
            isWbHide = true;
            isExposeHide = true;
            mPTZControlBtn.setSelected(true);
            mExposeParamBtn.setSelected(false);
            mImageParamBtn.setSelected(false);
        } else {
            mPtzControlLayout.setVisibility(View.GONE);  // 控件变成隐藏状态
            mPTZControlBtn.setSelected(false);

        }

        isPTZHide = !isPTZHide;
    }


    /**
     * Opening the exposure panel closes the PTZ, image and white-balance panels. Tapping again
     * only hides it.
     */
    public void exposeBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        if (isExposeHide) {
            mPtzControlLayout.setVisibility(View.GONE);
            mImageControlLayout.setVisibility(View.GONE);
            mWbLayout.setVisibility(View.GONE);
            mExposeLayout.setVisibility(View.VISIBLE);

            isImageHide = true;
            isPTZHide = true;
            isWbHide = true;
            mImageParamBtn.setSelected(false);
            mPTZControlBtn.setSelected(false);
            mExposeParamBtn.setSelected(true);

        } else {
            mExposeLayout.setVisibility(View.GONE);
            mExposeParamBtn.setSelected(false);
        }

        isExposeHide = !isExposeHide;
    }


    /**
     * Opening the white-balance panel closes the other three panels and clears the PTZ, image and
     * exposure buttons.
     */
    public void wbBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        if (isWbHide) {
            mPtzControlLayout.setVisibility(View.GONE);
            mImageControlLayout.setVisibility(View.GONE);
            mExposeLayout.setVisibility(View.GONE);
            mWbLayout.setVisibility(View.VISIBLE);

            isImageHide = true;
            isPTZHide = true;
            isExposeHide = true;
            mImageParamBtn.setSelected(false);
            mPTZControlBtn.setSelected(false);
            mExposeParamBtn.setSelected(false);
            mWbParamBtn.setSelected(true);
        } else {
            mWbLayout.setVisibility(View.GONE);
            mWbParamBtn.setSelected(false);
        }

        isWbHide = !isWbHide;
    }

    /**
     * Opening the image panel closes the PTZ, exposure and white-balance panels. Tapping again
     * only hides it.
     */
    public void imageBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        if (isImageHide) {
            mExposeLayout.setVisibility(View.GONE);
            mWbLayout.setVisibility(View.GONE);
            mPtzControlLayout.setVisibility(View.GONE);  // 控件变成隐藏状态
            mImageControlLayout.setVisibility(View.VISIBLE);

            isPTZHide = true;
            isExposeHide = true;
            isWbHide = true;
            mPTZControlBtn.setSelected(false);
            mExposeParamBtn.setSelected(false);
            mImageParamBtn.setSelected(true);
        } else {
            mImageControlLayout.setVisibility(View.GONE);
            mImageParamBtn.setSelected(false);
        }

        isImageHide = !isImageHide;
    }

    public void ptzUpBtnAction(View v) {
    }

    public void ptzDownBtnAction(View v) {
    }

    public void ptzLeftBtnAction(View v) {
    }

    public void ptzRightBtnAction(View v) {
    }

    public void ptzZoominBtnAction(View v) {
    }

    public void ptzZoomoutBtnAction(View v) {
    }

    public void ptzResetBtnAction(View view) {
    }

    /**
     * Forces portrait. After 1 s, handleMessage gives orientation back to the sensor, so the
     * rotation can finish before the sensor controls orientation again.
     */
    public void exitFullscreenBtnAction(View v) {
        mQualityLayout.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mUIHandler.sendEmptyMessageDelayed(g_reset_screen_sensor_msg, 1000);
    }

    // For LuDialog

    @Override
    public void onLuDialogCommit(int type) {
        // Confirming the storage prompt opens the app's system settings page.
        super.onLuDialogCommit(type);
        if (type == LuDialogType_permission) {
            LuUtils.toSelfSetting(m_context);
        }
    }

    // For permissification delegate

    public void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
    }

    /**
     * Results go to the PermissionsDispatcher helper first. They are then recorded by name, one
     * grant result per permission index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LuLiveviewActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            mPermissionResultMap.put(permissions[i], grantResults[i]);
        }
        Log.d(TAG, "onRequestPermissionsResult is " + mPermissionResultMap);
    }

    public void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");
    }

    public void permissionDenied() {
        Log.d(TAG, "permissionDenied");
    }

    public void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
    }

    // ==================== LuDataCenterInterface ====================
    @Override
    public void handleMediaData(LuMediaObject mediaObject) {

    }

    /**
     * Frames are dropped until a keyframe arrives. After that every frame passes until a stop sets
     * bWaitKeyframe again. The first frame that passes marks the stream as playing, which enables
     * snapshots and recording.
     */
    @Override
    public void handleVideoData(int streamLevel, byte[] data, int len, int width, int height, boolean isKeyframe, boolean isH265) {
        if (bWaitKeyframe && isKeyframe) {
            bWaitKeyframe = false;
        }
        if (bWaitKeyframe) {
            Log.d(TAG, "wait key frame...");
            return;
        }
        if (!isPlaying) {
            isPlaying = true;
        }
        // The codec name passed with each frame is "H265" or "H264", chosen by the isH265 flag.
        mDispMan.pushMediaData(new LuMediaObject(data, len, width, height, (isH265 ? "H265" : "H264"), true, isKeyframe));
    }

    @Override
    public void didEncodeAudio(byte[] data) {

    }

    /**
     * Reason 0 shows the success message, any other reason the failure message. runOnUiThread
     * posts the toast to the main thread, and nothing is shown after teardown.
     */
    @Override
    public void didStopRecord(String fullPath, int reason, String extra) {
        if (reason == 0) {
            if (!isDestroyed) {
                runOnUiThread(() -> showMessage(m_context, getString(R.string.lu_album_record_video_finish)));
            }
        } else {
            if (!isDestroyed) {
                runOnUiThread(() -> showMessage(m_context, getString(R.string.lu_album_record_video_fail)));
            }
        }
    }

    @Override
    public void didEndRecord(int reason, String fullPath) {

    }

    /**
     * Each tap on the video toggles the tool bars.
     */
    @Override
    public void didSingleTapDisplayView() {
        doHideToolView(!isHiddenTool);
    }

    /**
     * Rotates to landscape following the sensor; onConfigurationChanged then applies the
     * fullscreen layout.
     */
    @Override
    public void willEnterEditMode(boolean isEditMode) {
        mQualityLayout.setVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * setProgress updates each label through onProgressChanged but does not call
     * onStopTrackingTouch, so loading device values does not send them back to the device.
     */
    public void setImageParam(JSONObject params) throws JSONException {
        if (brightSeekbar != null && params != null) {
            // Each slider shows the device value itself, the raw progress its release sends.
            brightSeekbar.setProgress(params.getInt("u8Brightness"));
            contrastSeekbar.setProgress(params.getInt("u8Contrast"));
            saturationSeekbar.setProgress(params.getInt("u8Saturation"));
            sharpSeekbar.setProgress(params.getInt("u8Sharpness"));
        }
    }

    /**
     * Reads the four maximum values from the auto-exposure reply; a missing key throws to the
     * receiver's catch.
     */
    public void setAutoExposeParam(JSONObject params) throws JSONException {
        Log.i(TAG, "setAutoExposeParam:" + params);
        if (params != null) {
            int u32ExpTimeUsMax = params.getInt("u32ExpTimeUsMax");
            int u32AGainMax = params.getInt("u32AGainMax");
            int u32DGainMax = params.getInt("u32DGainMax");
            int u32ISPDGainMax = params.getInt("u32ISPDGainMax");
        }
    }

    /**
     * clearCheck followed by check fires the segment listener even when the mode is unchanged.
     * Each reply therefore also sends the auto or manual exposure setting again.
     */
    public void setManualExposeParam(JSONObject params) throws JSONException {
        Log.i(TAG, "setManualExposeParam:" + params);
        if (mExposeTime != null && params != null) {
            isManualExpose = params.getInt("u8Enable");
            mSegment.clearCheck();
            if (isManualExpose == 1) {
                mSegment.check(R.id.segment_manual_expose);
            } else {
                mSegment.check(R.id.segment_auto_expose);
            }

            // A missing key throws before any slider moves, so the segment may already be updated
            // while the sliders are not.
            int u32ExpTimeUs = params.getInt("u32ExpTimeUs");
            int u32AGain = params.getInt("u32AGain");
            int u32DGain = params.getInt("u32DGain");
            int u32ISPDGain = params.getInt("u32ISPDGain");

            // Device values become slider steps by integer division, which drops any remainder,
            // less the one step that onStopTrackingTouch adds back. For example, 10500 µs gives
            // progress 9 and 5000 gain gives progress 3.
            mExposeTime.setProgress(u32ExpTimeUs / 1000 - 1);
            mGain.setProgress(u32AGain / 1024 - 1);
            mDGain.setProgress(u32DGain / 1024 - 1);
            mIspGain.setProgress(u32ISPDGain / 1024 - 1);

            // The exposure sliders are enabled only when the device reports manual mode.
            refreshExposeWidgetStatus(isManualExpose == 1);
        }
    }

    /* for user wb */
    public void setWbParam(JSONObject params) throws JSONException {
        // Reads the same keys as the manual-exposure reply but divides without subtracting a step.
        // For example, 4096 gives progress 4.
        Log.i(TAG, "setWbParam:" + params);
        if (mGreenRedBar != null && params != null) {
            isManualWb = params.getInt("u8Enable");
            mSegmentWb.clearCheck();
            if (isManualWb == 1) {
                mSegmentWb.check(R.id.segment_manual_wb);
            } else {
                mSegmentWb.check(R.id.segment_auto_wb);
            }

            int u32ExpTimeUs = params.getInt("u32ExpTimeUs");
            int u32AGain = params.getInt("u32AGain");
            int u32DGain = params.getInt("u32DGain");
            int u32ISPDGain = params.getInt("u32ISPDGain");

            mGreenRedBar.setProgress(u32ExpTimeUs / 1000);
            mRedBar.setProgress(u32AGain / 1024);
            mBlueBar.setProgress(u32DGain / 1024);
            mGreenBlueBar.setProgress(u32ISPDGain / 1024);

            refreshWbWidgetStatus(isManualWb == 1);
        }
    }

    /**
     * Only true sends anything: limits of 1000000 µs exposure, 10240 analog gain and 20480 digital
     * and ISP gain. false sends nothing.
     */
    public void setAutoExpose(boolean ok) {
        JSONObject json = new JSONObject();
        if (ok) {
            try {
                json.put("u32ExpTimeUsMax", 1000 * 1000);
                json.put("u32AGainMax", 10240);
                json.put("u32DGainMax", 10240 * 2);
                json.put("u32ISPDGainMax", 10240 * 2);
                LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageAutoExpsoureParam", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "setAutoExpose:" + ok + ", u32ExpTimeUsMax:1000000, u32AGainMax:10240, u32DGainMax:10240, u32ISPDGainMax:20480");
        }
    }

    /**
     * Here u8Enable is put as a JSON boolean, whereas the slider releases send it as the int 0 or
     * 1.
     */
    public void setManualExpose(boolean ok) {
        JSONObject json = new JSONObject();
        try {
            json.put("u8Enable", ok);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "setManualExpose:" + ok);
    }

    /**
     * Sends u8Enable as a boolean, like setManualExpose.
     */
    public void setWb(boolean ok) {
        JSONObject json = new JSONObject();
        try {
            json.put("u8Enable", ok);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setImageManualExpsoureParam", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "setWb:" + ok);
    }

    /**
     * Disabled sliders are dimmed to half opacity as well as made untouchable.
     */
    private void refreshExposeWidgetStatus(boolean enable) {
        mExposeTime.setEnabled(enable);
        mExposeTime.setAlpha(enable ? 1.0f : 0.5f);
        mGain.setEnabled(enable);
        mGain.setAlpha(enable ? 1.0f : 0.5f);
        mDGain.setEnabled(enable);
        mDGain.setAlpha(enable ? 1.0f : 0.5f);
        mIspGain.setEnabled(enable);
        mIspGain.setAlpha(enable ? 1.0f : 0.5f);
    }

    /**
     * Same enable-and-dim pattern, applied to the four colour sliders.
     */
    private void refreshWbWidgetStatus(boolean enable) {

        mGreenRedBar.setEnabled(enable);
        mGreenRedBar.setAlpha(enable ? 1.0f : 0.5f);
        mRedBar.setEnabled(enable);
        mRedBar.setAlpha(enable ? 1.0f : 0.5f);
        mBlueBar.setEnabled(enable);
        mBlueBar.setAlpha(enable ? 1.0f : 0.5f);
        mGreenBlueBar.setEnabled(enable);
        mGreenBlueBar.setAlpha(enable ? 1.0f : 0.5f);
    }

    /**
     * Every PTZ command goes through here with a fixed speed of 32 and u8Data1 of 0; only u8Cmd
     * varies.
     */
    public void physicsPTZControl(int ptzCmd) {
        JSONObject json = new JSONObject();
        try {
            json.put("u8Speed", 32);
            json.put("u8Data1", 0);
            json.put("u8Cmd", ptzCmd);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "PtzControlCmd", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
