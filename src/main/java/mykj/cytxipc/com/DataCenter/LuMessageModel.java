/*
 * Builds one alarm message from a server JSON record, keeping its type, level, device id, upload
 * time and id. After construction, getTypeStr and getAlarmIcon turn msgType and msgLevel into a
 * description text and an icon resource.
 */
package mykj.cytxipc.com.DataCenter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LuMessageModel {
    private static final String TAG = "LuMessageModel";

    public long msgid;
    public int msgType;
    public int msgLevel;
    public String devid;
    public String date;
    public String datetimeStr;
    public Date datetime;
    public static String g_fileurl_split = "###";

    public static int g_server_msg_query_max_count = 100;

    private boolean delFlag;         //标记是否删除

    public boolean isSelected;

    public List<String> fileArr = new ArrayList<>();

    public List<String> picArr = new ArrayList<>();
    public List<String> videoArr = new ArrayList<>();

    public int positionInAdapter = -1;  // 在adapter里的位置

    public static final int LuMessageEventType_normal1 = 1;
    public static final int LuMessageEventType_normal2 = 2;
    public static final int LuMessageEventType_normal3 = 3;

    /**
     * Filled lazily on the first getTypeStr call and reused by later calls on the same instance.
     */
    Map<String, String> msgContentMap = null;

    /**
     * Any missing or wrongly typed key makes the JSON getters throw JSONException, so no partly
     * filled object is returned.
     */
    public LuMessageModel(Context context, JSONObject json, String filenames) throws JSONException {
        this.msgType =  json.getInt("msgType");
        this.msgLevel = json.getInt("msgLevel");
        this.devid =    json.getString("deviceId");
        this.datetimeStr = json.getString("uploadTime");
        // Cuts the time down to 19 characters, the length of the "yyyy-MM-dd HH:mm:ss" pattern, so
        // any trailing fraction or zone text is dropped. Shorter strings are kept unchanged.
        if (datetimeStr.length() > 19) {
            datetimeStr = datetimeStr.substring(0, 19);
        }
        this.datetime = DateUtil.parseStrToDate(this.datetimeStr,"yyyy-MM-dd HH:mm:ss");
        // Takes the first 10 characters, which is the yyyy-MM-dd day part. A time string shorter
        // than 10 characters throws StringIndexOutOfBoundsException here.
        this.date = datetimeStr.substring(0, 10);
        this.msgid =   json.getLong("id");
        delFlag = false;

    }


    @Override
    public String toString() {
        return "id: " + this.msgid + ", msgtype: " + this.msgType + "msgLevel: " + this.msgLevel + ", devid: " + this.devid + ", datetime: " + this.datetimeStr + ", delflat: " + this.delFlag + ", files: " + this.fileArr.toString();
    }

    //按 "类型-级别" 取告警描述
    public String getTypeStr(Context context) {
        if (msgContentMap == null) {
            msgContentMap = new HashMap<>();
            msgContentMap.put("1-1", "第一次有人闯入");
            msgContentMap.put("1-2", "第二次有人闯入");
            msgContentMap.put("1-3", "第三次有人闯入");
            msgContentMap.put("2-1", "第一次有人钓鱼");
            msgContentMap.put("2-2", "第二次有人钓鱼");
            msgContentMap.put("2-3", "第三次有人钓鱼");
            msgContentMap.put("3-1", "第一次有人机械作业");
            msgContentMap.put("3-2", "第二次有人机械作业");
            msgContentMap.put("3-3", "第三次有人机械作业");
            msgContentMap.put("4-1", "第一次有人棒状物体");
            msgContentMap.put("4-2", "第二次有人棒状物体");
            msgContentMap.put("4-3", "第三次有人棒状物体");
        }
        // The key is built as type-level, so msgType 2 with msgLevel 3 gives "2-3". Any pair not
        // in the map returns null.
        String key = String.format("%d-%d", msgType, msgLevel);
        return msgContentMap.get(key);
    }

    //返回报警级别对应的图标id
    public int getAlarmIcon(Context context) {
        // Levels 1 to 3 each get their own icon. Any other level falls back to the level-1 icon.
        if (msgLevel == LuMessageModel.LuMessageEventType_normal1) {
            return R.mipmap.home_icon_police_1;
        } else if (msgLevel == LuMessageModel.LuMessageEventType_normal2) {
            return R.mipmap.home_icon_police_2;
        }else if (msgLevel == LuMessageModel.LuMessageEventType_normal3) {
            return R.mipmap.home_icon_police_3;
        } else {
            return R.mipmap.home_icon_police_1;
        }
    }

}
