// Stand-in for the maker's cloud: the program that runs the HTTP API stand-in (CloudHttp) and the
// P2P relay (Relay) with the stand-in cameras listed in a cameras file (StandInCamera), both on
// 127.0.0.1. State is kept in memory only.
//   java standin.cloud.CloudStandIn [httpPort (8090)] [relayPort (7781)] [camerasFile (stubs/cameras.csv)]
package standin.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudStandIn {
    private final CloudHttp mHttp;
    private final Relay mRelay;
    private final Map<String, StandInCamera> mCameras;

    private CloudStandIn(CloudHttp http, Relay relay, Map<String, StandInCamera> cameras) {
        mHttp = http;
        mRelay = relay;
        mCameras = cameras;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int relayPort = args.length > 1 ? Integer.parseInt(args[1]) : 7781;
        File cameras = new File(args.length > 2 ? args[2] : "stubs/cameras.csv");
        CloudStandIn standIn = start(httpPort, relayPort, cameras);
        System.out.println("HTTP API stand-in: http://127.0.0.1:" + standIn.getHttp().getPort() + "/api/");
        System.out.println("P2P relay: 127.0.0.1:" + standIn.getRelayPort()
                + " (the app's server address setting: 127.0.0.1:" + standIn.getRelayPort() + ")");
        for (StandInCamera cam : standIn.mCameras.values()) {
            System.out.println("camera " + cam.getId() + (cam.isLan() ? " (LAN)" : ""));
        }
        Thread.currentThread().join();
    }

    // Ports 0 take free ports.
    public static CloudStandIn start(int httpPort, int relayPort, File camerasFile) throws IOException {
        CloudHttp http = new CloudHttp(httpPort);
        Map<String, StandInCamera> cameras = new LinkedHashMap<>();
        for (String line : Files.readAllLines(camerasFile.toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split(",");
            if (line.trim().isEmpty() || line.startsWith("#") || row.length < 4 || row[0].trim().equals("id")) {
                continue;
            }
            StandInCamera cam = new StandInCamera(row, http, Collections.unmodifiableCollection(cameras.values()));
            cameras.put(cam.getId(), cam);
        }
        http.start();
        Relay relay = new Relay(relayPort, cameras);
        relay.start();
        for (StandInCamera cam : cameras.values()) {
            cam.start();
        }
        return new CloudStandIn(http, relay, cameras);
    }

    public void stop() {
        mRelay.stop();
        for (StandInCamera cam : mCameras.values()) {
            cam.stop();
        }
        mHttp.stop();
    }

    public CloudHttp getHttp() {
        return mHttp;
    }

    public int getRelayPort() {
        return mRelay.getPort();
    }

    public StandInCamera getCamera(String id) {
        return mCameras.get(id);
    }
}
