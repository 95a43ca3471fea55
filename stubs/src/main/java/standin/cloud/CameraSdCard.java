// Part of the stand-in cameras (see StandInCamera): the SD card, kept in memory. It holds the
// recordings the camera made (H.264 clips muxed into MP4 with jcodec, the frames kept for playback)
// and its pictures (JPEG), listed by date, time and type with paging, deleted, formatted.
package standin.cloud;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Keeps every entry in one list in the order added, each method locked on the card. add names an
 * entry by type, date, time and a counter that format does not reset. search filters by type (0
 * any, 1 N, 2 A, 3 P), date and minute range, newest-added first, then pages with u32StartIdx and
 * u32ExpectedCount (default 20) into path and size pairs. info rounds the used bytes up to whole
 * megabytes out of a fixed 8192. mp4 muxes frames into a memory buffer sized from their lengths
 * and marks SPS or IDR frames as key.
 */
class CameraSdCard {
    static final int TOTAL_MB = 8192;

    static class Entry {
        final String path;
        final char type;          // N normal clip, A alarm clip, P picture
        final long time;
        final byte[] bytes;
        final List<byte[]> frames;
        final int fps, width, height;

        Entry(String path, char type, long time, byte[] bytes, List<byte[]> frames, int fps, int width,
              int height) {
            this.path = path;
            this.type = type;
            this.time = time;
            this.bytes = bytes;
            this.frames = frames;
            this.fps = fps;
            this.width = width;
            this.height = height;
        }
    }

    private final List<Entry> mEntries = new ArrayList<>();
    private int mSeq = 0;

    synchronized Entry add(char type, long time, byte[] bytes, List<byte[]> frames, int fps, int w, int h) {
        Date date = new Date(time);
        String day = new SimpleDateFormat("yyyyMMdd").format(date);
        String name = type + "_" + day + "_" + new SimpleDateFormat("HHmmss").format(date) + "_" + (++mSeq)
                + (type == 'P' ? ".jpg" : ".mp4");
        Entry entry = new Entry((type == 'P' ? "/sdcard/snap/" : "/sdcard/record/") + day + "/" + name,
                type, time, bytes, frames, fps, w, h);
        mEntries.add(entry);
        return entry;
    }

    synchronized JSONObject search(JSONObject p) throws JSONException {
        int type = p.optInt("u8RecordTye");
        int from = p.optInt("u8StartHour") * 60 + p.optInt("u8StartMinute");
        int to = p.optInt("u8EndHour") * 60 + p.optInt("u8EndMinute");
        Calendar cal = Calendar.getInstance();
        List<Entry> found = new ArrayList<>();
        for (Entry e : mEntries) {
            cal.setTimeInMillis(e.time);
            int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            boolean typeOk = type == 0 || "NAP".indexOf(e.type) == type - 1;
            if (typeOk && cal.get(Calendar.YEAR) == p.optInt("u32Year")
                    && cal.get(Calendar.MONTH) + 1 == p.optInt("u8Month")
                    && cal.get(Calendar.DAY_OF_MONTH) == p.optInt("u8Day") && minute >= from && minute <= to) {
                found.add(0, e);
            }
        }
        int start = Math.max(0, p.optInt("u32StartIdx"));
        int end = Math.min(found.size(), start + p.optInt("u32ExpectedCount", 20));
        JSONArray list = new JSONArray();
        for (int i = start; i < end; i++) {
            list.put(found.get(i).path);
            list.put(String.valueOf(found.get(i).bytes.length));
        }
        JSONObject reply = new JSONObject();
        reply.put("u32RecordFileTotalCount", found.size());
        reply.put("stRecordFileList", list);
        return reply;
    }

    synchronized Entry find(String path) {
        for (Entry e : mEntries) {
            if (e.path.equals(path)) {
                return e;
            }
        }
        return null;
    }

    synchronized boolean delete(String path) {
        return mEntries.remove(find(path));
    }

    synchronized void format() {
        mEntries.clear();
    }

    synchronized List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Entry e : mEntries) {
            paths.add(e.path);
        }
        return paths;
    }

    synchronized JSONObject info() throws JSONException {
        long used = 0;
        for (Entry e : mEntries) {
            used += e.bytes.length;
        }
        int usedMb = (int) ((used + (1 << 20) - 1) >> 20);
        JSONObject reply = new JSONObject();
        reply.put("u32TotalSize", TOTAL_MB);
        reply.put("u32AvailableSize", TOTAL_MB - usedMb);
        reply.put("u32UsedSize", usedMb);
        return reply;
    }

    static boolean isKey(byte[] frame) {
        int nal = frame[frame[2] == 1 ? 3 : 4] & 0x1f;
        return nal == 7 || nal == 5;
    }

    static byte[] mp4(List<byte[]> frames, int fps, int w, int h) throws IOException {
        int size = 65536;
        for (byte[] f : frames) {
            size += f.length + 16;
        }
        ByteBufferSeekableByteChannel ch = ByteBufferSeekableByteChannel.writeToByteBuffer(ByteBuffer.allocate(size));
        MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(ch);
        MuxerTrack track = muxer.addVideoTrack(Codec.H264,
                VideoCodecMeta.createSimpleVideoCodecMeta(new Size(w, h), ColorSpace.YUV420J));
        for (int i = 0; i < frames.size(); i++) {
            byte[] f = frames.get(i);
            track.addFrame(Packet.createPacket(ByteBuffer.wrap(f.clone()), i, fps, 1, i,
                    isKey(f) ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        }
        muxer.finish();
        ByteBuffer out = ch.getContents();
        out.limit((int) ch.size());
        out.position(0);
        return NIOUtils.toArray(out);
    }
}
