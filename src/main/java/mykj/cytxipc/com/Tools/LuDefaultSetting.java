/*
 * Keeps app settings as entries in one private preferences file. Each method that touches them
 * opens the file again, so the class itself holds no state. Most entries are single values. Some
 * are per-device, keyed by appending the device id to a base key. A few hold structured text: the
 * device list as Base64 of a JSON array, Wi-Fi passwords as a JSON object keyed by SSID, prompted
 * device ids as a JSON array, and account pairs joined by a separator. Readers of structured
 * entries print and swallow JSON errors, returning a default or a partial result instead of
 * throwing.
 */
package mykj.cytxipc.com.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.DataCenter.LuCameraModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static accessors over one SharedPreferences file, "APPPreference", opened in private mode.
 * Every setter uses commit(), which writes to disk before returning. A getter returns its default
 * until its setter has run.
 */
public class LuDefaultSetting {
	/**
	 * Used only by the Log calls in getPasswordBySSID and setLoginAsLocalMode.
	 */
	private static final String TAG = "LuDefaultSetting";
    /**
     * Sort-type values 0 to 3, stored as a plain int by setDeviceSortType; addTime (0) is what
     * getDeviceSortType returns when nothing is stored.
     */
    public static final int LuDevListSortType_addTime = 0;
	public static final int LuDevListSortType_accessTime = 1;
    public static final int LuDevListSortType_devid = 2;
    public static final int LuDevListSortType_alias = 3;
	/**
	 * Base keys. Per-device entries (listen state, stream level, access time, power-off duration
	 * and begin time) append the device id, so device "dev1" gets the key "g_streamLevelKeydev1".
	 */
	private static final String	// preference key
	preferenceName						= "APPPreference",
	g_isFirstLaunchKey					= "g_isFirstLaunchKey",
	g_userDeviceInfo					= "g_userDeviceInfo",
	g_lastSelectedDevid					= "g_lastSelectedDevid",
	g_configedWifiInfoKey				= "g_configedWifiInfoKey", 
	g_ListenStateKey					= "g_ListenStateKey", 
	g_addedDevidKey						= "g_addedDevidKey",
	g_tipedDeviceKey					= "g_tipedDeviceKey",
	g_ptzSpeedKey						= "g_ptzSpeedKey",
	g_lastDevTypeKey					= "g_lastDevTypeKey",
	g_accountinfoKey					= "g_accountinfoKey",
	g_localAccountinfoKey				= "g_localAccountinfoKey",
	g_autoLoginKey						= "g_autoLoginKey",
	g_lastPushTokenKey					= "g_lastPushTokenKey",
	g_lastMessageDevidKey				= "g_lastMessageDevidKey",
	g_streamLevelKey					= "g_streamLevelKey",
	g_accessTimeKey						= "g_accessTimeKey",
	g_devlistSortTypeKey                = "g_devlistSortTypeKey",
	g_onlineTopKey                      = "g_onlineTopKey",
	g_isLocalModeKey					= "g_isLocalModeKey",
	g_needSyncLocalDeviceKey            = "g_needSyncLocalDeviceKey",
	g_needShowPrivacyKey				= "g_needShowPrivacyKey_1221",
	g_poweroffDurationKey				= "g_poweroffDurationKey",
	g_poweroffBeginKey					= "g_poweroffBeginKey",
	g_server_address				    = "g_server_address",
	g_rememberPwdKey					= "g_rememberPwdKey"
	;
    /**
     * Declared apart from the block above and distinct from g_autoLoginKey, which backs
     * getLoginState, so isAutoLogin and getLoginState read two independent entries.
     */
    private static final String g_isAutoLoginKey = "g_isAutoLoginKey"	;
	public static boolean isFirstLaunch(Context context){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		return defaults.getBoolean(g_isFirstLaunchKey, true);
	}
	public static void setIsFirstLaunch(Context context, boolean isfirst){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		editor.putBoolean(g_isFirstLaunchKey, isfirst);
		editor.commit();
	}
	
