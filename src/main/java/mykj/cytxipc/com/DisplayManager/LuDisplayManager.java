/*
 * A video view for one device that decodes queued audio and video, shows the video frames, plays
 * the audio and turns microphone audio into encoded bytes for a callback. Callers start a decode
 * worker with initMediaDecoder, then feed it through pushMediaData. The worker thread takes each
 * item, offers it to the callback and the record cache, and then decodes it: video into a YUV
 * buffer shown on DisplayManagerView, audio into PCM handed to a second thread that writes it to
 * the AudioTrack built by initListenDecoder. UI changes from these threads go through mUIHandler,
 * and the recording timer runs on recordFlagHandler; microphone data arrives through the
 * RecordListener methods.
 */
package mykj.cytxipc.com.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import mykj.cytxipc.com.DataCenter.LuMediaObject;
import mykj.cytxipc.com.DisplayManager.audio.LuG711Encoder;
import mykj.cytxipc.com.DisplayManager.audio.PcmRecorder;
import mykj.cytxipc.com.DisplayManager.audio.RecordListener;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.ppcstool.com.LuMediaDecoder;

/**
 * Registers itself as the DisplayManagerView listener to receive touches, and as the PcmRecorder
 * listener to receive microphone PCM.
 */
public class LuDisplayManager extends FrameLayout implements DisplayManagerView.OnDisplayManagerViewListener, RecordListener  {

    /**
     * Starts as the full class name; init trims it to the part after the last dot.
     */
    public String TAG = getClass().getName();

    private Context m_context = null;
    private DisplayManagerView mDispMan = null;
    private SurfaceView mSurfaceview = null;
    private AVLoadingIndicatorView mLoadingView = null;
    private TextView mLoadingTextview = null;

    private LinearLayout mRecordLayout = null;
    private ImageView mRecordImageView = null;
    private TextView mRecordTextview = null;

    /**
     * Set by initMediaDecoder; the decode worker keeps its own copy and uses it as the key for
     * every LuMediaDecoder call.
     */
    private String mDevid = "defaultDevid";

    private AudioTrack mAudioTrack = null;
    /**
     * Used for the AudioTrack, for audio decoding and for the recording's audio settings; it
     * changes only when initListenDecoder builds a new track.
     */
    private int mSamplerate = 8000;

    /**
     * Stored by initListenDecoder together with the rate; the worker's startRecord maps it to the
     * code passed to initVideoRecord.
     */
    private int mAudioType = 1;

    private PcmRecorder mPCMRecorder = null;

    /**
     * When true, pushData queues every frame and skips the backlog-based dropping.
     */
    public boolean isPlaybackMode = false;

    /**
     * Non-null from initMediaDecoder until deinitMediaDecoder; most public calls check it before
     * touching the worker.
     */
    private LuDecodeMediaRunable mDecodeRunnable = null;

    private LuDisplayManagerCallback mInterface = null;

    /**
     * Opened by onStartRecord only when bWriteAudioFile is true.
     */
    private FileOutputStream mOutputStream;

    /**
     * When set, the next stop-animation message takes one snapshot to this path and clears the
     * field.
     */
    public String previewPath = null;

    public LuDisplayManager(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LuDisplayManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LuDisplayManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }
    /**
     * Inflates the layout with this view as parent, so the child views exist before any other
     * method runs, and sets the display to a single exclusive screen.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        String className = getClass().getName();

        // If the name has no dot, lastIndexOf returns -1 and TAG keeps the full name.
        int pos = className.lastIndexOf(".");
        if (pos > 0){
            TAG = className.substring(pos + 1);
        }

        m_context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_lu_display_manager, this, true);
        mDispMan = view.findViewById(R.id.display_view);
        mDispMan.setOnDisplayManagerViewListener(this);

        mDispMan.setLayout(1);    //默认1画面
        mDispMan.setDisplayNum(1);
        mDispMan.setExclusive(true);

        mSurfaceview = (SurfaceView) view.findViewById(R.id.display_surfaceview);
        mLoadingView = (AVLoadingIndicatorView) view.findViewById(R.id.loading_view);
        mLoadingTextview = (TextView) view.findViewById(R.id.loading_textview);

        //以DisplayManagerView展示
        mSurfaceview.setVisibility(View.GONE);
        mDispMan.setVisibility(View.VISIBLE);

        // A tap on the surface is reported the same way as a touch on DisplayManagerView in
        // onTouchStart.
        mSurfaceview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mInterface != null){
                    mInterface.didSingleTapDisplayView();
                }
            }
        });

        mRecordLayout = view.findViewById(R.id.recordflag_layout);
        mRecordImageView = view.findViewById(R.id.recordflag_imageview);
        mRecordTextview = view.findViewById(R.id.recordtime_textview);
    }

    /**
     * Drops a pending preview request and releases the audio output; the decode worker is stopped
     * separately through deinitMediaDecoder.
     */
    public void destroyDisplayManager(){
        previewPath = null;
        destroyListenDecoder();
    }

