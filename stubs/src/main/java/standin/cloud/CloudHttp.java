// Stand-in for the maker's cloud HTTP API (form POST to /api/<api>, reply {"retCode","message","data"}):
// accounts, their cameras, shares, pending camera passwords, heartbeat records and alarm messages,
// kept in memory and computed from what the app and the stand-in cameras did. time/nonce/sign are ignored.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudHttp {

    private static final int MAX_HEARTBEATS = 100;

    private static class User {
        int id;
        String mobile, email, pwd;   // pwd as the app sends it (MD5 of MD5, hex)
        String account() { return mobile != null ? mobile : email; }
    }

    /** One camera row of one account: its own (sharedBy == null) or shared to it by another account. */
    private static class Cam {
        long id;
        User user, sharedBy;
        String deviceId, name, pwd;
    }

    private static class Msg {
        long id, time;
        String deviceId;
        int msgType, msgLevel;
    }

    private final int mPort;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private final SecureRandom mRandom = new SecureRandom();
    private final List<User> mUsers = new ArrayList<>();
    private final List<Cam> mCams = new ArrayList<>();
    private final List<Msg> mMsgs = new ArrayList<>();
    private final Map<String, String> mSmsCodes = new HashMap<>();
    private final Map<String, String> mPendingPwds = new HashMap<>();
    private final Map<String, String> mPushTokens = new HashMap<>();
    private final Map<String, List<Object>> mHeartbeats = new HashMap<>();
    private final Map<String, List<Object>> mAwakens = new HashMap<>();
    private final Map<String, Long> mAwakenTimes = new HashMap<>();
    private long mNextCamId = 1;
    private long mNextMsgId = 1;

    public CloudHttp(int port) {
        mPort = port;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/api/", this::handle);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mPort;
    }

    public synchronized void addAlarmMessage(String deviceId, int msgType, int msgLevel) {
        Msg m = new Msg();
        m.id = mNextMsgId++;
        m.time = System.currentTimeMillis();
        m.deviceId = deviceId;
        m.msgType = msgType;
        m.msgLevel = msgLevel;
        mMsgs.add(m);
    }

    public synchronized void addHeartbeat(String deviceId, String imei) {
        List<Object> list = mHeartbeats.computeIfAbsent(deviceId, k -> new ArrayList<>());
        list.add(obj("timeStamp", System.currentTimeMillis(), "imei", imei));
        if (list.size() > MAX_HEARTBEATS) {
            list.remove(0);
        }
    }

    public synchronized long getAwakenTime(String deviceId) {
        Long t = mAwakenTimes.get(deviceId);
        return t != null ? t : 0;
    }

    public synchronized String getSmsCode(String account) {
        return mSmsCodes.get(account);
    }

    public synchronized void setPendingPwd(String deviceId, String pwd) {
        mPendingPwds.put(deviceId, pwd);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        try {
            String api = ex.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Object> reply;
            try {
                reply = answer(api, p);
            } catch (RuntimeException e) {   // missing or malformed parameter
                reply = err(1, "bad parameter: " + e.getMessage(), null);
            }
            out = json(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized Map<String, Object> answer(String api, Map<String, String> p) {
        String acc = p.containsKey("email") ? p.get("email") : p.get("mobile");
        switch (api) {
            case "user/sendMsgCode": {
                User u = findUser(acc);
                if ("2".equals(p.get("codeType")) && u != null) return err(4, "account already registered", null);
                if ("3".equals(p.get("codeType")) && u == null) return err(2, "account not registered", null);
                String code = String.format("%06d", mRandom.nextInt(1000000));
                mSmsCodes.put(acc, code);
                // The code is only printed to standard output and kept in memory for checkCode and
                // getSmsCode; nothing is delivered to the phone or mailbox, so whoever registers
                // or resets a password reads it from the console or through getSmsCode.
                System.out.println("[cloud stand-in] SMS code for " + acc + ": " + code);
                return ok(null);
            }
            case "user/regist": {
                if (acc == null || acc.isEmpty()) return err(1, "account missing", null);
                if (findUser(acc) != null) return err(4, "account already registered", null);
                if (!checkCode(acc, p.get("msgCode"))) return err(5, "wrong verification code", null);
                User u = new User();
                u.id = mUsers.size() + 1;
                if (acc.equals(p.get("email"))) u.email = acc; else u.mobile = acc;
                u.pwd = need(p, "userPwd");
                mUsers.add(u);
                return ok(null);
            }
            case "user/login": {
                User u = findUser(acc);
                if (u == null) return err(2, "account not registered", null);
                if (!u.pwd.equals(p.get("userPwd"))) return err(3, "wrong password", null);
                return ok(obj("appUserId", u.id));
            }
            case "user/updatePwdByCode": {
                String mobile = p.get("mobile");   // the app sends an email under "mobile" here too
                User u = findUser(mobile);
                if (u == null) return err(2, "account not registered", null);
                if (!checkCode(mobile, p.get("code"))) return err(5, "wrong verification code", null);
                u.pwd = need(p, "userPwd");
                return ok(null);
            }
            case "user/updatePwdByOldPwd": {
                User u = userById(p);
                if (u == null) return err(2, "account not registered", null);
                if (!u.pwd.equals(p.get("oldPwd"))) return err(3, "wrong old password", null);
                u.pwd = need(p, "userPwd");
                return ok(null);
            }
            case "user/updateToken": {
                if (p.get("lastUploadToken") != null) mPushTokens.remove(p.get("lastUploadToken"));
                mPushTokens.put(need(p, "token"), p.getOrDefault("deviceIds", ""));
                return ok(null);
            }
            case "device/deviceList": {
                User u = userById(p);
                if (u == null) return err(2, "account not registered", null);
                List<Object> list = new ArrayList<>();
                for (Cam c : mCams) {
                    if (c.user != u) continue;
                    Map<String, Object> o = obj("id", c.id, "deviceId", c.deviceId, "deviceName", c.name,
                            "devicePwd", c.pwd, "isShare", c.sharedBy != null ? 1 : 0,
                            "pwdResetByAdmin", mPendingPwds.containsKey(c.deviceId) ? 1 : 0);
                    if (c.sharedBy != null) o.put("shareByMobile", c.sharedBy.account());
                    Msg last = null;
                    for (Msg m : mMsgs) if (m.deviceId.equals(c.deviceId)) last = m;
                    if (last != null) o.put("lastMsg", obj("msgLevel", last.msgLevel, "uploadTime", time(last.time)));
                    list.add(o);
                }
                return ok(list);
            }
            case "device/addDevice": {
                User u = userById(p);
                if (u == null) return err(2, "account not registered", null);
                String devId = need(p, "deviceId");
                Cam owner = ownerCam(devId);
                if (owner != null) return err(6, "device already added", owner.user.account());
                Cam c = new Cam();
                c.id = mNextCamId++;
                c.user = u;
                c.deviceId = devId;
                c.name = p.getOrDefault("deviceName", "");
                c.pwd = p.getOrDefault("devicePwd", "");
                mCams.add(c);
                return ok(null);
            }
            case "device/delDevice": {
                User u = userById(p);
                Cam c = userCam(u, p.get("deviceId"));
                if (c == null) return err(7, "device not in this account", null);
                if (c.sharedBy == null) {
                    mCams.removeIf(x -> x.deviceId.equals(c.deviceId));   // the owner's delete drops the shares too
                } else {
                    mCams.remove(c);
                }
                return ok(null);
            }
            case "device/updateDevice": {
                User u = userById(p);
                long id = Long.parseLong(need(p, "id"));
                for (Cam c : mCams) {
                    if (c.id == id && c.user == u) {
                        if (p.containsKey("deviceName")) c.name = p.get("deviceName");
                        if (p.containsKey("devicePwd")) c.pwd = p.get("devicePwd");
                        return ok(null);
                    }
                }
                return err(7, "device not in this account", null);
            }
            case "device/getPendingPwd": {
                String pwd = mPendingPwds.get(need(p, "deviceId"));
                return pwd != null ? ok(pwd) : err(8, "no pending password", null);
            }
            case "device/clearPendingPwd": {
                String devId = need(p, "deviceId");
                String pwd = mPendingPwds.get(devId);
                if (pwd == null || !pwd.equals(p.get("newPwd"))) return err(8, "no such pending password", null);
                mPendingPwds.remove(devId);
                for (Cam c : mCams) if (c.deviceId.equals(devId)) c.pwd = pwd;
                return ok(null);
            }
            case "device/getShareUser": {
                String devId = need(p, "deviceId");
                List<Object> list = new ArrayList<>();
                for (Cam c : mCams) {
                    if (c.deviceId.equals(devId) && c.sharedBy != null) list.add(obj("mobile", c.user.mobile, "email", c.user.email));
                }
                return ok(list);
            }
            case "device/shareDevice": {
                User u = userById(p);
                User to = findUser(acc);
                if (u == null || to == null) return err(2, "account not registered", null);
                if (to == u) return err(1, "cannot share with yourself", null);
                List<Cam> owned = new ArrayList<>();
                for (String devId : need(p, "deviceIds").split(",")) {
                    if (devId.isEmpty()) continue;
                    Cam c = ownerCam(devId);
                    if (c == null || c.user != u) return err(7, "device not in this account: " + devId, null);
                    owned.add(c);
                }
                for (Cam c : owned) {
                    if (userCam(to, c.deviceId) != null) continue;   // already shared
                    Cam s = new Cam();
                    s.id = mNextCamId++;
                    s.user = to;
                    s.sharedBy = u;
                    s.deviceId = c.deviceId;
                    s.name = c.name;
                    s.pwd = c.pwd;
                    mCams.add(s);
                }
                return ok(null);
            }
            case "device/cancelShareDevice": {
                Cam c = userCam(findUser(acc), p.get("deviceId"));
                if (c == null || c.sharedBy == null) return err(7, "device not shared with this account", null);
                mCams.remove(c);
                return ok(null);
            }
            case "device/HBRecord":
                return ok(new ArrayList<>(mHeartbeats.getOrDefault(need(p, "deviceId"), new ArrayList<>())));
            case "device/awaken": {
                String devId = need(p, "deviceId");
                long now = System.currentTimeMillis();
                mAwakenTimes.put(devId, now);
                mAwakens.computeIfAbsent(devId, k -> new ArrayList<>()).add(obj("timeStamp", now));
                return ok(null);
            }
            case "device/awakenRecord":
                return ok(new ArrayList<>(mAwakens.getOrDefault(need(p, "deviceId"), new ArrayList<>())));
            case "msg/list": {
                String devId = need(p, "deviceId");
                boolean older = "2".equals(p.get("loadType"));
                long startId = older ? Long.parseLong(need(p, "startId")) : Long.MAX_VALUE;
                int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "100"));
                List<Object> list = new ArrayList<>();
                for (int i = mMsgs.size() - 1; i >= 0 && list.size() < pageSize; i--) {   // newest first
                    Msg m = mMsgs.get(i);
                    if (m.deviceId.equals(devId) && m.id < startId) {
                        list.add(obj("id", m.id, "deviceId", m.deviceId, "msgType", m.msgType,
                                "msgLevel", m.msgLevel, "uploadTime", time(m.time)));
                    }
                }
                return ok(list);
            }
            case "msg/delete": {
                List<Long> ids = new ArrayList<>();
                for (String s : need(p, "ids").split(",")) if (!s.isEmpty()) ids.add(Long.parseLong(s));
                mMsgs.removeIf(m -> ids.contains(m.id));
                return ok(null);
            }
            default:
                return err(404, "unknown api " + api, null);
        }
    }

    private User findUser(String account) {
        if (account == null) return null;
        for (User u : mUsers) if (account.equals(u.mobile) || account.equals(u.email)) return u;
        return null;
    }

    private User userById(Map<String, String> p) {
        int id = Integer.parseInt(need(p, "appUserId"));
        return id >= 1 && id <= mUsers.size() ? mUsers.get(id - 1) : null;
    }

    private Cam ownerCam(String deviceId) {
        for (Cam c : mCams) if (c.deviceId.equals(deviceId) && c.sharedBy == null) return c;
        return null;
    }

    private Cam userCam(User u, String deviceId) {
        for (Cam c : mCams) if (c.user == u && c.deviceId.equals(deviceId)) return c;
        return null;
    }

    private boolean checkCode(String account, String code) {
        String sent = mSmsCodes.get(account);
        if (sent == null || !sent.equals(code)) return false;
        mSmsCodes.remove(account);   // a code is good once
        return true;
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new IllegalArgumentException(key);
        return v;
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static Map<String, Object> ok(Object data) {
        return obj("retCode", 0, "message", "success", "data", data);
    }

    private static Map<String, Object> err(int code, String message, Object data) {
        return obj("retCode", code, "message", message, "data", data);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal JSON writer for maps, lists, strings, numbers and null. */
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof Collection) {
            String sep = "[";
            for (Object o : (Collection<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