    /**
     * Never returns null: a missing key gives an empty list. If parsing fails partway, the loop
     * stops and the cameras built before the bad element are still returned.
     */
    public static List<LuCameraModel> getDeviceInfo(Context context){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		List<LuCameraModel> infoList = new ArrayList<LuCameraModel>();
    	String infoListStr = defaults.getString(g_userDeviceInfo, null);
		if (infoListStr != null){
			// new String and getBytes in setDeviceInfo both use the platform default charset; the
			// two must stay matched, or decoding can garble non-ASCII text.
			String jsonStr = new String(Base64.decode(infoListStr, Base64.DEFAULT));
	    	try {
				JSONArray jArray = new JSONArray(jsonStr);
				for (int i = 0; i < jArray.length(); ++i) {
					JSONObject jsonObject = jArray.getJSONObject(i);
					// Each camera is built from its own JSON object, in stored order, so the list
					// comes back in the order setDeviceInfo saved it.
					LuCameraModel camera = new LuCameraModel(context, jsonObject);
					infoList.add(camera);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return infoList;
    }
    /**
     * Replaces the whole stored list rather than merging. An empty list stores an encoded "[]",
     * which getDeviceInfo reads back as an empty list.
     */
    public static void setDeviceInfo(Context context, List<LuCameraModel> infoList){
    	JSONArray jArray = new JSONArray();
    	for (LuCameraModel camera : infoList){
    		jArray.put(camera.toJsonObject(context));
    	}
    	SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
    	Editor editor = defaults.edit();
    	byte[] bytes = jArray.toString().getBytes();
    	// Base64.DEFAULT adds line breaks to long output; getDeviceInfo decodes with the same
    	// flag, which accepts them.
    	String dataStr = Base64.encodeToString(bytes, Base64.DEFAULT);
		editor.putString(LuDefaultSetting.g_userDeviceInfo, dataStr);
		editor.commit();
    }
    
    public static String lastSelectDevID(Context context){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
    	return defaults.getString(g_lastSelectedDevid, null);
    }
    /**
     * A null id removes the entry, so lastSelectDevID returns null again instead of a stored
     * value.
     */
    public static void updateLastSelectDevID(Context context, String devid){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		if (devid == null)
			editor.remove(g_lastSelectedDevid);
		else
			editor.putString(g_lastSelectedDevid, devid);
		editor.commit();
    }
    
    /**
     * Returns "" for a null SSID, when nothing has been stored, when the SSID has no entry, or
     * when the stored text cannot be parsed.
     */
    public static String getPasswordBySSID(Context context, String ssid){
    	if (ssid == null)
    		return "";
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		String password = "";
		String valueStr = defaults.getString(g_configedWifiInfoKey, null);
		if (valueStr != null){
			try {
				JSONObject jobj = new JSONObject(valueStr);
				if (jobj.has(ssid))
					password = jobj.getString(ssid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "ssid = "+ssid);
		return password;
    }
    /**
     * Read-modify-write on one JSON object mapping SSID to password. Saving an SSID already
     * present overwrites its password, and other SSIDs are kept. A null SSID or password stores
     * nothing.
     */
    public static void setPasswordToSSID(Context context, String ssid, String pwd){
    	if (ssid == null || pwd == null)
    		return;
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		JSONObject jobj = null;
		String valueStr = defaults.getString(g_configedWifiInfoKey, null);
		if (valueStr != null){
			try {
				jobj = new JSONObject(valueStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
			jobj = new JSONObject();
		try {
			jobj.put(ssid, pwd);
			Editor editor = defaults.edit();
			editor.putString(g_configedWifiInfoKey, jobj.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * A null devid reads the bare base key, which acts as one extra entry shared by no device;
     * every other device has its own suffixed key. Each defaults to false.
     */
    public static boolean isListenForDevid(Context context, String devid){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
    	if (devid != null)
    		return defaults.getBoolean(g_ListenStateKey+devid, false);
		return defaults.getBoolean(g_ListenStateKey, false);
    }
    public static void setListenForDevid(Context context, String devid, boolean isEnableListen){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		// Mirrors isListenForDevid's key choice, so a value set with a given devid, null included,
		// is read back with the same devid.
		if (devid != null)
			editor.putBoolean(g_ListenStateKey+devid, isEnableListen);
		else
			editor.putBoolean(g_ListenStateKey, isEnableListen);
		editor.commit();
    }
    /**
     * Returns "" rather than null when unset, unlike the other last-id getters.
     */
    public static String lastAddedDevID(Context context){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return defaults.getString(g_addedDevidKey, "");
    }
    /**
     * Null removes the entry, after which lastAddedDevID returns "" again.
     */
    public static void updateLastAddedDevID(Context context, String devid){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor editor = defaults.edit();
    	if (devid == null)
    		editor.remove(g_addedDevidKey);
    	else 
    		editor.putString(g_addedDevidKey, devid);
    	editor.commit();
    }
    /**
     * Keeps the stored array free of duplicates: the scan returns before writing when the id is
     * already present. For stored ["a","b"], adding "c" gives ["a","b","c"], and adding "a"
     * changes nothing.
     */
    public static void addTipedModifyPwdDevid(Context context, String devid){
    	if (devid == null)
    		return;
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	JSONArray jsonArray = null;
    	String valueStr = defaults.getString(g_tipedDeviceKey, null);
    	if (valueStr == null)
    		jsonArray = new JSONArray();
    	else {
			try {
				jsonArray = new JSONArray(valueStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	// Unparsable stored text leaves jsonArray null, so the method returns without overwriting
    	// that text.
    	if (jsonArray == null)
    		return;
		try {
			for (int i = 0; i < jsonArray.length(); ++i){
				String devid_tmp = jsonArray.getString(i);
				if (devid_tmp.equals(devid)){
					return;
				}
			}
			jsonArray.put(devid);
	    	Editor editor = defaults.edit();
	    	editor.putString(g_tipedDeviceKey, jsonArray.toString());
	    	editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * Removes only the first match and writes nothing when the id is absent. Since
     * addTipedModifyPwdDevid never stores duplicates, that covers every copy.
     */
    public static void removeTipedModifyPwdDevid(Context context, String devid){
    	if (devid == null)
    		return; 
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	String valueStr = defaults.getString(g_tipedDeviceKey, null);
    	if (valueStr == null)
    		return;
    	JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(valueStr);
			int index = -1;
			for (int i = 0; i < jsonArray.length(); ++i){
				String devid_tmp = jsonArray.getString(i);
				if (devid_tmp.equals(devid)){
					index = i; 
					break;
				}
			}
        	if (index != -1){
        		jsonArray.remove(index);
               	Editor editor = defaults.edit();
            	editor.putString(g_tipedDeviceKey, jsonArray.toString());
            	editor.commit();
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    /**
     * True only when the array exists and lacks devid. Before any id has been added, or if the
     * stored text cannot be parsed, it returns false. After addTipedModifyPwdDevid(ctx, "a"), "b"
     * gives true and "a" gives false.
     */
    public static boolean needTipModifyPwdForDevid(Context context, String devid){
    	if (devid == null)
    		return false;
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	boolean needTip = false;
    	String valueStr = defaults.getString(g_tipedDeviceKey, null);
    	if (valueStr != null){
        	JSONArray jsonArray;
    		try {
    			jsonArray = new JSONArray(valueStr);
    			int index = -1;
    			for (int i = 0; i < jsonArray.length(); ++i){
    				String devid_tmp = jsonArray.getString(i);
    				if (devid_tmp.equals(devid)){
    					index = i; 
    					break;
    				}
    			}
    			if (index == -1)
    				needTip = true;
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
		return needTip;
    }
    /**
     * Defaults to 8 when unset. setPTZSpeed stores any int without a range check.
     */
    public static int getPTZSpeed(Context context){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
    	return defaults.getInt(g_ptzSpeedKey, 8);
    }
    public static void setPTZSpeed(Context context, int speed){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		editor.putInt(g_ptzSpeedKey, speed);
		editor.commit();
    }
    /**
     * Defaults to 0 when no type has been stored.
     */
    public static int getLastDevType(Context context){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
    	return defaults.getInt(g_lastDevTypeKey, 0);
    }
    public static void setLastDevType(Context context, int devType){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		editor.putInt(g_lastDevTypeKey, devType);
		editor.commit();
    }
    /**
     * Returns null when never set; otherwise splits on "_####_" (no regex metacharacters, so it
     * matches literally). "bob_####_pw" gives {account=bob, password=pw}. String.split drops
     * trailing empty strings, so an empty password leaves one element and no "password" key.
     */
    public static Map<String, String> getAccountInfo(Context context){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		String valueStr = defaults.getString(g_accountinfoKey, null);
		if (valueStr != null){
			String[] arr = valueStr.split("_####_");
			Map<String, String> mapInfo = new HashMap<String, String>();
			if (arr.length > 0)
				mapInfo.put("account", arr[0]);
			if (arr.length > 1)
				mapInfo.put("password", arr[1]);
			return mapInfo;
		}
		return null;
    }
    /**
     * String concatenation turns a null account or password into the text "null", which the getter
     * then returns as that literal.
     */
    public static void setAccountInfo(Context context, String account, String password){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		editor.putString(g_accountinfoKey, account+"_####_"+password);
		editor.commit();
    }
    /**
     * Same format and parsing as getAccountInfo, but under its own key, so the two pairs are
     * stored and read independently.
     */
    public static Map<String, String> getLocalAccountInfo(Context context){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		String valueStr = defaults.getString(g_localAccountinfoKey, null);
		if (valueStr != null){
			String[] arr = valueStr.split("_####_");
			Map<String, String> mapInfo = new HashMap<String, String>();
			if (arr.length > 0)
				mapInfo.put("account", arr[0]);
			if (arr.length > 1)
				mapInfo.put("password", arr[1]);
			return mapInfo;
		}
		return null;
    }
    public static void setLocalAccountInfo(Context context, String account, String password){
		SharedPreferences defaults = context.getSharedPreferences(
				preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		editor.putString(g_localAccountinfoKey, account+"_####_"+password);
		editor.commit();
    }
    
    /**
     * Backed by g_autoLoginKey, not g_isAutoLoginKey; defaults to false.
     */
    public static boolean getLoginState(Context context){
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		return defaults.getBoolean(g_autoLoginKey, false);
    }
    public static void setLoginState(Context context, boolean isLogin){
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		editor.putBoolean(g_autoLoginKey, isLogin);
		editor.commit();
    }

    public static String lastPushToken(Context context){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return defaults.getString(g_lastPushTokenKey, null);
    }
    /**
     * Null removes the entry, so lastPushToken returns null afterwards.
     */
    public static void setLastPushToken(Context context, String pushToken){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor editor = defaults.edit();
    	if (pushToken == null)
    		editor.remove(g_lastPushTokenKey);
    	else
    		editor.putString(g_lastPushTokenKey, pushToken);
    	editor.commit();
    }
    public static String lastMessageDevid(Context context){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return defaults.getString(g_lastMessageDevidKey, null);
    }
    /**
     * Null removes the entry, so lastMessageDevid returns null afterwards.
     */
    public static void setLastMessageDevid(Context context, String devid){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor editor = defaults.edit();
    	if (devid == null)
    		editor.remove(g_lastMessageDevidKey);
    	else
    		editor.putString(g_lastMessageDevidKey, devid);
    	editor.commit();
    }
	/**
	 * Defaults to 0 per device. A null devid concatenates to the suffix "null", so all null-id
	 * calls share that one entry.
	 */
	public static int getStreamLevel(Context context, String devid){
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		return defaults.getInt(g_streamLevelKey+devid, 0);
	}
	public static void setStreamLevel(Context context, int level, String devid){
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor editor = defaults.edit();
		editor.putInt(g_streamLevelKey+devid, level);
		editor.commit();
	}

	/**
	 * The first read for a device stores the current time and returns it, so later reads return
	 * that same value until setLastAccessTime changes it. The fallback passed to getLong is never
	 * used, because contains() was checked first. A call at time T with no entry commits T and
	 * returns T.
	 */
	public static long getLastAccessTime(Context context, String devid){
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		String key = g_accessTimeKey + devid;
		if (defaults.contains(key)){
			return defaults.getLong(key, System.currentTimeMillis());
		}
		else{
			long currentTime = System.currentTimeMillis();
			setLastAccessTime(context, currentTime, devid);
			return currentTime;
		}
    }
    /**
     * Also called from getLastAccessTime, so a read can trigger this disk write.
     */
    public static void setLastAccessTime(Context context, long value, String devid){
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor edit = defaults.edit();
		edit.putLong(g_accessTimeKey + devid, value);
		edit.commit();
    }
    
    public static int getDeviceSortType(Context context){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return defaults.getInt(g_devlistSortTypeKey, LuDevListSortType_addTime);
    }
    /**
     * Stores any int; nothing checks it against the four sort-type constants.
     */
    public static void setDeviceSortType(Context context, int sortType){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor edit = defaults.edit();
		edit.putInt(g_devlistSortTypeKey, sortType);
		edit.commit();
    }
    /**
     * Defaults to true when unset.
     */
    public static boolean isOnlineDeviceTop(Context context) {
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		return defaults.getBoolean(g_onlineTopKey, true);
    }
    public static void setOnlineDeviceTop(Context context, boolean isTop){
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor edit = defaults.edit();
		edit.putBoolean(g_onlineTopKey, isTop);
		edit.commit();
    }

    /**
     * Defaults to false until setLoginAsLocalMode stores a value.
     */
    public static boolean isLoginAsLocalMode(Context context){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return defaults.getBoolean(g_isLocalModeKey, false);
    }
    public static void setLoginAsLocalMode(Context context, boolean isLocalMode){
    	// Logs every change to the local-mode flag.
    	Log.i(TAG, "setLoginAsLocalMode value = "+ isLocalMode);
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor edit = default1.edit();
    	edit.putBoolean(g_isLocalModeKey, isLocalMode);
    	edit.commit();
    }
    /**
     * Defaults to true, so the sync is reported as needed until set to false.
     */
    public static boolean isNeedSyncLocalDevice(Context context){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return defaults.getBoolean(g_needSyncLocalDeviceKey, true);
    }
    public static void setNeedSyncLocalDevice(Context context, boolean isNeed){
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor edit = default1.edit();
    	edit.putBoolean(g_needSyncLocalDeviceKey, isNeed);
    	edit.commit();
    }
    /**
     * The stored key is the string "g_needShowPrivacyKey_1221", not the field name, and the read
     * defaults to true.
     */
    public static boolean isNeedShowPrivacy(Context context){
    	SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return defaults.getBoolean(g_needShowPrivacyKey, true);
    }
    public static void setNeedShowPrivacy(Context context, boolean isNeed){
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor edit = default1.edit();
    	edit.putBoolean(g_needShowPrivacyKey, isNeed);
    	edit.commit();
    }
    /**
     * Defaults to 1 per device, keyed by the appended devid.
     */
    public static int getPoweroffDuration(Context context, String devid){
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return default1.getInt(g_poweroffDurationKey+devid, 1);
    }
    public static void setPoweroffDuration(Context context, int duration, String devid){
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor edit = default1.edit();
    	edit.putInt(g_poweroffDurationKey+devid, duration);
    	edit.commit();
    }
    /**
     * Returns 0 when no begin time has been stored for the device.
     */
    public static long getPoweroffBeginTimestamp(Context context, String devid){
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	return default1.getLong(g_poweroffBeginKey+devid, 0);
    }
    public static void setPoweroffBeginTimestamp(Context context, long beginTime, String devid){
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor edit = default1.edit();
    	edit.putLong(g_poweroffBeginKey+devid, beginTime);
    	edit.commit();
    }
    /**
     * Returns "" rather than null when no address has been stored.
     */
    public static String getServerAddress(Context context){
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    		return default1.getString(g_server_address, "");
    }
    public static void setServerAddress(Context context, String server_address){
    	SharedPreferences default1 = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    	Editor edit = default1.edit();
    	edit.putString(g_server_address, server_address);
    	edit.commit();
    }
    /**
     * Defaults to false when unset.
     */
    public static boolean isRememberPwd(Context context) {
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		return defaults.getBoolean(g_rememberPwdKey, false);
    }
    public static void setRememberPwd(Context context, boolean remPwd){
		SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		Editor edit = defaults.edit();
		edit.putBoolean(g_rememberPwdKey, remPwd);
		edit.commit();
    }

    /**
     * Reads g_isAutoLoginKey, defaulting to false, independent of getLoginState.
     */
    public static boolean isAutoLogin(Context context) {
        SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return defaults.getBoolean(g_isAutoLoginKey, false);
    }

    public static void setAutoLogin(Context context, boolean autoLogin){
        SharedPreferences defaults = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        Editor edit = defaults.edit();
        edit.putBoolean(g_isAutoLoginKey, autoLogin);
        edit.commit();
    }

    /**
     * Always returns true; it reads no preference and ignores the context.
     */
    public static boolean isEnableReportAppInfo(Context context) {
        return true;
    }
}
