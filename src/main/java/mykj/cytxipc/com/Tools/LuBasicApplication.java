package mykj.cytxipc.com.Tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.Service.LuForceBackgroundService;

/**
 * The app object: sets up the data center, starts the background service and keeps the list of
 * live activities so exit() can finish them all.
 */
public class LuBasicApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "LuBasicApplication";
    private static LuBasicApplication g_application = null;

    public static Context m_context = null;
    /**
     * False while a screen that must not be interrupted by a push (live view, playback, QR scan)
     * is open.
     */
    public static boolean g_enableNotification = true;
    /**
     * Set when the user left the app; the main screen reconnects the cameras on its next start.
     */
    public static boolean g_needReconnect = false;
    /**
     * True while the app hands over to another app (player, share sheet, picker) on purpose.
     */
    public boolean isIgnoreAutoExitAPP = false;

    private final List<Activity> mActivities = new ArrayList<>();

    public static LuBasicApplication shareInstance() {
        return g_application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        g_application = this;
        m_context = getApplicationContext();
        registerActivityLifecycleCallbacks(this);

        LuDataCenter.getInstance().initDataCenter(this);
        LuForceBackgroundService.startPushService(this);
    }

    /**
     * Push is a plain stand-in in this build: there is no push SDK to start, so no push token is
     * ever uploaded.
     */
    public void initPushInfo() {
        Log.d(TAG, "initPushInfo: no push SDK in this build");
    }

    /**
     * Called when the user leaves through home (true, false), recent apps (false, false) or the
     * lock key (true, true). Leaving on purpose marks the camera links for a reconnect on return,
     * unless the app itself handed over to another app.
     */
    public void setEnableExitAPP(boolean enable, boolean isLock) {
        Log.d(TAG, "setEnableExitAPP " + enable + " lock " + isLock);
        if (enable && !isIgnoreAutoExitAPP) {
            g_needReconnect = true;
        }
    }

    /**
     * Finishes every open activity; the process keeps running. With releaseSDK the P2P link is
     * closed too, and the main screen sets it up again on its next start.
     */
    public void exit(boolean releaseSDK) {
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
        if (releaseSDK) {
            LuDataCenter.getInstance().deInitSDK();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
