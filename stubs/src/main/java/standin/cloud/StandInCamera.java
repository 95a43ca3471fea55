// Stand-in for one of the maker's IP cameras, reached through the P2P relay stand-in (Relay). It
// answers LoginDev by its password, stores every set... and answers every get... from what it stores,
// streams H.264 it encodes itself (CameraStream), moves on PtzControlCmd, keeps an SD card
// (CameraSdCard) of the clips and pictures it made, raises alarm messages on the HTTP side while its
// motion alarm is on and it moves, and, of kind "wake" (ids RW...), sleeps until woken through the
// HTTP side (device/awaken), posting heartbeat records.
package standin.cloud;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A relay session calls connect to be admitted as a Peer, queued during a reboot, or told Offline
 * while a wake camera sleeps; message then ignores everything but LoginDev until that peer logs
 * in, and maps get/set commands onto the settings group named without the prefix. A 200 ms ticker
 * runs tick under the object lock to move the head, raise at most one alarm per ten seconds,
 * finish reboots by disconnecting peers and reconnecting queued sessions three seconds later, and
 * track the wake window. Recording runs on its own single thread; each file transfer gets its own
 * thread.
 */
public class StandInCamera {
    private static final long AWAKE_MS = 60000;
    private static final long HEARTBEAT_MS = 30000;
    private static final long BOOT_MS = 3000;
    private static final long ALARM_GAP_MS = 10000;
    // Settings after a factory reset, keyed by the command name without its get/set prefix.
    private static final String DEFAULTS = "{"
            + "ImageParam:{u8Brightness:50,u8Contrast:50,u8Saturation:50,u8Sharpness:50,u8VideoIspChn:0},"
            + "VideoControlParam:{u8FilpMirror:0},"
            + "ImageAutoExpsoureParam:{u32ExpTimeUsMax:1000000,u32AGainMax:10240,u32DGainMax:20480,"
            + "u32ISPDGainMax:20480},"
            + "ImageManualExpsoureParam:{u8Enable:0,u32ExpTimeUs:20000,u32AGain:2048,u32DGain:2048,"
            + "u32ISPDGain:2048},"
            + "WifiSignal:{u8SignalValue:80},"
            + "WifiSsidParam:{u8Mode:0,s8Ssid:'StandIn-WiFi',s8PassWd:'12345678',u8IsDoubleFreq:1},"
            + "APSsidParam:{u8Mode:1,s8Ssid:'AP-%ID%',s8PassWd:'12345678'},"
            + "SysControlParam:{s8DevFirmwareVer:'STANDIN_V1.0.0'},"
            + "DevStatus:{u32PowerAdcValue:12000,u32BatteryLevel:100},"
            + "VideoEncParam0:{u8VideoEncChn:0,s8VideoSizeName:'1280x720,640x360',u16VideoWidth:640,"
            + "u16VideoHeight:360,u8VideoCodecType:1,u8FrameRate:5,u16BitRateKps:1024},"
            + "VideoEncParam1:{u8VideoEncChn:1,s8VideoSizeName:'320x180,160x90',u16VideoWidth:320,"
            + "u16VideoHeight:180,u8VideoCodecType:1,u8FrameRate:5,u16BitRateKps:256},"
            + "AlarmControlParam:{u8MdAlarmEnable:1,u8MdAlarmLevel:1,u8GpioAlarmEnable:0,u8AlarmSnapEnable:1,"
            + "u8AlarmSnapNumber:1,u8AlarmRecordEnable:1,u8AlarmRecordStrChn:1,u8AlarmRecordSeconds:15,"
            + "u8AlarmMessagePush:1},"
            + "RecordControlParam:{u8AutoRecordEnable:2,u8RecordStrChn:1,u8PreRecordSeconds:5,"
            + "u16RecordSecondsPerFile:60,u8FullProcPolicy:0},"
            + "AudioParam:{u8Enable:1,Enable:true,u32ChnNum:0,u8EncodeType:8,u32SampleRate:8000,"
            + "u8AoutVolume:80,u8AinVolume:80},"
            + "GB28181Param:{u8Enable:0,aszIpAddr:'127.0.0.1',aszSrvSockPort:5060,"
            + "aszSrvSipId:'34020000002000000001',aszDomainId:'3402000000',aszPasswd:'12345678',"
            + "u32DevSockPort:5060,aszDevSipId:'34020000001320000001',enTransProtocol:0,"
            + "u32RegisterExpiresTime_sec:3600,u32RegisterInterval_sec:60,u32HeartbeatInterval_sec:60},"
            + "GB28181DevVideoChnParam:{u32Num:1,aszName:'Channel1',aszSipId:'34020000001310000001',"
            + "enStrmType:0}}";
    private static final String WAKE_DEFAULTS = "{DevStatus:{u32PowerAdcValue:3950,u32BatteryLevel:85},"
            + "4gInfo:{u8SignalValue:60}}";

