/*
 * Wraps the shared NetAtManager instance: start, stop and selectDevice pass straight through, and
 * each power method sends one fixed AT string through sendCustomCommand. The constructor sets a
 * listener on NetAtManager that forwards its events to this helper's WakeUpListener, turning a
 * found or lost device into a state string.
 */
package mykj.cytxipc.com.Tools;

import android.content.Context;

/**
 * Power commands for a camera behind the AP bridge, sent as AT commands through NetAtManager
 * (UDP broadcast on the local network). Power save is off in this build, so nothing starts it.
 */
public class DeviceWakeUpHelper {
    public interface WakeUpListener {
        void onCommandSent(String command);
        void onCommandResponse(String response);
        void onDeviceStateChanged(String state);
        void onError(String error);
    }

    private final NetAtManager mNetAtManager;
    private WakeUpListener mListener = null;

    public DeviceWakeUpHelper(Context context) {
        mNetAtManager = NetAtManager.getInstance(context);
        // NetAtManager calls these on the main thread.
        mNetAtManager.setListener(new NetAtManager.NetAtListener() {
            @Override
            public void onDeviceFound(NetAtManager.NetAtDevice device) {
                // mListener is checked on every event because it may be set after construction;
                // events that arrive before then are dropped.
                if (mListener != null)
                    mListener.onDeviceStateChanged("found " + device.getDisplayName());
            }

            @Override
            public void onDeviceLost(NetAtManager.NetAtDevice device) {
                if (mListener != null)
                    mListener.onDeviceStateChanged("lost " + device.getDisplayName());
            }

            @Override
            public void onAtResponse(String response) {
                if (mListener != null)
                    mListener.onCommandResponse(response);
            }

            @Override
            public void onError(String error) {
                if (mListener != null)
                    mListener.onError(error);
            }
        });
    }

    public void setListener(WakeUpListener listener) {
        mListener = listener;
    }

    /**
     * localIp is passed on unchanged, and the result is NetAtManager's.
     */
    public boolean start(String localIp) {
        return mNetAtManager.start(localIp);
    }

    public void stop() {
        mNetAtManager.stop();
    }

    public NetAtManager getNetAtManager() {
        return mNetAtManager;
    }

    public void selectDevice(NetAtManager.NetAtDevice device) {
        mNetAtManager.selectDevice(device);
    }

    public boolean wakeupDevice() {
        // Like the other power commands, this returns false when the packet was not sent.
        return sendCustomCommand("AT+WAKEUP");
    }

    public boolean shutdownDevice() {
        return sendCustomCommand("AT+SHUTDOWN");
    }

    public boolean rebootDevice() {
        return sendCustomCommand("AT+REBOOT");
    }

    public boolean sleepDevice() {
        return sendCustomCommand("AT+SLEEP");
    }

    public boolean queryStatus() {
        return sendCustomCommand("AT+STATUS?");
    }

    public boolean setPowerSaveMode(int mode) {
        // The mode is appended as decimal text, so mode 2 sends "AT+PSMODE=2".
        return sendCustomCommand("AT+PSMODE=" + mode);
    }

    public boolean enterDeepSleep(int mode) {
        return sendCustomCommand("AT+DEEPSLEEP=" + mode);
    }

    /**
     * Sends to the selected device; true when the packet went out.
     */
    public boolean sendCustomCommand(String command) {
        boolean sent = mNetAtManager.sendAtCommand(command);
        // onCommandSent fires only on success; a failed send is reported only through the return
        // value and never reaches onError from here.
        if (sent && mListener != null)
            mListener.onCommandSent(command);
        return sent;
    }
}
