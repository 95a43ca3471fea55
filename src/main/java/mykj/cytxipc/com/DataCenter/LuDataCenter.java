/*
 * Central singleton that ties one live-render session (m_Live) to the app's camera list, the
 * account server and device-side JSON commands. Account and device-list calls go through
 * LuHttpUtil. They leave their result in the shared errorCode/strErr fields and keep deviceMap and
 * devlist in step. Device commands are JSON objects sent with MessageSend. m_OnEvent receives
 * everything the session reports and turns it into LuDeviceStateCenter updates, callbacks on
 * mInterface or broadcasts under the g_* action names. initDataCenter must run first because
 * almost every method uses m_context. After a login, each Connect event triggers loginDevice, and
 * the LoginDev reply sets the device state and then starts the time sync and the pending-password
 * check.
 */
package mykj.cytxipc.com.DataCenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cytx.decodelib.NativeLib;
import com.briletor.android.livemulti.pgLibLiveMultiRender;
import com.briletor.plugin.android.pgDevVideoOut;
import com.briletor.plugin.lib.pgLibJNINode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.Tools.MD5Util;
import mykj.cytxipc.com.Tools.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in the single eagerly built instance returned by getInstance, so every screen
 * sees the same device list, session and last error.
 */
public class LuDataCenter {

    /**
     * Guards initSDk and deInitSDK so that Initialize and Clean each run once per pairing;
     * initDataCenter may call initSDk again without effect.
     */
    private boolean isInitedSDK = false;//是否初始化服务器
    /**
     * Each JS_CMD_* value is the single top-level key of a JSON command sent through MessageSend,
     * for example {"getWifiSsidParam":{}}. Device replies carry the same key, and m_OnEvent and
     * the pending-password receiver match on it.
     */
    public static final String JS_CMD_LOGIN_DEVICE = "LoginDev";//登录设备
    public static final String JS_CMD_GET_IMAGE_PARAM = "getImageParam";//获取视频显示质量参数
    public static final String JS_CMD_SET_IMAGE_PARAM = "setImageParam";//设置视频显示质量参数

    public static final String JS_CMD_GET_ALARM_CONTROL_PARAM = "getAlarmControlParam";//获取告警控制参数
    public static final String JS_CMD_SET_ALARM_CONTROL_PARAM = "setAlarmControlParam";//设置告警控制参数

    public static final String JS_CMD_GET_RECORD_CONTROL_PARAM = "getRecordControlParam";//获取录像控制参数
    public static final String JS_CMD_SET_RECORD_CONTROL_PARAM = "setRecordControlParam";//设置录像控制参数

    public static final String JS_CMD_GET_SYS_CONTROL_PARAM = "getSysControlParam";//获取系统控制参数
    public static final String JS_CMD_SET_SYS_CONTROL_PARAM = "setSysControlParam";//设置系统控制参数

    public static final String JS_CMD_GET_VIDEO_ENC_PARAM = "getVideoEncParam";//获取视频编码参数
    public static final String JS_CMD_SET_VIDEO_ENC_PARAM = "setVideoEncParam";//设置视频编码参数

    public static final String JS_CMD_GET_AUDIO_PARAM = "getAudioParam";//获取音频编码控制参数
    public static final String JS_CMD_SET_AUDIO_PARAM = "setAudioParam";//设置音频编码控制参数

    public static final String JS_CMD_PTZ_CONTROL = "PtzControlCmd";//云台控制参数
    public static final String JS_CMD_SET_EPTZ_CMD = "setEPtzCmd";

    public static final String JS_CMD_GET_WIFI_SSID_PARAM = "getWifiSsidParam";//获取WIFI连接模式
    public static final String JS_CMD_SET_WIFI_SSID_PARAM = "setWifiSsidParam";//设置WIFI连接模式

    public static final String JS_CMD_GET_AP_SSID_LIST = "getAPSsidList";//获取附近WIFI列表
    public static final String JS_CMD_GET_AP_SSID_PARAM = "getAPSsidParam";

    public static final String JS_CMD_GET_4G_INFO = "get4gInfo";//获取4G信号

    public static final String JS_CMD_GET_NET_IP_PARAM = "getNetIpParam";//获取网络参数
    public static final String JS_CMD_SET_NET_IP_PARAM = "setNetIpParam";//设置网络参数

    public static final String JS_CMD_GET_SD_CARD_INFO = "getSdCardInfo";//获取SD卡当前状态信息

    public static final String JS_CMD_SEARCH_RECORD_FILE_LIST = "searchRecordFileList";//获取录像文件列表
    public static final String JS_CMD_RECORD_FILE_PLAY_BACK_CONTROL = "playBackRecordFile";//播放录像文件
    public static final String JS_CMD_RECORD_FILE_PLAY_BACK_END = "FilePlayBackEnd";//播放录像文件结束

    public static final String JS_CMD_GET_DEVICE_BUY_FLAG = "getDevBuyFlag";//获取设备购买状态
    public static final String JS_CMD_SET_DEVICE_BUY_FLAG = "setDevBuyFlag";//设置设备购买状态

    public static final String JS_CMD_SET_DEVICE_LOGIN_PASSWD = "setDevLoginPasswd";//设置设备登录密码
    public static final String JS_CMD_GET_STREAM_ROTATE = "getStreamRotate";//获取视频旋转
    public static final String JS_CMD_SET_STREAM_ROTATE = "setStreamRotate";//设置视频旋转

    public static final String JS_CMD_GET_GB28181_PARAM = "getGB28181Param";//获取28181接入参数
    public static final String JS_CMD_SET_GB28181_PARAM = "setGB28181Param";//设置28181接入参数

    public static final String JS_CMD_GET_GB28181_CHN_PARAM = "getGB28181DevVideoChnParam";
    public static final String JS_CMD_SET_GB28181_CHN_PARAM = "setGB28181DevVideoChnParam";


    public static final String JS_CMD_GET_AUTO_EXPOSE_PARAM = "getImageAutoExpsoureParam";//自动曝光
    public static final String JS_CMD_SET_AUTO_EXPOSE_PARAM = "setImageAutoExpsoureParam";

    public static final String JS_CMD_GET_MANUAL_EXPOSE_PARAM = "getImageManualExpsoureParam";//手动曝光
    public static final String JS_CMD_SET_MANUAL_EXPOSE_PARAM = "setImageManualExpsoureParam";

    public static final String JS_CMD_GET_DEV_STATUS = "GetDevStatus";
    public static final String JS_CMD_SEND_SYS_CONTROL_CMD = "sendSysControlCmd";
    public static final String JS_CMD_SET_TURN_OFF_POWER_TIME = "SetTurnOffPowerTime";          //设置关机时间
    public static final String JS_CMD_GET_VIDEO_CONTROL_PARAM = "getVideoControlParam";
    public static final String JS_CMD_SET_VIDEO_CONTROL_PARAM = "setVideoControlParam";

    /**
     * Broadcast action names used by m_OnEvent. g_deviceParamNotification carries the sending
     * device under "devid" and the raw reply JSON under "result", and checkAndSyncPendingPwd
     * listens on it.
     */
    public static  String g_lanDeviceSearchIntentAction = "g_lanDeviceSearchIntentAction";//从搜索中添加设备
    public static  String g_buyDeviceIntentAction = "g_buyDeviceIntentAction";//用户已经购买了设备
    public static  String g_deviceParamNotification = "g_deviceParamNotification";//设备参数命令返回
    public static  String g_downloadFileNotification = "g_downloadFileNotification";//设备文件下载
    public static  String g_pwdResetByAdminNotification = "g_pwdResetByAdminNotification";//管理员修改密码
    /**
     * Last push token handed to uploadToken. It stays null until set, and while it is null every
     * uploadToken call returns -1 without sending anything.
     */
    public static String g_umengPushToken = null;

    private static final String TAG = "LuDataCenter";
    /**
     * Built when the class loads, so getInstance never returns null, but the instance has no
     * context until initDataCenter runs.
     */
    private static final LuDataCenter g_dataCenter = new LuDataCenter();
    /**
     * Null until initDataCenter. LuDefaultSetting calls, broadcasts and receiver registration all
     * pass this context.
     */
    private Context m_context = null;

    /**
     * Set by loginAsLocalMode and cleared by both logout paths; nothing in this class reads it.
     */
    public boolean isLoadedDevice = false;//是否已经加载过列表
    /**
     * Chooses between the server path and the local-persistence path in addDevice, deleteDevice,
     * updateCameraAlias, updateCameraPassword and the pending-password receiver. Only setLogined
     * and loginAsLocalMode write it.
     */
    private boolean isLogined = false;//是否已经登录
    /**
     * Stays -1 until login gets an appUserId back, and loginAsLocalMode resets it to -1. It is
     * sent as "appUserId" in device-list, add, delete, update, share and password requests.
     */
    private int mLoginUserid = -1;//当前登录成功后的用户ID
    private String mloginAccount = null;//当前登录成功后的用户账号
    private String mloginPassword = null;//当前登录成功后的用户密码

