package mykj.cytxipc.com.Tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network state from the ConnectivityManager only: nothing here sends any traffic.
 */
public class NetworkUtils {

    /**
     * True when there is an active, connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the system has validated that the active network reaches the internet. Without
     * it the callers look for cameras on the LAN.
     */
    public static boolean isInternetAvailable() {
        Context context = LuBasicApplication.m_context;
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        Network network = cm.getActiveNetwork();
        if (network == null)
            return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
