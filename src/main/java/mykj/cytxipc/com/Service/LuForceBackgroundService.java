/*
 * Keeps a long-lived service running in the app's process. On Android O and later, onCreate
 * registers a silent notification channel and moves the service to the foreground. onStartCommand
 * takes a partial wake lock, and onDestroy releases it and then starts the service again through
 * startPushService. The wakeLock field is shared by the acquire and release helpers, and a
 * non-null value makes further acquire calls do nothing.
 */
package mykj.cytxipc.com.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import mykj.cytxipc.com.Tools.LuBasicApplication;

public class LuForceBackgroundService extends Service {

    private PowerManager.WakeLock wakeLock = null;

    public String TAG = "LuForceBackgroundService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "onCreate");

        // startPushService uses startForegroundService on O and later, which expects the started
        // service to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "Service1", "Service1", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A null sound keeps notifications posted on this channel silent.
            channel.setSound(null,null);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this,"Service1");

            // The notification id passed to startForeground must be non-zero.
            startForeground(1,notification.build());
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquireWakeLock();

        // START_STICKY asks the system to recreate the service after killing it; onStartCommand
        // may then run again with a null intent.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        releaseWakeLock();
        // Restart itself so the service keeps running in the background
        startPushService(LuBasicApplication.m_context);
        super.onDestroy();
    }


    public static void startPushService(Context context) {
        Intent intent = new Intent(context, LuForceBackgroundService.class);
        // The action and package make the intent explicit and limited to this app's package.
        intent.setAction(LuForceBackgroundService.class.getName());
        intent.setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        }else{
            context.startService(intent);
        }
    }


    private void acquireWakeLock()
    {
        if (null == wakeLock)
        {
            PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off, and acquire()
            // without a timeout holds it until releaseWakeLock runs.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK| PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
            if (null != wakeLock)
            {
                Log.i(TAG, "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock()
    {
        // The isHeld check keeps release() from being called on a lock that is not held.
        if (null != wakeLock && wakeLock.isHeld())
        {
            Log.i(TAG, "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }
}
