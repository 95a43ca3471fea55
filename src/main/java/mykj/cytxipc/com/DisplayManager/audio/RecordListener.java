/*
 * Callbacks for the start and stop of a recording and for each block of recorded bytes.
 */
package mykj.cytxipc.com.DisplayManager.audio;

public interface RecordListener {
    void onStartRecord();
    void onStopRecord();
    void onRecordData(byte[] data);
}
