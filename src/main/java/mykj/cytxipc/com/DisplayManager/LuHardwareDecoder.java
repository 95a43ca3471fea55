package mykj.cytxipc.com.DisplayManager;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Hardware H.264 decoding with MediaCodec straight onto a Surface (the display's SurfaceView).
 * The codec is set up on the first frame with the size given with it. LuDisplayManager always
 * chooses soft decoding, so this build never takes this branch.
 */
public class LuHardwareDecoder {
    private static final String TAG = "LuHardwareDecoder";

    private Surface mSurface;
    private MediaCodec mCodec = null;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public LuHardwareDecoder(Surface surface) {
        mSurface = surface;
    }

    /**
     * Queues one Annex-B frame and renders every decoded picture that is ready.
     */
    public void onFrameDecod(byte[] frame, int width, int height) {
        try {
            if (mCodec == null) {
                mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                mCodec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), mSurface, null, 0);
                mCodec.start();
            }

            int inIndex = mCodec.dequeueInputBuffer(10000);
            if (inIndex >= 0) {
                ByteBuffer input = mCodec.getInputBuffer(inIndex);
                input.clear();
                input.put(frame);
                mCodec.queueInputBuffer(inIndex, 0, frame.length, System.nanoTime() / 1000, 0);
            }

            int outIndex;
            while ((outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0)) >= 0) {
                mCodec.releaseOutputBuffer(outIndex, true);
            }
        } catch (Exception e) {
            Log.d(TAG, "decode failed: " + e);
        }
    }

    public void release() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mCodec.release();
            mCodec = null;
        }
    }
}
