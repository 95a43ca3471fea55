/*
 * Describes one file listed on a device: its path, size, a readable size string, local target path
 * and download state, which starts as succeed if the local file database already holds the file
 * id. LuDevFileManage moves it through the download states and updates downloadedSize as progress
 * arrives.
 */
package mykj.cytxipc.com.DataCenter;

import android.content.Context;

import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;

public class LuDevFileModel {

    // 设备ID
    public String devid = null;
    // 文件ID，与文件名相同
    public String fileID = null;
    // 文件名,为了给用户看的 xx.jpg xx.h264
    public String fileName = null;
    // 文件尺寸
    public long fileSize = 0;
    // 文件路径
    public String filePath = null;

    public String strFileSize = "0 MB";

    public boolean isSelected = false;

    // 下载状态
    public int downloadState = LuDevFileManage.LuDownloadState_none;

    /**
     * Fraction from 0 to 1 as downloadedSize over fileSize; a zero fileSize gives NaN or infinity
     * from float division.
     */
    public float downloadProgress() {
        return downloadedSize*1.0f / fileSize;
    }

    public long downloadedSize = 0;

    public int positionInAdapter = -1;

    // 下载到的本地路径
    public String targetPath = null;

    public boolean isVideo = false;
    public boolean isImage = false;

    public LuDevFileModel(Context context, String devId, String filePath, String fileSize) {
        this.filePath = filePath;
        this.fileSize = Long.valueOf(fileSize);

        // Id and display name are both the last path segment, so same-named files on different
        // paths share one id.
        this.fileID = this.fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        this.devid = devId;

        // 如果文件尺寸小于 1024
        if (this.fileSize < 1024) {
            this.strFileSize = String.format("%.1f byte", this.fileSize * 1.0f);
        } // 如果文件尺寸小于 1024 * 1024
        else if (this.fileSize < (1024 * 1024)) {
            // Example: 2048 bytes gives "2.0 KB" and 3145728 bytes gives "3.0 MB".
            this.strFileSize = String.format("%.1f KB", this.fileSize * 1.0f / 1024.0f);
        } else {
            this.strFileSize = String.format("%.1f MB", this.fileSize * 1.0f / (1024.0f * 1024.0f));
        }

        this.targetPath = LuFileManager.appendingPathComponent(
                LuFileManager.VIDEO_FILE_PATH, this.fileID);

        LuLocalFileModel localFileModel = LuLocalFileSQLiteOpenHelper.getInstance(context).queryFileByFileID(this.fileID);
        if (localFileModel == null) {
            this.downloadState = LuDevFileManage.LuDownloadState_none;
        } else {
            this.downloadState = LuDevFileManage.LuDownloadState_succeed;
        }

        this.isVideo = LuFileManager.isVideo(this.fileName);
        this.isImage = LuFileManager.isImage(this.fileName);

    }

}