    public void setInterface(LuDisplayManagerCallback inter) {
        mInterface = inter;
    }

    public void setLoadingTip(String tip){
        if(mLoadingTextview != null){
            mLoadingTextview.setText(tip);
        }
    }

    /**
     * Changes view visibility, so it must run on the UI thread; the decode worker reaches it only
     * through mUIHandler.
     */
    public void startAnimal(boolean start){
        if(start){
            mLoadingView.show();
            mLoadingTextview.setVisibility(VISIBLE);
        }
        else{
            mLoadingView.hide();
            mLoadingTextview.setVisibility(GONE);
        }
    }

    /**
     * While a worker exists, further calls are ignored, and their devid is not applied. Each
     * accepted call starts one new decode thread, and the worker's constructor starts its audio
     * thread as well.
     */
    public void initMediaDecoder(String devid) {
        if(mDecodeRunnable != null){
            return;
        }
        mDevid = devid;

        mDecodeRunnable = new LuDecodeMediaRunable(devid, mDispMan);
        new Thread(mDecodeRunnable).start();
    }

    public void deinitMediaDecoder(){
        if(mDecodeRunnable != null){
            // exitThread only sets a flag and wakes the worker; the thread then finishes and
            // releases its decoder on its own thread. The field is cleared at once, so a later
            // initMediaDecoder can start a fresh worker while the old one is still exiting.
            mDecodeRunnable.exitThread();
            mDecodeRunnable = null;
        }
    }

    /**
     * Without a worker the item is silently discarded.
     */
    public void pushMediaData(LuMediaObject mediaObj){
        if(mDecodeRunnable != null){
            mDecodeRunnable.pushData(mediaObj);
        }
    }

    /**
     * The recorder is built on first use with the microphone source, 8000 and 1, and then reused;
     * stopPCMRecord clears it, so the next start builds a new one.
     */
    public void startPCMRecord(){
        if(mPCMRecorder == null){
            mPCMRecorder = new PcmRecorder(MediaRecorder.AudioSource.MIC, 8000, 1);
            mPCMRecorder.setRecordListener(this);
        }

        if(!mPCMRecorder.isRecording()) {
            mPCMRecorder.start();
        }
    }

    /**
     * The recorder is dropped only if it was still recording; otherwise the same instance stays
     * for the next start.
     */
    public void stopPCMRecord(){
        if(mPCMRecorder != null && mPCMRecorder.isRecording()) {
            mPCMRecorder.stop();
            mPCMRecorder = null;
        }
    }

    /**
     * Returns -1 without a worker or before any frame has been decoded; the conversion and save
     * run on the caller's thread.
     */
    public int snapsot(String filepath){
        int ret = -1;
        if(mDecodeRunnable != null){
            ret = mDecodeRunnable.snapsot(filepath);
        } else {
            ret = -1;
        }

        return ret;
}
    /**
     * Resets the on-screen timer to zero and starts its blink loop with one immediate message;
     * returns 0 when a decode worker exists and -1 otherwise.
     */
    public int startRecord(String filepath){
        int ret = -1;
        if(mDecodeRunnable != null){
            recordFlagHandler.resetRecTime();
            recordFlagHandler.sendEmptyMessage(0);
            mRecordLayout.setVisibility(VISIBLE);
            ret = 0;
        } else {
            ret = -1;
        }

        return ret;
    }
    /**
     * The indicator is hidden and its pending message removed whether or not a worker exists; the
     * return value only reflects the worker.
     */
    public int stopRecord(){
        int ret = -1;
        mRecordLayout.setVisibility(GONE);
        recordFlagHandler.removeMessages(0);
        if(mDecodeRunnable != null){
            ret = 0;
        } else {
            ret = -1;
        }

        return ret;
    }