    // What the camera keeps for one SDK connection.
    static class Peer {
        boolean mLoggedIn = false;
        final Map<Integer, CameraStream> mStreams = new HashMap<>();
        volatile CameraSdCard.Entry mPlayFile = null;
        volatile int mPlayMode = 0;
        AtomicBoolean mFileCancel = new AtomicBoolean();

        void stop() {
            mFileCancel.set(true);
            for (CameraStream stream : mStreams.values()) {
                stream.finish();
            }
            mStreams.clear();
        }
    }

    private final String mId;
    private final String mDefaultPassword;
    private String mPassword;
    private final boolean mWake;
    private final boolean mLan;
    private final CloudHttp mHttp;
    private final Collection<StandInCamera> mNeighbours;
    private JSONObject mSettings;
    private final Map<RelaySession, Peer> mPeers = new HashMap<>();
    private final List<RelaySession> mWaiting = new ArrayList<>();
    private final CameraSdCard mSd = new CameraSdCard();
    private final ScheduledExecutorService mTicker;
    private final ExecutorService mRecorder;
    private int mPan = 0, mTilt = 0, mZoom = 1, mPtzCmd = 0, mAutoDir = 1;
    private long mLastAlarm, mRebootAt, mBootUntil, mAwakeUntil, mSeenAwaken, mLastHeartbeat, mLastActivity;
    private boolean mAwake = false;

