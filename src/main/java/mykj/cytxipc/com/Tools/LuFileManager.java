/*
 * Builds the app's storage folder paths on external storage and offers static helpers to create,
 * test and delete files and folders, join and split paths, classify media by extension, and make
 * thumbnails and read duration or frames from videos. Every folder path is fixed once, when the
 * class first loads: ROOT_PATH is read from the OEM setting and then joined onto the external
 * storage root. initLocalDir creates those folders, and the delete helpers call one another
 * recursively to remove directory trees. Bitmap work goes through saveBitmap, which writes a JPEG
 * file next to the source with a ".thumb" suffix.
 */
package mykj.cytxipc.com.Tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LuFileManager {

    public static final String TAG = "LuFileManager";
    /**
     * Evaluated once at class load, so a later change to LuUtils.g_current_oem does not move any
     * of the folders below; declared first because the following fields read it.
     */
    public static String ROOT_PATH = getFileRootPath();
    public static String IMAGE_FILE_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + "Images/";//照片
    public static String VIDEO_FILE_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + "Videos/";//视频
    public static String APP_LOG_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + "Logs/";//日志
    public static String THUMB_FILE_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + "Thumbnail/";//视频预览图
    public static String PREVIEW_FILE_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + "Previews/";//离线预览文件
    public static String TMP_FILE_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + ".Tmp/";//缓存文件
    public static String PWD_FILE_PATH = Environment.getExternalStorageDirectory() + ROOT_PATH + "Pwd/";//指定设备的密码

    /**
     * Picks the app folder by OEM. Any other value gives the root "/", so the folders sit
     * directly under external storage.
     */
    public static String getFileRootPath() {
        String path = "/";
        if (LuUtils.g_current_oem == LuUtils.g_oem_cytx) {
            path = "/CYTX/";
        } else if (LuUtils.g_current_oem == LuUtils.g_oem_xgsx) {
            path = "/XGSX/";
        }
        return path;
    }

    /**
     * Creates the root folder and each media, log, cache and password folder only when missing; a
     * failed mkdirs is only logged, never reported to the caller.
     */
    public static void initLocalDir(Context ctx) {
        String path = Environment.getExternalStorageDirectory() + ROOT_PATH;
        File rootDIR = new File(path);
        if (!rootDIR.exists()) {
            boolean result = rootDIR.mkdirs();
            Log.i(TAG, ROOT_PATH + " mkdirs result:" + result);
        }

        rootDIR = new File(IMAGE_FILE_PATH);
        if (!rootDIR.exists()) {
            boolean result = rootDIR.mkdirs();
            Log.i(TAG, IMAGE_FILE_PATH + " mkdirs result:" + result);
        }

        rootDIR = new File(VIDEO_FILE_PATH);
        if (!rootDIR.exists()) {
            boolean result = rootDIR.mkdirs();
            Log.i(TAG, VIDEO_FILE_PATH + " mkdirs result:" + result);
        }

        rootDIR = new File(PREVIEW_FILE_PATH);
        if (!rootDIR.exists()) {
            boolean result = rootDIR.mkdirs();
            Log.i(TAG, PREVIEW_FILE_PATH + " mkdirs result:" + result);
        }

        rootDIR = new File(TMP_FILE_PATH);
        if (!rootDIR.exists()) {
            boolean result = rootDIR.mkdirs();
            Log.i(TAG, TMP_FILE_PATH + " mkdirs result:" + result);
        }

        rootDIR = new File(APP_LOG_PATH);
        if (!rootDIR.exists()) {
            boolean result = rootDIR.mkdirs();
            Log.i(TAG, APP_LOG_PATH + " mkdirs result:" + result);
        }

        rootDIR = new File(THUMB_FILE_PATH);
        if (!rootDIR.exists()) {
            boolean result = rootDIR.mkdirs();
            Log.i(TAG, THUMB_FILE_PATH + " mkdirs result:" + result);
        }

        rootDIR = new File(PWD_FILE_PATH);
        if (!rootDIR.exists()) {
            boolean result = rootDIR.mkdirs();
            Log.i(TAG, PWD_FILE_PATH + " mkdirs result:" + result);
        }


        // The media scanner broadcast is best effort: any exception from it is swallowed so folder
        // setup still counts as done.
        try {
            // 通知媒体库扫描视频目录
            Uri fileUri = Uri.fromFile(new File(VIDEO_FILE_PATH));
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
        } catch (Exception ex) {
        }
    }

    /**
     * 删除文件或目录，不存在则返回false
     *
     * @param path
     * @return
     */

    public static boolean deletePath(String path) {
        //如果path为空或长度小于2
        if (path == null || path.length() < 2 || path.equals("/")) {
            // Refuses null and one-character paths, which includes "/", so a bad argument can
            // never start a recursive delete of the storage root.
            return false;
        }
        //新建文件
        File f = new File(path);
        if (!f.exists())
            return false;
        //如果是文件
        if (f.isFile()) {
            return deleteFile(path);
        }
        return deleteDirectory(path);//否则就是目录
    }

    /**
     * Deletes depth first: each file and subdirectory goes before the directory itself, which can
     * only be removed once empty.
     */
    public static boolean deleteDirectory(String dir) {

        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator))
            dir = dir + File.separator;

        File dirFile = new File(dir);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!dirFile.exists()) || (!dirFile.isDirectory()))
            return false;

        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Stops at the first entry that cannot be removed, leaving the rest in place and returning
        // false without deleting the directory.
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                Log.i("删除目录", files[i].getAbsolutePath() + " 成功");
                if (!flag) {
                    break;
                }
            }
            //删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }

        if (!flag)
            return false;

        //删除当前空目录
        if (dirFile.delete())
            return true;

        return false;
    }

    /**
     * Returns false for null or empty names, missing paths and directories, so it can be called on
     * optional paths such as a preview that may not exist.
     */
    public static boolean deleteFile(String fileName) {
        if (TextUtils.isEmpty(fileName))
            return false;
        try {
            File f = new File(fileName);
            if (f.isFile()) {

                if (f.exists() && f.delete()) {
                    return true;
                } else
                    return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 新建目标文件。
     *
     * @param filePath 文件路径
     */
    public static boolean createFile(String filePath) {
        // Returns false when the file already exists, so false does not always mean an error;
        // missing parent folders are created first.
        File destFile = new File(filePath);
        if (destFile.exists()) {
            Log.i(TAG, "目标文件已存在" + filePath);
            return false;
        }
        if (destFile.isDirectory()) {
            Log.i(TAG, "目标文件不能为目录！");
            return false;
        }
        if (!destFile.getParentFile().exists()) {
            // 如果目标文件所在的目录不存在，则创建父目录
            Log.i(TAG, "目标文件所在目录不存在，准备创建它！");
            if (!destFile.getParentFile().mkdirs()) {
                Log.i(TAG, "创建目标文件所在的目录失败！");
                return false;
            }
        }

        // 创建目标文件
        try {
            if (destFile.createNewFile()) {
                Log.i(TAG, "创建文件成功:" + filePath);
                return true;
            } else {
                Log.i(TAG, "创建文件失败！");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "创建文件失败！" + e.getMessage());
            return false;
        }
    }

    /**
     * Also returns false when the directory already exists; a trailing separator is added so "a/b"
     * and "a/b/" are treated the same.
     */
    public static boolean createDirectory(String dirName) {
        if (!dirName.endsWith(File.separator))
            dirName = dirName + File.separator;

        File dirFile = new File(dirName);
        if (dirFile.exists()) {
            return false;
        }

        boolean result = dirFile.mkdirs();//可以建立多层目录
        Log.d(TAG, "createDir: " + (result ? "成功" : "失败") + " " + dirName);

        return result;
    }

    /**
     * 创建临时文件
     *
     * @param prefix  临时文件名的前缀
     * @param suffix  临时文件名称的后缀
     * @param dirName 将在其中创建临时文件的目录，或者 null 表示系统默认的临时文件目录
     * @return 新建文件的完整路径
     */

    public static String createTempFile(String prefix, String suffix,
                                        String dirName) {
        // Returns the canonical path of the new file, or null on failure; with a null dirName the
        // platform's default temp folder is used.
        File tempFile = null;
        if (dirName == null) {
            try {
                tempFile = File.createTempFile(prefix, suffix);
                return tempFile.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, "创建临时文件失败：" + e.getMessage());
                return null;
            }
        } else {
            File dir = new File(dirName);
            if (!dir.exists()) {
                // Reached only when the folder is missing, so a false result here means mkdirs
                // itself failed.
                if (!createDirectory(dirName)) {
                    Log.i(TAG, "创建临时文件失败，不能创建临时文件所在的目录！");
                    return null;
                }
            }
            try {
                tempFile = File.createTempFile(prefix, suffix, dir);
                return tempFile.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, "创建临时文件失败！" + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Null or empty paths give false without touching the file system.
     */
    public static boolean isExist(String path) {
        if (path != null && !path.equals("")) {
            try {
                File out = new File(path);
                if (out.exists()) {
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "isExist() : " + e);
            }
        }
        return false;
    }

    /**
     * Yields 0 for a missing path, a directory or any error, which cannot be told apart from an
     * empty file.
     */
    public static long getFileSize(String path) {
        long result = 0;
        try {
            File out = new File(path);
            if (out.exists() && out.isFile()) {
                result = out.length();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Joins with exactly one slash: ("/a", "b") and ("/a/", "b") both give "/a/b". A null or empty
     * path gives null.
     */
    public static String appendingPathComponent(String path, String component) {
        if (path != null && path.length() >= 1) {
            String lastChar = path.substring(path.length() - 1, path.length());
            String res = path + "/" + component;
            if (lastChar.equals("/")) {
                res = path + component;
            }
            return res;
        } else
            return null;
    }

    /**
     * Trailing slashes are stripped before splitting: "/a/b/" gives "b", and "/" becomes "" and
     * gives "".
     */
    public static String lastPathComponent(String path) {
        if (path == null) {
            return null;
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] str_array = path.split("/");
        if (str_array.length > 0) {
            return str_array[str_array.length - 1];
        } else {
            return null;
        }
    }

    /**
     * Matching is case sensitive for all-lower or all-upper extensions only: "clip.MP4" matches,
     * "clip.Mp4" does not.
     */
    public static boolean isVideo(String fname) {
        return (fname.endsWith(".mp4") || fname.endsWith(".MP4") ||
                fname.endsWith(".mov") || fname.endsWith(".MOV") ||
                fname.endsWith(".avi") || fname.endsWith(".AVI") ||
                fname.endsWith(".ts") || fname.endsWith(".TS"));
    }

    public static boolean isImage(String fname) {
        return (fname.endsWith(".jpg") || fname.endsWith(".JPG") ||
                fname.endsWith(".jpeg") || fname.endsWith(".JPEG") ||
                fname.endsWith(".png") || fname.endsWith(".PNG"));
    }

    /**
     * Scales the image so its height lands near 120 pixels, writing the result as path + ".thumb";
     * null, empty or undecodable paths give false.
     */
    public static boolean createPicThumb(String path) {
        if (path == null || path.equals("")) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }

        // Integer division: a 1920x1080 image gives ratio 9 and a 213x120 thumbnail, while any
        // height below 240 gives ratio 1 and keeps full size.
        int ratio = bitmap.getHeight() / (120);
        if (ratio <= 0) {
            ratio = 1;
        }

        int newWidth = bitmap.getWidth() / ratio;
        int newHeight = bitmap.getHeight() / ratio;
        //参数true表示双线性过滤
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        return LuFileManager.saveBitmap(bitmap, path + ".thumb");
    }

    /**
     * Uses the platform's MINI_KIND video frame; if no frame can be made, the bitmap is null and
     * saveBitmap returns false.
     */
    public static boolean createRecThumb(String path) {
        if (path == null || path.equals("")) {
            return false;
        }

        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        return LuFileManager.saveBitmap(bitmap, path + ".thumb");
    }

    /**
     * Any existing file at path is replaced, and the bitmap is written as JPEG at quality 100.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        try {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);//压缩质量，已经是最高的了，就不压缩了
                out.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }


    /**
     * Returns whole seconds with fractions dropped, e.g. 65432 ms becomes 65; any failure,
     * including missing duration metadata, gives 0.
     */
    public static int getLocalVideoDuration(String videoPath) {
        int duration = 0;
        MediaMetadataRetriever mmr = null;
        // The file is opened here and its descriptor handed to the retriever; try-with-resources
        // closes the stream and finally releases the retriever.
        try (FileInputStream fis = new FileInputStream(new File(videoPath).getAbsolutePath())) {
            mmr = new MediaMetadataRetriever();
            Log.d(TAG, "videoPath: " + videoPath);
            mmr.setDataSource(fis.getFD());
            String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(s) / 1000;//返回的以ms为单位的视频时长，

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (mmr != null) mmr.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Returns a frame chosen by the retriever's default, or null if the source cannot be read; the
     * retriever is released in every case.
     */
    public static Bitmap getMp4Bitmap(String path) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (retriever != null) retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Only builds the path of a hidden marker file in the previews folder; nothing is created or
     * checked here.
     */
    public static File getIdentifyPath(Context ctx) {
        File dir = new File(PREVIEW_FILE_PATH);
        return new File(dir.getPath() + "/.donotdelete.mykj");
    }
}