    public void initListenDecoder(int samplerate, int audiotype){
        // A track is rebuilt only when the rate changes. For example, with a track at 8000, a call
        // with 16000 stops and releases it and builds a new one at 16000; a call with the same
        // rate but another audiotype keeps the old track and the old mAudioType.
        if(mAudioTrack != null && samplerate != mSamplerate){
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }

        if(mAudioTrack == null){
            mSamplerate = samplerate;
            mAudioType = audiotype;
            // The track gets twice the minimum buffer for mono 16-bit PCM and starts playing at
            // once, so written data is heard without another call.
            int bufsize = AudioTrack.getMinBufferSize(mSamplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize * 2, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
    }

    private void destroyListenDecoder(){
        if(mAudioTrack != null){
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    private void playAudio(byte[] data, int len){
        // Read once: destroyDisplayManager may clear the field on the UI thread meanwhile.
        AudioTrack track = mAudioTrack;
        if(track != null){
            track.write(data, 0, len);
        }
    }

    public void pauseDecode(boolean pause){
        // While paused, the worker waits and pushed items collect in its queue until
        // pauseDecode(false).
        mDecodeRunnable.pauseDecode(pause);
    }

    /**
     * Required by the listener interface; selection changes need no action here.
     */
    @Override
    public void onSelectionChanged(LuDisplayView oldView, LuDisplayView newView) {

    }

    /**
     * Required by the listener interface; swipes need no action here.
     */
    @Override
    public void onSwipeOnDisplay(LuDisplayView swipeScreen, int toDirection) {

    }

    /**
     * Forwards a touch on the display as a single tap, like the surface's click listener.
     */
    @Override
    public void onTouchStart() {
        if(mInterface!=null){
            mInterface.didSingleTapDisplayView();
        }
    }

    /**
     * Message codes for mUIHandler; the decode worker posts them so view changes happen on the
     * handler's thread.
     */
    private int LuUIHandler_stop_animal = 0;
    private int LuUIHandler_start_animal = 1;
    private int LuUIHandler_show_softdecode = 2;
    private int LuUIHandler_show_hwdecode = 3;
    /**
     * Built at field initialisation without an explicit Looper, so it runs on the thread that
     * constructs this view, normally the UI thread.
     */
    Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == LuUIHandler_stop_animal){
               startAnimal(false);

               // A preview requested through previewPath is taken once, after the first frame is
               // shown. It runs on a worker thread because converting and saving are too slow for
               // the UI thread. previewPath is cleared here, so later frames take no more and a
               // destroy during the delay leaves the worker its path.
               if(previewPath!=null){
                   final String path = previewPath;
                   previewPath = null;
                   new Thread(new Runnable() {
                       @Override
                       public void run() {
                           try{
                               // Waits 200 ms before reading the frame buffer.
                               Thread.sleep(200);
                           }catch (InterruptedException e){
                               e.printStackTrace();
                           }
                           // Goes through the outer snapsot, so if the worker is gone by then the
                           // call returns -1 and nothing is saved.
                           snapsot(path);
                       }
                   }).start();
               }
            }
            else if (msg.what == LuUIHandler_start_animal){
                startAnimal(true);
            }
            else if(msg.what == LuUIHandler_show_softdecode){
                // Software-decoded frames are drawn by DisplayManagerView, so the surface is
                // hidden.
                mDispMan.setVisibility(VISIBLE);
                mSurfaceview.setVisibility(GONE);
            }
            else if(msg.what == LuUIHandler_show_hwdecode){
                // Shows the surface and hides DisplayManagerView.
                mDispMan.setVisibility(GONE);
                mSurfaceview.setVisibility(VISIBLE);
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // by default.
            return false;
        }
    });

    /**
     * Owns the media queue, the video decoder, the record cache and the audio thread. mDataLock
     * guards the queue, its counters and isPause; mRecordLock guards the cache and the recording
     * state; mYUVLock guards the last frame and its size.
     */
    public class LuDecodeMediaRunable implements Runnable{
        private int mAudioCount = 0;
        private int mVideoCount = 0;

        private LinkedList<LuMediaObject> dataList = new LinkedList<>();
        private LinkedList<LuMediaObject> recordCacheList = new LinkedList<>();
        private final Object mDataLock = new Object();
        private final Object mRecordLock = new Object();
        private boolean isRunning = true;

        /**
         * Fixed size passed to initVideoRecord; the decoded frame size is tracked separately in
         * mOutWidth and mOutHeight.
         */
        private int mWidth = 1920;
        private int mHeight = 1080;
        private int mOutWidth = 0;
        private int mOutHeight = 0;
        private String mDevid = "defaultDevid";
        private DisplayManagerView mDisplayView = null;
        private byte[] mYUVBuf = null;

        private Object mYUVLock = new Object();

        private String mRecordPath = null;
        private boolean isRecording = false;

        private long mLastLocalTime = -1;
        private long mLastFrameTime = 0;

        private LuHardwareDecoder mHWDecoder = null;

        /**
         * Starts true, so decoding begins only at the first keyframe.
         */
        private boolean bWaitKeyframe = true;
        /**
         * -1 means no frame seen yet; a first frame numbered 0 gives a difference of 1 and is not
         * taken as a gap.
         */
        private long mLastFrameNum = -1;
        private boolean bDropFrame = false;

        private int LuVideoDecoderType_none = 0;
        private int LuVideoDecoderType_hw_decode = 1;
        private int LuVideoDecoderType_soft_decode = 2;
        /**
         * Chosen on the first decodable frame and reset to none when the thread exits.
         */
        private int mDecoderType = LuVideoDecoderType_none;

        private PlayAudioDataThread mPlayAudioThread = null;
        private boolean isPause = false;

        public LuDecodeMediaRunable(String devid, DisplayManagerView disp){
            isRunning = true;

            mDisplayView = disp;
            if(devid != null && devid.length() > 0){
                mDevid = devid;
            }

            mPlayAudioThread = new PlayAudioDataThread();
            mPlayAudioThread.start();
        }

        /**
         * Called on the producer's thread. mVideoCount counts video frames still waiting in the
         * queue. Once more than 10 are waiting, for example when the 11th is pending, bDropFrame
         * turns on and incoming non-key video frames are discarded until a keyframe arrives; that
         * keyframe clears the flag and is queued. Audio is never dropped.
         */
        public void pushData(LuMediaObject mediaobj){

            if(!isPlaybackMode){ //回放模式下不执行丢帧逻辑
                if(mediaobj.isVideo){
                    if(!bDropFrame && mVideoCount > 10){
                        bDropFrame = true;
                    }

                    if(bDropFrame && !mediaobj.isKeyFrame()){
                        Log.d(TAG, "will drop frame...");
                        return;
                    } else if(bDropFrame && mediaobj.isKeyFrame()) {
                        bDropFrame = false;
                    }
                }
            }
            synchronized (mDataLock) {
                if(mediaobj.isVideo){
                    mVideoCount++;
                } else{
                    mAudioCount++;
                }
                dataList.add(mediaobj);

                // Wakes the worker if it is waiting for data.
                mDataLock.notify();
            }
        }

        /**
         * The flag is set before the notify, so a worker woken from wait sees it and leaves the
         * loop without taking another item.
         */
        public void exitThread(){
            isRunning = false;
            synchronized (mDataLock){
                mDataLock.notify();
            }
        }

        /**
         * Copies the last frame under mYUVLock so decoding can keep overwriting mYUVBuf, then
         * converts and saves outside the lock. copyPixelsFromBuffer reads 4 bytes per pixel for
         * ARGB_8888; for a 1280 by 720 frame that is 1280 × 720 × 4 = 3,686,400 bytes.
         */
        public int snapsot(String filepath){
            Log.d(TAG, "will snapshot with path: " + filepath);
            long start = System.currentTimeMillis();
            int ret = -1;
            byte[] yuvbuf = null;
            int outWidth;
            int outHeight;

            if(mYUVBuf == null){
                return -1;
            } else {
                synchronized (mYUVLock){
                    byte[] tempBuf = mYUVBuf;
                    yuvbuf = new byte[tempBuf.length];
                    System.arraycopy(tempBuf, 0, yuvbuf, 0, tempBuf.length);
                    outWidth = mOutWidth;
                    outHeight = mOutHeight;

                    ret = 0;
                }
            }

            // Measures only the locked copy; totalDur below also includes the conversion and the
            // save.
            long dur = System.currentTimeMillis() - start;

            Log.d(TAG, "did duration " + dur);

            byte[] rgbbuf = LuMediaDecoder.convertYUV2RGB(yuvbuf, outWidth, outHeight);
            if(rgbbuf.length == 0) {
                return -1;
            }
            Log.d(TAG, "rgbbuf length = " + rgbbuf.length);
            Bitmap bmp = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            ByteBuffer buf = ByteBuffer.wrap(rgbbuf);
            bmp.copyPixelsFromBuffer(buf);

            LuFileManager.saveBitmap(bmp, filepath);
            long totalDur = System.currentTimeMillis() - start;
            Log.d(TAG, "take photo duration " + totalDur);

            return ret;
        }

        /**
         * Needs at least one cached item, since get(0) throws on an empty list. handleRecordData
         * only starts a cache with a video keyframe, so the first item is that keyframe and is
         * given to initVideoRecord.
         */
        public int startRecord(String filepath){
            synchronized (mRecordLock){
                LuMediaObject fristVideoData = recordCacheList.get(0);

                int audiotype = 0;
                // mAudioType maps 0 to 0, 3 to 1, 2 to 4, 1 to 5 and anything else to 1; the
                // default mAudioType of 1 gives 5.
                if(mAudioType == 0){
                    audiotype = 0;
                } else if(mAudioType == 3){
                    audiotype = 1;
                } else if(mAudioType == 2){
                    audiotype = 4;
                } else if(mAudioType == 1){
                    audiotype = 5;
                } else {
                    audiotype = 1;
                }

                int ret = LuMediaDecoder.initVideoRecord(mDevid, filepath, 15, 10, mWidth, mHeight, fristVideoData.mediadata, fristVideoData.length, audiotype, mSamplerate);
                // On success the cached items are written with the timestamps they got when
                // cached, and only then is isRecording set. Holding mRecordLock throughout keeps
                // handleRecordData from writing a live frame in between.
                if(ret >= 0){
                    Log.d(TAG, "will cache data...");
                    for (int i = 0; i < recordCacheList.size(); i++) {
                        LuMediaObject mediaData = recordCacheList.get(i);
                        doWriteRecordData(mediaData, mediaData.recordTimestamp);
                    }
                    Log.d(TAG, "write cache data ok");
                    recordCacheList.clear();

                    mRecordPath = filepath;
                    isRecording =true;
                }
                return ret;
            }
        }

        /**
         * Reports the result and path through didEndRecord on the caller's thread while holding
         * mRecordLock; when nothing is recording it returns -1 and no callback runs.
         */
        public int stopRecord(){
            int ret = -1;
            synchronized (mRecordLock){
                if(isRecording){
                    isRecording = false;
                    ret = LuMediaDecoder.closeVideoRecorder(mDevid);

                    Log.d(TAG, "stop record " + ret);
                    if(mInterface != null){
                        mInterface.didEndRecord(ret, mRecordPath);
                    }
                    mRecordPath = null;
                }
                else{
                    ret = -1;
                }
                return ret;
            }
        }

        /**
         * The notify lets an unpause wake a worker that waited while paused.
         */
        public void pauseDecode(boolean pause){
            synchronized (mDataLock){
                isPause = pause;
                mDataLock.notify();
            }
        }

        public int getRecordingSecond(){
            return LuMediaDecoder.getRecordingSecond(mDevid);
        }

        /**
         * Runs on the worker for every item before it is decoded. The callback sees every item
         * first. The cache restarts at each video keyframe and then takes every following item,
         * audio or video, until the next keyframe, so a recording can begin at the latest
         * keyframe; before the first keyframe nothing is cached.
         */
        public void handleRecordData(LuMediaObject mediaobj){
            if(mInterface != null){
                mInterface.handleMediaData(mediaobj);
            }
            synchronized (mRecordLock){
                if(mediaobj.isVideo && mediaobj.isKeyFrame()){
                    recordCacheList.clear();
                }

                // && binds tighter than ||, so this is (video keyframe with an empty cache) or
                // (cache already started).
                if(mediaobj.isVideo && recordCacheList.size() == 0 && mediaobj.isKeyFrame() || recordCacheList.size() > 0 ){
                    // Microseconds from nanoTime: 5,000,000,000 ns becomes 5,000,000.
                    mediaobj.recordTimestamp = System.nanoTime() / 1000;
                    recordCacheList.add(mediaobj);
                }
            }

            // Live items get a fresh timestamp and are written only while isRecording is true.
            writeRecordData(mediaobj, System.nanoTime()/1000);
        }

        public void writeRecordData(LuMediaObject mediaobj, long pts){
            synchronized (mRecordLock){
                if(isRecording){
                    doWriteRecordData(mediaobj, pts);
                }
            }
        }

        /**
         * Both callers hold mRecordLock; key status is passed as 1 or 0.
         */
        public void doWriteRecordData(LuMediaObject mediaobj, long pts){
            if(mediaobj.isVideo){
                Log.d(TAG, "frame id " + mediaobj.framenum);
                LuMediaDecoder.writeVideoData(mDevid, mediaobj.mediadata, mediaobj.length, pts, mediaobj.isKeyFrame() ? 1 : 0);
            } else {
                LuMediaDecoder.writeAudioData(mDevid, mediaobj.mediadata, mediaobj.length, pts);
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "will start LuDecodeMediaRunable");

            // Waits once per pass; after any wakeup, spurious or not, the queue and pause state
            // are checked again, and continue goes back to the isRunning test.
            while (isRunning){
                LuMediaObject mediaObj = null;
                synchronized (mDataLock){
                    if(dataList.size() == 0 || isPause){
                        try{
                            mDataLock.wait();
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }

                    if(dataList.size() == 0  || isPause){
                        continue;
                    }

                    // Items still queued at exit are discarded by the clear after the loop.
                    if(!isRunning){
                        break;
                    }

                    mediaObj = dataList.poll();

                    if(mediaObj.isVideo){
                        mVideoCount--;
                    } else{
                        mAudioCount--;
                    }
                }

                // Decoding happens outside mDataLock, so pushData is not blocked while a frame
                // decodes.
                if(mediaObj != null ){
                    handleRecordData(mediaObj);
                    if(mediaObj.isVideo){
                        doDecodeVideo(mediaObj);
                        mLastFrameTime = mediaObj.timestamp;
                        mLastLocalTime = System.currentTimeMillis();
                    } else {
                        doDecodeAudio(mediaObj);
                    }
                }
            }
            // Cleanup runs on the worker thread, so the native decoder is released on the thread
            // that used it.
            dataList.clear();
            mAudioCount = mVideoCount = 0;
            mPlayAudioThread.exitPlayAudio();
            mPlayAudioThread = null;

            if(mDecoderType == LuVideoDecoderType_hw_decode){
                mHWDecoder.release();
            }
            else if(mDecoderType == LuVideoDecoderType_soft_decode){
                LuMediaDecoder.deinitDecoder(mDevid);
            }
            mDecoderType = LuVideoDecoderType_none;

            Log.d(TAG, "did exit LuDecodeMediaRunable");
        }

        /**
         * PCM goes straight to the audio thread. Other types are decoded first, with type 4 for
         * AAC and 0 otherwise, and an empty result is skipped.
         */
        public void doDecodeAudio(LuMediaObject mediaObj){
            if(mediaObj.audioType == LuMediaObject.LuAudioType.LuAudioType_PCM){
                if(mPlayAudioThread != null){
                    mPlayAudioThread.pushData(mediaObj.mediadata, mediaObj.length);
                }
            } else {
                int audioType = 0;
                if(mediaObj.audioType == LuMediaObject.LuAudioType.LuAudioType_AAC){
                    audioType  = 4;
                }

                byte[] audiodata = LuMediaDecoder.decodeAudio(mDevid, mediaObj.mediadata, audioType, mSamplerate);
                if(audiodata.length > 0){
                    if (mPlayAudioThread != null) {
                        mPlayAudioThread.pushData(audiodata, audiodata.length);
                    }
                }
            }
        }

        /**
         * Empty frames return before the frame-number check, so they do not update mLastFrameNum.
         */
        public void doDecodeVideo(LuMediaObject mediaObj){
            if(mediaObj.length == 0){
                return;
            }

            // A jump in frame numbers means frames were lost. With the last frame at 100 and this
            // one at 103, 103 - 100 = 3 > 1, so the next frames are skipped until a keyframe. A
            // number lower than the last gives a negative difference and no wait.
            if(mediaObj.framenum - mLastFrameNum > 1){
                bWaitKeyframe = true;
            }
            mLastFrameNum = mediaObj.framenum;

            if(bWaitKeyframe){
                if( mediaObj.isKeyFrame() ){
                    bWaitKeyframe = false;
                } else {
                    bWaitKeyframe = true;
                }
            }

            if(bWaitKeyframe){
                Log.d(TAG, "wait key frame");
                return;
            }

            // The first decodable frame selects software decoding, tells the UI to show
            // DisplayManagerView and starts the native decoder with 13 for H265 and 10 for
            // anything else.
            if(mDecoderType == LuVideoDecoderType_none)
            {
                Log.d(TAG, String.format("mediaObj.width == %d && mediaObj.height == %d", mediaObj.width, mediaObj.height));
                mDecoderType = LuVideoDecoderType_soft_decode;
                mUIHandler.sendEmptyMessage(LuUIHandler_show_softdecode);

                int codetype = mediaObj.videoType == LuMediaObject.LuVideoType.LuVideoType_H265?13:10;
                LuMediaDecoder.initDecoder(mDevid, codetype);
            }

            if(mDecoderType == LuVideoDecoderType_hw_decode){
                mHWDecoder.onFrameDecod(mediaObj.mediadata, 1920, 1080);
            } else if(mDecoderType == LuVideoDecoderType_soft_decode){
                int ret = LuMediaDecoder.decodeVideo(mDevid, mediaObj.mediadata, mediaObj.width, mediaObj.height);
                if(ret >= 0){
                    int[] validwidth = new int[1];
                    int[] validheight = new int[1];

                    // The out arrays receive the actual size of the decoded frame, which may
                    // differ from the size given to decodeVideo.
                    byte[] decodeData = LuMediaDecoder.getYUVBuffer(mDevid, validwidth, validheight);

                    // The buffer is resized only when the decoded frame size changes. Resize, copy
                    // and size are done under mYUVLock so a snapshot never reads a half-written
                    // frame or a size of another frame.
                    synchronized (mYUVLock){
                        if(mYUVBuf == null || mYUVBuf.length != decodeData.length){
                            mYUVBuf = new byte[decodeData.length];
                        }
                        System.arraycopy(decodeData, 0, mYUVBuf, 0 , decodeData.length);
                        mOutWidth = validwidth[0];
                        mOutHeight = validheight[0];
                    }

                    try {
                        // Draws from mYUVBuf outside the lock; any exception is logged so the
                        // decode loop keeps going.
                        mDisplayView.currentDisplay().displayVideo(mYUVBuf, validwidth[0], validheight[0], 0);

                        // While the indicator is visible, each decoded frame posts a stop message;
                        // the first one handled hides it and takes any preview, and since
                        // previewPath is cleared by then, later messages take none.
                        if(mLoadingView.isShown()){
                            mUIHandler.sendEmptyMessage(LuUIHandler_stop_animal);
                        }

                    } catch (Exception e){
                        Log.d(TAG, "exception: " + e.toString());
                    }

                }
            }
        }

        /**
         * Plays decoded audio off the decode thread, so a blocking AudioTrack.write does not hold
         * up video. write runs outside mLock, so pushData never waits for a write.
         */
        class PlayAudioDataThread extends Thread{
            /**
             * True from construction, so pushData is accepted as soon as the thread exists.
             */
            private boolean isPlayAudio = false;
            private Object mLock = new Object();
            private LinkedList<ByteBuffer> mAudioList = new LinkedList<>();

            public PlayAudioDataThread(){
                isPlayAudio = true;
            }

            /**
             * The flag is set before the notify, so a waiting run loop wakes and leaves.
             */
            public void exitPlayAudio(){
                isPlayAudio = false;
                synchronized (mLock){
                    mLock.notify();
                }
            }

            /**
             * After exitPlayAudio, data is ignored. wrap shares the array, so its bytes must stay
             * unchanged until they are played.
             */
            public void pushData(byte[] data, int len){
                synchronized (mLock){
                    if(isPlayAudio) {
                        ByteBuffer buffer = ByteBuffer.wrap(data, 0, len);

                        mAudioList.add(buffer);

                        mLock.notify();
                    }
                }
            }

            @Override
            public void run() {
                Log.d(TAG, "will enter PlayAudioDataThread");
                while (isPlayAudio){
                    ByteBuffer buffer = null;
                    synchronized (mLock){
                        // Waits only when the queue is empty; the flag is checked after waking, so
                        // an exit request takes nothing more.
                        if(mAudioList.size() == 0){
                            try{
                                mLock.wait();
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                        }

                        if(isPlayAudio){
                            if(mAudioList.size() > 0) {
                                buffer = mAudioList.removeFirst();
                            }
                        }
                    }
                    // Only the len bytes that pushData was given are played, not the whole array.
                    if (buffer != null && buffer.limit() > 0) {
                        playAudio(buffer.array(), buffer.limit());
                    }
                }
                // Buffers still queued at exit are discarded.
                mAudioList.clear();
                Log.d(TAG, "did exit PlayAudioDataThread");
            }
        }
    }

    @Override
    public void onStartRecord() {

        if(bWriteAudioFile){
            try {
                mOutputStream = new FileOutputStream(mTempRecordFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onRecordData(byte[] data) {
        Log.d(TAG, "onRecordData " + data.length);

        // The encoded buffer is half the input length, so 320 bytes of PCM give 320 / 2 = 160
        // bytes.
        int alawSize = data.length/2;
        byte[] speakAbuf = new byte[alawSize];
        LuG711Encoder.encode(data, 0, data.length, speakAbuf);

        if(speakAbuf.length > 0){
            if(mInterface != null){
                mInterface.didEncodeAudio(speakAbuf);
            }
        }

        // Appends each encoded chunk to the file opened in onStartRecord.
        if(bWriteAudioFile){
            try {
                mOutputStream.write(speakAbuf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onStopRecord() {
        if(bWriteAudioFile){
            try {
                mOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * didSingleTapDisplayView comes from view touches, handleMediaData from the decode worker for
     * every item, and didEndRecord from the thread that calls the worker's stopRecord.
     */
    public interface LuDisplayManagerCallback{
        void didSingleTapDisplayView();
        void didEncodeAudio(byte[] encoedata);

        void didEndRecord(int error, String path);
        void handleMediaData(LuMediaObject mediaobj);
    }

    /**
     * Created at field initialisation, so its messages run on the thread that constructs this
     * view.
     */
    public LuRecordFlagHandler recordFlagHandler = new LuRecordFlagHandler();
    /**
     * Each message toggles the icon, adds 500 ms and posts the next message after 500 ms, until
     * stopRecord removes them. After 150 messages mRecMillis is 75,000, that is 75 s, shown as
     * 00:01:15.
     */
    class LuRecordFlagHandler extends Handler{
        private boolean mIsVisible = true;

        private int mRecMillis = 0;

        public void resetRecTime(){
            mRecMillis = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            // mIsVisible starts true, so the first message hides the icon; resetRecTime does not
            // reset it, so a new recording may start in either phase.
            if(mIsVisible) {
                Log.d(TAG, "recordFlagHandler hide");
                mRecordImageView.setImageAlpha(0);
            }
            else {
                Log.d(TAG, "recordFlagHandler show");
                mRecordImageView.setImageAlpha(255);
            }

            mIsVisible = !mIsVisible;
            mRecMillis += 500;
            int second = mRecMillis/1000;
            int hour = second/3600;
            int min = (second%3600)/60;
            int sec = second%60;

            String strrec = String.format("%02d:%02d:%02d", hour,min,sec);
            mRecordTextview.setText(strrec);

            recordFlagHandler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * False as declared, so the RecordListener methods write no file; when true, encoded audio
     * goes to record.g711a under THUMB_FILE_PATH.
     */
    private boolean bWriteAudioFile = false;
    private File mTempRecordFile = new File(LuFileManager.THUMB_FILE_PATH+"/record.g711a");
}
