/*
 * Runs the QR scanning screen used to add a device, taking a code from the camera, from an album
 * image or from a typed device ID. onCreate lays out the header from the screen size and checks
 * the camera permission. Once the permission is granted, lgInitScan mounts a CaptureFragment that
 * reports decoded text to analyzeCallback. Every input source ends in doProcQRCode, which either
 * hands the text to LuAddDeviceActivity through a static field and finishes, or shows an "invalid
 * ID" prompt. The dialog tag constants route LuDialog callbacks back to onLuDialogCommit,
 * onLuDialogCancel and onLuDialogTimeOut.
 */
package mykj.cytxipc.com.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.uuzuche.lib_zxing.activity.ImageUtil;
import com.uuzuche.lib_zxing.activity.zxingLocal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuInputView;

public class CaptureActivity extends LuBasicActivity {
    private static final int CODE_FOR_CAMERA_PERMISSION = 1;
    private final String TAG = "CaptureActivity";
    /**
     * Tags passed to mDialog when a prompt is shown; the dialog callbacks receive the same tag and
     * use it to decide whether to restart the camera, read the typed ID or finish.
     */
    public static int LuDialogType_inputid = 1;
    public static int LuDialogType_invalidid = 2;
    public static int LuDialogType_album_invalidid = 3;
    public static int LuDialogType_add_succeed = 4;
    private DisplayMetrics dmSize = null;
    private FrameLayout TopView = null;
    private Button ReturnBtn = null;
    private TextView TitleTex = null;
    private TextView TipTex = null;

    private TextView ImportQRCode = null;

    public CaptureFragment mCaptureFragment = null;
    private static final int lg_REQUEST_IMAGE = 1000;
    /**
     * Camera initialization after a permission grant goes through this handler instead of being
     * called directly from the permission callback.
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity only weakly, so a message still queued after the activity is gone finds
     * null and is dropped instead of touching a destroyed screen.
     */
    private static class MyHandler extends Handler {
        public static final int eThMsgInitScan = 1;

        private WeakReference<Activity> mWeakActivity;

        private MyHandler(Activity activity) {
            mWeakActivity = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CaptureActivity activity = (CaptureActivity) mWeakActivity.get();
            if (activity == null) {
                return;
            }
            if (msg.what == eThMsgInitScan) {
                activity.lgInitScan();
            }
        }

        public void SendMsg(int iMsgIndex) {
            Message message = new Message();
            message.what = iMsgIndex;
            sendMessage(message);
        }
    }

