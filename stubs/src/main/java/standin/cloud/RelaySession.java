// Part of the P2P relay stand-in (see Relay): one SDK connection, its frames read and dispatched
// to the stand-in cameras, and the camera's events, frames and file chunks sent back.
package standin.cloud;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class RelaySession implements Runnable {
    private final Relay mRelay;
    private final Socket mSocket;
    private final DataOutputStream mOut;

    RelaySession(Relay relay, Socket socket) throws IOException {
        mRelay = relay;
        mSocket = socket;
        mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            while (true) {
                char type = (char) in.readByte();
                String id = in.readUTF();
                String text = in.readUTF();
                int a = in.readInt();
                in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                dispatch(type, id, text, a, data);
            }
        } catch (IOException e) {
            // the SDK went away
        } finally {
            close();
        }
    }

    private void dispatch(char type, String id, String text, int a, byte[] data) {
        if (type == 'L') {
            for (StandInCamera cam : mRelay.cameras()) {
                if (cam.isLan()) {
                    event("LanScanResult", "id=" + cam.getId() + "&addr=127.0.0.1:" + mRelay.getPort(), "");
                }
            }
            return;
        }
        StandInCamera cam = mRelay.camera(id);
        if (cam == null) {
            if (type == 'C') {
                event("Offline", "", id);
            } else if (type == 'G') {
                send('R', id, text, 0, 0, null);
            }
            return;
        }
        switch (type) {
            case 'C': cam.connect(this); break;
            case 'D': if (cam.detach(this)) event("Disconnect", "", id); break;
            case 'M': cam.message(this, new String(data, StandardCharsets.UTF_8)); break;
            case 'V': cam.startVideo(this, a); break;
            case 'v': cam.stopVideo(this, a); break;
            case 'G': cam.sendFile(this, text, a); break;
            case 'g': cam.cancelFile(this); break;
            default: break;
        }
    }

    synchronized boolean send(char type, String id, String text, int a, int b, byte[] data) {
        try {
            mOut.writeByte(type);
            mOut.writeUTF(id);
            mOut.writeUTF(text);
            mOut.writeInt(a);
            mOut.writeInt(b);
            mOut.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                mOut.write(data);
            }
            mOut.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void event(String act, String data, String capId) {
        send('E', capId, act, 0, 0, data.getBytes(StandardCharsets.UTF_8));
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
        }
        for (StandInCamera cam : mRelay.cameras()) {
            cam.detach(this);
        }
        mRelay.closed(this);
    }
}
