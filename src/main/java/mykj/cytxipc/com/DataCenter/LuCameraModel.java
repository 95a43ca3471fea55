/*
 * Holds one camera's identity, password, sharing flags and display settings, built either from
 * direct values or from a server JSON record, and written back out with toJsonObject. Both
 * constructors first reset every field, then fill them, read stream level and last access time
 * from LuDefaultSetting, and derive the device type from the id prefix. Online state is not stored
 * but looked up in LuDeviceStateCenter on each call. Sorting goes through compareTo, whose order
 * depends on the shared static g_deviceSortType.
 */
package mykj.cytxipc.com.DataCenter;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.DateUtil;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuFileManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LuCameraModel implements Serializable,
        Comparable<LuCameraModel> {
    public static final String TAG = "LuCameraModel";

    // 本地的主键
    public long dbID;
    // 摄像机唯一标识
    public String devId;
    // 摄像机别名
    public String camAlias;
    // 摄像机访问密码
    public String camPwd;

    public boolean pwdResetByAdmin;   // 设备密码是否重置
    public boolean disabled;   // 设备禁用

    public static final String g_defaultCameraPwd = "123456";
    //类别
    public static final int LuDevType_ipc = 0;
    public static final int LuDevType_wakeup = 1;
    public int devType;
    //码流级别
    public static final int LuStreamLevel_hd = 0;
    public static final int LuStreamLevel_sd = 1;
    public static final int LuStreamLevel_md = 2;
    public int streamLevel;
    //记录最近一次访问的时间
    public long lastAccessTime;

    // 最后的一次短信息对应的报警级别
    public int lastAlarmLevel;

    public JSONObject lastMsgInfo;

    public boolean isShared;

    public String sharedBy;

    // 预览图的路径
    public String previewPath;

    public LuCameraModel(Context context, String devId, String camAlias,
                         String camPwd) {
        this.dbID = 0;
        this.devId = null;
        this.camAlias = "";
        this.camPwd = "";
        this.isShared = false;
        this.sharedBy = "";
        this.previewPath = null;
        this.lastMsgInfo = null;
        this.lastAlarmLevel = 0;
        this.streamLevel = 0;
        this.lastAccessTime = 0;
        this.devType = 0;
        this.pwdResetByAdmin = false;
        this.disabled = false;

        this.devId = devId;
        this.camAlias = camAlias;
        // An empty alias is replaced with the device id so the camera still has a name to display.
        if (this.camAlias.length() == 0) {
            this.camAlias = this.devId;
        }

        this.previewPath = LuFileManager.PREVIEW_FILE_PATH + this.devId + ".jpg";

        this.camPwd = camPwd;
        // The creation time in milliseconds doubles as the local key; toJsonObject writes it under
        // the "id" key and the JSON constructor reads it back from there.
        this.dbID = System.currentTimeMillis();
        this.isShared = false;
        this.streamLevel = LuDefaultSetting.getStreamLevel(context,
                this.devId);
        this.lastAccessTime = LuDefaultSetting.getLastAccessTime(
                context, this.devId);
        // Ids starting with "RW" become wakeup devices and every other id an ipc device, so "RW01"
        // gives LuDevType_wakeup and "AB01" gives LuDevType_ipc.
        if (this.devId.startsWith("RW")) {
            this.devType = LuCameraModel.LuDevType_wakeup;
        } else {
            this.devType = LuCameraModel.LuDevType_ipc;
        }

        initBasicParam(context);
    }

    /**
     * Writes only id, alias, password and creation time; isShare is always written as 0, and
     * stream level, access time and message info are left out.
     */
    public JSONObject toJsonObject(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put(g_devIdKey, this.devId);
            json.put(g_camAliasKey, this.camAlias);
            json.put(g_camPwdKey, this.camPwd);
            json.put(g_createTimeKey, this.dbID);
            json.put(g_isSharedKey, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public LuCameraModel(Context context, JSONObject json) {
        this.dbID = 0;
        this.devId = null;
        this.camAlias = "";
        this.camPwd = "";
        this.isShared = false;
        this.sharedBy = "";
        this.previewPath = null;
        this.lastMsgInfo = null;
        this.lastAlarmLevel = 0;
        this.streamLevel = 0;
        this.lastAccessTime = 0;
        this.devType = 0;
        this.pwdResetByAdmin = false;
        this.disabled = false;

        // A missing required key throws and skips every later assignment in this block, including
        // the optional flags, leaving them at the defaults set above; when reached, the flags
        // default to false through optInt.
        try {
            this.devId = json.getString(g_devIdKey);
            this.camAlias = json.getString(g_camAliasKey);
            if (this.camAlias.length() == 0) {
                this.camAlias = this.devId;
            }

            this.previewPath = LuFileManager.PREVIEW_FILE_PATH + this.devId + ".jpg";

            this.camPwd = json.getString(g_camPwdKey);
            this.dbID = json.getLong(g_createTimeKey);
            this.isShared = (json.getInt(g_isSharedKey) == 1);
            // 0，不是处于重置状态，1，处于重置状态
            this.pwdResetByAdmin = (json.optInt("pwdResetByAdmin", 0) == 1);
            this.disabled = (json.optInt("disabled", 0) == 1);

            // The sharer is read only for shared records, so sharedBy stays empty otherwise.
            if (this.isShared) {
                this.sharedBy = json.getString("shareByMobile");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Parsed in its own try so a malformed last message does not undo the fields already read;
        // with serverTime null the message's own uploadTime decides whether its alarm level is
        // kept.
        try {
            // 最后一次消息
            if (json.has("lastMsg")) {
                setLastMsgInfo(json.getJSONObject("lastMsg"), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.streamLevel = LuDefaultSetting.getStreamLevel(context,
                this.devId);
        this.lastAccessTime = LuDefaultSetting.getLastAccessTime(
                context, this.devId);
        if (this.devId.startsWith("RW")) {
            this.devType = LuCameraModel.LuDevType_wakeup;
        } else {
            this.devType = LuCameraModel.LuDevType_ipc;
        }

        initBasicParam(context);
    }

    private void initBasicParam(Context context) {

    }

    public boolean isOnline() {
        return LuDeviceStateCenter.getInstance().isOnlineForDevID(this.devId);
    }

    public boolean isP2POnline() {
        int state = LuDeviceStateCenter.getInstance().stateForDevID(
                this.devId);
        // A wrong password still counts as P2P online: the link itself is up.
        return (state == LuDeviceStateCenter.LuDeviceState_online)
                || (state == LuDeviceStateCenter.LuDeviceState_pwd_error);
    }

    /**
     * Maps streamLevel to a localized label; any value outside 0 to 2 falls back to a fixed
     * literal instead of a string resource.
     */
    public String streamLevelDescrib(Context context) {
        if (this.streamLevel == LuStreamLevel_sd) {
            return context.getString(R.string.global_sd);
        } else if (this.streamLevel == LuStreamLevel_hd) {
            return context.getString(R.string.global_hd);
        } else if (this.streamLevel == LuStreamLevel_md) {
            return context.getString(R.string.global_md);
        }
        return "标清";
    }

    /**
     * Levels 1 to 3 select an alarm icon; any other level, including the default 0, returns -1 to
     * mean no icon.
     */
    public int alarmStateImageResourceID() {
        int alarmLevel = this.lastAlarmLevel;
        if (alarmLevel == 1) {
            return R.mipmap.home_icon_police_1;
        } else if (alarmLevel == 2) {
            return R.mipmap.home_icon_police_2;
        } else if (alarmLevel == 3) {
            return R.mipmap.home_icon_police_3;
        }
        return -1;
    }

    public int state() {
        return LuDeviceStateCenter.getInstance().stateForDevID(
                this.devId);
    }

    public int videoID() {
        return 0;
    }

    public void setCamPwd(String camPwd) {
        this.camPwd = camPwd;
    }

    public void setCamAlias(String camAlias) {
        this.camAlias = camAlias;
    }

    /**
     * Stores the message, then copies its msgLevel into lastAlarmLevel only when the alarm is at
     * most five minutes (300000 ms) old; the do-while(false) lets a message without msgLevel break
     * out early. Older or level-less messages leave lastAlarmLevel at its previous value.
     */
    public void setLastMsgInfo(JSONObject msgInfo, Date serverTime)
            throws JSONException {
        this.lastMsgInfo = msgInfo;
        do {
            if (!this.lastMsgInfo.has("msgLevel")) {
                break;
            }

            String uploadTime = this.lastMsgInfo.getString("uploadTime");
            // A supplied server time is preferred over the message's uploadTime string, which is
            // parsed only when serverTime is null.
            Date lastDate = serverTime;
            if (lastDate == null) {
                lastDate = DateUtil.parseStrToDate(uploadTime,
                        "yyyy-MM-dd HH:mm:ss");
            }

            // Example: an upload three minutes ago gives delta 180000, within 300000, so the level
            // is taken; ten minutes ago gives 600000 and it is ignored. A time in the future gives
            // a negative delta and also passes.
            long delta = System.currentTimeMillis() - lastDate.getTime();
            if (delta <= 5 * 60 * 1000) {
                this.lastAlarmLevel = this.lastMsgInfo.getInt("msgLevel");
            }

        } while (false);
    }

    /**
     * Persists the time through LuDefaultSetting so both constructors restore it the next time a
     * model for this device is built, keeping access-time sorting across restarts.
     */
    public void updateAccessTime(Context context) {
        this.lastAccessTime = System.currentTimeMillis();
        LuDefaultSetting.setLastAccessTime(context,
                lastAccessTime, this.devId);
    }


    @Override
    public int compareTo(LuCameraModel another) {
        Log.d(TAG, another.lastAccessTime + "--------" + lastAccessTime);
        // Access-time order puts the most recent access first. The devid and alias orders are both
        // descending. Any other value puts the newest dbID first.
        if (LuCameraModel.g_deviceSortType == LuDefaultSetting.LuDevListSortType_accessTime) {
            return Long.compare(another.lastAccessTime, this.lastAccessTime);
        } else if (LuCameraModel.g_deviceSortType == LuDefaultSetting.LuDevListSortType_devid) {
            return another.devId.compareTo(this.devId);
        } else if (LuCameraModel.g_deviceSortType == LuDefaultSetting.LuDevListSortType_alias) {
            return another.camAlias.compareTo(this.camAlias);
        }
        return Long.compare(another.dbID, this.dbID);
    }

    private static int g_maxIndex = 0;
    /**
     * Shared by every instance and read on each compareTo call, so setting it changes the order of
     * every later sort.
     */
    public static int g_deviceSortType = 0;

    private static final String g_devIdKey = "deviceId";
    private static final String g_camAliasKey = "deviceName";
    private static final String g_camPwdKey = "devicePwd";
    private static final String g_isSharedKey = "isShare";
    private static final String g_createTimeKey = "id";
    public static final int g_minPwdLength = 4;
}
