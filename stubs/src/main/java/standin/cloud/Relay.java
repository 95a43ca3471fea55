// Stand-in for the maker's P2P server: a relay on 127.0.0.1 between the SDK replacement
// (com.briletor.android.livemulti.pgLibLiveMultiRender) and the stand-in cameras. One TCP
// connection per SDK instance (RelaySession); frames are: type byte, camera id (UTF), text (UTF),
// two ints, a byte payload.
//   SDK -> relay: C connect, D disconnect, M message (payload JSON), L LAN scan, V/v video start/stop
//                 (int 1 = video id), G file get (text = camera path, int 1 = offset), g file cancel.
//   relay -> SDK: E event (text = action, payload = data), I video frame (text = "WxH", ints = video
//                 id, key flag; payload = H.264 Annex-B), B file chunk (text = path, ints = total size,
//                 offset), R file refused.
package standin.cloud;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Relay {
    private final ServerSocket mServer;
    private final Map<String, StandInCamera> mCameras;
    private final List<RelaySession> mSessions = new CopyOnWriteArrayList<>();

    public Relay(int port, Map<String, StandInCamera> cameras) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mCameras = cameras;
    }

    public void start() {
        Thread accept = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket socket = mServer.accept();
                    RelaySession session = new RelaySession(this, socket);
                    mSessions.add(session);
                    Thread t = new Thread(session, "relay-session-" + socket.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "relay-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void stop() {
        try {
            mServer.close();
        } catch (IOException e) {
        }
        for (RelaySession session : mSessions) {
            session.close();
        }
    }

    StandInCamera camera(String id) {
        return mCameras.get(id);
    }

    Collection<StandInCamera> cameras() {
        return mCameras.values();
    }

    void closed(RelaySession session) {
        mSessions.remove(session);
    }
}
