/*
 * Full-screen launch screen. It checks read-external-storage permission and, once granted, opens
 * TabbarMainActivity after 500 ms, then clears all notifications 1 s later. onMessage pulls a
 * deviceId out of a push body. If the main screen is already open, it opens it again with that
 * devid; if not, it stores the id in mPushDevid for the delayed launch to pass along. onDestroy
 * drops any runnables still posted.
 */
package mykj.cytxipc.com.Activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.smarx.notchlib.NotchScreenManager;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动界面
 */
public class SplashActivity extends LuBasicUMengPushActivity {
    /**
     * Created during construction on the main thread, so its runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * A device id from a push that arrived before the main screen was opened; the delayed launch
     * reads it when it runs.
     */
    private String mPushDevid = null;
    /**
     * Set once the main screen has been launched; onMessage uses it to choose between launching
     * now and storing the id.
     */
    private boolean mDidEnterMainActivity = false;
    private final int REQUEST_READ_EXTERNAL_STORAGE = 1;
    public static String g_notificationDevid = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        NotchScreenManager.getInstance().setDisplayInNotch(this);
        Log.d(TAG, "onCreate ....LuBasicApplication ");
        ZXingLibrary.initDisplayOpinion(m_context);
        // The delayed launch starts from here when permission is already granted, otherwise from
        // onRequestPermissionsResult.
        checkPermission();
    }
    private void showMainActivity() {
        // mPushDevid is read when the runnable fires, so a push arriving during the 500 ms delay
        // is still passed to the main screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = null;
                //从通知进入
                if (mPushDevid != null) {
                    bundle = new Bundle();
                    bundle.putString("devid", mPushDevid);
                }
                LuUtils.gotoActivity(m_context, TabbarMainActivity.class, bundle);
                mDidEnterMainActivity = true;
                // Notifications are cleared 1000 ms after the launch, about 1.5 s after the splash
                // started.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        /* clear all notifications with a new-api */
                        NotificationManagerCompat.from(m_context.getApplicationContext()).cancelAll();
                         /* cancel notifications */
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancelAll();
                    }
                }, 1000);
            }
        }, 500);
    }
    @Override
    protected void onDestroy() {
        // Leaving the splash screen drops what it posted, so no main screen opens after it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    private void checkPermission() {
        // Without the permission, the request is fired and the launch waits for the result
        // callback.
        if (!checkReadExternalStoragePermission()) return;
        showMainActivity();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
            // An empty result array, as from a cancelled request, counts as a denial: only the
            // message is shown and the splash stays open.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showMainActivity();
            } else {
                showMessage(m_context, getString(R.string.txt_permission_failed));
            }
        }
    }
    private boolean checkReadExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; false tells checkPermission not to launch yet.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_EXTERNAL_STORAGE);
            return false;
        }
        return true;
    }
    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);
        // 处理推送消息体
        Log.d(TAG, "onMessage..LuBasicApplication..111");
        // Pushes are ignored while LuSDPlaybackActivity has notifications turned off.
        if (intent == null || !LuBasicApplication.g_enableNotification) {
            return;
        }
        String body = intent.getStringExtra("body");
        if (TextUtils.isEmpty(body)) {
            return;
        }
        Log.d(TAG, "onMessage...LuBasicApplication...222..." + body);
        try {
            JSONObject jsonObj = new JSONObject(body);
            // If "extra", "transmission" or "deviceId" is missing, a JSONException is thrown and
            // the message is only logged below.
            JSONObject jExtra = jsonObj.getJSONObject("extra");
            if (jExtra != null) {
                String transmission = jExtra.getString("transmission");
                // The transmission value is itself a JSON string and is parsed a second time, e.g.
                // "{\"deviceId\":\"X\"}" yields devid X.
                jsonObj = new JSONObject(transmission);
                String devid = jsonObj.getString("deviceId");
                Log.d(TAG, "will open video by SplashActivity LuBasicApplication onMessage " + devid);
                // Once the main screen is up, it is opened again with the devid; before that, the
                // id is kept for the pending launch.
                if (mDidEnterMainActivity) {
                    Log.d(TAG, "LuBasicApplication jump to main activity...");
                    Bundle bundle = new Bundle();
                    bundle.putString("devid", devid);
                    LuUtils.gotoActivity(m_context, TabbarMainActivity.class, bundle);
                } else {
                    Log.d(TAG, "LuBasicApplication wait jump to main activity...");
                    mPushDevid = devid;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
