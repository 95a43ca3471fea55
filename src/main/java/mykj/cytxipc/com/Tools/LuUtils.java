/*
 * Static helpers shared across the app: the selector g_current_oem picks which set of push-service
 * credentials the getters return, and the rest covers Wi-Fi address formatting, activity
 * launching, keyword highlighting, soft-keyboard handling, file-to-Uri conversion for sharing and
 * playback, size formatting, permission and settings shortcuts, runtime bitness, layout placement,
 * version strings, and a password file plus change marker. The sharing and playback methods route
 * paths through getFileUriForPath, with images first trying the media store, so their Uris depend
 * on the SDK check there. The password and marker methods share the directory
 * LuFileManager.PWD_FILE_PATH, which must already exist for writes to succeed.
 */
package mykj.cytxipc.com.Tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LuUtils{
    public static String TAG = "LuUtils";

    //OEM Identification
    public static boolean isLogcatMode = true;
    public static String g_logPath;
    /**
     * Selector values compared against g_current_oem; it defaults to g_oem_cytx, and any value
     * other than these two makes every credential getter below return an empty string.
     */
    public static int g_oem_cytx = 1;
    public static int g_oem_xgsx = 2;
    public static int g_current_oem = g_oem_cytx;

    //UMeng Push
    public static String getUMengAPPKey()
    {
        // Each credential getter reads g_current_oem on every call, so changing the selector at
        // runtime changes later results without any re-initialisation.
        if(g_current_oem == g_oem_cytx)
            return "YOUR_UMENG_APP_KEY";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_UMENG_APP_KEY";
        return "";
    }
    public static String getUMengMessageSecret()
    {
        if(g_current_oem == g_oem_cytx)
            return "YOUR_UMENG_MESSAGE_SECRET";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_UMENG_MESSAGE_SECRET";
        return "";
    }

    public static String getUMengMasterSecret()
    {
        if(g_current_oem == g_oem_cytx)
            return "YOUR_UMENG_MASTER_SECRET";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_UMENG_MASTER_SECRET";
        return "";
    }

    /********************Push Vendor Configuration********************/
    public static String getXiaomiAppID(){
        if(g_current_oem == g_oem_cytx)
            return "YOUR_XIAOMI_APP_ID";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_XIAOMI_APP_ID";
        return "";
    }

    public static String getXiaomiKey(){
        if(g_current_oem == g_oem_cytx)
            return "YOUR_XIAOMI_APP_KEY";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_XIAOMI_APP_KEY";
        return "";
    }

    public static String getHuaweiAppID(){
        if(g_current_oem == g_oem_cytx)
            return "YOUR_HUAWEI_APP_ID";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_HUAWEI_APP_ID";
        return "";
    }

    public static String getOPPOAppKey(){
        if(g_current_oem == g_oem_cytx)
            return "YOUR_OPPO_APP_KEY";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_OPPO_APP_KEY";
        return "";
    }
    public static String getOPPOAppSecret(){
        if(g_current_oem == g_oem_cytx)
            return "YOUR_OPPO_APP_SECRET";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_OPPO_APP_SECRET";
        return "";
    }

    public static String getMeizuAPPID(){
        if(g_current_oem == g_oem_cytx)
            return "YOUR_MEIZU_APP_ID";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_MEIZU_APP_ID";
        return "";
    }

    public static String getMeizuAPPKey(){
        if(g_current_oem == g_oem_cytx)
            return "YOUR_MEIZU_APP_KEY";
        else if(g_current_oem == g_oem_xgsx)
            return "YOUR_MEIZU_APP_KEY";
        return "";
    }

    /**
     * Unlike the other getters, the g_oem_xgsx branch here also yields an empty string, the same
     * as an unknown selector.
     */
    public static String getFCMSecretKey(){
        if(g_current_oem == g_oem_cytx)
            return "YOUR_FCM_SERVER_KEY";
        else if(g_current_oem == g_oem_xgsx)
            return "";
        return "";
    }

    /********************Utils********************/
    public static String getLocalIPAddress(Context context){
        String ip="";
        WifiManager wifiManager=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        try{
            if(wifiManager!=null) {
                // getIpAddress packs the IPv4 address with the first octet in the low byte; any
                // exception is swallowed, so no Wi-Fi service or a failure both give an empty
                // string.
                ip=intToIp(wifiManager.getConnectionInfo().getIpAddress());
            }
        }
        catch (Exception e){
        }
        return ip;
    }

    public static String  intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."+ (i >> 24 & 0xFF);
    }

    public static void gotoActivity(
            Context context, Class<?> targetClass, Bundle extras){
        // Null context or target class makes this a silent no-op.
        if(targetClass == null || context == null)
            return;

        Intent intent = new Intent();
        intent.setClass(context, targetClass);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and removes
        // activities above it; NEW_TASK lets a non-activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        if(extras != null) {
            intent.putExtras(extras);
        }

        context.startActivity(intent);
    }
    public static SpannableString matcherSearchTitle(int color, String text, String[] keyword) {
        SpannableString s = new SpannableString(text);
        Pattern p;
        Matcher m;
        for (int i = 0; i < keyword.length; i++) {
            // Each keyword is compiled as a regular expression, so metacharacters take their regex
            // meaning and an invalid pattern throws; every match gets its own span, and spans from
            // different keywords may overlap.
            p = Pattern.compile(keyword[i]);
            m = p.matcher(s);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                s.setSpan(new ForegroundColorSpan(color), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return s;
    }

    /**
     * Returns true only when v is an EditText and the touch lies outside its bounds; points
     * exactly on the border count as outside because the tests are strict.
     */
    public static boolean isShouldHideSoftKeyBoard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = { 0, 0 };
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            // The view's position is in window coordinates while the event's getX and getY are
            // relative to the view that received it, so the caller must pass an event dispatched
            // at the window root, such as from an activity's dispatchTouchEvent.
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context
     * @param token   当前界面对应的token
     */
    public static void hideSoftKeyBoard(Context context, IBinder token) {
        // A null window token makes this a no-op; HIDE_NOT_ALWAYS does not hide a keyboard the
        // user forced open.
        if (token != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks up the media store row whose DATA column equals the absolute path and builds a
        // content Uri from its _ID; no row or a null cursor falls back to getFileUriForPath.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        if (uri == null) {
            uri = getFileUriForPath(context, filePath);
        }
        return uri;
    }
    //兼容7.0
    public static Uri getFileUriForPath(Context context, String filePath){
        if(context==null || filePath==null || filePath.equals("")){
            return null;
        }else {
            File file=new File(filePath);
            // From Android N on, a FileProvider Uri is built with the authority package name plus
            // ".fileprovider", which must match a provider declared in the manifest or the call
            // throws; earlier versions get a file Uri.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                return FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider",file);
            }else {
                return Uri.fromFile(file);
            }
        }
    }
    /**
     * More than one path uses ACTION_SEND_MULTIPLE; otherwise the first Uri is sent alone, so an
     * empty list throws when get(0) is reached.
     */
    public static void shareImages(Context context, ArrayList<String> imgs,String msg) {
        Log.v(TAG,"will share images "+imgs);
        Intent intent = new Intent();
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (String path:imgs){
            imageUris.add(getImageContentUri(context,new File(path)));
        }

        if(imageUris.size()>1){
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Grants the receiving app read and write access to the shared Uris for the duration
            // of the receiving activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);  // 临时授权
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        }else {
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);  // 临时授权
            intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        }

        // No NEW_TASK flag is set on the chooser, so the context should be an activity.
        context.startActivity(Intent.createChooser(intent, msg));
    }

    public static void shareVideos(Context context, ArrayList<String> videos,String msg) {
        Log.v(TAG,"will share videos "+videos);
        ArrayList<Uri> videoUris = new ArrayList<Uri>();

        for(int i = 0;i < videos.size();i++){
            // Videos skip the media-store lookup and go straight to getFileUriForPath, and this
            // intent carries no grant flags.
            videoUris.add(getFileUriForPath(context,videos.get(i)));
        }

        boolean multiple = videoUris.size() > 1;
        Intent intent = new Intent(multiple
                ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        if (multiple) {
            intent.setType("video/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
        } else {
            intent.setType("video/*");
            // An empty list throws here, as in shareImages.
            intent.putExtra(Intent.EXTRA_STREAM, videoUris.get(0));
        }

        context.startActivity(Intent.createChooser(intent, msg));
    }
    public static void playVideoBySystem(String videoPath, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the player open the FileProvider Uri built below.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File file = new File(videoPath);
        intent.setDataAndType(getFileUriForPath(context,videoPath), "video/*");
        context.startActivity(intent);
    }
    /**
     * Picks the unit by magnitude: 1023 gives "1023.0 B", 1536 gives "1.5 KB", 3145728 gives "3.0
     * MB"; String.format uses the default locale, so the decimal separator may differ.
     */
    public static String stringFromBytes(long v) {
        if (v < 1024)
            return String.format("%.1f B", (double) v);
        if (v < 1024 * 1024)
            return String.format("%.1f KB", (float) v / 1024.0f);
        return String.format("%.1f MB", (float) v / (1024.0f * 1024.0f));
    }

    public static String MBFromBytes(long v) {
        // Zero is reported without a decimal; any other value always uses MB, so 524288 gives "0.5
        // MB".
        if (v == 0)
            return "0 MB";

        return String.format("%.1f MB", (float) v / (1024.0f * 1024.0f));
    }

    public static boolean lacksPermission(Context context, String permission) {
        // True only on PERMISSION_DENIED; this is the result for any permission not yet granted.
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED;
    }

    public static void toSelfSetting(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details page in system settings; the package Uri selects the app and
        // NEW_TASK allows non-activity contexts.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    public static boolean is64BitImpl() {
        boolean r = false;
        try {
            // Asks dalvik.system.VMRuntime.getRuntime().is64Bit() by reflection; any throwable,
            // such as the class or method being absent, yields false, as does a non-Boolean
            // result.
            Class<?> clazz = Class.forName("dalvik.system.VMRuntime");
            if (null == clazz)
                return false;

            Method method = clazz.getDeclaredMethod("getRuntime");
            if (null == method)
                return false;

            Object inst = method.invoke(null);
            if (null == inst)
                return false;

            method = clazz.getDeclaredMethod("is64Bit");
            if (null == method)
                return false;

            Object obj = method.invoke(inst);
            if (null == obj)
                return false;

            if (obj instanceof Boolean)
                r = (boolean) obj;
        } catch (Throwable throwable) {
            return false;
        }
        return r;
    }

    public static void setViewRelativeLayout(float x, float y, float width, float height,View view){
        if(view==null)return;
        // Casting truncates fractions, so 10.9 becomes 10; the view's parent should be a
        // RelativeLayout for these params to be honoured, and right and bottom margins are always
        // zero.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.setMargins((int) x, (int) y, 0, 0);
        view.setLayoutParams(params); //使设置好的布局参数应用到控件
    }


    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = null;
            String rst = "";
            // Returns "V<versionName>(<versionCode>)", for example "V1.2.3(45)"; from P on the
            // long version code is used, and %d accepts both long and int.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                PackageManager manager = context.getPackageManager();
                try {
                    info = manager.getPackageInfo(context.getPackageName(), 0);
                    if(info != null)
                        rst = String.format("V%s(%d)", info.versionName, info.getLongVersionCode());
                    else
                        rst = "";
                } catch (Exception e) {
                    rst = "";
                    e.printStackTrace();
                }
            }
            else
            {
                PackageManager manager = context.getPackageManager();
                try {
                    info = manager.getPackageInfo(context.getPackageName(), 0);
                    if(info != null)
                        rst = String.format("V%s(%d)", info.versionName, info.versionCode);
                    else
                        rst = "";
                } catch (Exception e) {
                    rst = "";
                    e.printStackTrace();
                }
            }

            return rst;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int savePasswordToSDCard(String password){
        try {
            // Overwrites password.txt with the string's bytes in the default charset; returns 0 on
            // success and -1 on any exception, including a null password or a missing directory.
            File file = new File(LuFileManager.PWD_FILE_PATH + "/password.txt");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(password.getBytes());
            }
            return 0;
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    public static String readPasswordFromSDCard(){
        try {
            File file = new File(LuFileManager.PWD_FILE_PATH + "/password.txt");
            FileInputStream fis = new FileInputStream(file);

            // 读取文件内容
            byte[] buffer = new byte[1024];
            int length;
            try {
                // A single read of up to 1024 bytes, so longer content is cut off; an empty file
                // makes read return -1, the String constructor then throws, and the method returns
                // an empty string.
                length = fis.read(buffer);
            } finally {
                // 关闭输入流
                fis.close();
            }

            // 将读取的内容转换为字符串
            String fileContent = new String(buffer, 0, length);
            // 输出文件内容
            return fileContent;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isPwdChange(){
        // Only the existence of this marker file matters; its content is never read.
        return new File(LuFileManager.PWD_FILE_PATH + "/" + ".mykj.cytxpvvipc.com").exists();
    }

    public static int setPwdChange(){
        // Idempotent: returns 0 whether the marker already existed or was just created, and -1
        // only when creation throws an IOException.
        if(isPwdChange())
            return 0;
        else{
            try {
                new File(LuFileManager.PWD_FILE_PATH + "/" + ".mykj.cytxpvvipc.com").createNewFile();
                return 0;
            }catch (IOException e){
                e. printStackTrace();
                return -1;
            }
        }

    }
}