    /**
     * When isTransparent is true, fullscreen is cleared, content is laid out under the status bar
     * and the bar is made transparent. When it is false, fullscreen and no-limits layout are
     * turned on. The navigation bar is set to black in both cases.
     */
    public static void SetAttributes(Activity activity, boolean isTransparent) {
        Window window = activity.getWindow();
        if (isTransparent) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attributes);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // 内容延伸到状态栏下方
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // 状态栏全透明
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attributes);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // 导航栏设为黑色
        window.setNavigationBarColor(Color.BLACK);
    }


    /**
     * 请求权限
     */
    public void RequestPower(String permission) {
        //判断是否有权限
        if (ContextCompat.checkSelfPermission(getApplication(), permission) == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "RequestPower: 拥有权限，执行操作");
            // The permission is already held, so the scanner is mounted at once without a round
            // trip through the permission dialog.
            lgInitScan();
        } else {
            Log.e(TAG, "RequestPower: 没有权限，向用户请求权限");
            // The user's answer arrives in onRequestPermissionsResult with request code 1; if it
            // is denied, nothing further starts the scanner.
            ActivityCompat.requestPermissions(this, new String[]{permission}, CODE_FOR_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CODE_FOR_CAMERA_PERMISSION:
                // One granted entry is enough to post a single init message; break stops a second
                // fragment from being created if more than one permission is granted.
                for (int index = 0; index < permissions.length; index++) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        //已获得摄像头权限，通过handler初始化扫描
                        mHandler.sendEmptyMessage(MyHandler.eThMsgInitScan);
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Each call builds a new CaptureFragment and swaps it into the layout container, replacing any
     * earlier one, so mCaptureFragment always refers to the fragment currently mounted.
     */
    private void lgInitScan() {

        mCaptureFragment = new CaptureFragment();
        // The result callback is attached before the transaction is committed, so decodes from the
        // new fragment always reach analyzeCallback.
        mCaptureFragment.setAnalyzeCallback(analyzeCallback);
        // 替换我们的扫描控件
        getSupportFragmentManager().beginTransaction().replace(com.uuzuche.lib_zxing.R.id.fl_zxing_container, mCaptureFragment).commit();
        mCaptureFragment.setCameraInitCallBack(new CaptureFragment.CameraInitCallBack() {
            @Override
            public void callBack(Exception e) {
                if (e != null) {
                    Log.e("TAG", "callBack: ", e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off notifications and auto-exit while scanning; onDestroy puts isIgnoreAutoExitAPP
        // back to false.
        LuBasicApplication.g_enableNotification = false;
        LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = true;
        //这里设置屏幕常亮，不让锁屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(com.uuzuche.lib_zxing.R.layout.qrcode_scan_activity);
        SetAttributes(this, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        dmSize = getResources().getDisplayMetrics();

        //获取view 中的控件
        TopView = findViewById(com.uuzuche.lib_zxing.R.id.fl_zxing_TopView);
        TitleTex = findViewById(com.uuzuche.lib_zxing.R.id.fl_zxing_TitleText);
        ReturnBtn = findViewById(com.uuzuche.lib_zxing.R.id.fl_zxing_RturnBtn);
        TipTex = findViewById(com.uuzuche.lib_zxing.R.id.fl_zxing_Text);
        ImportQRCode = findViewById(com.uuzuche.lib_zxing.R.id.fl_zxing_ImportQRCode);

        //绝对布局的参数设置
        float TopHeight = dmSize.heightPixels / 10;
        // heightPixels is an int, so /10 is integer division before the float conversion. For
        // example, a 2400 px tall screen gives TopHeight 240, Marge 60 and BtnWidh 160.
        float Marge = (TopHeight / 4);
        float BtnWidh = 2 * TopHeight / 3;
        setViewRLayout(0, 0, dmSize.widthPixels, TopHeight, TopView);
        setViewFLayout(0, Marge, dmSize.widthPixels, TopHeight - Marge, TitleTex);
        // With the 2400 px example, the return button is a 160×160 square at y=80 (240−160), so it
        // sits flush with the bottom of the header.
        setViewFLayout(0, TopHeight - BtnWidh, BtnWidh, BtnWidh, ReturnBtn);
        // The import button is 1.5 button widths wide (240 px in the example) and right-aligned,
        // so its left edge is at widthPixels−240.
        setViewFLayout(dmSize.widthPixels - BtnWidh * 1.5f, TopHeight - BtnWidh, BtnWidh * 1.5f, BtnWidh, ImportQRCode);

        // The tip text starts at a quarter of the screen height, moved up by TopHeight−Marge:
        // 600−240+60 = 420 px, with a height of 180 px in the example.
        setViewRLayout(0, dmSize.heightPixels / 4.0f - TopHeight + Marge, dmSize.widthPixels, TopHeight - Marge, TipTex);

        // Right padding is a sixth of the button width (160/6 truncates to 26 px in the example),
        // which keeps the label off the right edge.
        ImportQRCode.setPadding(0, 0, (int) (BtnWidh / 6), 0);
        // Runs last so that every view is already laid out before the scanner fragment can be
        // mounted.
        RequestPower(Manifest.permission.CAMERA);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "CaptureActivity is onDestroy...");
        LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = false;
    }

    public void changeAppLanguage() {
        String language = zxingLocal.getLanguage(this);
        if (language != null && !"".equals(language)) {
            // 应用用户选择语言
            Locale loc = new Locale(language);
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = loc;
            resources.updateConfiguration(config, dm);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: 关闭电筒");
    }

    public static void setViewRLayout(float left, float top, float width, float height, View view) {
        // 设置面板大小
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.setMargins((int) left, (int) top, 0, 0);
        view.setLayoutParams(params);
    }

    private void setViewFLayout(float left, float top, float width, float height, View view) {
        // 设置面板大小
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
        params.setMargins((int) left, (int) top, 0, 0);
        view.setLayoutParams(params);
    }


    public void onReturnBtnClick(View view){
        this.finish();
    }


    /**
     * Prefills the ID field with the last added device ID. The typed text comes back in
     * onLuDialogCommit under LuDialogType_inputid and passes the same check as a scanned code.
     */
    public void onHandelInputBtn(View view) {
        List<LuDialog.IptInFo> infos = new ArrayList();
        infos.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text, "请输入设备ID", LuDefaultSetting.lastAddedDevID(m_context)));
        mDialog.showIpt(m_context, this, LuDialogType_inputid, "手动输入", false, infos);
    }


    /**
     * Opens the image picker; the chosen image is decoded in onActivityResult under request code
     * 1000.
     */
    public void onImportQRCode(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, lg_REQUEST_IMAGE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理相册图片的扫描结果
        if (requestCode == lg_REQUEST_IMAGE) {
            // A null intent (for example, the picker was cancelled) is ignored and no prompt is
            // shown.
            if (null != data) {
                Uri uri = data.getData();
                try {
                    // The content URI is resolved to a file path, and that file is decoded as a QR
                    // code. A decoded result goes through the same doProcQRCode check as a camera
                    // scan.
                    CodeUtils.analyzeBitmap(ImageUtil.getImageAbsolutePath(this, uri), new CodeUtils.AnalyzeCallback() {
                        @Override
                        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                            doProcQRCode(result);
                        }

                        @Override
                        public void onAnalyzeFailed() {
                            Log.d(TAG, "image onAnalyzeFailed");
                            mDialog.showPromptOk(m_context, CaptureActivity.this, LuDialogType_album_invalidid, getString(R.string.global_invalid_id));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while resolving or decoding is treated as a failed decode. The
                    // album tag is used here, so committing this prompt does not restart the
                    // camera.
                    mDialog.showPromptOk(m_context, CaptureActivity.this, LuDialogType_album_invalidid, getString(R.string.global_invalid_id));
                }
            }
        }
        Log.i(TAG, "返回: " + requestCode);
    }
    // 实现扫码回调接口的方法。
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            // Results are ignored while the manual ID dialog is open, so a code seen by the camera
            // cannot override what the user is typing.
            if (mDialog.isShowing() && mDialog.mWhat == LuDialogType_inputid) return;
            doProcQRCode(result);
        }

        @Override
        public void onAnalyzeFailed() {
            Log.d(TAG, "onAnalyzeFailed");
            // The invalid-ID tag makes onLuDialogCommit call resetStartCamera, so scanning resumes
            // once the user confirms.
            mDialog.showPromptOk(m_context, CaptureActivity.this, LuDialogType_invalidid, getString(R.string.global_invalid_id));
        }
    };

    @Override
    public void onLuDialogCancel(int tag) {
        // The manual input dialog was opened while the camera was running; cancelling it restarts
        // the camera so scanning continues.
        if (tag == LuDialogType_inputid && mCaptureFragment != null) {
            mCaptureFragment.resetStartCamera();
        }
        super.onLuDialogCancel(tag);
    }

    @Override
    public void onLuDialogCommit(int tag) {
        // Confirming the invalid-ID prompt restarts the camera and then falls through to the base
        // handling.
        if (tag == LuDialogType_invalidid) {
            if (mCaptureFragment != null) {
                mCaptureFragment.resetStartCamera();
            }
        } else if (tag == LuDialogType_inputid) {
            List<String> list = mDialog.getIptStrs();
            // The input dialog has one field, so index 0 is the typed ID. The method returns
            // before the base handling, and doProcQRCode then either finishes or shows a new
            // prompt.
            doProcQRCode(list.get(0));
            return;
        }
        super.onLuDialogCommit(tag);
    }

    @Override
    public void onLuDialogTimeOut(int tag) {
        super.onLuDialogTimeOut(tag);
        // The base handler runs first, and the screen closes only for the add-succeed tag.
        if (tag == LuDialogType_add_succeed) {
            finish();
        }
    }

    public void doProcQRCode(String result) {
        Log.d(TAG, "doProcQRCode " + result);
        if(result != null && result.length() != 0 && !result.startsWith("http") && result.contains("&")) {
            LuAddDeviceActivity.scanedQRCodeString = result;
            CaptureActivity.this.finish();
        } else {
            mDialog.showPromptOk(m_context, this, LuDialogType_invalidid, getString(R.string.global_invalid_id));
        }
    }
}
