// Part of the stand-in cameras (see StandInCamera): one video stream to one SDK connection. Live
// (video id 0 main, 1 sub): the camera's picture drawn and H.264-encoded with jcodec at the stream's
// size and frame rate, key frame first. Playback (video id 3): the frames of an SD recording, at its
// rate (mode 0) or one a second (mode 1, frame by frame), then FilePlayBackEnd.
package standin.cloud;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

class CameraStream extends Thread {
    private final StandInCamera mCamera;
    private final RelaySession mSession;
    private final int mVideoId;
    private final StandInCamera.Peer mPeer;
    private volatile boolean mRunning = true;

    CameraStream(StandInCamera camera, RelaySession session, int videoId, StandInCamera.Peer peer) {
        super("camera-" + camera.getId() + "-video" + videoId);
        setDaemon(true);
        mCamera = camera;
        mSession = session;
        mVideoId = videoId;
        mPeer = peer;
    }

    void finish() {
        mRunning = false;
        interrupt();
    }

    boolean isLive() {
        return mRunning;
    }

    @Override
    public void run() {
        try {
            if (mVideoId == 3) {
                playback();
            } else {
                live();
            }
        } catch (InterruptedException e) {
            // stopped
        }
        mRunning = false;
    }

    private void live() throws InterruptedException {
        H264Encoder encoder = null;
        Picture pic = null;
        ByteBuffer buf = null;
        while (mRunning) {
            long start = System.currentTimeMillis();
            int[] format = mCamera.streamFormat(mVideoId);
            if (pic == null || pic.getWidth() != format[0] || pic.getHeight() != format[1]) {
                pic = Picture.create(format[0], format[1], ColorSpace.YUV420J);
                encoder = H264Encoder.createH264Encoder();
                encoder.setKeyInterval(2 * format[2]);
                buf = ByteBuffer.allocate(format[0] * format[1] * 3);
            }
            mCamera.draw(pic, start);
            buf.clear();
            VideoEncoder.EncodedFrame frame = encoder.encodeFrame(pic, buf);
            if (!send(NIOUtils.toArray(frame.getData()), frame.isKeyFrame(), format[0], format[1])) {
                return;
            }
            Thread.sleep(Math.max(1, 1000 / format[2] - (System.currentTimeMillis() - start)));
        }
    }

    private void playback() throws InterruptedException {
        CameraSdCard.Entry file = null;
        int index = 0;
        while (mRunning) {
            if (file != mPeer.mPlayFile) {
                file = mPeer.mPlayFile;
                index = 0;
            }
            if (index >= file.frames.size()) {
                mCamera.playbackEnded(mSession);
                return;
            }
            byte[] frame = file.frames.get(index++);
            if (!send(frame, CameraSdCard.isKey(frame), file.width, file.height)) {
                return;
            }
            Thread.sleep(mPeer.mPlayMode == 1 ? 1000 : 1000 / file.fps);
        }
    }

    private boolean send(byte[] data, boolean key, int w, int h) {
        return mSession.send('I', mCamera.getId(), w + "x" + h, mVideoId, key ? 1 : 0, data);
    }
}