    // One line of the cameras file: id, password, kind (ordinary|wake), lan (true|false).
    public StandInCamera(String[] row, CloudHttp http, Collection<StandInCamera> neighbours) {
        mId = row[0].trim();
        mDefaultPassword = row[1].trim();
        mPassword = mDefaultPassword;
        mWake = row[2].trim().equals("wake");
        mLan = Boolean.parseBoolean(row[3].trim());
        mHttp = http;
        mNeighbours = neighbours;
        mSettings = defaults();
        mTicker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "camera-" + mId));
        mRecorder = Executors.newSingleThreadExecutor(r -> daemon(r, "camera-" + mId + "-sd"));
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void start() {
        // The clips and the picture it records when powered on.
        mRecorder.execute(() -> {
            recordClip('N', 1, 3);
            recordClip('N', 0, 3);
            snap(1);
        });
        mTicker.scheduleAtFixedRate(() -> {
            try {
                tick();
            } catch (RuntimeException e) {
                System.out.println("camera " + mId + ": " + e);
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        mTicker.shutdownNow();
        mRecorder.shutdownNow();
        detachAll(false);
    }

    public String getId() {
        return mId;
    }

    public synchronized String getPassword() {
        return mPassword;
    }

    public synchronized boolean isAwake() {
        return !mWake || mAwake;
    }

    public synchronized int[] getPtz() {
        return new int[]{mPan, mTilt, mZoom};
    }

    public List<String> getSdFiles() {
        return mSd.paths();
    }

    // A copy of what it keeps for one settings group (the command name without get/set).
    public synchronized JSONObject getSettings(String group) throws JSONException {
        return new JSONObject(mSettings.getJSONObject(group).toString());
    }

    boolean isLan() {
        return mLan;
    }

    private JSONObject defaults() {
        try {
            JSONObject settings = new JSONObject(DEFAULTS.replace("%ID%", mId));
            if (mWake) {
                JSONObject wake = new JSONObject(WAKE_DEFAULTS);
                for (Iterator<String> it = wake.keys(); it.hasNext(); ) {
                    String key = it.next();
                    settings.put(key, wake.get(key));
                }
            }
            return settings;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void connect(RelaySession s) {
        if (mPeers.containsKey(s)) {
            s.event("Connect", "", mId);
        } else if (mWake && !mAwake) {
            s.event("Offline", "", mId);
        } else if (mRebootAt != 0 || mBootUntil != 0) {
            if (!mWaiting.contains(s)) {
                mWaiting.add(s);
            }
        } else {
            mPeers.put(s, new Peer());
            s.event("Connect", "", mId);
        }
    }

    synchronized boolean detach(RelaySession s) {
        mWaiting.remove(s);
        Peer peer = mPeers.remove(s);
        if (peer != null) {
            peer.stop();
        }
        return peer != null;
    }

    private void detachAll(boolean notify) {
        for (Map.Entry<RelaySession, Peer> e : mPeers.entrySet()) {
            e.getValue().stop();
            if (notify) {
                e.getKey().event("Disconnect", "", mId);
            }
        }
        mPeers.clear();
    }

    void message(RelaySession s, String text) {
        try {
            JSONObject request = new JSONObject(text);
            String cmd = request.keys().next();
            JSONObject p = request.optJSONObject(cmd);
            if (p == null) {
                p = new JSONObject();
            }
            Object answer;
            if (cmd.equals("getAPSsidList")) {
                // the Wi-Fi networks around it: the access points of the other stand-in cameras
                JSONArray list = new JSONArray();
                for (StandInCamera cam : mNeighbours) {
                    if (cam != this) {
                        list.put(cam.apSsid());
                    }
                }
                answer = list;
            } else {
                answer = null;
            }
            synchronized (this) {
                Peer peer = mPeers.get(s);
                if (peer == null) {
                    return;
                }
                mLastActivity = System.currentTimeMillis();
                if (cmd.equals("LoginDev")) {
                    peer.mLoggedIn = mPassword.equals(p.optString("s8Passwd"));
                    answer = new JSONObject().put("u8LoginFlag", peer.mLoggedIn ? 1 : 0);
                } else if (!peer.mLoggedIn) {
                    return;
                } else if (answer == null) {
                    answer = answer(peer, cmd, p);
                }
                if (answer != null) {
                    s.event("Message", new JSONObject().put(cmd, answer).toString(), mId);
                }
            }
        } catch (JSONException | RuntimeException e) {
            System.out.println("camera " + mId + ": cannot answer " + text + ": " + e);
        }
    }

    private Object answer(Peer peer, String cmd, JSONObject p) throws JSONException {
        switch (cmd) {
            case "setDevLoginPasswd":
                if (p.optString("s8Passwd").isEmpty()) {
                    return false;
                }
                mPassword = p.optString("s8Passwd");
                return true;
            case "PtzControlCmd":
                mPtzCmd = p.optInt("u8Cmd");
                return true;
            case "searchRecordFileList":
                return mSd.search(p);
            case "sendSysControlCmd":
                return mSd.delete(p.optString("s8DeleteFile"));
            case "getSdCardInfo":
                return mSd.info();
            case "playBackRecordFile": {
                CameraSdCard.Entry file = mSd.find(p.optString("s8FileName"));
                if (file == null || file.frames == null) {
                    return false;
                }
                peer.mPlayMode = p.optInt("u8PlayMode");
                peer.mPlayFile = file;
                return true;
            }
            case "setSysControlParam":
                if (p.optInt("u8FormatSdCard") == 1) {
                    mSd.format();
                }
                if (p.optInt("u8ResetDefault") == 1) {
                    mSettings = defaults();
                    mPassword = mDefaultPassword;
                }
                if (p.optInt("u8Restart") == 1 || p.optInt("u8ResetDefault") == 1) {
                    mRebootAt = System.currentTimeMillis() + 500;
                }
                return true;
            case "SetTurnOffPowerTime":
                if (mWake && p.optInt("u32TurnOffPowerTime", -1) == 0) {
                    mAwakeUntil = 0;
                    mLastActivity = 0;
                }
                break;
            case "getVideoEncParam":
            case "setVideoEncParam":
                cmd = cmd.substring(0, 3) + "VideoEncParam" + p.optInt("u8VideoEncChn");
                break;
            default:
                break;
        }
        String group = cmd.substring(3).replace("ApSsidParam", "APSsidParam");
        if (cmd.startsWith("get") || cmd.startsWith("Get")) {
            JSONObject stored = mSettings.optJSONObject(group);
            return stored == null ? null : new JSONObject(stored.toString());
        }
        if (cmd.startsWith("set") || cmd.startsWith("Set")) {
            JSONObject stored = mSettings.optJSONObject(group);
            if (stored == null) {
                stored = new JSONObject();
                mSettings.put(group, stored);
            }
            for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = p.get(key);
                if (value instanceof Boolean && key.startsWith("u")) {
                    value = (Boolean) value ? 1 : 0;
                }
                stored.put(key, value);
            }
            return true;
        }
        return null;
    }

    synchronized String apSsid() {
        return mSettings.optJSONObject("APSsidParam").optString("s8Ssid");
    }

    synchronized void startVideo(RelaySession s, int videoId) {
        Peer peer = mPeers.get(s);
        if (peer == null || !peer.mLoggedIn || (videoId == 3 && peer.mPlayFile == null)) {
            return;
        }
        CameraStream old = peer.mStreams.get(videoId);
        if (old != null && old.isLive()) {
            return;
        }
        CameraStream stream = new CameraStream(this, s, videoId, peer);
        peer.mStreams.put(videoId, stream);
        stream.start();
    }

    synchronized void stopVideo(RelaySession s, int videoId) {
        Peer peer = mPeers.get(s);
        CameraStream stream = peer == null ? null : peer.mStreams.remove(videoId);
        if (stream != null) {
            stream.finish();
        }
    }

    synchronized void playbackEnded(RelaySession s) {
        if (mPeers.containsKey(s)) {
            s.event("Message", "{\"FilePlayBackEnd\":0}", mId);
        }
    }

    void sendFile(RelaySession s, String path, int offset) {
        CameraSdCard.Entry file;
        AtomicBoolean cancel = new AtomicBoolean();
        synchronized (this) {
            Peer peer = mPeers.get(s);
            if (peer == null || !peer.mLoggedIn) {
                return;
            }
            peer.mFileCancel.set(true);
            peer.mFileCancel = cancel;
            file = mSd.find(path);
        }
        if (file == null) {
            s.send('R', mId, path, 0, 0, null);
            return;
        }
        byte[] bytes = file.bytes;
        daemon(() -> {
            int pos = Math.max(0, Math.min(offset, bytes.length));
            do {
                int n = Math.min(16384, bytes.length - pos);
                if (cancel.get() || !s.send('B', mId, path, bytes.length, pos, Arrays.copyOfRange(bytes, pos, pos + n))) {
                    return;
                }
                pos += n;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            } while (pos < bytes.length);
        }, "camera-" + mId + "-file").start();
    }

    synchronized void cancelFile(RelaySession s) {
        Peer peer = mPeers.get(s);
        if (peer != null) {
            peer.mFileCancel.set(true);
        }
    }

    // {width, height, fps} of stream 0 (main) or 1 (sub).
    synchronized int[] streamFormat(int chn) {
        JSONObject enc = mSettings.optJSONObject("VideoEncParam" + (chn == 0 ? 0 : 1));
        return new int[]{enc.optInt("u16VideoWidth", 320), enc.optInt("u16VideoHeight", 180),
                Math.max(1, Math.min(30, enc.optInt("u8FrameRate", 5)))};
    }

    synchronized void draw(Picture pic, long time) {
        CameraPicture.draw(pic, mId, time, mPan, mTilt, mZoom);
    }

    private void recordClip(char type, int chn, int seconds) {
        int[] format = streamFormat(chn);
        long start = System.currentTimeMillis();
        Picture pic = Picture.create(format[0], format[1], ColorSpace.YUV420J);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(2 * format[2]);
        ByteBuffer buf = ByteBuffer.allocate(format[0] * format[1] * 3);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < seconds * format[2]; i++) {
            draw(pic, start + i * 1000L / format[2]);
            buf.clear();
            frames.add(NIOUtils.toArray(encoder.encodeFrame(pic, buf).getData()));
        }
        try {
            mSd.add(type, start, CameraSdCard.mp4(frames, format[2], format[0], format[1]), frames,
                    format[2], format[0], format[1]);
        } catch (IOException e) {
            System.out.println("camera " + mId + ": clip not recorded: " + e);
        }
    }

    private void snap(int count) {
        int[] format = streamFormat(0);
        long start = System.currentTimeMillis();
        Picture pic = Picture.create(format[0], format[1], ColorSpace.YUV420J);
        for (int i = 0; i < count; i++) {
            draw(pic, start + i * 1000L);
            try {
                mSd.add('P', start + i * 1000L, CameraPicture.jpeg(pic), null, 0, format[0], format[1]);
            } catch (IOException e) {
                System.out.println("camera " + mId + ": picture not taken: " + e);
            }
        }
    }

    private synchronized void tick() {
        long now = System.currentTimeMillis();
        int pan = mPan, tilt = mTilt, zoom = mZoom;
        switch (mPtzCmd) {
            case 1: mTilt = Math.min(45, mTilt + 2); break;
            case 2: mTilt = Math.max(-45, mTilt - 2); break;
            case 3: mPan = Math.max(-170, mPan - 3); break;
            case 4: mPan = Math.min(170, mPan + 3); break;
            case 9: mZoom = Math.min(10, mZoom + 1); break;
            case 10: mZoom = Math.max(1, mZoom - 1); break;
            case 18:
                mPan += 3 * mAutoDir;
                if (Math.abs(mPan) >= 170) {
                    mAutoDir = -mAutoDir;
                }
                break;
            default: break;
        }
        JSONObject alarm = mSettings.optJSONObject("AlarmControlParam");
        boolean moved = pan != mPan || tilt != mTilt || zoom != mZoom;
        if (moved && alarm.optInt("u8MdAlarmEnable") == 1 && now - mLastAlarm >= ALARM_GAP_MS) {
            mLastAlarm = now;
            mHttp.addAlarmMessage(mId, 1, Math.max(1, Math.min(3, alarm.optInt("u8MdAlarmLevel") + 1)));
            if (alarm.optInt("u8AlarmRecordEnable") == 1) {
                int chn = alarm.optInt("u8AlarmRecordStrChn");
                int seconds = Math.max(1, Math.min(60, alarm.optInt("u8AlarmRecordSeconds")));
                mRecorder.execute(() -> recordClip('A', chn, seconds));
            }
            if (alarm.optInt("u8AlarmSnapEnable") == 1) {
                int count = Math.max(1, Math.min(20, alarm.optInt("u8AlarmSnapNumber")));
                mRecorder.execute(() -> snap(count));
            }
        }
        if (mRebootAt != 0 && now >= mRebootAt) {
            mRebootAt = 0;
            mBootUntil = now + BOOT_MS;
            detachAll(true);
        } else if (mBootUntil != 0 && now >= mBootUntil) {
            mBootUntil = 0;
            List<RelaySession> waiting = new ArrayList<>(mWaiting);
            mWaiting.clear();
            for (RelaySession s : waiting) {
                connect(s);
            }
        }
        if (mWake) {
            long woken = mHttp.getAwakenTime(mId);
            if (woken > mSeenAwaken) {
                mSeenAwaken = woken;
                mAwakeUntil = Math.max(mAwakeUntil, woken + AWAKE_MS);
            }
            for (Peer peer : mPeers.values()) {
                if (!peer.mStreams.isEmpty()) {
                    mLastActivity = now;
                }
            }
            if (mAwake && mLastActivity > 0) {
                mAwakeUntil = Math.max(mAwakeUntil, mLastActivity + AWAKE_MS);
            }
            boolean awake = now < mAwakeUntil;
            if (awake != mAwake || now - mLastHeartbeat >= HEARTBEAT_MS) {
                if (mAwake && !awake) {
                    detachAll(true);
                    mWaiting.clear();
                }
                mAwake = awake;
                mLastHeartbeat = now;
                mHttp.addHeartbeat(mId, (awake ? "1##" : "0##") + mId);
            }
        }
    }
}
