package mykj.cytxipc.com;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mykj.cytxpvvipc.com";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CYTXPVV";
  public static final int VERSION_CODE = 20260523;
  public static final String VERSION_NAME = "3.0.1";
  public static final boolean IS_FLAMINGO_GROUP = true;
  public static final int g_current_oem = 1;
  public static final boolean RECORD_WITH_AUDIO = false;        // 录像是否录音频; false - 录视频,true - 录音视频
  public static final boolean ALLOW_CHANGE_SERVER_ADDR = true;  // 是否允许修改服务器地址
  public static final String DEFAULT_ACCOUNT = "X12345";
  public static final String DEFAULT_PASSWORD = "fpil1dS9/hNFUcZOLxFoda=="; // default用户的密码(base64)
  public static final String nickname = "\u6781\u67ad";
  public static final boolean SUPPORT_AP_HIDE_SSID = false;
  public static final boolean WIFI_SAVE_INSTANT_TIP = true;
  public static final boolean SHOW_4G_SIGNAL = false;
  public static final boolean USE_LOCAL_LOGIN = true;
  public static final boolean ADD_DEVICE_USE_IP_PORT = false;
  public static final boolean ORDER_ALIAS_BEFORE_DEVID = true;
  public static final boolean DEFAULT_SNAP_VISIBLE = true;
  public static final boolean DEFAULT_RECORD_VISIBLE = true;
  public static final boolean DEFAULT_LAN_SEARCH_VISIBLE = true;
  public static final boolean USE_POWER_SAVE_MODE = false;
  public static final boolean USE_SLEEP_MODE = false;
  public static final String SERVER_IP = "203.0.113.33";
}
