/*
 * Network helpers: a usage report, a signed form POST to the configured server, and the pieces
 * they share (random numbers, app version, HMAC-SHA1 signing and percent-encoding). reportAppInfo
 * runs on its own thread and only when the report setting is on; it reads or creates a persisted
 * identity token, then posts device and locale details with it. serverRequest adds a time and a
 * nonce to the caller's map and signs the sorted parameters with getHmacsha1ParamSign, which uses
 * hmacsha1 and then encodeUrl. It then posts everything and returns the parsed JSON reply or null.
 * Both requests block on OkHttp's synchronous execute.
 */
package mykj.cytxipc.com.DataCenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.BuildHelper;
import mykj.cytxipc.com.Tools.LuBase64;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.Tools.MD5Util;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LuHttpUtil {

    /**
     * JCA algorithm name, used both for the key spec and for Mac.getInstance in hmacsha1.
     */
    private static final String algorithm = "HmacSHA1";
    private static String TAG = "LuHttpUtil";
    /**
     * Shared source for getRandNum, which feeds both the report token and the request nonce.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Appended after the sorted values in getParamSign before hashing.
     */
    public static final String g_signToken = "YOUR_SIGN_TOKEN";
    /**
     * HMAC key used by getHmacsha1ParamSign.
     */
    public static final String g_secretkey = "YOUR_SECRET_KEY";


    public static void reportAppInfo(final Context ctx) {
        /** 检测是否允许开启上报 **/
        boolean isEnableReport = LuDefaultSetting.isEnableReportAppInfo(ctx);
        // With reporting off, nothing is read, written or sent.
        if (!isEnableReport) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, BuildHelper.getCpuAbi());
                Log.d(TAG, BuildHelper.getAndroidVersion());
                Log.d(TAG, BuildHelper.getProduct());
                Log.d(TAG, BuildHelper.getBrand());
                Log.d(TAG, BuildHelper.getHardWare());
                Log.d(TAG, BuildHelper.getManufacturer());
                Log.d(TAG, ctx.getPackageName());

                // The token is read from the identity file if it exists; otherwise a new one is
                // created and written there, so later reports reuse the same value. If reading
                // fails, the token stays null.
                String autoToken = null;
                File file = LuFileManager.getIdentifyPath(ctx);
                boolean exist = file.exists();
                if (exist) {
                    // Reads the whole file with one read call into a buffer sized from the file
                    // length; the bytes are turned into the token with the platform default
                    // charset.
                    int len = (int) (file.length());   //len为文件所占字节数
                    byte[] buffer = new byte[len];   //用于存放读取的文件内容
                    try {
                        FileInputStream id_input = new FileInputStream(file);
                        id_input.read(buffer, 0, len);
                        id_input.close();
                        autoToken = new String(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A new token is the text "4_<package>_<millis>_<random below 100000000>" in
                    // URL-safe Base64 without padding or line breaks, so it contains only letters,
                    // digits, '-' and '_'.
                    String citem = String.format("4_%s_%s_%d", ctx.getPackageName(), Long.valueOf(System.currentTimeMillis()).toString(), getRandNum(100000000));
                    autoToken = Base64.encodeToString(citem.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    try {
                        FileOutputStream id_output = new FileOutputStream(file);
                        id_output.write(autoToken.getBytes());
                        id_output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                long time= new Date().getTime()  ;
                // Whole-hour UTC offset at this moment, truncated toward zero, with daylight
                // saving included. An offset of 19800000 ms is 5.5 h and is sent as 5.
                int   timezone = (int)  (TimeZone.getDefault().getOffset(time) / 3600000F) ;

                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                String country = locale.getCountry();

                Log.d(TAG, "autoToken " + (autoToken != null ? "loaded" : "missing"));
                OkHttpClient okHttpClient = new OkHttpClient();
                // sysType is fixed at "4". userdata1 packs the CPU ABI, brand, Android version,
                // hour offset and a language-country tag such as "en-US". remark is the MD5 of the
                // token followed by a fixed salt suffix.
                FormBody body = new FormBody.Builder()
                        .add("appName", ctx.getString(R.string.app_name))
                        .add("version", getAPPVersion(ctx))
                        .add("pkgName", ctx.getPackageName())
                        .add("sysType", "4")
                        .add("userdata1", String.format("%s %s %s timezone(%d) language(%s)", BuildHelper.getCpuAbi(), BuildHelper.getBrand(), BuildHelper.getAndroidVersion(), timezone, language + "-" + country))
                        .add("userdata2", "")
                        .add("authToken", autoToken)
                        .add("remark", MD5Util.MD5(String.format("%s_REMARK_SALT", autoToken)))
                        .build();

                Request request = new Request.Builder().url("http://stats.example/soft/api/uploadUseRecord").post(body).build();

                try {
                    // Runs synchronously on this worker thread; the reply is only logged, and an
                    // I/O failure is printed and dropped.
                    Response response = okHttpClient.newCall(request).execute();
                    String result = response.body().string();
                    Log.d(TAG, "result: " + result);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns a value in 0..max-1, or 0 when max is zero or negative, where nextInt would throw.
     */
    public static int getRandNum(int max) {
        if (max > 0) {
            return secureRandom.nextInt(max);
        }
        return 0;
    }

    /**
     * Returns the versionName from the package manager, or an empty string if the package can't be
     * found.
     */
    public static String getAPPVersion(Context ctx) {
        String version = "";
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Sorts entries by key with String.compareTo, so uppercase letters sort before lowercase. It
     * then concatenates only the values in that order, appends g_signToken and returns the MD5 of
     * the result. For example, {b:"2", a:"1"} hashes "12" followed by the token.
     */
    private static String getParamSign(Map<String, String> content){
        // 1 获取集合
        List<Map.Entry<String,String>> infoIds = new ArrayList<Map.Entry<String, String>>(content.entrySet());
        // 2 对集合进行排序
        Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {
            public int compare(Map.Entry<String, String> s1, Map.Entry<String, String> s2) {
                // 按照名称进行升序排列
                if(s1.getKey().compareTo(s2.getKey()) > 0){
                    return 1;
                }else if(s1.getKey().compareTo(s2.getKey()) < 0){
                    return -1;
                }else{
                    return 0;
                }
            }
        });

        String signcontent = new String();
        // 3 输出
        for(Map.Entry<String, String> mapping : infoIds){
            signcontent += mapping.getValue();
        }

        signcontent += g_signToken;
        return MD5Util.MD5(signcontent);

    }

    /**
     * Uses the same key order, but each entry adds "key=value" with no separator between pairs, so
     * {time:"5", nonce:"7"} gives "nonce=7time=5". That string gets an HMAC-SHA1 under g_secretkey
     * and Base64 encoding. encodeUrl then turns Base64's '+', '/' and '=' into %2B, %2F and %3D.
     */
    private static String getHmacsha1ParamSign(Map<String, String> content){
        // 1 获取集合
        List<Map.Entry<String,String>> infoIds = new ArrayList<Map.Entry<String, String>>(content.entrySet());
        // 2 对集合进行排序
        Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {
            public int compare(Map.Entry<String, String> s1, Map.Entry<String, String> s2) {
                // 按照名称进行升序排列
                if(s1.getKey().compareTo(s2.getKey()) > 0){
                    return 1;
                }else if(s1.getKey().compareTo(s2.getKey()) < 0){
                    return -1;
                }else{
                    return 0;
                }
            }
        });

        String signcontent = new String();
        // 3 输出
        for(Map.Entry<String, String> mapping : infoIds){
            signcontent += String.format("%s=%s", mapping.getKey(), mapping.getValue());
        }

        Log.d(TAG, "before sign: " + signcontent);

        String sign = hmacsha1(signcontent, g_secretkey);
        Log.d(TAG, "after sign: " + sign);
        return encodeUrl(sign);
    }


    /**
     * Returns the Base64 of the 20-byte HMAC-SHA1 of the UTF-8 data under the UTF-8 key, or null
     * if any step throws.
     */
    public static String hmacsha1(String data, String key) {

        try {
            //根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);

            //生成一个指定 Mac 算法 的 Mac 对象
            Mac mac = Mac.getInstance(algorithm);

            //用给定密钥初始化 Mac 对象
            mac.init(signingKey);

            //完成 Mac 操作
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));

            return  LuBase64.getEncoder().encodeToString(rawHmac);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces reserved characters with percent escapes, one character kind at a time. '%' goes
     * first so the escapes added later aren't escaped again: "a+b" becomes "a%2Bb", whereas doing
     * '%' last would give "a%252Bb". Other characters pass through unchanged, and a null argument
     * throws.
     */
    public static String encodeUrl(String url){
        String new_url = "";
        new_url = url.contains("%") ? url.replace("%", "%25") : url;
        new_url = new_url.contains("+") ? new_url.replace("+", "%2B") : new_url;
        new_url = new_url.contains(" ") ? new_url.replace(" ", "%20") : new_url;
        new_url = new_url.contains("/") ? new_url.replace("/", "%2F") : new_url;
        new_url = new_url.contains("?") ? new_url.replace("?", "%3F") : new_url;
        new_url = new_url.contains("#") ? new_url.replace("#", "%23") : new_url;
        new_url = new_url.contains("&") ? new_url.replace("&", "%26") : new_url;
        new_url = new_url.contains("=") ? new_url.replace("=", "%3D") : new_url;
        new_url = new_url.contains(":") ? new_url.replace(":", "%3A") : new_url;
        new_url = new_url.contains("[") ? new_url.replace("[", "%5B") : new_url;
        new_url = new_url.contains("]") ? new_url.replace("]", "%5D") : new_url;
        new_url = new_url.contains("@") ? new_url.replace("@", "%40") : new_url;
        new_url = new_url.contains("!") ? new_url.replace("!", "%21") : new_url;
        new_url = new_url.contains("$") ? new_url.replace("$", "%24") : new_url;
        new_url = new_url.contains("(") ? new_url.replace("(", "%28") : new_url;
        new_url = new_url.contains(")") ? new_url.replace(")", "%29") : new_url;
        new_url = new_url.contains("*") ? new_url.replace("*", "%2A") : new_url;
        new_url = new_url.contains(",") ? new_url.replace(",", "%2C") : new_url;
        new_url = new_url.contains(";") ? new_url.replace(";", "%3B") : new_url;
        return new_url;
    }

    /**
     * Changes the caller's map: time (in ms) and nonce are added and signed together with the
     * caller's entries, then sign is added, so the signature never covers itself. Any existing
     * time, nonce or sign entries are overwritten.
     */
    public static JSONObject serverRequest(String api, Map<String,String> parames) {

        parames.put("time", Long.valueOf(System.currentTimeMillis()).toString());
        parames.put("nonce", Integer.valueOf(getRandNum(100000000)).toString());

        String sign = getHmacsha1ParamSign(parames);

        parames.put("sign", sign);

        String host = LuDefaultSetting.getServerAddress(LuBasicApplication.m_context).split(":")[0];
        String serverAddress = "http://" + host + ":8090/api/" + api;
        Log.i(TAG, "serverAddress: " + serverAddress);
        FormBody.Builder builder = new FormBody.Builder();

        for(Map.Entry<String,String> entry : parames.entrySet()){
            builder.add(entry.getKey(), entry.getValue());
        }
        FormBody body = builder.build();

        try {
            Request request = new Request.Builder()
                    .url(serverAddress)
                    .post(body)
                    .build();
            Log.d(TAG, "will send request to url " + request.url() + " with body " + parames);
            OkHttpClient client = new OkHttpClient();
            // Only the connect timeout is set, to 5 s; reads and writes keep OkHttp's defaults.
            client = client.newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .build();
            //修改http配置并返回新实例，设置连接超时

            Response response = client.newCall(request).execute();
            String result = response.body().string();
            Log.d(TAG, "result: " + result);
            // The method returns null after a network failure or a reply that isn't a JSON object.
            if (result != null) {
                return new JSONObject(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {e.printStackTrace();}
        return  null;
    }
}
