// Stand-in for lib_zxing's CaptureFragment: the camera scanner. The phone camera is a device, so
// this shows a plain view in place of the preview and never decodes from a camera.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class CaptureFragment extends Fragment {

    public interface CameraInitCallBack {
        void callBack(Exception e);
    }

    private CodeUtils.AnalyzeCallback mAnalyzeCallback = null;
    private CameraInitCallBack mCameraInitCallBack = null;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        mAnalyzeCallback = analyzeCallback;
    }

    public void setCameraInitCallBack(CameraInitCallBack callBack) {
        mCameraInitCallBack = callBack;
    }

    /**
     * Restarts the preview after a prompt. The stand-in preview never stops, so nothing to do.
     */
    public void resetStartCamera() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.GRAY);
        view.setGravity(Gravity.CENTER);
        view.setText("No camera");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stand-in preview is up: report a started camera, as the real one does.
        if (mCameraInitCallBack != null) {
            mCameraInitCallBack.callBack(null);
        }
    }
}
