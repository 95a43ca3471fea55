// Stand-in for the P2P SDK's pgLibLiveMultiRender: one TCP link (loopback only) to the cloud
// stand-in's relay (standin.cloud.Relay), which hosts the stand-in cameras. Link frames: type byte,
// camera id (UTF), text (UTF), two ints, byte payload. Events reach the listener on the SDK's own
// thread; video arrives compressed (H.264 Annex-B) through pgDevVideoOut; RecordStart writes MP4
// with jcodec; FileGetRequest2 writes the camera's file at the local path.
package com.briletor.android.livemulti;

import android.content.Context;
import android.util.Log;

import com.briletor.plugin.android.pgDevVideoOut;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class pgLibLiveMultiRender {
    private static final String TAG = "pgLibLiveMultiRender";
    // iFmt handed to pgDevVideoOut.Image: 3 = H.264 (LuDataCenter reads iFmt == 4 as H.265).
    public static final int FMT_H264 = 3;

    public interface OnEventListener {
        void event(String sAct, String sData, String sCapID);
    }

    private OnEventListener mListener = null;
    private final ExecutorService mEventThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pgLibLive-event");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean mRunning = false;
    private volatile Thread mLink;  // the link thread of the latest Initialize; an older one ends
    private String mHost;
    private int mPort;
    private Socket mSocket = null;
    private DataOutputStream mOut = null;
    private final Map<String, Boolean> mConnected = new ConcurrentHashMap<>();
    private final Set<String> mPending = new HashSet<>();
    private final Map<String, Integer> mVideoOut = new ConcurrentHashMap<>();
    private final Map<String, Recorder> mRecorders = new ConcurrentHashMap<>();
    private final Map<String, String[]> mFiles = new ConcurrentHashMap<>();
    private int mVideoNo = 0;
    private int mFrameNo = 0;

    public void SetEventListener(OnEventListener oListener) {
        mListener = oListener;
    }

    public int Initialize(String sUser, String sPass, String sSvrAddr, String sRelayAddr, int iP2PTryTime,
                          String sVideoParam, Context oCtx) {
        int colon = sSvrAddr == null ? -1 : sSvrAddr.lastIndexOf(':');
        if (colon <= 0) {
            return 1;
        }
        try {
            mPort = Integer.parseInt(sSvrAddr.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return 1;
        }
        mHost = sSvrAddr.substring(0, colon).trim();
        mRunning = true;
        Thread link = new Thread(this::linkLoop, "pgLibLive-link");
        link.setDaemon(true);
        mLink = link;
        link.start();
        return 0;
    }

    public void Clean() {
        mRunning = false;
        closeLink();
        for (Integer devId : mVideoOut.values()) {
            pgDevVideoOut.OnCallback cb = pgDevVideoOut.m_oCallback;
            if (cb != null) {
                cb.Close(devId);
                cb.Clean(devId);
            }
        }
        mVideoOut.clear();
    }

    public void LoginNow(int iDelay) {
        if (mOut != null) {
            post("Login", "0", "");
        }
    }

    // The stand-in cameras report their own picture sizes with every frame.
    public int VideoModeSize(int iMode, int iWidth, int iHeight) {
        return 0;
    }

    // Made while the link to the relay is being set up, the request waits for it.
    public synchronized int Connect(String sCapID) {
        if (mOut == null && mRunning) {
            mPending.add(sCapID);
        } else if (!send('C', sCapID, "", 0, 0, null)) {
            post("Offline", "", sCapID);
            return 1;
        }
        return 0;
    }

    public void Disconnect(String sCapID) {
        for (String key : mVideoOut.keySet()) {
            if (key.startsWith(sCapID + "/")) {
                closeVideoOut(key);
            }
        }
        mFiles.remove(sCapID);
        send('D', sCapID, "", 0, 0, null);
    }

    public void LanScanStart() {
        send('L', "", "", 0, 0, null);
    }

    public int MessageSend(String sCapID, String sData) {
        return send('M', sCapID, "", 0, 0, sData.getBytes(StandardCharsets.UTF_8)) ? 0 : 1;
    }

    public int VideoStart(String sCapID, int iVideoID, String sParam, int iMode) {
        String key = sCapID + "/" + iVideoID;
        if (!mVideoOut.containsKey(key)) {
            pgDevVideoOut.OnCallback cb = pgDevVideoOut.m_oCallback;
            mVideoOut.put(key, cb != null ? cb.Open(++mVideoNo) : 0);
        }
        return send('V', sCapID, "", iVideoID, 0, null) ? 0 : 1;
    }

    public void VideoStop(String sCapID, int iVideoID) {
        send('v', sCapID, "", iVideoID, 0, null);
        closeVideoOut(sCapID + "/" + iVideoID);
    }

    // The stand-in cameras have no sound, so there is nothing to play or to talk to: the calls
    // are only logged.
    public int AudioStart(String sCapID, int iAudioID, String sParam) {
        Log.d(TAG, "AudioStart " + sCapID + " " + iAudioID);
        return 0;
    }

    public void AudioStop(String sCapID, int iAudioID) {
    }

    public int AudioMute(String sCapID, int iAudioID, boolean bInput, boolean bOutput) {
        Log.d(TAG, "AudioMute " + sCapID + " " + iAudioID + " input=" + bInput + " output=" + bOutput);
        return 0;
    }

    public int RecordStart(String sCapID, String sPath, int iVideoID, int iAudioID) {
        mRecorders.put(sCapID, new Recorder(sPath, iVideoID));
        return 0;
    }

    public void RecordStop(String sCapID) {
        Recorder rec = mRecorders.remove(sCapID);
        if (rec != null) {
            int err = rec.finish();
            post("RecordStopVideo", "id=" + sCapID + "&error=" + err + "&path=" + rec.mPath, sCapID);
        }
    }

    public int FileGetRequest2(String sCapID, String sPath, String sPeerPath, int iOffset, int iSize) {
        mFiles.put(sCapID, new String[]{sPath, sPeerPath});
        if (!send('G', sCapID, sPeerPath, iOffset, 0, null)) {
            mFiles.remove(sCapID);
            post("FileReject", "path=" + sPath + "&total=0&position=0", sCapID);
            return 1;
        }
        return 0;
    }

    public void FileCancel(String sCapID) {
        if (mFiles.remove(sCapID) != null) {
            send('g', sCapID, "", 0, 0, null);
        }
    }

    private void closeVideoOut(String key) {
        Integer devId = mVideoOut.remove(key);
        pgDevVideoOut.OnCallback cb = pgDevVideoOut.m_oCallback;
        if (devId != null && cb != null) {
            mEventThread.execute(() -> cb.Close(devId));
        }
    }

    private void post(String act, String data, String capId) {
        mEventThread.execute(() -> {
            if (mListener != null) {
                mListener.event(act, data, capId);
            }
        });
    }

    private synchronized boolean send(char type, String id, String text, int a, int b, byte[] data) {
        if (mOut == null) {
            return false;
        }
        try {
            mOut.writeByte(type);
            mOut.writeUTF(id);
            mOut.writeUTF(text);
            mOut.writeInt(a);
            mOut.writeInt(b);
            mOut.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                mOut.write(data);
            }
            mOut.flush();
            return true;
        } catch (IOException e) {
            closeLink();
            return false;
        }
    }

    private synchronized void closeLink() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
        }
        mSocket = null;
        mOut = null;
    }

    private void linkLoop() {
        while (mRunning && Thread.currentThread() == mLink) {
            try {
                InetAddress addr = InetAddress.getByName(mHost);
                if (!addr.isLoopbackAddress()) {
                    mRunning = false;
                    post("Login", "1", "");
                    throw new IOException("server " + mHost + " is not on this machine: not contacted");
                }
                Socket socket = new Socket(addr, mPort);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                synchronized (this) {
                    mSocket = socket;
                    mOut = new DataOutputStream(socket.getOutputStream());
                    post("Login", "0", "");
                    for (String capId : mPending) {
                        send('C', capId, "", 0, 0, null);
                    }
                    mPending.clear();
                }
                while (true) {
                    char type = (char) in.readByte();
                    String id = in.readUTF();
                    String text = in.readUTF();
                    int a = in.readInt();
                    int b = in.readInt();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    onFrame(type, id, text, a, b, data);
                }
            } catch (IOException e) {
                Log.d(TAG, "relay link: " + e);
            }
            synchronized (this) {
                closeLink();
                for (String capId : mPending) {
                    post("Offline", "", capId);
                }
                mPending.clear();
            }
            for (String capId : mConnected.keySet()) {
                mConnected.remove(capId);
                post("Disconnect", "", capId);
            }
            try {
                Thread.sleep(mRunning ? 2000 : 0);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void onFrame(char type, String id, String text, int a, int b, byte[] data) throws IOException {
        if (type == 'E') {
            if (text.equals("Connect")) {
                mConnected.put(id, true);
            } else if (text.equals("Disconnect") || text.equals("Offline")) {
                mConnected.remove(id);
            }
            post(text, new String(data, StandardCharsets.UTF_8), id);
        } else if (type == 'I') {
            int x = text.indexOf('x');
            int w = Integer.parseInt(text.substring(0, x));
            int h = Integer.parseInt(text.substring(x + 1));
            Recorder rec = mRecorders.get(id);
            if (rec != null && rec.mVideoID == a) {
                rec.add(data, b == 1, w, h);
            }
            Integer devId = mVideoOut.get(id + "/" + a);
            pgDevVideoOut.OnCallback cb = pgDevVideoOut.m_oCallback;
            if (devId != null && cb != null) {
                int frameNo = ++mFrameNo;
                mEventThread.execute(() -> cb.Image(devId, data, FMT_H264, b, frameNo, 0, w, h, w, 0));
            }
        } else if (type == 'B') {
            String[] file = mFiles.get(id);
            if (file == null || !file[1].equals(text)) {
                return;
            }
            long position = (long) b + data.length;
            try (RandomAccessFile raf = new RandomAccessFile(file[0], "rw")) {
                if (b == 0) {
                    raf.setLength(0);
                }
                raf.seek(b);
                raf.write(data);
            }
            String info = "path=" + file[0] + "&total=" + a + "&position=" + position;
            if (position >= a) {
                mFiles.remove(id);
                post("FileFinish", info, id);
            } else {
                post("FileProgress", info, id);
            }
        } else if (type == 'R') {
            String[] file = mFiles.remove(id);
            if (file != null) {
                post("FileReject", "path=" + file[0] + "&total=0&position=0", id);
            }
        }
    }

    // Writes the frames of one stream to an MP4 file, from the first key frame on.
    private static class Recorder {
        final String mPath;
        final int mVideoID;
        private FileChannelWrapper mChannel = null;
        private MP4Muxer mMuxer = null;
        private MuxerTrack mTrack = null;
        private byte[] mPending = null;
        private boolean mPendingKey;
        private long mStart, mPendingTime;
        private int mCount = 0;
        private boolean mFailed = false;

        Recorder(String path, int videoID) {
            mPath = path;
            mVideoID = videoID;
        }

        synchronized void add(byte[] data, boolean key, int w, int h) {
            long now = System.currentTimeMillis();
            try {
                if (mMuxer == null) {
                    if (!key || mFailed) {
                        return;
                    }
                    mChannel = NIOUtils.writableChannel(new File(mPath));
                    mMuxer = MP4Muxer.createMP4MuxerToChannel(mChannel);
                    mTrack = mMuxer.addVideoTrack(Codec.H264,
                            VideoCodecMeta.createSimpleVideoCodecMeta(new Size(w, h), ColorSpace.YUV420J));
                    mStart = now;
                } else {
                    writePending(now - mPendingTime);
                }
                mPending = data.clone();
                mPendingKey = key;
                mPendingTime = now;
            } catch (IOException e) {
                mFailed = true;
            }
        }

        private void writePending(long duration) throws IOException {
            mTrack.addFrame(Packet.createPacket(ByteBuffer.wrap(mPending), mPendingTime - mStart, 1000,
                    Math.max(1, duration), mCount++,
                    mPendingKey ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        }

        // 0 when the file holds the recording, 1 when no key frame came, 2 on a write error.
        synchronized int finish() {
            if (mMuxer == null) {
                return mFailed ? 2 : 1;
            }
            try {
                writePending(mCount > 0 ? (mPendingTime - mStart) / mCount : 200);
                mMuxer.finish();
                mChannel.close();
                return mFailed ? 2 : 0;
            } catch (IOException e) {
                return 2;
            }
        }
    }
}
