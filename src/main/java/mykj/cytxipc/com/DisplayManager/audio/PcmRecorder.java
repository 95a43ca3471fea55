/*
 * start() creates one recording thread that runs record(); stop() clears the volatile flag and
 * joins that thread. record() opens an AudioRecord, reads fixed-size chunks while the flag is set,
 * and passes copies to the listener. Listener callbacks therefore run on the recording thread. The
 * flag is also cleared in record's finally block, so a recording that fails ends in the stopped
 * state.
 */
package mykj.cytxipc.com.DisplayManager.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.util.Arrays;

/**
 * Records 16-bit PCM with an AudioRecord on its own thread and hands each 20 ms chunk to the
 * RecordListener (320 bytes at 8000 Hz mono). It holds a Thread rather than being one, because
 * Thread.stop() is final.
 */
public class PcmRecorder {
    private static final String TAG = "PcmRecorder";

    private int mAudioSource;
    private int mSampleRate;
    private int mChannelConfig;
    private RecordListener mListener = null;
    /**
     * Written by the caller's thread in stop and read by the recording loop, so it is volatile.
     */
    private volatile boolean isRecording = false;
    private Thread mThread = null;

    /**
     * audioSource as in MediaRecorder.AudioSource (1 is the microphone); channels 1 or 2.
     */
    public PcmRecorder(int audioSource, int sampleRate, int channels) {
        mAudioSource = audioSource;
        mSampleRate = sampleRate;
        mChannelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    public void setRecordListener(RecordListener listener) {
        mListener = listener;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void start() {
        // A second start while recording is ignored, so only one thread records at a time.
        if (isRecording) {
            return;
        }
        isRecording = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Waits for the recording thread, so onStopRecord has been called when this returns.
     */
    public void stop() {
        isRecording = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }
    }

    private void record() {
        // Example: 8000 Hz mono gives 8000/50 = 160 samples times 2 bytes, 320 bytes; stereo
        // doubles this to 640.
        int chunk = mSampleRate / 50 * 2 * (mChannelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);
        int minSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        try {
            // The buffer is the larger of the system minimum and four chunks, which also covers a
            // negative error value from getMinBufferSize.
            recorder = new AudioRecord(mAudioSource, mSampleRate, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, chunk * 4));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.d(TAG, "AudioRecord not initialized");
                // On this path neither onStartRecord nor onStopRecord is called; the finally block
                // still releases the recorder and clears the flag.
                return;
            }
            recorder.startRecording();
            if (mListener != null) {
                mListener.onStartRecord();
            }

            byte[] buffer = new byte[chunk];
            while (isRecording) {
                int read = recorder.read(buffer, 0, chunk);
                // A negative count is an error code from AudioRecord and ends the loop, which then
                // still calls onStopRecord.
                if (read < 0) {
                    break;
                }
                if (read > 0 && mListener != null) {
                    // The buffer is reused on the next read, so the listener gets its own copy; a
                    // short read gives a shorter array.
                    mListener.onRecordData(Arrays.copyOf(buffer, read));
                }
            }
            recorder.stop();
            if (mListener != null) {
                mListener.onStopRecord();
            }
        } catch (Exception e) {
            Log.d(TAG, "record failed: " + e);
        } finally {
            isRecording = false;
            if (recorder != null) {
                recorder.release();
            }
        }
    }
}
