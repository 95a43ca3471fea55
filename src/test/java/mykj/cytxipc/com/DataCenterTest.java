package mykj.cytxipc.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDataCenterInterface;
import mykj.cytxipc.com.DataCenter.LuDeviceStateCenter;

/** LuDataCenter as the app starts it (application onCreate, then initSDk as the main screen does). */
public class DataCenterTest extends AppTestSupport {
    private LuDataCenter dc;

    @Before
    public void startSdk() {
        dc = LuDataCenter.getInstance();
        dc.initSDk();
    }

    private void addOnline(String id, String pwd) {
        if (dc.camModelForDevID(id) == null) dc.addDevice(id, pwd, id, false);
        waitUntil(id + " state", () -> LuDeviceStateCenter.getInstance().stateForDevID(id)
                != LuDeviceStateCenter.LuDeviceState_connecting
                && LuDeviceStateCenter.getInstance().stateForDevID(id) != LuDeviceStateCenter.LuDeviceState_offline, 10000);
    }

    @Test
    public void cameraLogsInWithItsPasswordAndWrongOneIsPasswordError() {
        addOnline("IPC100001", "123456");
        addOnline("IPC100002", "000000");
        assertEquals(LuDeviceStateCenter.LuDeviceState_online, LuDeviceStateCenter.getInstance().stateForDevID("IPC100001"));
        assertEquals(LuDeviceStateCenter.LuDeviceState_pwd_error, LuDeviceStateCenter.getInstance().stateForDevID("IPC100002"));
    }

    @Test
    public void setThenGetCameraParameter() throws Exception {
        addOnline("IPC100001", "123456");
        List<String> replies = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                replies.add(i.getStringExtra("result"));
            }
        }, new IntentFilter(LuDataCenter.g_deviceParamNotification));
        dc.setDeviceParam(dc.camModelForDevID("IPC100001"), "setVideoControlParam", new JSONObject().put("u8FilpMirror", 3));
        dc.getDeviceParam(dc.camModelForDevID("IPC100001"), "getVideoControlParam");
        waitUntil("parameter reply", () -> replies.stream().anyMatch(r -> r.contains("getVideoControlParam")), 10000);
        String reply = replies.stream().filter(r -> r.contains("getVideoControlParam")).findFirst().get();
        assertEquals(3, new JSONObject(reply).getJSONObject("getVideoControlParam").getInt("u8FilpMirror"));
    }

    @Test
    public void openVideoDeliversDecodableH264() {
        addOnline("IPC100001", "123456");
        List<byte[]> keyFrames = new ArrayList<>();
        dc.setInterface(new LuDataCenterInterface() {
            @Override
            public void handleVideoData(int videoID, byte[] buffer, int bufLen, int w, int h, boolean key, boolean h265) {
                if (key && !h265) synchronized (keyFrames) { keyFrames.add(buffer.clone()); }
            }

            @Override
            public void didStopRecord(String cameraID, int identify, String recordPath) {
            }
        });
        dc.openVideo("IPC100001", 0);
        waitUntil("a key frame", () -> { synchronized (keyFrames) { return !keyFrames.isEmpty(); } }, 10000);
        dc.closeVideo("IPC100001", 0);
        Picture pic = new H264Decoder().decodeFrame(ByteBuffer.wrap(keyFrames.get(0)),
                Picture.create(1920, 1088, ColorSpace.YUV420J).getData());
        assertNotNull(pic);
        assertTrue(pic.getWidth() > 0);
    }

    @Test
    public void cloudAccountRegistersLogsInAndListsItsCamera() {
        String account = "13800000001";
        assertEquals(0, dc.getSMSCode(account, 2));
        assertEquals(0, dc.regist(account, "pw1234", cloud.getHttp().getSmsCode(account)));
        assertTrue(dc.login(account, "wrong") != 0);
        assertEquals(0, dc.login(account, "pw1234"));
        assertEquals(0, dc.addDevice("IPC100001", "123456", "front"));
        assertEquals("front", dc.camModelForDevID("IPC100001").camAlias);
        dc.logout();
    }
}
