/*
 * Keeps a process-wide record of each device's connection state and a separate sleep state. Both
 * are keyed by device ID and guarded by one lock, and every update broadcasts an intent carrying
 * the device ID and a "changed" flag. initDeviceStateCenter has to run before any update or text
 * lookup, because broadcasts and string resources go through the stored Context. Sleep state is
 * worked out in the background: checkSleepingForDevid resets a device to sleep-offline and queues
 * it, and one worker thread drains the queue, reads the device's heartbeat history from
 * LuDataCenter and records awake, sleeping or offline. The readers combine both maps to decide
 * whether a device counts as online and which status text to show.
 */
package mykj.cytxipc.com.DataCenter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuDeviceStateCenter {
    private static final String TAG = "LuDeviceStateCenter";
    public static final String g_LuDeviceStateUpdateIntentAction = "LuDeviceStateUpdateIntentAction";
    /**
     * Connection state per device ID; an ID with no entry reads as LuDeviceState_offline in every
     * getter.
     */
    private  Map<String,Integer> stateByDevIDDictM = new HashMap<String,Integer>();
    /**
     * An ID with no entry here reads as LuDeviceSleepState_offline.
     */
    private  Map<String,Integer> sleepStateByDevIDDictM = new HashMap<String,Integer>(); // 睡眠状态
    private static final LuDeviceStateCenter g_devStateCenter = new LuDeviceStateCenter();

    public static final int LuDeviceState_offline = 0;
    public static final int LuDeviceState_online = 1;
    public static final int LuDeviceState_pwd_error = 2;
    public static final int LuDeviceState_invalid_id = 3;
    public static final int LuDeviceState_connecting = 4;

    public static final int LuDeviceSleepState_offline = 0;
    public static final int LuDeviceSleepState_online = 1;
    public static final int LuDeviceSleepState_sleep = 2;

    /**
     * Guards both state maps; updateState also sends its broadcast while holding it.
     */
    private Object m_Lock = new Object();
    /**
     * Set by initDeviceStateCenter and used for sending broadcasts and loading status strings, so
     * those calls need it set first.
     */
    Context m_context = null;

    public static LuDeviceStateCenter getInstance(){
        return g_devStateCenter;
    }

    public void initDeviceStateCenter(Context context){
        m_context = context;
    }

    /**
     * Empties only the connection-state map; sleep states are kept.
     */
    public void clearDeviceState(){
        synchronized (m_Lock) {
            stateByDevIDDictM.clear();
        }
    }

    public void updateState(@LuDeviceState int devstate,String devid){
        synchronized (m_Lock) {
            // A device seen for the first time counts as 0 (offline), so recording offline for a
            // new ID broadcasts changed=false.
            int oldstate = 0;
            if(stateByDevIDDictM.containsKey(devid)){
                oldstate = stateByDevIDDictM.get(devid).intValue();
            }

            stateByDevIDDictM.put(devid,Integer.valueOf(devstate));

            // Online and password-error reports are always flagged as changed, even when the
            // stored value already matched. Other states are flagged only when they differ from
            // the previous value, e.g. connecting after connecting gives changed=false.
            if(devstate == LuDeviceState_online || devstate == LuDeviceState_pwd_error) {
                Intent intent = new Intent();
                intent.setAction(g_LuDeviceStateUpdateIntentAction);
                intent.putExtra("devid", devid);
                intent.putExtra("changed", true);
                m_context.sendBroadcast(intent);
            }else {
                Intent intent = new Intent();
                intent.setAction(g_LuDeviceStateUpdateIntentAction);
                intent.putExtra("devid", devid);
                intent.putExtra("changed", oldstate != devstate);
                m_context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Stores the sleep state and always broadcasts changed=true; unlike updateState, the broadcast
     * is sent outside the lock.
     */
    public void updateSleepState(int devStat, String devid){
        synchronized (m_Lock) {
            sleepStateByDevIDDictM.put(devid, devStat);
        }

        Intent intent = new Intent();
        intent.setAction(g_LuDeviceStateUpdateIntentAction);
        intent.putExtra("devid", devid);
        intent.putExtra("changed", true); //刷新状态
        m_context.sendBroadcast(intent);
    }

    /**
     * 两个状态联合判断在线状态
     * isOnlineForDevID
     */
    public boolean isOnlineForDevID(String devid){
        // A device counts as online if its connection state is online or password error, or if its
        // sleep state is awake or sleeping. The two maps are read under separate holds of the
        // lock.
        int devstate = LuDeviceState_offline;
        synchronized (m_Lock) {
            if(stateByDevIDDictM.containsKey(devid)){
                devstate = stateByDevIDDictM.get(devid).intValue();
            }
        }
        int sleepState = sleepingStateForDevID(devid);
        return (devstate == LuDeviceState_online) || (devstate == LuDeviceState_pwd_error) ||
                (sleepState == LuDeviceSleepState_online) || (sleepState == LuDeviceSleepState_sleep) ;
    }

    /**
     * 休眠状态
     * sleepingStateForDevID
     */
    public int sleepingStateForDevID(String devid){
        int ret = LuDeviceSleepState_offline;
        synchronized (m_Lock) {
            if(sleepStateByDevIDDictM.containsKey(devid)){
                ret = sleepStateByDevIDDictM.get(devid);
            }
        }
        return ret;
    }

    /**
     * 判断[设备状态]
     * stateForDevID
     */
    public int stateForDevID(String devid){
        int devstate = LuDeviceState_offline;
        synchronized (m_Lock) {
            if (stateByDevIDDictM.containsKey(devid)) {
                devstate = stateByDevIDDictM.get(devid).intValue();
            }
        }
        return devstate;
    }

    /**
     * Sleep state takes priority: awake shows the online string and sleeping shows a fixed
     * literal. Only a device whose sleep state is offline falls back to the connection-state text.
     */
    public String errorForDevid(String devid){
        int ret = sleepingStateForDevID(devid);
        String err = "";
        if(ret == LuDeviceSleepState_online){ //wake up
            err = m_context.getString(R.string.global_online);
        }else if(ret == LuDeviceSleepState_sleep){ //sleep
            err = "休眠中";
        }else {
            int state = stateForDevID(devid);
            err = errorForState(state);
        }

        return err;
    }

    /**
     * Any value other than the four named non-online states, including online itself, gets the
     * online string.
     */
    public String errorForState(@LuDeviceState int state){
        String err = "";
        if(state == LuDeviceState_pwd_error){
            err = m_context.getString(R.string.global_pwd_error);
        }else if(state == LuDeviceState_offline){
            err = m_context.getString(R.string.global_not_online);
        }else if(state == LuDeviceState_invalid_id){
            err = m_context.getString(R.string.global_invalid_id);
        }else if(state == LuDeviceState_connecting){
            err = m_context.getString(R.string.global_connecting);
        }else{
            err = m_context.getString(R.string.global_online);
        }
        return err;

    }

    /**
     * Marker for int parameters holding a LuDeviceState_* value; it is kept in class files only
     * and is not visible at run time.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface LuDeviceState{}


    /** 检测休眠设备 begin **/
    private List<String> mCheckingList = new ArrayList<String>();
    /**
     * Set before the worker starts so later calls don't start another one; the worker loop runs
     * while it stays true.
     */
    private boolean isCheckSleeping = false;

    /**
     * Guards mCheckingList, the FIFO of device IDs waiting for a sleep check, and is the monitor
     * the worker waits on.
     */
    private final Object mCheckingLock = new Object();

    /**
     * An ID that is already waiting is ignored. Queuing resets its sleep state to offline, with a
     * broadcast, until the worker decides. notify wakes the worker if it is waiting on an empty
     * queue. The worker holds mCheckingLock for a whole check, so this call can block until the
     * current check finishes.
     */
    public void checkSleepingForDevid(String devid) {
        synchronized (mCheckingLock) {
            if (!mCheckingList.contains(devid)) {
                updateSleepState(LuDeviceSleepState_offline, devid);
                mCheckingList.add(devid);
                mCheckingLock.notify();
            }
        }
        if (!isCheckSleeping) {
            isCheckSleeping = true;
            new LuCheckSleepingThread().start();
        }
    }

    /**
     * Worker loop: it waits while the queue is empty, then takes one ID and sets its sleep state
     * from that device's heartbeat history, all while holding mCheckingLock.
     */
    class LuCheckSleepingThread extends Thread{
        public void run(){
            Log.d(TAG, "**********enter LuCheckSleepingThread************");
           while (isCheckSleeping){
               synchronized (mCheckingLock) {
                   if (mCheckingList.size() == 0) { //没有则等待
                       try {
                           mCheckingLock.wait();
                       } catch (InterruptedException e) {
                           e.printStackTrace();
                       }
                   }

                   // Checked again after waking, since wait can return with nothing queued after
                   // an interrupt or a spurious wake-up.
                   if (mCheckingList.size() == 0 || !isCheckSleeping) { //没有则跳过
                       continue;
                   }

                   // Takes the oldest queued ID first.
                   String devid = mCheckingList.remove(0);
                   JSONArray heartList = LuDataCenter.getInstance().checkWakeupHeartHistory(devid);
                   if (heartList != null && heartList.length() > 0) {
                       try {
                           // Only the newest heartbeat (the last array entry) decides, except in
                           // the branch further down that also reads the entry before it.
                           JSONObject object =  heartList.getJSONObject(heartList.length() - 1);
                           long timeStamp = object.getLong("timeStamp"); //ms
                           String imei = object.getString("imei");
                           // Age in whole seconds, truncated: a record 99.9 s old gives 99 and
                           // still passes the 100 s test.
                           long time = (System.currentTimeMillis() - timeStamp) / 1000; //取出来的是秒
                           // A record with the "1##" prefix gives awake if it is under 100 s old,
                           // and one with "0##" gives sleeping if it is under 150 s old. A too-old
                           // record of either kind falls through to offline at the end of the loop
                           // body, e.g. a "1##" record 120 s old gives offline.
                           if (imei.startsWith("1##")) { //唤醒
                               if (time < 100) { //100秒内
                                   updateSleepState(LuDeviceSleepState_online, devid);
                                   continue;
                               }
                           } else if (imei.startsWith("0##")) { //休眠
                               if (time < 150) { //150秒内
                                   updateSleepState(LuDeviceSleepState_sleep, devid);
                                   continue;
                               }
                           } else {
                               // For any other record, an age above 150 s means offline. At 150 s
                               // or less the previous record decides: a "1##" record under 100 s
                               // old gives awake, and anything else, or no previous record at all,
                               // gives sleeping.
                               if(time > 150){
                                   updateSleepState(LuDeviceSleepState_offline, devid);
                                   continue;
                               }else{
                                   if (heartList.length() > 1) { //查看上一条记录
                                       JSONObject obj = heartList.getJSONObject(heartList.length() - 2);
                                       long ts = obj.getLong("timeStamp"); //ms
                                       long t = (System.currentTimeMillis() - ts) / 1000; //秒
                                       String imei1 = obj.getString("imei");
                                       if (imei1.startsWith("1##")  && t < 100) { //唤醒100秒内
                                           updateSleepState(LuDeviceSleepState_online, devid);
                                           continue;
                                       } else {
                                           updateSleepState(LuDeviceSleepState_sleep, devid);
                                           continue;
                                       }
                                   } else {
                                       updateSleepState(LuDeviceSleepState_sleep, devid);
                                       continue;
                                   }
                               }
                           }

                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
                   }
                   // Reached for a null or empty history, a JSON parse failure, or an awake or
                   // sleep record past its time limit.
                   updateSleepState(LuDeviceSleepState_offline, devid);
               }
            }
            Log.d(TAG, "**********exit LuCheckSleepingThread************");
        }
    }

    /** 检测休眠设备 end **/

}
