/*
 * Wraps an Android MediaCodec as either an H.264/H.265 encoder of raw YUV420 frames or a decoder
 * back to them. Data passes to and from the caller through the public byInData array and the
 * shared OutData that GetData returns. Init must run first: it calls CheckCodec, which picks the
 * planar or semi-planar color format and stores it for the MediaFormat, then configures and starts
 * the codec in the chosen role. Encode caches the first parameter-set output and puts it in front
 * of each later key frame. Decode learns the frame size and row padding from the output format
 * through GetDecodeSize and GetAlignSize, or by matching the buffer size, and strips the padding;
 * Clean stops and releases the codec and drops the buffers.
 */
package com.briletor.plugin.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class pgSysVideoCodec {
    /**
     * Input array the caller fills before each call: raw frame bytes for Encode, one compressed
     * frame for Decode. Init replaces it, and when decoding GetDecodeSize replaces it again on a
     * size change, so callers must read this field anew rather than keep an old reference.
     */
    public byte[] byInData = null;
    /**
     * Public color-format codes handed out through CodecInfo; CheckCodec maps the platform's
     * YUV420 planar and semi-planar formats onto them.
     */
    static public final int COLOR_FORMAT_Null			= 0;	// 颜色格式错误
    static public final int COLOR_FORMAT_YUV420P		= 1;	// 平面模式
    static public final int COLOR_FORMAT_YUV420SP		= 2;	// 半平面模式

    /**
     * Codec IDs accepted by Init; any value other than H264 or H265 makes Init return 0.
     */
    static public final int CODEC_VIDEO_RGB				= 0;	// RGB格式
    static public final int CODEC_VIDEO_H264			= 4;	// H264
    static public final int CODEC_VIDEO_H265			= 8;	// H265

    /**
     * Holds the color-format code CheckCodec chose, which tells the YUV420 layout that byInData
     * and OutData carry.
     */
    static public class CodecInfo {
        public int		iColorFormat	= COLOR_FORMAT_Null;
    };
    /**
     * Result record reused on every call: byData holds iDataSize valid bytes, iKeyFrame is 1 for
     * an encoded key frame, and iWidth and iHeight give the frame size. The next Encode or Decode
     * overwrites its contents.
     */
    static public class OutData {
        public byte[]	byData		= null;
        public int 		iDataSize	= 0;
        public int		iKeyFrame	= 0;
        public int		iWidth		= 0;
        public int		iHeight		= 0;
        public OutData(int iDataLen) {
            byData = new byte[iDataLen];
        }
    };

    private MediaCodec 						m_MediaCodec		= null;
    private MediaCodec.BufferInfo 			m_BufferInfo		= null;
    private CodecInfo 						m_CodecInfo			= null;
    /**
     * In encode mode, the cached parameter-set output copied in front of each key frame; in decode
     * mode, a scratch array for one padded frame. Clean, and a size change in GetDecodeSize, reset
     * it to null.
     */
    private byte[] 							m_byBufCache 		= null;
    /**
     * Platform color-format constant chosen by CheckCodec; -1 until then and after Clean.
     */
    private int 							m_iColorFormat		= -1;
    /**
     * Microseconds between frame timestamps, set by Init and read by GetFrameTime.
     */
    private int 							m_iFrameInterval	= -1;
    private int 							m_iFrameCount		= 0;
    private OutData 						m_OutData			= null;
    /**
     * Nonzero when Init set up an encoder; Encode returns 0 in decode mode and Decode returns 0 in
     * encode mode.
     */
    private int								m_iEncode			= 0;
    private int 							m_iCodecID			= 0;
    /**
     * Visible frame size. In encode mode it is the Init size; in decode mode it starts at 0 and
     * GetDecodeSize sets it, where 0 means the size is still unknown.
     */
    private int 							m_iWidth			= 0;
    private int 							m_iHeight			= 0;
    /**
     * Padded row stride and row count reported by the decoder's output format, or 0 when it gave
     * none, in which case Decode guesses the padding from the buffer size.
     */
    private int 							m_iAlignWidth		= 0;
    private int 							m_iAlignHeight		= 0;
    private int 							m_iSizeXY			= 0;
    /**
     * Chroma bytes of one visible YUV420 frame, half the luma size: 640x360 gives 230400 luma and
     * 115200 chroma bytes.
     */
    private int 							m_iSizeUV			= 0;

    /**
     * Returns 1 once the codec is configured and started, else 0; each thrown failure is caught,
     * logged and reported as 0. iKeyFrmRate is a frame count, and iBitRate goes straight into the
     * format.
     */
    public int Init(int iCodecID, int iEncode,
                    int iWidth, int iHeight,
                    int iFrameRate, int iKeyFrmRate, int iBitRate) {
        try {
            Log.d("pgnpp", "pgSysVideoCodec.Init: iCodecID=" + iCodecID + ", iEnc=" + iEncode + ", iW=" + iWidth + ", iH=" + iHeight
                    + ", iFrameRate=" + iFrameRate + ", iKeyFrmRate=" + iKeyFrmRate + ", iBitRate=" + iBitRate);
            String sVideoTypeName = "";
            if (iCodecID == CODEC_VIDEO_H264) {
                sVideoTypeName = "video/avc";
            } else if (iCodecID == CODEC_VIDEO_H265) {
                sVideoTypeName = "video/hevc";
            } else {
                return 0;
            }
            // CheckCodec must run before the MediaFormat is built, since it sets m_iColorFormat,
            // which both branches below write into the format.
            if (!CheckCodec(sVideoTypeName, iEncode != 0)) {
                return 0;
            }

            m_iAlignWidth	= 0;
            m_iAlignHeight	= 0;
            m_iFrameCount	= 0;
            m_iEncode		= iEncode;
            m_iCodecID		= iCodecID;
            if (iFrameRate != 0) {
                // Integer math: at 30 fps, 1000 / 30 is 33, giving 33000 microseconds between
                // timestamps.
                m_iFrameInterval	= 1000 / iFrameRate * 1000;
            } else {
                m_iFrameInterval = 0;
            }

            if ( iEncode != 0 ) {
                // Both arrays take three bytes per pixel, twice the 1.5 a YUV420 frame needs;
                // 1280x720 gives 2764800 bytes each.
                byInData = new byte[iWidth * iHeight * 3];
                m_OutData = new OutData(iWidth * iHeight * 3);
                m_OutData.iWidth	= iWidth;
                m_OutData.iHeight	= iHeight;
                m_iWidth			= iWidth;
                m_iHeight			= iHeight;
                m_iSizeXY			= iWidth * iHeight;
                m_iSizeUV			= m_iSizeXY / 2;
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(sVideoTypeName, iWidth, iHeight);
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, iBitRate);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, iFrameRate);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_iColorFormat);
                // The key-frame interval is set in seconds, derived from frames by integer
                // division: 60 frames at 30 fps gives 2, while any count below the frame rate
                // gives 0. A frame rate of 0 throws here, and the catch makes Init return 0.
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iKeyFrmRate / iFrameRate);
                m_MediaCodec = MediaCodec.createEncoderByType(sVideoTypeName);
                m_MediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                m_MediaCodec.start();
            } else {
                // The decoder is configured with at least 1920x1080
                if (iWidth <= 1920) {
                    iWidth = 1920;
                }
                if (iHeight <= 1080) {
                    iHeight = 1080;
                }
                // In decode mode byInData must hold one compressed frame; it is sized from the
                // floored dimensions until GetDecodeSize learns the real size.
                byInData = new byte[iWidth * iHeight * 3];
                m_OutData = null;
                // A zero size marks the frame size as unknown, so GetDecodeSize reads it from the
                // output format on the first decoded buffer.
                m_iWidth = 0;
                m_iHeight = 0;
                m_iSizeXY = 0;
                m_iSizeUV = 0;
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(sVideoTypeName, iWidth, iHeight);
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_iColorFormat);
                Log.d("pgnpp", "pgSysVideoCodec.Init: decode, set format");
                m_MediaCodec = MediaCodec.createDecoderByType(sVideoTypeName);
                m_MediaCodec.configure(mediaFormat, null, null, 0);
                Log.d("pgnpp", "pgSysVideoCodec.Init: decode, configure");
                // Reads stride and slice height after configure; a codec that reports none leaves
                // both at 0, and Decode reads them again on a format change.
                GetAlignSize();
                m_MediaCodec.start();
            }
            // This one BufferInfo is reused by every later Encode or Decode call.
            m_BufferInfo = new MediaCodec.BufferInfo();
            Log.d("pgnpp", "pgSysVideoCodec.Init: '" + sVideoTypeName + "' success.");
            return 1;
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysVideoCodec.Init: ex=" + ex.toString());
            return 0;
        }
    }

    /**
     * Encodes iSizeBmp bytes of byInData and returns 1 when one encoded frame is in GetData, else
     * 0; a nonzero iKeyFrame queues the input with the key-frame flag. The output taken may belong
     * to an earlier input, since the codec is read for at most 20 ms after queuing.
     */
    public int Encode(int iSizeBmp, int iKeyFrame) {
        try {
            if (m_iEncode == 0) {
                return 0;
            }
            if (byInData == null) {
                return 0;
            }
            int		iResult			= 0;						// 返回码，1：表示成功
            int		iFrameSize		= iSizeBmp;

            ByteBuffer[] inputBuffers = m_MediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = m_MediaCodec.getOutputBuffers();
            // Get an available input buffer.
            int inputBufferIndex = m_MediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                // Fill the available input buffer with the frame data.
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                // put throws when iSizeBmp exceeds byInData or the input buffer's room, and the
                // catch then returns 0.
                inputBuffer.put(byInData, 0, iFrameSize);
                // Send to the encoder specifying the timestamp of the frame and the necessary flags.
                int iFlags = 0;
                if ( iKeyFrame != 0 ) {
                    iFlags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    Log.d("pgnpp", "pgSysVideoCodec.Encode: force key frame");
                }
                // Queue the input buffer with filled frame data for encoding.
                m_MediaCodec.queueInputBuffer(inputBufferIndex, 0, iFrameSize, GetFrameTime(), iFlags);
            }
            // Get information from the output buffers.
            int outputBufferIndex = m_MediaCodec.dequeueOutputBuffer(m_BufferInfo, 20000);
            // Iterate the queued output buffers.
            while (outputBufferIndex >= 0) {
                // Reset per output buffer, so a parameter-set buffer or an unmatched one leaves
                // iDataSize at 0; if no buffer comes out at all, m_OutData keeps the previous
                // frame and only the return value tells.
                m_OutData.iDataSize = 0;
                m_OutData.iKeyFrame = 0;
                // The data has been encoded into the buffer.
                // Get the frame information.
                int size = m_BufferInfo.size;
                boolean bIsKey = false;
                if (m_byBufCache != null) {
                    // Key frames are prefixed with the cached SPS head.
                    bIsKey = FrameIsIDR(outputBuffers[outputBufferIndex].get(4));
                    if (bIsKey) {
                        System.arraycopy(m_byBufCache, 0, m_OutData.byData, 0, m_byBufCache.length);
                        outputBuffers[outputBufferIndex].get(m_OutData.byData, m_byBufCache.length, size);
                        m_OutData.iDataSize = m_byBufCache.length + size;
                        m_OutData.iKeyFrame = 1;
                    } else {
                        // Non-key frames are copied alone; the relative get reads size bytes from
                        // the buffer's current position.
                        outputBuffers[outputBufferIndex].get(m_OutData.byData, 0, size);
                        m_OutData.iDataSize = size;
                    }
                    iResult = 1;
                } else {
                    // Until a head is cached, each output is checked for a parameter set (H.264
                    // SPS, or H.265 VPS or SPS) that begins with the 00 00 00 01 start code, and
                    // the whole buffer is kept as the head. Other outputs before that are logged
                    // by their first five bytes and not returned.
                    boolean bIsSPS = FrameIsSPS(outputBuffers[outputBufferIndex].get(4));
                    if (bIsSPS
                            && outputBuffers[outputBufferIndex].get(0) == 0
                            && outputBuffers[outputBufferIndex].get(1) == 0
                            && outputBuffers[outputBufferIndex].get(2) == 0
                            && outputBuffers[outputBufferIndex].get(3) == 1) {
                        m_byBufCache = new byte[size];
                        outputBuffers[outputBufferIndex].get(m_byBufCache, 0, size);
                        Log.d("pgnpp", "pgSysVideoCodec.Encode: Backup SPS head.");
                    } else {
                        String sDataInfo = "";
                        for (int i = 0; i < 5; i++) {
                            sDataInfo += String.format("%02X ", outputBuffers[outputBufferIndex].get(i));
                        }
                        Log.d("pgnpp", "pgSysVideoCodec.Encode: There is no SPS head. Data: " + sDataInfo);
                    }
                }
                // Each dequeued buffer is released before the loop exits or repeats, or the codec
                // would run out of output buffers.
                m_MediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                // Stop after one frame so that frame stays in m_OutData; caching a head alone does
                // not end the loop.
                if (iResult != 0) {
                    break;
                }
                // Zero timeout: after the first buffer, only outputs already waiting are taken.
                outputBufferIndex = m_MediaCodec.dequeueOutputBuffer(m_BufferInfo, 0);
            }
            if (iResult == 0) {
                Log.d("pgnpp", "pgSysVideoCodec.Encode: Not output frame. iSizeBmp=" + iSizeBmp + ", iKeyFrame=" + iKeyFrame);
            }
            return iResult;
        } catch(Exception ex) {
            Log.d("pgnpp", "pgSysVideoCodec.Encode: ex=" + ex.toString());
            return 0;
        }
    }

    /**
     * Decodes iSizeCmp compressed bytes from byInData and returns 1 when one raw frame of m_iWidth
     * by m_iHeight, without padding, is in GetData. Inputs are queued with timestamp 0 and no
     * flags, and the output taken, waited for up to 20 ms, may belong to an earlier input.
     */
    public int Decode(int iSizeCmp, int iKeyFrame) {
        try {
            if (m_iEncode != 0) {
                return 0;
            }
            if (byInData == null) {
                return 0;
            }
            int		iResult			= 0;						// 返回码，1：表示成功

            ByteBuffer[] inputBuffers = m_MediaCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = m_MediaCodec.getOutputBuffers();
            // Get an available input buffer.
            int inputBufferIndex = m_MediaCodec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                // Fill the available input buffer with the frame data.
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(byInData, 0, iSizeCmp);
                // Queue the input buffer with filled frame data for decoding.
                m_MediaCodec.queueInputBuffer(inputBufferIndex, 0, iSizeCmp, 0, 0);
            }
            // Get information from the output buffers.
            int outputBufferIndex = m_MediaCodec.dequeueOutputBuffer(m_BufferInfo, 20000);
            // The try is the body of this if, so the finally releases only a dequeued buffer, and
            // the else handles the negative info codes.
            if (outputBufferIndex >= 0) try {
                // False while the frame size is still unknown; the buffer is then released without
                // output.
                if (GetDecodeSize()) {
                    // There is decoded data.
                    // Get the data.
                    int iSize = m_BufferInfo.size;
                    // Get the frame information.
                    int iSizeXY = m_iSizeXY;
                    // Start from the stride and slice height the format reported; both are 0 when
                    // it gave none.
                    int iNewWidth = m_iAlignWidth;
                    int iNewHeight = m_iAlignHeight;
                    boolean bAlignFound = false;
                    // With no reported slice height and a buffer larger than the luma plane, the
                    // padding is guessed by finding the column and row alignment whose padded
                    // YUV420 size equals the buffer size. Pairs are tried from 16 upward, row
                    // alignment never above column alignment, and the first match wins.
                    if (iSizeXY < iSize && m_iAlignHeight == 0) {
                        if (m_iAlignWidth == 0) {
                            // 未知
                            for (int h = 16; h <= 128; h <<= 1) {
                                for (int v = 16; v <= h; v <<= 1) {
                                    // Rounds up to a multiple of the alignment: a height of 360
                                    // with v of 16 gives ((359 / 16) + 1) * 16 = 368. An unpadded
                                    // 640x360 buffer of 345600 bytes matches no pair, since every
                                    // tried height is at least 368, and is then copied as is.
                                    iNewWidth = ((m_iWidth - 1) / h + 1) * h;
                                    iNewHeight = ((m_iHeight - 1) / v + 1) * v;
                                    int iAlignSize = iNewWidth * iNewHeight * 3 / 2;
                                    if (iAlignSize == iSize) {
                                        bAlignFound = true;
                                        break;
                                    }
                                }
                                if (bAlignFound) {
                                    break;
                                }
                            }
                        } else {
                            // 宽度正确，只需要找到对的高度即可
                            for (int v = 16; v <= 128; v <<= 1) {
                                iNewHeight = ((m_iHeight - 1) / v + 1) * v;
                                int iAlignSize = iNewWidth * iNewHeight * 3 / 2;
                                if (iAlignSize == iSize) {
                                    bAlignFound = true;
                                    break;
                                }
                            }
                        }
                        // No matching alignment found: treat the data as unaligned.
                        if (!bAlignFound) {
                            iNewWidth = m_iWidth;
                            iNewHeight = m_iHeight;
                        }
                    }
                    // Padding exists when the padded size exceeds the visible one: copy into the
                    // scratch array, then keep only the visible part. Otherwise the buffer is
                    // tightly packed and copied whole.
                    if (iNewWidth > m_iWidth || iNewHeight > m_iHeight) {
                        if (m_byBufCache == null) {
                            // The scratch array holds 2 * m_iSizeXY bytes; a padded buffer larger
                            // than that throws in get, and the finally and outer catch turn it
                            // into a return of 0.
                            m_byBufCache = new byte[m_iSizeXY * 2];
                        }
                        outputBuffers[outputBufferIndex].get(m_byBufCache, 0, iSize);
                        // Each padded row is iNewWidth bytes long, so rows are copied one by one
                        // and only their visible m_iWidth bytes are kept.
                        for (int y = 0; y < m_iHeight; y++) {
                            System.arraycopy(m_byBufCache, y * iNewWidth, m_OutData.byData, y * m_iWidth, m_iWidth);
                        }
                        // Chroma starts after the whole padded luma plane, at
                        // iNewWidth*iNewHeight: one interleaved UV plane of full-width rows, or
                        // for planar output a U and then a V plane of half-width rows. Only the
                        // visible m_iSizeXY luma bytes and m_iSizeUV chroma bytes are kept. With
                        // 640x360 padded to 368 rows, chroma is read from offset 235520 and
                        // 345600 bytes are output.
                        int iPlanes = (m_iColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) ? 2 : 1;
                        int iRowUV = m_iWidth / iPlanes;
                        int iStrideUV = iNewWidth / iPlanes;
                        for (int p = 0; p < iPlanes; p++) {
                            for (int y = 0; y < m_iHeight / 2; y++) {
                                System.arraycopy(m_byBufCache, iNewWidth * iNewHeight + p * iStrideUV * (iNewHeight / 2) + y * iStrideUV,
                                        m_OutData.byData, m_iSizeXY + p * (m_iSizeUV / 2) + y * iRowUV, iRowUV);
                            }
                        }
                        m_OutData.iDataSize = m_iSizeXY + m_iSizeUV;
                    } else {
                        // iSize must fit byData, which holds three bytes per visible pixel.
                        outputBuffers[outputBufferIndex].get(m_OutData.byData, 0, iSize);
                        m_OutData.iDataSize = iSize;
                    }
                    iResult = 1;
                }
            } finally {
                // It is necessary to release the buffer, also while the frame size is unknown or
                // when the copy throws; else the decoder runs out of output buffers.
                m_MediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            } else {
                // On a format change the size is read again only while still unknown, since
                // GetDecodeSize returns at once when it is set, while stride and slice height are
                // re-read each time. Other negative codes, such as a timeout, yield no frame and
                // are logged as iErr.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Subsequent data will conform to new format.
                    GetDecodeSize();
                    GetAlignSize();
                }
            }
            if (iResult == 0) {
                Log.d("pgnpp", "pgSysVideoCodec.Decode: Not output frame. iSizeCmp=" + iSizeCmp + ", iKeyFrame=" + iKeyFrame + ", iErr=" + outputBufferIndex);
            }
            return iResult;
        } catch(Exception ex) {
            Log.d("pgnpp", "pgSysVideoCodec.Decode: ex=" + ex.toString());
            return 0;
        }
    }

    /**
     * Stops and releases the codec and drops the shared arrays, so Encode and Decode return 0
     * until Init runs again. The arrays are dropped only when a codec existed; m_CodecInfo and the
     * mode are kept.
     */
    public void Clean() {
        try {
            if (m_MediaCodec != null) {
                m_MediaCodec.stop();
                // Release the codec resources.
                m_MediaCodec.release();
                m_MediaCodec = null;
                m_byBufCache = null;
                m_OutData = null;
                byInData = null;
            }
            m_BufferInfo = null;
            m_iColorFormat		= -1;
            m_iFrameInterval	= -1;
            m_iFrameCount		= 0;
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysVideoCodec.Clean: ex=" + ex.toString());
        }
    }

    /**
     * Null until CheckCodec succeeds inside Init; it stays set even when Init fails after that
     * point.
     */
    public CodecInfo GetCodecInfo() {
        return m_CodecInfo;
    }

    /**
     * The same object is returned and refilled by each call, so its data must be read before the
     * next Encode or Decode. It is null before Init and, when decoding, until the frame size is
     * known.
     */
    public OutData GetData() {
        return m_OutData;
    }

    /**
     * Takes the first codec in the platform list whose role matches and that lists the MIME type,
     * and accepts it only if it offers YUV420 semi-planar or planar input; later codecs are not
     * tried. The first of the two in that codec's own order wins and is stored in m_iColorFormat
     * and m_CodecInfo.
     */
    private boolean CheckCodec(String sCodecType, boolean bIsEncoder) {
        try {
            MediaCodecInfo mediaCodecInfo = null;
            int codecCount = MediaCodecList.getCodecCount();
            for (int i = 0; i < codecCount; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (codecInfo.isEncoder() != bIsEncoder) {
                    continue;
                }
                String[] rgsTypes = codecInfo.getSupportedTypes();
                for (int j = 0; j < rgsTypes.length; j++) {
                    if (rgsTypes[j].equals(sCodecType)) {
                        mediaCodecInfo = codecInfo;
                        break;
                    }
                }
                if (mediaCodecInfo != null) {
                    break;
                }
            }
            if (mediaCodecInfo == null) {
                Log.d("pgnpp", "pgSysVideoCodec.CheckCodec, Not support '" + sCodecType + "' codec!");
                return false;
            }
            MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType(sCodecType);
            int iColorFormat = -1;
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                Log.d("pgnpp", "pgSysVideoCodec.CheckCodec, support color format=" + capabilities.colorFormats[i]);
                if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    iColorFormat = capabilities.colorFormats[i];
                    break;
                }
            }
            if (iColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    && iColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
            {
                Log.d("pgnpp", "pgSysVideoCodec.CheckCodec, Not support 'YUV420SP' or 'YUV420P' color format!");
                return false;
            }
            m_iColorFormat	= iColorFormat;
            m_CodecInfo		= new CodecInfo();
            if (m_iColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                m_CodecInfo.iColorFormat = COLOR_FORMAT_YUV420SP;
            } else if (m_iColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                m_CodecInfo.iColorFormat = COLOR_FORMAT_YUV420P;
            }
            return true;
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysVideoCodec.CheckCodec, ex=" + ex.toString());
            return false;
        }
    }

    private long GetFrameTime() {
        // Presentation time is in microseconds, counting from 128, and the counter advances after
        // each use. At 30 fps the interval is 33000, so frames get 128, 33128, 66128. The product
        // is taken in long, since 33000 * 65075 already passes the int range.
        return (long) m_iFrameInterval * m_iFrameCount++ + 128;
    }

    /**
     * The header byte is the one after the start code. H.264 keeps the type in the low five bits,
     * so 0x67 gives 7, SPS; H.265 keeps it in bits 1 to 6, so 0x40 gives 0x20, VPS. Any other
     * codec ID returns false.
     */
    private boolean FrameIsSPS(int iHead) {
        if (m_iCodecID == CODEC_VIDEO_H264) {
            iHead = (iHead & 0x1F);
            if (iHead == H264NAL_TYPE_SPS) {
                return true;
            } else {
                return false;
            }
        } else if (m_iCodecID == CODEC_VIDEO_H265) {
            iHead = (iHead & 0x7E);
            iHead = (iHead >> 1);
            if (iHead == H265NAL_UNIT_VPS
                    || iHead == H265NAL_UNIT_SPS) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Same extraction as FrameIsSPS. For H.265 the BLA, IDR and CRA types count as key frames:
     * 0x26 masks and shifts to 0x13, IDR_W_RADL.
     */
    private boolean FrameIsIDR(int iHead) {
        if (m_iCodecID == CODEC_VIDEO_H264) {
            iHead = (iHead & 0x1F);
            if (iHead == H264NAL_TYPE_SLICE_IDR) {
                return true;
            } else {
                return false;
            }
        } else if (m_iCodecID == CODEC_VIDEO_H265) {
            iHead = (iHead & 0x7E);
            iHead = (iHead >> 1);
            if (iHead == H265NAL_UNIT_CODED_SLICE_BLA_W_LP
                    || iHead == H265NAL_UNIT_CODED_SLICE_BLA_W_RADL
                    || iHead == H265NAL_UNIT_CODED_SLICE_BLA_N_LP
                    || iHead == H265NAL_UNIT_CODED_SLICE_IDR_W_RADL
                    || iHead == H265NAL_UNIT_CODED_SLICE_IDR_N_LP
                    || iHead == H265NAL_UNIT_CODED_SLICE_CRA) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Copies the output format's stride and slice height into m_iAlignWidth and m_iAlignHeight
     * only when both are present and positive; any other case, including an exception, sets both
     * to 0 so Decode guesses from the buffer size. A decoder reporting 1920 and 1088 for a
     * 1920x1080 frame makes Decode drop 8 padding rows.
     */
    private void GetAlignSize() {
        try {
            MediaFormat mediaFormat = m_MediaCodec.getOutputFormat();
            if (mediaFormat != null) {
                // 获取stride
                int iKeyStride			= 0;
                int iKeyStrideHeight	= 0;
                if (mediaFormat.containsKey(MediaFormat.KEY_STRIDE)) {
                    iKeyStride = mediaFormat.getInteger(MediaFormat.KEY_STRIDE);
                    Log.d("pgnpp", "pgSysVideoCodec.GetAlignSize, iKeyStride=" + iKeyStride);
                }
                if (mediaFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
                    iKeyStrideHeight = mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                    Log.d("pgnpp", "pgSysVideoCodec.GetAlignSize, iKeyStrideHeight=" + iKeyStrideHeight);
                }
                if (iKeyStride > 0 && iKeyStrideHeight > 0) {
                    m_iAlignWidth	= iKeyStride;
                    m_iAlignHeight	= iKeyStrideHeight;
                } else {
                    Log.d("pgnpp", "pgSysVideoCodec.GetAlignSize, no contain key");
                    m_iAlignWidth	= 0;
                    m_iAlignHeight	= 0;
                }
            } else {
                Log.d("pgnpp", "pgSysVideoCodec.GetAlignSize, get output format null");
                m_iAlignWidth	= 0;
                m_iAlignHeight	= 0;
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysVideoCodec.GetAlignSize, ex=" + ex.toString());
            m_iAlignWidth	= 0;
            m_iAlignHeight	= 0;
        }
    }

    /**
     * Returns true when the visible frame size is known. It reads the output format only while
     * m_iWidth or m_iHeight is 0, preferring the crop rectangle over KEY_WIDTH and KEY_HEIGHT;
     * getInteger throws when a width or height key is missing, which is caught and leaves the size
     * unknown.
     */
    private boolean GetDecodeSize() {
        if (m_iWidth != 0 && m_iHeight != 0) {
            return true;
        }
        try {
            MediaFormat mediaFormat = m_MediaCodec.getOutputFormat();
            if (mediaFormat != null) {
                // 获取数据尺寸
                int iKeyWidth		= 0;
                int iKeyHeight		= 0;
                iKeyWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                if (mediaFormat.containsKey(MediaFormat.KEY_CROP_LEFT)
                        && mediaFormat.containsKey(MediaFormat.KEY_CROP_RIGHT))
                {
                    int iCropLeft = mediaFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
                    int iCropRight = mediaFormat.getInteger(MediaFormat.KEY_CROP_RIGHT);
                    Log.d("pgnpp", "pgSysVideoCodec.GetDecodeSize: iCropLeft=" + iCropLeft + ", iCropRight=" + iCropRight);
                    // Crop edges are inclusive: left 0 and right 1919 give a width of 1920.
                    iKeyWidth = iCropRight + 1 - iCropLeft;
                }
                iKeyHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                if (mediaFormat.containsKey(MediaFormat.KEY_CROP_TOP)
                        && mediaFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM))
                {
                    int iCropTop = mediaFormat.getInteger(MediaFormat.KEY_CROP_TOP);
                    int iCropBottom = mediaFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM);
                    Log.d("pgnpp", "pgSysVideoCodec.GetDecodeSize: iCropTop=" + iCropTop + ", iCropBottom=" + iCropBottom);
                    iKeyHeight = iCropBottom + 1 - iCropTop;
                }
                // A new size reallocates byInData and m_OutData at three bytes per pixel and drops
                // the scratch array so Decode allocates it at the new size.
                if (iKeyWidth > 0 && iKeyHeight > 0 && (iKeyWidth != m_iWidth || iKeyHeight != m_iHeight)) {
                    m_iWidth		= iKeyWidth;
                    m_iHeight		= iKeyHeight;
                    byInData		= new byte[m_iWidth * m_iHeight * 3];
                    m_OutData		= new OutData(m_iWidth * m_iHeight * 3);
                    m_OutData.iWidth	= iKeyWidth;
                    m_OutData.iHeight	= iKeyHeight;
                    m_iSizeXY			= m_iWidth * m_iHeight;
                    m_iSizeUV			= m_iSizeXY / 2;
                    m_byBufCache = null;
                    Log.d("pgnpp", "pgSysVideoCodec.GetDecodeSize: m_iWidth=" + m_iWidth + ", m_iHeight=" + m_iHeight);
                } else {
                    Log.d("pgnpp", "pgSysVideoCodec.GetDecodeSize: iKeyWidth=" + iKeyWidth + ", iKeyHeight=" + iKeyHeight);
                }
            } else {
                Log.d("pgnpp", "pgSysVideoCodec.GetDecodeSize, get output format null");
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysVideoCodec.GetDecodeSize, ex=" + ex.toString());
        }
        if (m_iWidth == 0 || m_iHeight == 0) {
            return false;
        } else {
            return true;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    private static final int H264NAL_TYPE_NAL			= 0x00;
    /**
     * H.264 NAL unit types, compared against the low five bits of the header byte; FrameIsSPS uses
     * SPS and FrameIsIDR uses SLICE_IDR.
     */
    private static final int H264NAL_TYPE_SLICE			= 0x01;
    private static final int H264NAL_TYPE_SLICE_DPA		= 0x02;
    private static final int H264NAL_TYPE_SLICE_DPB		= 0x03;
    private static final int H264NAL_TYPE_SLICE_DPC		= 0x04;
    private static final int H264NAL_TYPE_SLICE_IDR		= 0x05;
    private static final int H264NAL_TYPE_SEI			= 0x06;
    private static final int H264NAL_TYPE_SPS			= 0x07;
    private static final int H264NAL_TYPE_PPS			= 0x08;

    // HEVC (H.265)
    private static final int H265NAL_UNIT_CODED_SLICE_TRAIL_N		= 0x00;
    /**
     * Six-bit NAL unit types taken from bits 1 to 6 of the first header byte; FrameIsSPS matches
     * VPS and SPS, FrameIsIDR the range from BLA_W_LP to CRA.
     */
    private static final int H265NAL_UNIT_CODED_SLICE_TRAIL_R		= 0x01;
    private static final int H265NAL_UNIT_CODED_SLICE_TSA_N			= 0x02;
    private static final int H265NAL_UNIT_CODED_SLICE_TLA_R 		= 0x03;
    private static final int H265NAL_UNIT_CODED_SLICE_STSA_N		= 0x04;
    private static final int H265NAL_UNIT_CODED_SLICE_STSA_R 		= 0x05;
    private static final int H265NAL_UNIT_CODED_SLICE_RADL_N 		= 0x06;
    private static final int H265NAL_UNIT_CODED_SLICE_RADL_R 		= 0x07;
    private static final int H265NAL_UNIT_CODED_SLICE_RASL_N 		= 0x08;
    private static final int H265NAL_UNIT_CODED_SLICE_RASL_R 		= 0x09;
    private static final int H265NAL_UNIT_CODED_SLICE_BLA_W_LP 		= 0x10;
    private static final int H265NAL_UNIT_CODED_SLICE_BLA_W_RADL 	= 0x11;
    private static final int H265NAL_UNIT_CODED_SLICE_BLA_N_LP 		= 0x12;
    private static final int H265NAL_UNIT_CODED_SLICE_IDR_W_RADL 	= 0x13;
    private static final int H265NAL_UNIT_CODED_SLICE_IDR_N_LP 		= 0x14;
    private static final int H265NAL_UNIT_CODED_SLICE_CRA 			= 0x15;
    private static final int H265NAL_UNIT_VPS 						= 0x20;
    private static final int H265NAL_UNIT_SPS 						= 0x21;
    private static final int H265NAL_UNIT_PPS 						= 0x22;
    private static final int H265NAL_UNIT_ACCESS_UNIT_DELIMITER 	= 0x23;
    private static final int H265NAL_UNIT_EOS 						= 0x24;
    private static final int H265NAL_UNIT_EOB 						= 0x25;
    private static final int H265NAL_UNIT_FILLER_DATA 				= 0x26;
    private static final int H265NAL_UNIT_PREFIX_SEI 				= 0x27;
    private static final int H265NAL_UNIT_SUFFIX_SEI 				= 0x28;
    private static final int H265NAL_UNIT_INVALID 					= 0x40;
}
