// Stand-in for notchlib's NotchScreenManager: there is no notch here, so content needs no room
// made for one and every query reports no notch.
package com.smarx.notchlib;

import android.app.Activity;

public class NotchScreenManager {
    private static final NotchScreenManager sInstance = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return sInstance;
    }

    public void setDisplayInNotch(Activity activity) {
    }

    public void getNotchInfo(Activity activity, INotchScreen.NotchScreenCallback callback) {
        callback.onResult(new INotchScreen.NotchScreenInfo());
    }
}