    /**
     * One session object carries every device connection, stream, recording, LAN scan and file
     * transfer; devices are told apart only by their id string.
     */
    pgLibLiveMultiRender m_Live = new pgLibLiveMultiRender();
    /**
     * deviceMap and devlist hold the same LuCameraModel objects, one keyed by devId for lookups
     * and one ordered for display. Every add, delete and load path updates both.
     * loadUserDeviceList swaps in new objects instead of clearing the old ones.
     */
    private Map<String, LuCameraModel> deviceMap = new HashMap<>();
    private List<LuCameraModel> devlist = new ArrayList<>();
    /**
     * Holds one {"devid","ip"} object per device found by the current LAN scan. searchLanDevices
     * replaces it, and the LanScanResult branch appends only ids not yet present.
     */
    public JSONArray lanDevIDArr = new JSONArray();//当前搜索到的局域网设备ID
    public List<String> ssidList = new ArrayList<>();

    /**
     * Maps a device id to the break_pos given to downloadFile, so the FileAbort branch can reissue
     * the same request from the reported offset. The FileFinish branch removes the entry.
     */
    private Map<String,String> downLoadMap = new HashMap<>();

    /**
     * strErr and errorCode hold the outcome of the most recent server call of any kind, and every
     * such call overwrites them. Callers must read them right after the call they care about.
     */
    public String strErr = null;// 最后得到的错误信息
    public int errorCode = -1;//最后得到的错误码，0表示正确

    /**
     * Receives finished recordings and decoded video frames. While it is null, both are dropped
     * silently.
     */
    private LuDataCenterInterface mInterface = null;


    public static LuDataCenter getInstance() {
        return g_dataCenter;
    }

    /**
     * Order matters here. The state center and the plugin check come first. The event listener is
     * attached before initSDk so that no session event is missed. The video-out callback is set
     * before any stream opens. Then the mode sizes are registered, a LAN search may start, and
     * known devices are reconnected.
     */
    public void initDataCenter(Context context) {

        m_context = context;
        LuDeviceStateCenter.getInstance().initDeviceStateCenter(m_context);
        // If the native plugin fails to load, the method stops here. No listener is attached, the
        // SDK stays uninitialised and no mode sizes are registered.
        if (!CheckPlugin()) {//检查是否加载\拷贝当前SO文件到缓存目录
            Log.d(TAG, "pgLibJNINode.Initialize failed...");
            return;
        }
        m_Live.SetEventListener(m_OnEvent);
        initSDk();
        // Frames from the external video-out path arrive in m_oVideoOutCB.Image. The VideoModeSize
        // calls that follow bind mode numbers 12 to 27 to the width and height written beside each
        // call; for example, mode 12 becomes 640 by 360.
        pgDevVideoOut.SetCallback(m_oVideoOutCB);

        //640*360
        m_Live.VideoModeSize(12, 640, 360);
        //704*480
        m_Live.VideoModeSize(13, 704, 480);
        //720*480
        m_Live.VideoModeSize(14, 720, 480);
        //720*576
        m_Live.VideoModeSize(15, 720, 576);
        //960*540
        m_Live.VideoModeSize(16, 960, 540);
        //960*720
        m_Live.VideoModeSize(17, 960, 720);
        //1280*960
        m_Live.VideoModeSize(18, 1280, 960);
        //1600*1200
        m_Live.VideoModeSize(19, 1600, 1200);
        //2048*1536
        m_Live.VideoModeSize(20, 2048, 1536);
        //2160*1080
        m_Live.VideoModeSize(21, 2160, 1080);
        //2160*1200
        m_Live.VideoModeSize(22, 2160, 1200);
        //2592*1520
        m_Live.VideoModeSize(23, 2592, 1520);
        //2592*1920
        m_Live.VideoModeSize(24, 2592, 1920);
        //3200*2400
        m_Live.VideoModeSize(25, 3200, 2400);
        //3840*2160
        m_Live.VideoModeSize(26, 3840, 2160);
        //4000*3000
        m_Live.VideoModeSize(27, 4000, 3000);
        // The internet probe runs on an AsyncTask worker, and a LAN search starts only if the
        // probe fails. With no network at all, neither the probe nor the search runs.
        if (NetworkUtils.isNetworkAvailable(m_context)) {
            new CheckInternetTask().execute();//检查能否连接外网，不能则直接搜索局域网
        }
        // Runs whatever the network state is. On a first start deviceMap is still empty, so the
        // loop does nothing; after a re-init it disconnects and reconnects every known device.
        autoReconnectDevices();
    }

    public boolean didInitedSDK() {
        return isInitedSDK;
    }

    /**
     * Initialises the session once. A missing server address is replaced by a built-in default,
     * which is also written back so later reads return it.
     */
    public void initSDk() {

        if (isInitedSDK){
            return;
        }

        String serverAddr = LuDefaultSetting.getServerAddress(m_context);
        // TextUtils.isEmpty treats both null and "" as missing, so either triggers the default.
        if (TextUtils.isEmpty(serverAddr)) {
            serverAddr = "203.0.113.10:7781";
            LuDefaultSetting.setServerAddress(m_context, serverAddr);
        }
        Log.i(TAG, "to init by address:" + serverAddr);

        // The return code is only logged. isInitedSDK becomes true whatever iRet is, so later
        // initSDk calls return early until deInitSDK clears the flag.
        int iRet = m_Live.Initialize("android", "", serverAddr, "", 1,
                "(Debug){0}" + "(VideoOutExternal){0}" + "(VideoOutExtCmp){1}",
                m_context);

        Log.d(TAG, "LiveStart: Live.Initialize return " + iRet);
        isInitedSDK = true;
    }

    /**
     * Does nothing unless initSDk ran. Clearing the flag after Clean lets a later initSDk call
     * initialise the session again.
     */
    public void deInitSDK() {

        if (!isInitedSDK) {
            return;
        }
        m_Live.Clean();
        isInitedSDK = false;
    }


    /**
     * Asks the session to log in to the server now; the outcome arrives later as a "Login" event,
     * which m_OnEvent ignores.
     */
    public void doLoginNow() {
        Log.i(TAG, "***do LoginNow***");
        m_Live.LoginNow(0);
    }

    public void setInterface(LuDataCenterInterface inf) {
        mInterface = inf;
    }

    public boolean isLogined() {
        return isLogined;
    }

