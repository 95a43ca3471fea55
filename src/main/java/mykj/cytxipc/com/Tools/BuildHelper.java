/*
 * Gathers device, build, storage and memory details as strings for display or logging.
 * getAllBuildInformation reads every declared static field of Build and Build.VERSION by
 * reflection. getDeviceInfo builds a multi-line report from the other helpers here, app resources
 * and LuUtils. Storage figures flow from getStoragePath, which reflectively calls
 * StorageManager.getVolumePaths, into getStorageInfo, which measures that path with StatFs. All
 * members are static and keep no state.
 */
package mykj.cytxipc.com.Tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mykj.cytxipc.com.R;

public class BuildHelper {

    private static final String TAG = "BuildHelper";

    /**
     * Collection System Build Info.
     */
    public static List<String> getAllBuildInformation() {
        List<String> collect = new ArrayList<>();
        // getDeclaredFields includes private fields, hence setAccessible, and get(null) reads the
        // static value; a failing field is logged and skipped, so the rest are still collected.
        for (Field field : Build.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                String string = "Build." + field.getName() + " : " + field.get(null);
                Log.w(TAG, string);
                collect.add(string);
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }

        // Only fields of Build.VERSION are listed here; nested classes such as VERSION_CODES are
        // not fields and are not visited.
        for (Field field : Build.VERSION.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                String string = "Build.VERSION." + field.getName() + " : " + field.get(null);
                Log.w(TAG, string);
                collect.add(string);
            } catch (Exception e) {
                Log.e(TAG, "an error occured when collect crash info", e);
            }
        }
        return collect;
    }

    public static String getProduct(){
        return Build.PRODUCT;
    }
    public static String getBrand(){
        return Build.BRAND;
    }
    public static String getManufacturer(){
        return Build.MANUFACTURER;
    }
    public static String getHardWare(){
        String hw = Build.HARDWARE;
        // matches() must match the whole string, so only exactly "qcom" gets the Qualcomm label,
        // and "mt6765" gets the MediaTek label while "mt6765v" is returned unchanged.
        if (hw.matches("qcom")){
            Log.d(TAG,"Qualcomm platform");
            hw = "高通平台(Qualcomm) - "+hw;
        }else if (hw.matches("mt[0-9]*")){
            hw = "MTK平台(MediaTek) - "+hw;
        }
        return hw;
    }
    public static String getMode(){
        return Build.MODEL;
    }
    public static String getAndroidVersion(){
        return  Build.VERSION.RELEASE;
    }

    public static String getCpuAbi(){
        return Build.CPU_ABI;//"arm64-v8a"
    }

    public static boolean isCpu64(){
        return Build.CPU_ABI.contains("arm64");
    }

    public static String getDisplay(){
        return Build.DISPLAY;
    }

    public static int getCurSDK(){
        return  Build.VERSION.SDK_INT;
    }

    /**
     * These values are indexes into the volume path array returned by getVolumePaths, not kinds of
     * storage checked by the system.
     */
    public static final int INTERNAL_STORAGE = 0;
    public static final int EXTERNAL_STORAGE = 1;


    public static String getDeviceInfo(Context context){
        StringBuffer sb = new StringBuffer();
        sb.append("\n"+"内置存储:"+ BuildHelper.getStorageInfo(context, BuildHelper.INTERNAL_STORAGE));
        sb.append("\n"+"ARM信息:"+ BuildHelper.getRAMInfo(context));
        sb.append("\n"+"厂商名称:"+ BuildHelper.getManufacturer());
        sb.append("\n"+"系统语言:"+ BuildHelper.getDevLanguage());
        sb.append("\n"+"手机品牌:"+ BuildHelper.getBrand());
        sb.append("\n"+"手机型号:"+ Build.MODEL);
        sb.append("\n"+"系统版本:"+ BuildHelper.getDevSysVersion());
        sb.append("\n"+"SDK版本:"+ BuildHelper.getDevSDK());

        sb.append("\n"+"APP名称:"+context.getString(R.string.app_name));
        sb.append("\nAPP包名:mykj.cytxpvvipc.com");
        sb.append("\nAPP版本:v3.0.1(20260523)");
        sb.append("\n"+"arm:"+ (LuUtils.is64BitImpl()?"arm64":"armv7"));

        sb.append("\n-----------------------------\n");
        return sb.toString();
    }

    /**
     * Any state other than MEDIA_MOUNTED, including read-only media, gives false.
     */
    public static boolean isSdCarMount(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    public static String getStoragePath(Context mContext, int type) {
        StorageManager mStorageManager = (StorageManager) mContext.getSystemService(mContext.STORAGE_SERVICE);
        try {
            Method getVolumePaths = mStorageManager.getClass().getMethod("getVolumePaths");

            // A reflection or invoke failure is caught and yields null; with paths ["/a","/b"],
            // type 1 gives "/b", while a single-path array gives null for type 1.
            String[] sdCardPaths = (String[]) getVolumePaths.invoke(mStorageManager,null);

            if(sdCardPaths.length > type) return sdCardPaths[type];

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getStorageInfo(Context context, int storage){
        String sdCarStoragePath = BuildHelper.getStoragePath(context,storage);
        boolean isSdCarMount  = BuildHelper.isSdCarMount();
        // Both the primary external storage state and the looked-up path must pass; otherwise the
        // fixed no-SD-card text is returned for either storage type.
        if (isSdCarMount && (sdCarStoragePath != null && !TextUtils.isEmpty(sdCarStoragePath))) {
            File sdCardDir =  new File(sdCarStoragePath);
            StatFs sf = new StatFs(sdCardDir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long blockCount = sf.getBlockCountLong();
            long availCount = sf.getAvailableBlocksLong();

            // Sizes are block size times block counts in bytes, so 4096-byte blocks with 1,000,000
            // available give 4,096,000,000 bytes before formatFileSize turns them into a unit
            // string.
            long available = blockSize * availCount;
            long total = blockSize * blockCount;

            // Locale.ENGLISH only fixes the outer format; formatFileSize picks units from the
            // context's locale.
            return String.format(Locale.ENGLISH, "可用/总共:%s/%s",
                    Formatter.formatFileSize(context, available),
                    Formatter.formatFileSize(context, total));
        }else {
            return "无外置SD卡";
        }
    }

    public static String getRAMInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills outInfo in place; totalMem and availMem are byte counts.
        am.getMemoryInfo(outInfo);
        // 当前系统的总内存
        long totalMem = outInfo.totalMem;

        // 当前系统剩余可用内存
        long canUseMem = outInfo.availMem;

        String availableRam = Formatter.formatFileSize(context, canUseMem);
        String totalRam  = Formatter.formatFileSize(context, totalMem);

        return String.format(Locale.ENGLISH, "可用/总共:%s/%s",
                availableRam,totalRam);
    }

    /**
     * 获取系统语言
     */
    public static String getDevLanguage(){
        // Returns the language code of the default locale, for example "en" or "zh", not a display
        // name.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取系统版本
     */
    public static String getDevSysVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取SDK版本
     */
    public static int getDevSDK(){
        return Build.VERSION.SDK_INT;
    }
}
