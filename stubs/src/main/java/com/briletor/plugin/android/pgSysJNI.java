// Stand-in for the P2P SDK's pgSysJNI (the entry points of its native library that pgSysWnd reports
// to): the SDK replacement renders through pgDevVideoOut only, so window, board and camera-capture
// reports have no receiver and are dropped.
package com.briletor.plugin.android;

public class pgSysJNI {
    public static void WndEventProc(int iWndID, int iEvent, int iParam1, int iParam2) {
    }

    public static void WndBoardOnReport(int iProc, int iExtID, int iEvent, int[] iPntOutput, int iPntLen) {
    }

    public static void VideoInOnCapture(int iExtID, byte[] byData, int iSize) {
    }
}
