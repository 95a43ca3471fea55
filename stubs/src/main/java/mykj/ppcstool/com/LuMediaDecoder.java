/*
 * Stand-in for mykj.ppcstool.com.LuMediaDecoder, the camera vendor's native media library (served by
 * no registry): H.264 decoding to I420 with jcodec, I420 to RGBA, G.711 A-law to PCM, and MP4 recording
 * of H.264 frames with jcodec's muxer. What jcodec cannot decode (H.265, AAC) gives no picture or sound.
 */
package mykj.ppcstool.com;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LuMediaDecoder {

    private static final Map<String, LuDecoder> sDecoders = new ConcurrentHashMap<>();
    private static final Map<String, LuRecorder> sRecorders = new ConcurrentHashMap<>();

    private static class LuDecoder {
        H264Decoder decoder;        // null for a codec jcodec cannot decode
        byte[][] planes;            // macroblock-aligned YUV420 planes the decoder writes into
        byte[] yuv = new byte[0];   // the last picture, cropped, I420
        int width;
        int height;
    }

    private static class LuRecorder {
        SeekableByteChannel channel;
        MP4Muxer muxer;
        MuxerTrack track;
        Packet pending;             // written once the next frame gives its duration
        long firstPts = -1;
        long lastPts;
        long frameNo;
        int fps;
    }

    /**
     * codec 10 is H.264, 13 is H.265. An H.265 decoder is kept but decodes nothing.
     */
    public static void initDecoder(String devid, int codec) {
        LuDecoder dec = new LuDecoder();
        if (codec == 10) {
            dec.decoder = new H264Decoder();
        }
        sDecoders.put(devid, dec);
    }

    public static void deinitDecoder(String devid) {
        sDecoders.remove(devid);
    }

    /**
     * Decodes one Annex-B access unit. Returns 0 when a picture is ready for getYUVBuffer, -1 when
     * there is none. The picture size comes from the SPS of key frames, not from width/height.
     */
    public static int decodeVideo(String devid, byte[] data, int width, int height) {
        LuDecoder dec = sDecoders.get(devid);
        if (dec == null || dec.decoder == null || data == null) {
            return -1;
        }
        try {
            ByteBuffer frame = ByteBuffer.wrap(data);
            List<ByteBuffer> sps = H264Utils.getRawSPS(frame.duplicate());
            if (!sps.isEmpty()) {
                SeqParameterSet s = SeqParameterSet.read(sps.get(0));
                int w = (s.picWidthInMbsMinus1 + 1) << 4;
                int h = SeqParameterSet.getPicHeightInMbs(s) << 4;
                if (dec.planes == null || dec.planes[0].length != w * h) {
                    dec.planes = Picture.create(w, h, ColorSpace.YUV420J).getData();
                }
            }
            if (dec.planes == null) {
                return -1;
            }
            Picture pic = dec.decoder.decodeFrame(frame, dec.planes);
            if (pic == null) {
                return -1;
            }
            Rect crop = pic.getCrop();
            int x0 = crop == null ? 0 : crop.getX();
            int y0 = crop == null ? 0 : crop.getY();
            int w = pic.getCroppedWidth();
            int h = pic.getCroppedHeight();
            int cw = (w + 1) / 2;
            int ch = (h + 1) / 2;
            if (dec.yuv.length != w * h + 2 * cw * ch) {
                dec.yuv = new byte[w * h + 2 * cw * ch];
            }
            copyPlane(pic.getPlaneData(0), pic.getPlaneWidth(0), x0, y0, w, h, dec.yuv, 0);
            copyPlane(pic.getPlaneData(1), pic.getPlaneWidth(1), x0 / 2, y0 / 2, cw, ch, dec.yuv, w * h);
            copyPlane(pic.getPlaneData(2), pic.getPlaneWidth(2), x0 / 2, y0 / 2, cw, ch, dec.yuv, w * h + cw * ch);
            dec.width = w;
            dec.height = h;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    // jcodec keeps 8-bit samples minus 128.
    private static void copyPlane(byte[] src, int stride, int x0, int y0, int w, int h, byte[] dst, int off) {
        for (int y = 0; y < h; y++) {
            int s = (y0 + y) * stride + x0;
            for (int x = 0; x < w; x++) {
                dst[off++] = (byte) (src[s + x] + 128);
            }
        }
    }

    /**
     * The last decoded picture as I420 (shared buffer, overwritten by the next decodeVideo); its
     * size goes into width[0] and height[0]. Empty before the first picture.
     */
    public static byte[] getYUVBuffer(String devid, int[] width, int[] height) {
        LuDecoder dec = sDecoders.get(devid);
        if (dec == null) {
            width[0] = height[0] = 0;
            return new byte[0];
        }
        width[0] = dec.width;
        height[0] = dec.height;
        return dec.yuv;
    }

    /**
     * I420 (full-range BT.601, as jcodec encodes) to RGBA, 4 bytes a pixel. Empty when the
     * buffer is too short for width x height.
     */
    public static byte[] convertYUV2RGB(byte[] yuv, int width, int height) {
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < width * height + 2 * cw * ch) {
            return new byte[0];
        }
        byte[] rgba = new byte[width * height * 4];
        int uOff = width * height;
        int vOff = uOff + cw * ch;
        int o = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = yuv[y * width + x] & 0xff;
                int c = (y / 2) * cw + x / 2;
                int u = (yuv[uOff + c] & 0xff) - 128;
                int v = (yuv[vOff + c] & 0xff) - 128;
                rgba[o++] = clip(lum + ((91881 * v) >> 16));
                rgba[o++] = clip(lum - ((22554 * u + 46802 * v) >> 16));
                rgba[o++] = clip(lum + ((116130 * u) >> 16));
                rgba[o++] = (byte) 0xff;
            }
        }
        return rgba;
    }

    private static byte clip(int value) {
        return (byte) (value < 0 ? 0 : Math.min(value, 255));
    }

    /**
     * type 4 is AAC (not decoded here: empty result), anything else G.711 A-law, one 16-bit
     * little-endian sample per byte.
     */
    public static byte[] decodeAudio(String devid, byte[] data, int type, int sampleRate) {
        if (type == 4 || data == null) {
            return new byte[0];
        }
        byte[] pcm = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int a = (data[i] ^ 0x55) & 0xff;
            int seg = (a & 0x70) >> 4;
            int t = ((a & 0x0f) << 4) + (seg == 0 ? 8 : 0x108);
            if (seg > 1) {
                t <<= seg - 1;
            }
            int sample = (a & 0x80) != 0 ? t : -t;
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /**
     * Opens an MP4 at path for the H.264 frames that writeVideoData is given. The frame size comes
     * from the SPS of firstFrame when it has one. Audio is not recorded. Returns 0, or -1 on error.
     */
    public static int initVideoRecord(String devid, String path, int fps, int gop, int width, int height,
                                      byte[] firstFrame, int len, int audioType, int sampleRate) {
        closeVideoRecorder(devid);
        try {
            Size size = new Size(width, height);
            List<ByteBuffer> sps = H264Utils.getRawSPS(ByteBuffer.wrap(firstFrame, 0, len));
            if (!sps.isEmpty()) {
                size = H264Utils.getPicSize(SeqParameterSet.read(sps.get(0)));
            }
            LuRecorder rec = new LuRecorder();
            rec.fps = fps > 0 ? fps : 15;
            rec.channel = NIOUtils.writableChannel(new File(path));
            rec.muxer = MP4Muxer.createMP4MuxerToChannel(rec.channel);
            rec.track = rec.muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
            sRecorders.put(devid, rec);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void writeVideoData(String devid, byte[] data, int len, long ptsUs, int isKey) {
        LuRecorder rec = sRecorders.get(devid);
        if (rec == null) {
            return;
        }
        synchronized (rec) {
            if (rec.firstPts < 0) {
                rec.firstPts = ptsUs;
            }
            rec.lastPts = ptsUs;
            Packet pkt = Packet.createPacket(ByteBuffer.wrap(Arrays.copyOf(data, len)), ptsUs - rec.firstPts, 1000000,
                    1000000 / rec.fps, rec.frameNo++, isKey == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
            try {
                if (rec.pending != null) {
                    long duration = pkt.pts - rec.pending.pts;
                    if (duration > 0) {
                        rec.pending.duration = duration;
                    }
                    rec.track.addFrame(rec.pending);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            rec.pending = pkt;
        }
    }

    /**
     * Audio is not muxed into the recording.
     */
    public static void writeAudioData(String devid, byte[] data, int len, long ptsUs) {
    }

    /**
     * Writes the last frame and the MP4 header. Returns 0, or -1 when nothing was recording or
     * the file could not be finished.
     */
    public static int closeVideoRecorder(String devid) {
        LuRecorder rec = sRecorders.remove(devid);
        if (rec == null) {
            return -1;
        }
        synchronized (rec) {
            try {
                if (rec.pending != null) {
                    rec.track.addFrame(rec.pending);
                }
                rec.muxer.finish();
                return 0;
            } catch (Exception e) {
                return -1;
            } finally {
                NIOUtils.closeQuietly(rec.channel);
            }
        }
    }

    public static int getRecordingSecond(String devid) {
        LuRecorder rec = sRecorders.get(devid);
        return rec == null || rec.firstPts < 0 ? 0 : (int) ((rec.lastPts - rec.firstPts) / 1000000);
    }
}
