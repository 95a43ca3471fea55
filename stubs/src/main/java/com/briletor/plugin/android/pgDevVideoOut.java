// Stand-in for the P2P SDK's pgDevVideoOut: the external video output. pgLibLiveMultiRender (the
// SDK replacement) hands each received compressed frame to the callback set here.
package com.briletor.plugin.android;

public class pgDevVideoOut {
    public interface OnCallback {
        int Open(int iDevNO);

        void Close(int iDevID);

        void Image(int iDevID, byte[] byData, int iFormat, int iFlag, int iFrameNO, int iColor,
                   int iWidth, int iHeight, int iStride, int iEncode);

        void Clean(int iDevID);
    }

    public static volatile OnCallback m_oCallback = null;

    public static void SetCallback(OnCallback oCallback) {
        m_oCallback = oCallback;
    }
}
