/*
 * Describes one locally saved photo or video of a device: its path, name, size, modification time,
 * selection flag and thumbnail path. The path-based constructor reads the file's metadata and
 * writes a low-quality JPEG thumbnail under the thumbnail folder, named by the MD5 of the file
 * name. The other constructor takes every value as given, and both end in initFileModel. The date
 * helpers and compareTo rely on dateTime having the "yyyy-MM-dd HH:mm:ss" layout, and sorting puts
 * the newest file first.
 */
package mykj.cytxipc.com.DataCenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mykj.cytxipc.com.Tools.LuFileManager;
import mykj.cytxipc.com.Tools.MD5Util;

public class LuLocalFileModel implements Comparable<LuLocalFileModel>{
    public static final int LuLocalFileType_photo = 0;
    public static final int LuLocalFileType_video = 1;
    public String fileID = null;
    public String devid = null;

    public String videoDuration = null;
    public long fileSize = 0;
    public boolean isVideo = false;
    public boolean isSelected = false;
    public String dateTime = null;
    public String fileName = null;
    public String filePath = null;
    public String previewPath = null;

    /**
     * Holds LuLocalFileType_photo or LuLocalFileType_video; isVideo is derived from it.
     */
    public int filetype = 0;

    public LuLocalFileModel(String filePath,String devid,int fileType,String fileID){
        String filename = LuFileManager.lastPathComponent(filePath);
        String previewPath = LuFileManager.appendingPathComponent(LuFileManager.THUMB_FILE_PATH,MD5Util.MD5(filename));
        File file = new File(filePath);
        // Modification time in the fixed-width layout that getFileDate and getFileTime slice by
        // position.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified()));
        String videoDuration = "00:00"; //TODO 没有获取时长
        // Whether the thumbnail comes from a video frame or a decoded image is decided by the file
        // name, independently of the fileType argument. Any existing thumbnail at previewPath is
        // overwritten, and if decoding fails none is written.
        if(LuFileManager.isVideo(filename)) { //视频
            Bitmap bitmap = LuFileManager.getMp4Bitmap(filePath);
            if (bitmap != null) {
                try (FileOutputStream fos = new FileOutputStream(previewPath)) {
                    // 以较低质量保存缩略图
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else{ //图片
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                try (FileOutputStream fos = new FileOutputStream(previewPath)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long fileSize = file.length();
        if(fileID == null) { //未指定时由文件名和大小生成
            // The default ID is the name followed by the byte size, e.g. "clip.mp4" of 2048 bytes
            // gives "clip.mp42048".
            fileID = filename + Long.valueOf(fileSize).toString();
        }
        initFileModel(fileID,devid,filename,filePath,previewPath,dateTime,videoDuration,fileSize,fileType);
    }

    public LuLocalFileModel(String fileID,String devid,String fileName,String filePath,String previewPath,String dateTime,String videoDuration,long fileSize,int fileType){
        initFileModel(fileID,devid,fileName,filePath,previewPath,dateTime,videoDuration,fileSize,fileType);
    }

    public void initFileModel(String fileID,String devid,String fileName,String filePath,String previewPath,String dateTime,String videoDuration,long fileSize,int fileType){
        this.fileID = fileID;
        this.devid = devid;
        this.fileName = fileName;
        this.filePath = filePath;
        this.previewPath = previewPath;
        this.dateTime = dateTime;
        this.videoDuration = videoDuration;
        this.fileSize = fileSize;
        this.filetype = fileType;
        isVideo = fileType == LuLocalFileType_video;
    }

    public String descryption(){
        return String.format("fileid = %s, devid = %s filename = %s previewPath = %s",fileID,devid,fileName,previewPath);
    }

    public String getFileDate(){
        // Characters 0 to 9 of the fixed layout, i.e. the date part.
        return dateTime.substring(0,10);//yyyy-mm-dd格式
    }

    public String getFileTime(){
        return dateTime.substring(11,dateTime.length());//HH:mm:ss格式
    }

    public long getHeaderID(){
        // The date part with its dashes removed, read as an eight-digit number, so all files from
        // the same day share one header ID.
        return Long.parseLong(getFileDate().replace("-",""));
    }

    @Override
    public int compareTo(LuLocalFileModel cmpModel) {
        // The comparison is reversed (the argument's time against this one's). Because the layout
        // is zero-padded, string order matches time order, so sorting puts the newest file first.
        return cmpModel.dateTime.compareTo(dateTime);
    }

}
