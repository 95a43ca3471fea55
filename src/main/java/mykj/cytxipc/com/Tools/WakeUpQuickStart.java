/*
 * Static shortcut layer over a DeviceWakeUpHelper. init builds the helper with a logging listener,
 * starts it with the Wi-Fi IPv4 address, and marks success only if start returns true. The command
 * shortcuts and device methods first pass through checkInitialized and return false or 0 until
 * init has succeeded; otherwise they pass the helper's result back. Device counts and selection
 * use the helper's NetAtManager list. The nested Example classes show the expected order of calls:
 * init, then commands, then release.
 */
package mykj.cytxipc.com.Tools;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.util.List;

/**
 * 唤醒功能快速启动类
 * 用于快速集成和使用唤醒功能
 */
public class WakeUpQuickStart {
    
    private static final String TAG = "WakeUpQuickStart";
    /**
     * Shared for the whole process; set by init and cleared by release.
     */
    private static DeviceWakeUpHelper sHelper;
    /**
     * True only after the helper's start returned true.
     */
    private static boolean sInitialized = false;
    
    /**
     * 初始化唤醒功能
     * 在Application或MainActivity的onCreate中调用
     * 
     * @param context 上下文
     * @return 是否初始化成功
     */
    public static boolean init(Context context) {
        // Repeat calls return true and do not create another helper.
        if (sInitialized) {
            Log.w(TAG, "Already initialized");
            return true;
        }
        
        // Any exception from building or starting the helper is logged and turned into a false
        // result.
        try {
            // 创建助手实例
            sHelper = new DeviceWakeUpHelper(context);
            
            // 设置默认监听器
            sHelper.setListener(new DeviceWakeUpHelper.WakeUpListener() {
                @Override
                public void onCommandSent(String command) {
                    Log.i(TAG, "Command sent: " + command);
                }
                
                @Override
                public void onCommandResponse(String response) {
                    Log.i(TAG, "Response: " + response);
                }
                
                @Override
                public void onDeviceStateChanged(String state) {
                    Log.i(TAG, "Device state: " + state);
                }
                
                @Override
                public void onError(String error) {
                    Log.e(TAG, "Error: " + error);
                }
            });
            
            // 获取本机IP地址并启动服务
            String localIp = getLocalIpAddress(context);
            // A null or empty address skips start and returns false; sHelper stays set while
            // sInitialized stays false.
            if (localIp != null && !localIp.isEmpty()) {
                if (sHelper.start(localIp)) {
                    sInitialized = true;
                    Log.i(TAG, "Initialized successfully with IP: " + localIp);
                    return true;
                }
            }
            
            Log.e(TAG, "Failed to initialize");
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "Exception during initialization", e);
            return false;
        }
    }
    
    /**
     * 释放资源
     * 在MainActivity的onDestroy中调用
     */
    public static void release() {
        if (sHelper != null) {
            // When init never ran, only the flag is reset.
            sHelper.stop();
            sHelper = null;
        }
        sInitialized = false;
        Log.i(TAG, "Released");
    }
    
    /**
     * 检查是否已初始化
     */
    public static boolean isInitialized() {
        return sInitialized;
    }
    
    /**
     * 获取助手实例
     */
    public static DeviceWakeUpHelper getHelper() {
        return sHelper;
    }
    
    // ========== 快捷方法 ==========
    
    /**
     * 关机（简化版）
     */
    public static boolean shutdown() {
        // Each shortcut returns false without touching the helper unless init has succeeded;
        // otherwise it returns what the helper returns.
        if (!checkInitialized()) return false;
        return sHelper.shutdownDevice();
    }
    
    /**
     * 唤醒（简化版）
     */
    public static boolean wakeup() {
        if (!checkInitialized()) return false;
        return sHelper.wakeupDevice();
    }
    
    /**
     * 重启（简化版）
     */
    public static boolean reboot() {
        if (!checkInitialized()) return false;
        return sHelper.rebootDevice();
    }
    
    /**
     * 休眠（简化版）
     */
    public static boolean sleep() {
        if (!checkInitialized()) return false;
        return sHelper.sleepDevice();
    }
    
    /**
     * 查询状态（简化版）
     */
    public static boolean queryStatus() {
        if (!checkInitialized()) return false;
        return sHelper.queryStatus();
    }
    
    /**
     * 发送自定义命令（简化版）
     */
    public static boolean sendCommand(String command) {
        if (!checkInitialized()) return false;
        return sHelper.sendCustomCommand(command);
    }
    
    /**
     * 获取设备数量
     */
    public static int getDeviceCount() {
        if (!checkInitialized()) return 0;
        // Counts every known device, the AP included.
        return sHelper.getNetAtManager().getDevices().size();
    }
    
    /**
     * 选择设备（通过索引）
     */
    public static boolean selectDevice(int index) {
        if (!checkInitialized()) return false;
        
        List<NetAtManager.NetAtDevice> devices = 
            sHelper.getNetAtManager().getDevices();
        
        // index is a position in a copy of the device list, in the order devices were found, and
        // not a camera's deviceIndex; index 0 is the AP while it remains.
        if (index >= 0 && index < devices.size()) {
            sHelper.getNetAtManager().selectDevice(devices.get(index));
            return true;
        }
        return false;
    }
    
    /**
     * 自动选择第一个可用设备
     */
    public static boolean autoSelectFirstDevice() {
        // Returns false while no device has been found yet.
        return selectDevice(0);
    }
    
    // ========== 私有辅助方法 ==========
    
    private static boolean checkInitialized() {
        if (!sInitialized || sHelper == null) {
            Log.e(TAG, "Not initialized. Call init() first.");
            return false;
        }
        return true;
    }
    
    private static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                int ipInt = wifiManager.getConnectionInfo().getIpAddress();
                return Formatter.formatIpAddress(ipInt);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get local IP", e);
        }
        // Returned when no WifiManager is available or a call throws.
        return null;
    }
    
    // ========== 使用示例 ==========
    
    /**
     * 示例1：在MainActivity中使用
     */
    public static class Example1 {
        /**
         * Calls init once at creation; each button handler logs only when its shortcut returns
         * true.
         */
        public void onCreate(Context context) {
            // 初始化唤醒功能
            if (WakeUpQuickStart.init(context)) {
                Log.i(TAG, "唤醒功能已启动");
            }
        }
        
        public void onShutdownButtonClick() {
            if (WakeUpQuickStart.shutdown()) {
                Log.i(TAG, "关机命令已发送");
            }
        }
        
        public void onWakeupButtonClick() {
            if (WakeUpQuickStart.wakeup()) {
                Log.i(TAG, "唤醒命令已发送");
            }
        }
        
        public void onDestroy() {
            // Pairs with init in onCreate so the helper is stopped when the screen is destroyed.
            WakeUpQuickStart.release();
        }
    }
    
    /**
     * 示例2：设备选择
     */
    public static class Example2 {
        public void useWithDeviceSelection(Context context) {
            // 初始化
            WakeUpQuickStart.init(context);
            
            // 等待发现设备
            try {
                // Blocks the calling thread for two seconds, which spans several 500 ms scan
                // intervals, before the devices are counted.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // 显示设备数量
            Log.i(TAG, "发现 " + WakeUpQuickStart.getDeviceCount() + " 个设备");
            
            // 自动选择第一个设备
            if (WakeUpQuickStart.autoSelectFirstDevice()) {
                Log.i(TAG, "已选择第一个设备");
                // Sent to the device that autoSelectFirstDevice has just selected.
                WakeUpQuickStart.shutdown();
            }
        }
    }
    
    /**
     * 示例3：自定义监听器
     */
    public static class Example3 {
        public void useWithCustomListener(Context context) {
            // 初始化
            WakeUpQuickStart.init(context);
            
            // 获取helper并设置自定义监听器
            DeviceWakeUpHelper helper = WakeUpQuickStart.getHelper();
            if (helper != null) {
                // Replaces the default logging listener that init installed.
                helper.setListener(new DeviceWakeUpHelper.WakeUpListener() {
                    @Override
                    public void onCommandSent(String command) {
                        Log.i(TAG, "自定义: 命令已发送 - " + command);
                    }
                    
                    @Override
                    public void onCommandResponse(String response) {
                        Log.i(TAG, "自定义: 收到响应 - " + response);
                    }
                    
                    @Override
                    public void onDeviceStateChanged(String state) {
                        Log.i(TAG, "自定义: 状态变化 - " + state);
                    }
                    
                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "自定义: 错误 - " + error);
                    }
                });
            }
        }
    }
}