    /**
     * Besides storing the flag, this always starts a thread that uploads the push token with the
     * current devlist. uploadToken returns at once if no token is known yet.
     */
    public void setLogined(boolean isLogined) {
        this.isLogined = isLogined;
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadToken(g_umengPushToken);
            }
        }).start();
    }

    /**
     * Reads the sort type from settings into the static LuCameraModel.g_deviceSortType, then sorts
     * devlist in place. The caller gets the same list object this class keeps changing, not a
     * copy.
     */
    public List<LuCameraModel> getDevlist() {
        LuCameraModel.g_deviceSortType = LuDefaultSetting.getDeviceSortType(m_context);
        Collections.sort(devlist);
        return devlist;
    }

    /**
     * Returns null for any id not in deviceMap, including ids seen only in a LAN scan. The Reject
     * branch relies on this, passing the result straight to reconnectCamera.
     */
    public LuCameraModel camModelForDevID(String devID) {
        if (deviceMap.containsKey(devID) == false) {
            return null;
        }
        return deviceMap.get(devID);
    }

    /**
     * Touches only devices that are not online. A device of wakeup type is handed to the state
     * center's sleep check instead of being connected directly; every other device gets Connect.
     */
    public void autoConnectDevices() {

        for (LuCameraModel camModel : deviceMap.values()) {
            if (!camModel.isOnline()){
                if (camModel.devType == LuCameraModel.LuDevType_wakeup) {
                    LuDeviceStateCenter.getInstance().checkSleepingForDevid(camModel.devId);
                } else {
                    doConnectCamera(camModel);
                }
            }
        }

    }

    /**
     * Unlike autoConnectDevices, this disconnects every known device first, online or not, and
     * then applies the same wakeup-or-connect choice. It is used after init and after a local-mode
     * login.
     */
    public void autoReconnectDevices() {
        Log.i(TAG, "autoReconnectDevices");
        for (LuCameraModel camModel : deviceMap.values()) {
            m_Live.Disconnect(camModel.devId);
            if (camModel.devType == LuCameraModel.LuDevType_wakeup) {
                LuDeviceStateCenter.getInstance().checkSleepingForDevid(camModel.devId);
            } else {
                doConnectCamera(camModel);
            }
        }

    }

    /**
     * Connect only opens the session to the device. Authentication follows when the "Connect"
     * event arrives and m_OnEvent calls loginDevice.
     */
    public void doConnectCamera(LuCameraModel camModel) {
        Log.d(TAG, String.format("will connect camera %s",
                camModel.devId));
        m_Live.Connect(camModel.devId);
    }

    public void doDisconnectCamera(LuCameraModel camModel) {
        Log.d(TAG, String.format("will disconnect camera %s", camModel.devId));
        m_Live.Disconnect(camModel.devId);
    }

    /**
     * A null model, as passed from the Reject branch for an unknown id, is ignored.
     */
    public void reconnectCamera(final LuCameraModel camModel) {

        if (camModel == null) {

            return;
        }

        int deviceState = LuDeviceStateCenter.getInstance().stateForDevID(camModel.devId);
        // A device already marked connecting is left alone, so repeated Reject events do not pile
        // up connection attempts.
        if (deviceState == LuDeviceStateCenter.LuDeviceState_connecting) {
            return;
        }

        m_Live.Disconnect(camModel.devId);
        // The state is set to connecting before the worker thread starts, so a second call
        // arriving meanwhile takes the early return above.
        LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_connecting, camModel.devId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (camModel.devType == LuCameraModel.LuDevType_wakeup) {
                    LuDeviceStateCenter.getInstance().checkSleepingForDevid(camModel.devId);
                } else {
                    doConnectCamera(camModel);
                }
            }
        }).start();
    }


    /**
     * Clears the previous results first. Found devices arrive one by one as LanScanResult events
     * and are announced through g_lanDeviceSearchIntentAction broadcasts.
     */
    public void searchLanDevices() {
        Log.d(TAG, "LanScanStart begin...");
        lanDevIDArr = new JSONArray();
        m_Live.LanScanStart();
        Log.d(TAG, "LanScanStart end...");
    }

    /**
     * Sends {"getAPSsidList":{}}. The reply comes back as a Message event and is broadcast raw
     * under g_deviceParamNotification. Any JSONException is only printed, and nothing is sent.
     */
    public void scanWiFiSSID(String devid) {

        JSONObject object = new JSONObject();
        try {
            JSONObject value = new JSONObject();
            value.put(JS_CMD_GET_AP_SSID_LIST, object);
            String szValue = value.toString();
            m_Live.MessageSend(devid, szValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same pattern as scanWiFiSSID, with the getWifiSsidParam key and an empty body.
     */
    public void getWiFiInfo(String devid) {
        JSONObject object = new JSONObject();
        try {
            JSONObject value = new JSONObject();
            value.put(JS_CMD_GET_WIFI_SSID_PARAM, object);
            String szValue = value.toString();
            m_Live.MessageSend(devid, szValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern again with the get4gInfo key; the signal data arrives only through the
     * g_deviceParamNotification broadcast.
     */
    public void get4GSignal(String devid) {
        JSONObject object = new JSONObject();
        try {
            JSONObject value = new JSONObject();
            value.put(JS_CMD_GET_4G_INFO, object);
            String szValue = value.toString();
            m_Live.MessageSend(devid, szValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /**
     * u8Mode 0 together with an SSID and password switches the device to joining that network.
     * setAPMode sends the same command with u8Mode 1 and no credentials.
     */
    public void setWiFiInfo(String ssid, String pwd, String devid) {
        JSONObject object = new JSONObject();
        try {
            object.put("u8Mode", 0);
            object.put("s8Ssid", ssid);
            object.put("s8PassWd", pwd);
            JSONObject value = new JSONObject();
            value.put(JS_CMD_SET_WIFI_SSID_PARAM, object);

            String szValue = value.toString();
            m_Live.MessageSend(devid, szValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends setWifiSsidParam with u8Mode 1 only, without the SSID and password fields that
     * setWiFiInfo adds.
     */
    public void setAPMode(String devid) {
        JSONObject object = new JSONObject();
        try {
            object.put("u8Mode", 1);
            JSONObject value = new JSONObject();
            value.put(JS_CMD_SET_WIFI_SSID_PARAM, object);

            String szValue = value.toString();
            m_Live.MessageSend(devid, szValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When shouldDownload is true, break_pos is remembered for this device so the FileAbort
     * handler can resume with it. When false, the transfer for this device is cancelled.
     */
    public void downloadFile(String devid,boolean shouldDownload,String break_pos,String path){

        if (shouldDownload){
            downLoadMap.put(devid,break_pos);
            File file = new File(path);
            // The fourth argument is the start offset. An existing partial file of 4096 bytes
            // resumes at 4096; a missing file starts at 0.
            if (file.exists()){
                // 已有文件时从当前文件长度处继续下载
                m_Live.FileGetRequest2(devid,path,break_pos, (int) file.length(), 0);
            }else {
                m_Live.FileGetRequest2(devid,path,break_pos, 0, 0);
            }

        }else {
            m_Live.FileCancel(devid);
        }

    }

    /**
     * The new password goes to the device only. The model's camPwd is not updated here, so the
     * next loginDevice still sends the old value unless the caller changes camPwd.
     */
    public void setLoginPwd(String devpwd,String devid){
        JSONObject object = new JSONObject();
        try {
            object.put("s8Id",devid);
            object.put("s8Passwd",devpwd);
            JSONObject value = new JSONObject();
            value.put(JS_CMD_SET_DEVICE_LOGIN_PASSWD, object);

            String szValue = value.toString();
            m_Live.MessageSend(devid, szValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the stream channel from the quality level: LuStreamLevel_hd uses channel 0 and any
     * other level uses channel 1. Audio always starts on channel 0.
     */
    public int openVideo(String devid, int videoQuality) {

        int videoID = videoQuality == LuCameraModel.LuStreamLevel_hd ? 0 : 1;
        int iRet = m_Live.VideoStart(devid, videoID, "", 1);
        Log.d(TAG, String.format("openVideo %s with stream level %b return %d",
                devid, videoQuality, iRet));
        m_Live.AudioStart(devid, 0, "");
        Log.d(TAG, "audio start with id 0");

        JSONObject object = new JSONObject();

        try {
            // u8Mode is 1 only for LuStreamLevel_md. For example, md gives channel 1 with mode 1,
            // hd gives channel 0 with mode 0, and any third level gives channel 1 with mode 0.
            object.put("u8Mode",videoQuality == LuCameraModel.LuStreamLevel_md ? 1 : 0);
            JSONObject value = new JSONObject();
            value.put("SetVideoStreamMode",object);
            Log.d(TAG,"streamLevel: "+videoQuality+" openVideo with stream: "+value);
            m_Live.MessageSend(devid,value.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the VideoStart result is returned; the AudioStart and MessageSend results are not
        // checked.
        return iRet;
    }

    /**
     * The quality must match the one given to openVideo, because it picks the same 0 or 1 channel
     * to stop. Audio channel 0 is stopped first.
     */
    public void closeVideo(String devid, int videoQuality) {

        Log.d(TAG, "will closeAudio...");
        m_Live.AudioStop(devid, 0);
        Log.d(TAG, "will closeVideo...");
        m_Live.VideoStop(devid, videoQuality == LuCameraModel.LuStreamLevel_hd ? 0 : 1);
        Log.d(TAG, "did closeVideo...");
    }

    /**
     * Both flags are inverted because AudioMute takes mute states: passing isListen true sends a
     * listen-mute of false. Channel 0 matches the live audio started by openVideo.
     */
    public void openListen(String devid, boolean isListen, boolean isSpeaker) {
        m_Live.AudioMute(devid, 0, !isSpeaker, !isListen);
    }


    /**
     * Same as openListen but on channel 3, the audio channel opened by startPlaybackSD.
     */
    public void openPlaybackListen(String devid, boolean isListen, boolean isSpeaker) {
        m_Live.AudioMute(devid, 3, !isSpeaker, !isListen);
    }

    /**
     * SD-card playback uses channel 3 for both video and audio, so it does not collide with live
     * channels 0 and 1. Only the VideoStart result is returned.
     */
    public int startPlaybackSD(String devid) {
        int videoID = 3;
        int iRet = m_Live.VideoStart(devid, videoID, "", 1);
        m_Live.AudioStart(devid, 3, "");
        Log.d(TAG, "audio start with id 3");
        return iRet;
    }
    /**
     * Stops audio before video, in the same order closeVideo uses.
     */
    public void stopPlaybackSD(String devid) {
        m_Live.AudioStop(devid, 3);
        m_Live.VideoStop(devid, 3);
    }

    /**
     * Called from the Connect event. A device in the list authenticates with its stored camPwd
     * through setDeviceParam; an unknown id, for example one found by a LAN scan, is sent an empty
     * password. The LoginDev reply carries u8LoginFlag, which m_OnEvent turns into a device state.
     */
    public void loginDevice(String devID){
        LuCameraModel camModel = camModelForDevID(devID);
        if (camModel != null) {
            Log.i(TAG, "add device, camModel is valid");
            try {
                JSONObject object = new JSONObject();
                object.put("s8Id",devID);
                object.put("s8Passwd",camModel.camPwd);
                setDeviceParam(camModel,LuDataCenter.JS_CMD_LOGIN_DEVICE,object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("s8Id",devID);
                object.put("s8Passwd","");
                JSONObject value = new JSONObject();
                value.put(JS_CMD_LOGIN_DEVICE,object);
                m_Live.MessageSend(devID,value.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps valueObject as {cmd: valueObject}. For setImageParam it first adds the model's
     * u8VideoIspChn into the caller's own object. JSON errors are thrown to the caller, not
     * swallowed.
     */
    public void setDeviceParam(LuCameraModel model,String cmd,JSONObject valueObject)  throws JSONException {

        if (cmd.equals(JS_CMD_SET_IMAGE_PARAM)) {
            valueObject.put("u8VideoIspChn", model.videoID());
        }

        JSONObject cmdObject = new JSONObject();
        cmdObject.put(cmd,valueObject);
        Log.d(TAG,"set device param "+cmdObject.toString());
        sendData2Device(model,cmdObject.toString());
    }

    /**
     * Unlike getDeviceParam, which always sends the model's videoID(), this lets the caller choose
     * the encoder channel.
     */
    public void getVideoEncoder(LuCameraModel model,int chn) throws JSONException {

        JSONObject chnObject = new JSONObject();
        chnObject.put("u8VideoEncChn",chn);
        JSONObject cmdObject = new JSONObject();
        cmdObject.put(JS_CMD_GET_VIDEO_ENC_PARAM,chnObject);
        Log.d(TAG,"getVideoEncoder "+cmdObject.toString());
        sendData2Device(model,cmdObject.toString());
    }

    /**
     * Most get commands go out with an empty body. Only the image and encoder queries gain a
     * channel field, taken from the model's videoID().
     */
    public void getDeviceParam(LuCameraModel model,String cmd) throws JSONException {

        JSONObject valueObject = new JSONObject();
        if (cmd.equals(JS_CMD_GET_IMAGE_PARAM)) {
            valueObject.put("u8VideoIspChn",model.videoID());
        }else if (cmd.equals(JS_CMD_GET_VIDEO_ENC_PARAM)){
            valueObject.put("u8VideoEncChn",model.videoID());
        }

        JSONObject cmdObject = new JSONObject();
        cmdObject.put(cmd,valueObject);
        Log.d(TAG,"get device param "+cmdObject.toString());
        sendData2Device(model,cmdObject.toString());
    }

    /**
     * The offset is truncated to whole hours by integer division. For example, +5:30 is 19,800,000
     * ms divided by 3,600,000, which gives 5, and -3:30 gives -3. The timestamp is sent in
     * milliseconds.
     */
    public void syncSystemTime(String devID) {

        TimeZone tz = TimeZone.getDefault();
        int timeZone = tz.getOffset(System.currentTimeMillis())/(1000*60*60);

        try {
            JSONObject object = new JSONObject();
            object.put("timestamp",System.currentTimeMillis());
            object.put("timezone",timeZone);
            JSONObject cmdObject = new JSONObject();
            cmdObject.put("SetLocalTime",object);
            Log.d(TAG,"sync system time "+cmdObject.toString());
            sendData2Device(devID,cmdObject.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Convenience overload for callers holding a model; it dereferences camModel, so a null model
     * throws.
     */
    public void sendData2Device(LuCameraModel camModel, String value) {
        sendData2Device(camModel.devId,value);
    }
    /**
     * The MessageSend result is not returned, and the logged ret is always the local 0.
     */
    public void sendData2Device(String devid,String value){
        int ret = 0;
        Log.d(TAG, String.format(
                "==============\nsend value: %s\ndevid: %s\nret: %d=============", value, devid, ret));
        m_Live.MessageSend(devid, value);
    }


    /**
     * The audio id passed to RecordStart is always -1. The outcome arrives later as a
     * RecordStopVideo or RecordStopLive event, which stores the file in the local database and
     * reports it through mInterface.didStopRecord.
     */
    public int startRecord(String fullPathFile, String devID, int videoID, int audioID) {
        int iFileRet = m_Live.RecordStart(devID, fullPathFile, videoID, -1);
        Log.d(TAG, devID + " " + fullPathFile + " start record with audioID -1 videoID " + videoID + " return " + iFileRet);
        return iFileRet;
    }

    /**
     * The stop completes asynchronously; the saved file path is delivered by the RecordStop event.
     */
    public void stopRecord(String devID) {
        m_Live.RecordStop(devID);
        Log.d(TAG, "已停止录像");
    }

    /**
     * Returns exactly what the native node Initialize returns. initDataCenter stops its setup when
     * this is false.
     */
    private boolean CheckPlugin() {

        if (pgLibJNINode.Initialize(m_context)) {
            return true;
        } else {
            return false;
        }
    }


    /******************************空壳登录 网络登录 登录操作*****************************************/

    //本地登录
    public void loginAsLocalMode() {
        // Switches to account-free mode. Both persisted flags are set, and the lists are rebuilt
        // from locally saved device info. isLogined becomes false, so add, delete and edit calls
        // persist locally instead of calling the server.
        LuDefaultSetting.setLoginAsLocalMode(m_context, true);
        LuDefaultSetting.setNeedSyncLocalDevice(m_context, true);

        // This local devlist shadows the field, which is why the loop writes through this.devlist.
        List<LuCameraModel> devlist = LuDefaultSetting.getDeviceInfo(m_context);
        deviceMap.clear();
        this.devlist.clear();
        for (LuCameraModel camModel : devlist) {
            deviceMap.put(camModel.devId, camModel);
            this.devlist.add(camModel);
        }
        isLogined = false;
        isLoadedDevice = true;
        mloginAccount = null;
        mloginPassword = null;
        mLoginUserid = -1;
        // Token upload and reconnection run off the caller's thread. autoReconnectDevices
        // disconnects and reconnects every device just loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadToken(g_umengPushToken);
                autoReconnectDevices();
            }
        }).start();
    }

    //校验本地账号密码，密码已修改时与SD卡中保存的密码比较
    public int localLogin(String username, String userpwd) {
        // Returns 0 only on a match and -1 in every other case, including empty input. Only one
        // fixed account name is accepted.
        int iRet = -1;

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(userpwd)) {
            Log.e(TAG,"localLogin account or pwd is empty");
            return -1;
        }

        if (!username.equals("X12345")){
            Log.e(TAG,"account check failed!");
            return -1;
        }

        // Once the password has been changed, the comparison uses the value stored on the SD card.
        // A missing stored value fails the check outright.
        if (LuUtils.isPwdChange()){
            Log.i(TAG,"localLogin pwd is changed");
            String encodePwd = LuUtils.readPasswordFromSDCard();
            if (TextUtils.isEmpty(encodePwd)){
                Log.e(TAG,"localLogin encodePassword is empty");
                return -1;
            }
            // NativeLib.decode turns the stored encoded text back into the password, and an empty
            // result never matches.
            String savedPwd = NativeLib.decode(encodePwd);

            if (!TextUtils.isEmpty(savedPwd) && userpwd.equals(savedPwd)){
                iRet = 0;
            }

        }else {
            Log.i(TAG,"localLogin pwd is not changed");
            // Before any change, the entered password is compared with a built-in encoded value
            // decoded the same way.
            String pwd = NativeLib.decode("fppf5nX6/oRFMbRFOyIhhw==");
            Log.i(TAG,"localLogin superPassword loaded");
            if (!TextUtils.isEmpty(pwd) && userpwd.equals(pwd)){
                iRet = 0;
            }
        }

        return iRet;
    }


    /**
     * Unlike logout, this does not touch isLogined, the stored login state or the push token. It
     * always returns 0.
     */
    public int localLogout() {
        isLoadedDevice = false;
        LuDefaultSetting.setLoginAsLocalMode(m_context, false);
        for (LuCameraModel camModel : deviceMap.values()) {
            m_Live.Disconnect(camModel.devId);
        }

        LuDeviceStateCenter.getInstance().clearDeviceState();
        deviceMap.clear();
        devlist.clear();
        return 0;
    }



    /**
     * Wraps localLogin with the fixed account name, so it is true exactly when localLogin returns
     * 0.
     */
    public boolean checkLocalPass(String pwd) {

        if (0 == localLogin("X12345",pwd))
            return true;

        return false;
    }

    /**
     * The changed flag is set only after a successful save. If the save fails, localLogin keeps
     * checking against the built-in value.
     */
    public int modifyLocalPassword(String userpwd) {

        String encodePass = NativeLib.encode(userpwd);
        int result = LuUtils.savePasswordToSDCard(encodePass);

        if (result == 0){
            LuUtils.setPwdChange();
        }
        return result;
    }

    /**
     * Clears the device lists before setLogined(false). The token upload that setLogined starts
     * therefore sends an empty deviceIds string, which unlinks the token from this account's
     * devices.
     */
    public void logout() {
        isLoadedDevice = false;
        LuDefaultSetting.setLoginState(m_context, false);
        LuDefaultSetting.setLoginAsLocalMode(m_context, false);
        for (LuCameraModel camModel : deviceMap.values()) {
            m_Live.Disconnect(camModel.devId);
        }

        LuDeviceStateCenter.getInstance().clearDeviceState();
        deviceMap.clear();
        devlist.clear();
        setLogined(false);
    }

    /**
     * An account containing "@" is sent as email, anything else as mobile, and the password is
     * sent as its MD5D hash. retCode 0 yields appUserId, and then the device list is loaded with
     * auto-connect. This method does not set isLogined; setLogined does.
     */
    public int login(String account, String password) {
        int iRet = -1;//0表示登录成功，非0表示登录失败
        Map<String, String> map = new HashMap<>();
        if (account.contains("@")) {
            map.put("email", account);
        } else {
            map.put("mobile", account);
        }
        map.put("userPwd", MD5Util.MD5D(password));
        JSONObject jObject = LuHttpUtil.serverRequest("user/login", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 == errorCode) {
                    JSONObject data = jObject.getJSONObject("data");
                    mLoginUserid = data.getInt("appUserId");
                } else {
                    strErr = jObject.getString("message");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }

        if (0 == errorCode) {
            // The final result is the device-list load's result: a successful login whose list
            // load fails still returns -1. loadUserDeviceList does not set strErr, which then
            // holds whatever an earlier call left.
            errorCode = loadUserDeviceList(true);
        }
        iRet = errorCode;

        // Account and plain password are kept only when both the login and the list load succeed.
        // getLoginAccount and getLoginPassword return them.
        if (0 == iRet) {
            mloginAccount = account;
            mloginPassword = password;
        }

        return iRet;
    }

    /**
     * Same email or mobile choice as login. The SMS code is sent as msgCode, and the result is the
     * server's retCode, or -1 on a missing or unparsable reply.
     */
    public int regist(String account, String userpwd, String code) {

        Map<String, String> map = new HashMap<>();
        if (account.contains("@")) {
            map.put("email", account);
        } else {
            map.put("mobile", account);
        }

        map.put("userPwd", MD5Util.MD5D(userpwd));
        map.put("msgCode", code);
        JSONObject jObject = LuHttpUtil.serverRequest("user/regist", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }


    /**
     * Always sends the account as mobile, even if it contains "@". The SMS code goes under "code",
     * unlike "msgCode" in regist.
     */
    public int modifyPwdBySMSCode(String account, String pwd, String code) {

        Map<String, String> map = new HashMap<>();
        map.put("mobile", account);
        map.put("userPwd", MD5Util.MD5D(pwd));
        map.put("code", code);
        JSONObject jObject = LuHttpUtil.serverRequest("user/updatePwdByCode", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }


    /**
     * 获取短信验证码
     *
     * @param account  登录验证者 比如手机号或者邮箱
     * @param codeType 发送短信验证码的类型
     */
    public int getSMSCode(String account, int codeType) {
        // codeType is sent as its decimal string, so 2 becomes "2".
        Map<String, String> map = new HashMap<>();
        if (account.contains("@")) {
            map.put("email", account);
        } else {
            map.put("mobile", account);
        }
        map.put("codeType", Integer.valueOf(codeType).toString());
        JSONObject jObject = LuHttpUtil.serverRequest("user/sendMsgCode", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * Returns 0 only when the server reply has retCode 0 and every entry parses, otherwise -1. It
     * never writes errorCode or strErr. A JSONException in the loop leaves the old list and map in
     * place, because they are replaced only after all entries are built.
     */
    public int loadUserDeviceList(boolean isLoginOperation) {
        int iRet = -1;//0表示成功 ，非零表示失败
        Map<String, String> map = new HashMap<>();
        map.put("appUserId", Integer.valueOf(mLoginUserid).toString());
        JSONObject jObject = LuHttpUtil.serverRequest("device/deviceList", map);
        if (null != jObject) {
            try {
                int ret = jObject.getInt("retCode");
                if (0 == ret) {
                    JSONArray dataArray = jObject.getJSONArray("data");
                    {   // an empty list replaces the old one too: devices gone from the account are dropped
                        List<LuCameraModel> newCamlist = new ArrayList<>();
                        Map<String, LuCameraModel> newCamMap = new HashMap<String, LuCameraModel>();
                        List<LuCameraModel> willDisconnectCamlist = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); ++i) {
                            JSONObject camInfo = dataArray.getJSONObject(i);
                            LuCameraModel camModel = new LuCameraModel(m_context, camInfo);
                            newCamlist.add(camModel);
                            newCamMap.put(camModel.devId, camModel);
                        }
                        // Matching is by devId. A device present in both lists stays connected,
                        // but its model is replaced by the newly parsed object. A device missing
                        // from the new list is disconnected.
                        for (LuCameraModel camModel : devlist) {
                            LuCameraModel item = newCamMap.get(camModel.devId);
                            if (null == item) {
                                Log.d(TAG, "will disconnect device " + camModel.devId);
                                m_Live.Disconnect(camModel.devId);
                            }
                        }

                        devlist = newCamlist;
                        deviceMap = newCamMap;

                        // Only login-type loads connect the new list's offline devices; a plain
                        // refresh (false) connects nothing.
                        if (isLoginOperation) {
                            autoConnectDevices();
                        }
                    }
                    iRet = 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return iRet;
    }

    /**
     * Shorthand that always asks for a server list reload after a successful add.
     */
    public int addDevice(String deviceID, String devicePWD, String deviceAlias) {
        Log.i(TAG, "addDevice devid = " + deviceID + " alias = " + deviceAlias);
        return addDevice(deviceID, devicePWD, deviceAlias, true);
    }

    /**
     * Without an account, the device is appended and the whole list is saved locally; no duplicate
     * check is made. Adding an existing id again puts a second model in devlist while deviceMap
     * keeps the newer one.
     */
    public int addDevice(String deviceID, String devicePWD, String deviceAlias, boolean isSyncServer) {
        if (!isLogined) {
            LuCameraModel camModel = new LuCameraModel(m_context, deviceID, deviceAlias, devicePWD);
            devlist.add(camModel);
            deviceMap.put(deviceID, camModel);
            LuDefaultSetting.setDeviceInfo(m_context, devlist);
            if (camModel.devType == LuCameraModel.LuDevType_wakeup) {
                LuDeviceStateCenter.getInstance().checkSleepingForDevid(camModel.devId);
            } else {
                doConnectCamera(camModel);
            }
            errorCode = 0;
        } else {
            // With an account, the add goes to the server with user id, device id, password and
            // name. The new device appears only after the list reload below.
            Map<String, String> map = new HashMap<>();
            map.put("appUserId", Integer.valueOf(mLoginUserid).toString());
            map.put("deviceId", deviceID);
            map.put("devicePwd", devicePWD);
            map.put("deviceName", deviceAlias);
            JSONObject jObject = LuHttpUtil.serverRequest("device/addDevice", map);
            if (null != jObject) {
                try {
                    errorCode = jObject.getInt("retCode");
                    if (0 != errorCode) {
                        // On rejection, the server's data field is formatted into the message
                        // shown to the user, in place of the usual "message" field.
                        strErr = jObject.getString("data");
                        strErr = String.format("该设备已被%s用户添加",strErr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -1;
                    strErr = "数据解析错误";
                }
            } else {
                errorCode = -1;
                strErr = "网络异常";
            }
        }

        // The reload runs only with an account and isSyncServer true. Passing true to
        // loadUserDeviceList also auto-connects the new device.
        if (0 == errorCode) {
            if (isLogined && isSyncServer) {
                loadUserDeviceList(true);
            }
            uploadToken(g_umengPushToken);
        }
        return errorCode;
    }

    /**
     * With an account, the device is dropped locally only after the server confirms with retCode
     * 0; a failure leaves it listed and connected. Without an account, removal always succeeds and
     * the shortened list is saved.
     */
    public int deleteDevice(LuCameraModel camModel) {
        if (isLogined) {
            Map<String, String> map = new HashMap<>();
            map.put("appUserId", Integer.valueOf(mLoginUserid).toString());
            map.put("deviceId", camModel.devId);
            JSONObject jObject = LuHttpUtil.serverRequest("device/delDevice", map);
            if (null != jObject) {
                try {
                    errorCode = jObject.getInt("retCode");
                    if (0 != errorCode) {
                        strErr = jObject.getString("message");
                    } else {
                        // Marking the device offline before disconnecting means observers see it
                        // go offline, whatever events the disconnect produces.
                        LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_offline, camModel.devId);
                        m_Live.Disconnect(camModel.devId);
                        deviceMap.remove(camModel.devId);
                        devlist.remove(camModel);
                        uploadToken(g_umengPushToken);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -1;
                    strErr = "数据解析错误";
                }
            } else {
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_offline, camModel.devId);
            m_Live.Disconnect(camModel.devId);
            deviceMap.remove(camModel.devId);
            devlist.remove(camModel);
            LuDefaultSetting.setDeviceInfo(m_context, devlist);//删除本地设备
            uploadToken(g_umengPushToken);
            errorCode = 0;
        }
        return errorCode;
    }

    /**
     * The server identifies the device by its dbID, not by devId. The model's alias changes only
     * on retCode 0. In local mode the whole devlist is saved again.
     */
    public int updateCameraAlias(LuCameraModel camModel, String alias) {
        if (isLogined) {
            Map<String, String> map = new HashMap<>();
            map.put("appUserId", Integer.valueOf(mLoginUserid).toString());
            map.put("id", Long.valueOf(camModel.dbID).toString());
            map.put("deviceName", alias);
            JSONObject jObject = LuHttpUtil.serverRequest("device/updateDevice", map);
            if (null != jObject) {
                try {
                    errorCode = jObject.getInt("retCode");
                    if (0 == errorCode) {
                        camModel.camAlias = alias;
                    } else {
                        strErr = jObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -1;
                    strErr = "数据解析错误";
                }
            } else {
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            camModel.camAlias = alias;
            LuDefaultSetting.setDeviceInfo(m_context, devlist);
            errorCode = 0;
        }
        return errorCode;
    }


    /**
     * Mirrors updateCameraAlias with the devicePwd field. The new password is only recorded and is
     * not pushed to the device; the next loginDevice sends it.
     */
    public int updateCameraPassword(LuCameraModel camModel, String devPwd) {
        if (isLogined) {
            Map<String, String> map = new HashMap<>();
            map.put("appUserId", Integer.valueOf(mLoginUserid).toString());
            map.put("id", Long.valueOf(camModel.dbID).toString());
            map.put("devicePwd", devPwd);
            JSONObject jObject = LuHttpUtil.serverRequest("device/updateDevice", map);
            if (null != jObject) {
                try {
                    errorCode = jObject.getInt("retCode");
                    if (0 == errorCode) {
                        camModel.camPwd = devPwd;
                    } else {
                        strErr = jObject.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -1;
                    strErr = "数据解析错误";
                }
            } else {
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            camModel.camPwd = devPwd;
            LuDefaultSetting.setDeviceInfo(m_context, devlist);
            errorCode = 0;
        }
        return errorCode;
    }


    /**
     * 向服务器查询该设备待同步的密码，有则下发给设备；
     * 设备确认修改成功后通知服务器清除待同步密码，并断开连接以便用新密码重新认证。
     */
    private void checkAndSyncPendingPwd(String devid) {
        // Called on a worker thread after each LoginDev reply. Devices not in deviceMap are
        // skipped before any request is made.
        LuCameraModel camModel = camModelForDevID(devid);
        if (null == camModel) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("deviceId", devid);
        // This is a blocking request. A missing reply or a nonzero retCode both mean there is
        // nothing to sync, and the method returns silently.
        JSONObject jObject = LuHttpUtil.serverRequest("device/getPendingPwd", map);
        if (null == jObject) {
            return;
        }

        try {
            int iRet = jObject.getInt("retCode");
            if (0 != iRet) {
                return;
            }

            final String newPwd = jObject.getString("data");
            Log.i(TAG, "checkAndSyncPendingPwd: found pendingPwd for " + devid);

            JSONObject pwdObject = new JSONObject();
            pwdObject.put("s8Id", devid);
            pwdObject.put("s8Passwd", newPwd);
            // The new password reaches the device as setDevLoginPasswd. Its reply is picked up by
            // the receiver below through the g_deviceParamNotification broadcast from m_OnEvent.
            setDeviceParam(camModel, LuDataCenter.JS_CMD_SET_DEVICE_LOGIN_PASSWD, pwdObject);

            // Each call registers its own receiver. Broadcasts for other devices, or without a
            // setDevLoginPasswd key, are ignored and leave it registered. It unregisters once the
            // matching reply arrives, whether the device accepted or refused.
            BroadcastReceiver oneShotReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String devIDFlag = intent.getStringExtra("devid");
                    String result = intent.getStringExtra("result");
                    if (devid.equals(devIDFlag) && null != result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has(LuDataCenter.JS_CMD_SET_DEVICE_LOGIN_PASSWD)) {

                                boolean isSucess = jsonObject.getBoolean(LuDataCenter.JS_CMD_SET_DEVICE_LOGIN_PASSWD);
                                if (isSucess) {
                                    Log.i(TAG, "checkAndSyncPendingPwd: sync success for " + devid + ", disconnecting to force re-auth");
                                    camModel.camPwd = newPwd;   // the re-auth logs in with the password the device took
                                    // In account mode the server already holds the device list. In
                                    // local mode the changed camPwd must be saved to local device
                                    // info.
                                    if (!isLogined) {
                                        LuDefaultSetting.setDeviceInfo(m_context, devlist);
                                    }

                                    // onReceive runs on the main thread, so the blocking clear
                                    // request is moved to its own thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("deviceId", devid);
                                            map.put("newPwd", newPwd);

                                            LuHttpUtil.serverRequest("device/clearPendingPwd", map);
                                            Log.i(TAG, "checkAndSyncPendingPwd: confirmed newPwd for " + devid);
                                        }
                                    }).start();

                                    // pwd_error is set before disconnecting so the device is not
                                    // shown as online while the old session closes. Reconnecting
                                    // then logs in with the updated camPwd.
                                    LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_pwd_error, devid);
                                    m_Live.Disconnect(devid);
                                } else {
                                    Log.w(TAG, "checkAndSyncPendingPwd: device rejected new pwd for " + devid);
                                }

                                m_context.unregisterReceiver(this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            };

            // Registered only after the command is sent, with the app context given to
            // initDataCenter; the receiver stays registered until its matching reply comes in.
            m_context.registerReceiver(oneShotReceiver, new IntentFilter(g_deviceParamNotification));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a list on retCode 0, which is empty when the server has no messages, and null on any
     * failure. Only loadType 2 sends startId, so anchor_id is ignored for other load types. Page
     * size comes from LuMessageModel.g_server_msg_query_max_count.
     */
    public List<LuMessageModel> loadMessage(String devID, int loadType, long anchor_id) {
        Map<String, String> map = new HashMap<>();

        map.put("deviceId", devID);
        map.put("loadType", Integer.valueOf(loadType).toString());
        if (loadType == 2) {//下拉加载时带上起始id
            map.put("startId", Long.valueOf(anchor_id).toString());
        }
        map.put("pageSize", Integer.valueOf(LuMessageModel.g_server_msg_query_max_count).toString());

        JSONObject jObject = LuHttpUtil.serverRequest("msg/list", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 == errorCode) {
                    List<LuMessageModel> msgList = new ArrayList<>();
                    JSONArray dataArray = jObject.getJSONArray("data");
                    if (dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); ++i) {
                            JSONObject message = dataArray.getJSONObject(i);
                            LuMessageModel msgModel = new LuMessageModel(m_context, message, devID);
                            msgList.add(msgModel);
                        }
                    }
                    // Returning here skips the null return below, so callers can tell an empty
                    // page (empty list) from a failure (null).
                    return msgList;
                } else {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                // A parse failure reports the network-error text here, unlike most other calls,
                // which report a data-parse error.
                strErr = "网络异常";
            }
        }
        return null;
    }

    public int deleteMessages(List<LuMessageModel> delList) {
        // Builds a comma-joined id string with a trailing comma; ids 5 and 9 give "5,9,", and an
        // empty list sends "".
        String ids = "";
        for (int i = 0; i < delList.size(); ++i) {
            ids += Long.valueOf(delList.get(i).msgid).toString() + ",";
        }
        Map<String, String> map = new HashMap<>();
        map.put("ids", ids);
        JSONObject jObject = LuHttpUtil.serverRequest("msg/delete", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    //修改密码
    public int modifyPasswordByOldPwd(String oldPwd, String newPwd) {
        // Both passwords are sent as MD5D hashes, together with the user id set by login.
        Map<String, String> map = new HashMap<>();
        map.put("oldPwd", MD5Util.MD5D(oldPwd));
        map.put("userPwd", MD5Util.MD5D(newPwd));
        map.put("appUserId", Integer.valueOf(mLoginUserid).toString());
        JSONObject jObject = LuHttpUtil.serverRequest("user/updatePwdByOldPwd", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }


    /**
     * Returns each share entry as raw JSON on retCode 0, an empty list when there are none, or
     * null on failure, with errorCode and strErr set.
     */
    public List<JSONObject> getSharedList(String devid) {
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", devid);
        JSONObject jObject = LuHttpUtil.serverRequest("device/getShareUser", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 == errorCode) {
                    List<JSONObject> shareList = new ArrayList<>();
                    JSONArray dataArray = jObject.getJSONArray("data");
                    if (dataArray.length() > 0) {
                        for (int i = 0; i < dataArray.length(); ++i) {
                            JSONObject info = dataArray.getJSONObject(i);
                            shareList.add(info);
                        }
                    }
                    return shareList;
                } else {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        }
        return null;
    }

    /**
     * The account is sent as email when it contains "@", otherwise as mobile, the same rule login
     * uses.
     */
    public int cancelShared(String devid, String account) {
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", devid);
        if (account.contains("@")) {
            map.put("email", account);
        } else {
            map.put("mobile", account);
        }
        JSONObject jObject = LuHttpUtil.serverRequest("device/cancelShareDevice", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * devids is sent unchanged as one string, so any joining of several ids is up to the caller.
     * The target account is sent as email or mobile by the "@" rule.
     */
    public int shareDevice(String devids, String cameraAccount) {
        Map<String, String> map = new HashMap<>();
        map.put("appUserId", Integer.valueOf(mLoginUserid).toString());
        map.put("deviceIds", devids);
        if (cameraAccount.contains("@")) {
            map.put("email", cameraAccount);
        } else {
            map.put("mobile", cameraAccount);
        }
        JSONObject jObject = LuHttpUtil.serverRequest("device/shareDevice", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }


    /**
     * Asks the server to wake the device and returns retCode, or -1 with the network-error text
     * when there is no reply.
     */
    public int wakeupDevice(String devid) {
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", devid);
        JSONObject jObject = LuHttpUtil.serverRequest("device/awaken", map);
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        } else {
            errorCode = -1;
            strErr = "网络异常";
        }
        return errorCode;
    }

    /**
     * A null id returns null without a request and without touching errorCode. A missing reply
     * also returns null but leaves errorCode from the previous call.
     */
    public JSONArray checkWakeupHeartHistory(String devid) {

        if (devid == null){
            return null;
        }

        Map<String, String> map = new HashMap<>();
        map.put("deviceId", devid);
        JSONObject jObject = LuHttpUtil.serverRequest("device/HBRecord", map);

        JSONArray jsonArray = null;
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                } else {
                    jsonArray = jObject.getJSONArray("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        }

        return jsonArray;
    }

    /**
     * Same as checkWakeupHeartHistory but for wake-up records, without the null-id guard.
     */
    public JSONArray checkWakeupHistory(String devid) {
        Map<String, String> map = new HashMap<>();
        map.put("deviceId", devid);
        JSONObject jObject = LuHttpUtil.serverRequest("device/awakenRecord", map);

        JSONArray jsonArray = null;
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                } else {
                    jsonArray = jObject.getJSONArray("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "网络异常";
            }
        }

        return jsonArray;
    }


    /**
     * A null token returns -1 and changes no state. Otherwise the token becomes g_umengPushToken
     * and is sent with every device id in devlist, so the server can route device pushes to this
     * install.
     */
    public int uploadToken(String token) {
        if (null == token) {
            return -1;
        }

        g_umengPushToken = token;
        Map<String, String> map = new HashMap<>();
        map.put("appType", "3");
        map.put("appkey", LuUtils.getUMengAPPKey());
        map.put("masterSecret", LuUtils.getUMengMasterSecret());
        map.put("appType", "3");
        map.put("token", g_umengPushToken);

        // The previously saved token goes along as lastUploadToken. The new token is saved as the
        // last one before the request, whatever the reply turns out to be.
        String lastToken = LuDefaultSetting.lastPushToken(m_context);
        if (null != lastToken) {
            map.put("lastUploadToken", lastToken);
        }

        LuDefaultSetting.setLastPushToken(m_context, g_umengPushToken);
        map.put("language", Integer.valueOf(1).toString());
        // Device ids are joined with a trailing comma, so devices A and B give "A,B,", and an
        // empty list gives "".
        String devids = "";
        for (LuCameraModel model : devlist) {
            devids += model.devId + ",";
        }

        map.put("deviceIds", devids);
        // The UserData value depends on the current OEM. Any other OEM value sends no UserData
        // field.
        if (LuUtils.g_current_oem == LuUtils.g_oem_cytx){
            map.put("UserData","mykj.cytxipc.com.Activity.SplashActivity");
        }else if (LuUtils.g_current_oem == LuUtils.g_oem_xgsx){
            map.put("UserData","mykj.xgsp.com.Activity.SplashActivity");
        }

        JSONObject jObject = LuHttpUtil.serverRequest("user/updateToken", map);
        // With no reply, errorCode is left as it was, so the return value then comes from an
        // earlier call.
        if (null != jObject) {
            try {
                errorCode = jObject.getInt("retCode");
                if (0 != errorCode) {
                    strErr = jObject.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = -1;
                strErr = "数据解析错误";
            }
        }
        return errorCode;
    }


    /**
     * Single dispatcher for session events. sAct names the event, sData holds its payload, and
     * sCapID is the device id it concerns. Branches that only return are event types this class
     * ignores.
     */
    private pgLibLiveMultiRender.OnEventListener m_OnEvent = new pgLibLiveMultiRender.OnEventListener() {

        @Override
        public void event(String sAct, String sData, String sCapID) {

            Log.d(TAG, "---mykj---OnEventListener sAct: " + sAct + " sData:" + sData + " sCapID:" + sCapID);

            if (sAct.equals("VideoStatus")) {

                return;

            } else if (sAct.equals("Notify")) {

                return;

            } else if (sAct.equals("Message")) {
                try {
                    JSONObject jsonObject = new JSONObject(sData);
                    if (jsonObject.has(JS_CMD_LOGIN_DEVICE)) {
                        Log.i(TAG, "============JS_CMD_LOGIN_DEVICE");
                        // u8LoginFlag 1 means online, and any other value means pwd_error; for
                        // example, 0 sets pwd_error.
                        int loginFlag = jsonObject.getJSONObject(JS_CMD_LOGIN_DEVICE).getInt("u8LoginFlag");
                        int nLoginFlag = LuDeviceStateCenter.LuDeviceState_pwd_error;//登录失败，需要重新认证
                        if (loginFlag == 1) {
                            nLoginFlag = LuDeviceStateCenter.LuDeviceState_online;//登录成功
                        }
                        Log.i(TAG, "============JS_CMD_LOGIN_DEVICE loginFlag = " + loginFlag+
                                " state = "+nLoginFlag);
                        LuDeviceStateCenter.getInstance().updateState(nLoginFlag, sCapID);
                        // Time sync and the pending-password check run on a new thread because
                        // checkAndSyncPendingPwd makes blocking HTTP requests. They run whether or
                        // not the login flag was 1.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                syncSystemTime(sCapID);//登录后同步设备时间
                                checkAndSyncPendingPwd(sCapID);
                            }
                        }).start();

                    }else if (jsonObject.has(JS_CMD_SET_DEVICE_BUY_FLAG)) {
                        // Buy-flag replies are broadcast twice: once as a boolean on the buy
                        // action, and once as the raw JSON on the parameter action, so parameter
                        // listeners also see them.
                        boolean result = jsonObject.getBoolean(JS_CMD_SET_DEVICE_BUY_FLAG);
                        Intent intent = new Intent();
                        intent.setAction(g_buyDeviceIntentAction);
                        intent.putExtra("devid", sCapID);
                        intent.putExtra("result", result);
                        m_context.sendBroadcast(intent);

                        Intent sendPWDPrintIntent = new Intent();
                        sendPWDPrintIntent.setAction(g_deviceParamNotification);
                        sendPWDPrintIntent.putExtra("devid", sCapID);
                        sendPWDPrintIntent.putExtra("result", sData);
                        m_context.sendBroadcast(sendPWDPrintIntent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(g_deviceParamNotification);
                        intent.putExtra("devid", sCapID);
                        intent.putExtra("result", sData);
                        m_context.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (sAct.equals("Login")) {
                if (sData.equals("0")) {
                    // 登录成功
                } else {
                    // 登录失败，错误码由sData指定
                }
                return;
            } else if (sAct.equals("Logout")) {
                return;

            } else if (sAct.equals("Connect")) {
                // 会话已建立，提交设备密码进行认证
                loginDevice(sCapID);
                return;
            } else if (sAct.equals("Disconnect")) {

                // Any session drop marks the device offline. Reconnection is left to other paths
                // such as autoConnectDevices or a Reject event.
                LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_offline, sCapID);
                return;
            } else if (sAct.equals("Reject")) {


                // A rejected device is reconnected on a worker thread. An id not in deviceMap
                // yields a null model, which reconnectCamera ignores.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reconnectCamera(camModelForDevID(sCapID));
                    }
                }).start();

                return;
            } else if (sAct.equals("Offline")) {
                // 终端不在线
                LuDeviceStateCenter.getInstance().updateState(LuDeviceStateCenter.LuDeviceState_offline, sCapID);
                return;
            } else if (sAct.equals("LanScanResult")) {
                // The text before "&addr=" with its first three characters removed becomes devid,
                // and the text after it up to the first colon becomes ip. A payload without
                // "&addr=" is dropped.
                String arr[] = sData.split("&addr=");
                if (arr.length < 2) {
                    return;
                }
                String devid = arr[0].substring(3);
                String ipStr = arr[1].split(":")[0];
                try {
                    boolean hasFound = false;
                    // A linear scan by devid keeps each device once per scan, even if the session
                    // reports it several times.
                    for (int i = 0; i < lanDevIDArr.length(); ++i) {
                        JSONObject jsonObject = lanDevIDArr.getJSONObject(i);
                        if (jsonObject.getString("devid").equals(devid)) {
                            hasFound = true;
                            break;
                        }
                    }
                    // Only a new device is stored and announced, and the broadcast carries just
                    // the id; the ip is read from lanDevIDArr.
                    if (!hasFound) {
                        JSONObject info = new JSONObject();
                        info.put("devid", devid);
                        info.put("ip", ipStr);

                        lanDevIDArr.put(info);
                        Intent intent = new Intent();
                        intent.setAction(g_lanDeviceSearchIntentAction);
                        intent.putExtra("devid", devid);
                        m_context.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (sAct.equals("RecordStopVideo") || sAct.equals("RecordStopLive")) {
                // The payload is split on "&" and needs at least three fields. The second field,
                // minus its first six characters, is the error code; the third, minus its first
                // five, is the file path.
                String arr[] = sData.split("&");
                if (arr.length <= 2) {
                    return;
                }
                int iErrorCode = Integer.valueOf(arr[1].substring(6));// 错误码，0表示成功
                // A nonzero code is reported with an empty path, and nothing is stored.
                if (iErrorCode != 0) {
                    if (mInterface != null) {
                        mInterface.didStopRecord(sCapID, iErrorCode, "");
                    }
                } else {

                    String filepath = arr[2].substring(5);

                    // The database insert runs on its own thread, and didStopRecord is called
                    // right away, so the row may not exist yet when the callback runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG,"will insert record state to DB"); 
                            LuLocalFileModel fileModel = new LuLocalFileModel(filepath,sCapID,LuLocalFileModel.LuLocalFileType_video,null);

                            LuLocalFileSQLiteOpenHelper.getInstance(m_context).insertModel(fileModel);
                            Log.d(TAG,"did insert record state to DB");
                        }
                    }).start();

                    if (mInterface != null) {
                        mInterface.didStopRecord(sCapID, 0, filepath);
                    }
                }
                return;
            } else if (sAct.equals("RecordStopAudio")) {
                return;
            } else if (sAct.equals("ForwardAllocReply")) {
                return;
            } else if (sAct.equals("ForwardFreeReply")) {
                return;
            } else if (sAct.equals("VideoCamera")) {
                return;
            } else if (sAct.equals("FileAccept") ) {
                return;

            } else if (sAct.equals("FileReject")) {

                // A rejected request is broadcast with succeed and finished both false and the raw
                // payload as progress. The downLoadMap entry is kept.
                Intent intent = new Intent();
                intent.setAction(g_downloadFileNotification);
                intent.putExtra("devid", sCapID);
                intent.putExtra("succeed", false);
                intent.putExtra("finished",false);
                intent.putExtra("progress", sData);
                m_context.sendBroadcast(intent);
            } else if (sAct.equals("FileAbort")) {

                //文件下载中断
                String arr[] = sData.split("&");
                if (arr.length >= 3) {
                    String filepath = arr[0].substring(5);
                    String length = arr[1].substring(6);
                    String offset = arr[2].substring(9);
                    Log.i(TAG, "FileAbort filepath = " + filepath + " total = " + length + " position = "+offset);
                    String break_pos = downLoadMap.get(sCapID);
                    m_Live.FileGetRequest2(sCapID, filepath, break_pos, Integer.parseInt(offset), 0);
                }
            } else if (sAct.equals("FileFinish")) {
                // The entry is removed so that a later abort for this device cannot restart the
                // finished download.
                downLoadMap.remove(sCapID);
                Intent intent = new Intent();
                intent.setAction(g_downloadFileNotification);
                intent.putExtra("devid", sCapID);
                intent.putExtra("succeed", true);
                intent.putExtra("finished", true);
                intent.putExtra("progress", sData);
                m_context.sendBroadcast(intent);
            } else if (sAct.equals("FileProgress")) {
                // Progress events go out as succeed true and finished false, with the raw payload
                // under "progress" for the receiver to parse.
                Intent intent = new Intent();
                intent.setAction(g_downloadFileNotification);
                intent.putExtra("devid", sCapID);
                intent.putExtra("succeed", true);
                intent.putExtra("finished",false);
                intent.putExtra("progress", sData);
                m_context.sendBroadcast(intent);
            } else if (sAct.equals("SvrNotify")) {
                return;
            } else if (sAct.equals("PeerInfo")) {
                return;
            }

        }
    };


    /**
     * Callback for externally rendered video. Open always returns the same device id, and no
     * per-device state is kept.
     */
    public pgDevVideoOut.OnCallback m_oVideoOutCB = new pgDevVideoOut.OnCallback() {
        /* Camera 框架业务层实现回调处理 */

        @Override
        public int Open(int iDevNO) {
            Log.d("RenExter", "pgDevVideoOut.Open: iDevNO=" + iDevNO);

            return 1234; // iDevID
        }

        @Override
        public void Close(int iDevID) {
            Log.d("RenExter", "pgDevVideoOut.Close: iDevID=" + iDevID);
        }

        @Override
        public void Image(int iDevID, byte[] abInfo, int iFmt,
                          int iIsKeyFrame, int iFrameNO, int iColor, int iWidth, int iHeight,
                          int iStride, int iEncode) {
            if (mInterface != null) {
                // The key-frame flag is true when iIsKeyFrame equals 1, and the last argument is
                // true only when iFmt equals 4. Frames are dropped while mInterface is null.
                mInterface.handleVideoData(iDevID, abInfo,abInfo.length , iWidth, iHeight, iIsKeyFrame == 1,iFmt == 4);
            }

        }

        @Override
        public void Clean(int iDevID) {
            Log.d("RenExter", "pgDevVideoOut.Clean: iDevID=" + iDevID);
        }

    };

    /**
     * The probe runs in doInBackground, off the main thread. onPostExecute runs on the main thread
     * and starts a LAN search only when the internet cannot be reached.
     */
    private class CheckInternetTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return NetworkUtils.isInternetAvailable();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Log.i(TAG, "3-cannot connect to internet");
                searchLanDevices();//这里检查不能连接外网直接搜索局域网
            }
        }
    }

    /**
     * Returns null unless the last login fully succeeded. loginAsLocalMode resets it to null,
     * while logout leaves the previous value in place.
     */
    public String getLoginAccount() {
        return mloginAccount;
    }

    /**
     * Returns the plain password stored by a successful login, or null under the same rules as
     * getLoginAccount.
     */
    public String getLoginPassword() {
        return mloginPassword;
    }
}
