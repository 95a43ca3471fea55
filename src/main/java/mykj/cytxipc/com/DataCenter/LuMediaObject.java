/*
 * Holds one audio or video frame copied out of a caller's buffer, with its size, codec and, for
 * video, whether it is a key frame. The constructor turns the codec name into an enum through two
 * static lookup tables, one for video and one for audio, each built the first time it is needed.
 * The constructor does not set the timing fields, so they start at zero.
 */
package mykj.cytxipc.com.DataCenter;

import java.util.HashMap;
import java.util.Map;

public class LuMediaObject {
    public byte[] mediadata = null;
    public int length = 0;
    public int width = 0;
    public  int height = 0;

    public boolean isVideo = true;
    public LuAudioType audioType = LuAudioType.LuAudioType_PCM;
    public LuVideoType videoType = LuVideoType.LuVideoType_H264;
    public LuVideoFrameType frameType = LuVideoFrameType.LuVideoFrameType_PFrame;
    public long timestamp = 0;
    public long videoTimespace = 0;
    public long videoDuration = 0;
    public long framenum = 0;
    public long recordTimestamp = 0;
    /**
     * Codec-name tables shared by all instances, each built the first time a video or an audio
     * frame is constructed.
     */
    private  static Map<String, LuVideoType> videoCodecMap = null;
    private  static Map<String, LuAudioType> audioCodecMap = null;

    public enum  LuVideoType{
        LuVideoType_H264,
        LuVideoType_MJPEG,
        LuVideoType_MPEG4,
        LuVideoType_H265,
    }

    public enum  LuAudioType{
        LuAudioType_PCM,
        LuAudioType_G711A,
        LuAudioType_G711U,
        LuAudioType_G726,
        LuAudioType_G729,
        LuAudioType_AAC
    }

    public enum LuVideoFrameType{
        LuVideoFrameType_IFrame,
        LuVideoFrameType_PFrame
    }

    /**
     * Copies exactly len bytes from the start of data, so data must hold at least that many. A
     * codec name missing from the matching table leaves videoType or audioType null. For audio,
     * frameType keeps its P-frame default, so isKeyFrame returns false.
     */
    public LuMediaObject(byte[] data , int len, int videoWidth,int videoHeight, String codeType,boolean isVideo, boolean isKeyFrame){
        width = videoWidth;
        height = videoHeight;
        length = len;
        this.isVideo = isVideo;

        if(isVideo){
            if(videoCodecMap == null) {
                videoCodecMap = new HashMap<String, LuVideoType>();
                videoCodecMap.put("H264", LuVideoType.LuVideoType_H264);
                videoCodecMap.put("MJPEG", LuVideoType.LuVideoType_MJPEG);
                videoCodecMap.put("MPEG4", LuVideoType.LuVideoType_MPEG4);
                videoCodecMap.put("H265", LuVideoType.LuVideoType_H265);
            }

            videoType = videoCodecMap.get(codeType);
            frameType = isKeyFrame ? LuVideoFrameType.LuVideoFrameType_IFrame : LuVideoFrameType.LuVideoFrameType_PFrame ;
        }else{
            if(audioCodecMap == null) {
                audioCodecMap = new HashMap<String, LuAudioType>();
                audioCodecMap.put("PCMA", LuAudioType.LuAudioType_PCM);
                audioCodecMap.put("G711A", LuAudioType.LuAudioType_G711A);
                audioCodecMap.put("G711U", LuAudioType.LuAudioType_G711U);
                audioCodecMap.put("G726", LuAudioType.LuAudioType_G726);
                audioCodecMap.put("G729", LuAudioType.LuAudioType_G729);
                audioCodecMap.put("AAC", LuAudioType.LuAudioType_AAC);
            }

            this.audioType = audioCodecMap.get(codeType);
        }

        mediadata = new byte[len];
        System.arraycopy(data,0,mediadata,0,len);
    }

    public boolean isKeyFrame(){
        return frameType == LuVideoFrameType.LuVideoFrameType_IFrame;
    }

}
