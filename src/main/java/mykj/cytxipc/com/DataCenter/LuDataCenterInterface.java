package mykj.cytxipc.com.DataCenter;

//用于接受视频的渲染信息的接口，必须实现
public interface LuDataCenterInterface
{
/*
*这个方法是回调方法，当DataCenter内部解码器解码一帧数据的时候会调用这个
*回调方法，然后将解码好的数据发送到这个回调上来，将视频ID、buffer、buffer
*长度、视频宽、视频高、图像是不是有效、是不是回放传递回来。
*/
    public void handleVideoData(int videoID,byte[] buffer,int bufLen,int width,int height, boolean isValid,boolean isPlayback);

/*
 *当停止录像是会回调这个方法，传递回来录像文件的id，这个id是客户自己添加的
 *通常是设备id，还有传递回来录像文件的路径，录像文件是h264文件
*/
   public void didStopRecord(String cameraID,int identify, String recordPath);
}
