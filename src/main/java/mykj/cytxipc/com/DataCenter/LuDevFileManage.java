/*
 * Runs device file downloads one at a time: startDownload either hands a file to LuDataCenter at
 * once or queues it, and the broadcast receiver registered by initFileManage turns progress
 * notifications into state changes. mCurFileModel is the single active download and
 * willDownloadFileArrM the waiting queue, both guarded by globalLock. State changes are reported
 * through the optional LuDevFileManageCallback with the file id and adapter position. When a
 * download finishes, fails or is cancelled, autoDownloadNextFile starts the head of the queue, and
 * completed files are recorded in the local file database so startDownload refuses them
 * afterwards.
 */
package mykj.cytxipc.com.DataCenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper;

public class LuDevFileManage {
    private static final String TAG = "LuDevFileManage";


    /**
     * Created eagerly once; getInstance returns this object.
     */
    private static final LuDevFileManage g_devFileManage = new LuDevFileManage();

    /**
     * Values written to LuDevFileModel.downloadState and passed to the callback.
     */
    public static final int LuDownloadState_none = 0;
    public static final int LuDownloadState_failed = 1;
    public static final int LuDownloadState_downloading = 2;
    public static final int LuDownloadState_wait = 3;
    public static final int LuDownloadState_succeed = 4;

    public static LuDevFileManage getInstance() {
        return g_devFileManage;
    }

    private Object globalLock = new Object();

    private List<LuDevFileModel> willDownloadFileArrM;

    private LuDeviceParamReceiver mParamReceiver = null;


    public LuDevFileManage() {
        willDownloadFileArrM = new ArrayList<LuDevFileModel>();


    }

    private Object m_Lock = new Object();
    Context m_context = null;

    /**
     * Has to run before downloads start so the receiver exists and m_context is set for the
     * database insert on completion; calling it again unregisters the previous receiver first so
     * progress is not handled twice, ignoring any failure to unregister.
     */
    public void initFileManage(Context context) {
        if (m_context != null) {
            try {
                m_context.unregisterReceiver(mParamReceiver);
            } catch (Exception e) {
            }

        }
        m_context = context;


        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_downloadFileNotification);
        m_context.registerReceiver(mParamReceiver, filter);

    }

    /**
     * True from the moment a file is handed to LuDataCenter until it finishes, fails or is
     * cancelled.
     */
    public boolean isDownloading() {
        if (mCurFileModel != null) {
            return true;
        }
        return false;
    }

    private List<LuDevFileModel> mDownloadList = new ArrayList<LuDevFileModel>();
    // 当前正在下载的文件
    private LuDevFileModel mCurFileModel = null;

    public interface LuDevFileManageCallback {
        public void updateDownloadState(int downloadState, float progress, String fileID, int fileIndex);
    }

    private LuDevFileManageCallback mInterface = null;

    public void setInterface(LuDevFileManageCallback inter) {
        mInterface = inter;
    }

    public void downloadFile(Context context, LuDevFileModel fileModel) {
        startDownload(context, fileModel, false);
    }

    /**
     * Returns 0 when the download starts now, -1 if the file is already in the local database, -2
     * if already queued, -3 if it is the active download, and -4 after queuing it behind the
     * active one. bNext puts a queued file at the front instead of the end. Queue checks use
     * object identity, since LuDevFileModel does not override equals.
     */
    public int startDownload(Context context, final LuDevFileModel fileModel, boolean bNext) {
        synchronized (globalLock) {
            LuLocalFileModel localFileModel = LuLocalFileSQLiteOpenHelper.getInstance(context).queryFileByFileID(fileModel.fileID);
            if (localFileModel != null) {
                Log.d(TAG, fileModel.fileName + " did downloaded, donot download it again...");
                return -1;
            }

            if (willDownloadFileArrM.contains(fileModel)) {
                Log.d(TAG, fileModel.fileName + " did wait download, donot download it again...");
                return -2;
            }

            // 如果正在下载，直接返回，不用在下载一次
            if (mCurFileModel == fileModel) {
                Log.d(TAG, fileModel.fileName + " is downloading, donot download it again...");
                return -3;
            }

            //如果已有文件在下载，则加入等待队列
            if (mCurFileModel != null) {
                if (bNext) {
                    willDownloadFileArrM.add(0, fileModel);
                } else {
                    willDownloadFileArrM.add(fileModel);
                }

                fileModel.downloadState = LuDownloadState_wait;
                Log.d(TAG, String.format("%s is downloading, so %s will wait download, current wait count is %d",
                        mCurFileModel.fileName, fileModel.fileName, willDownloadFileArrM.size()));
                if (mInterface != null) {
                    mInterface.updateDownloadState(fileModel.downloadState, fileModel.downloadProgress(),
                            fileModel.fileID, fileModel.positionInAdapter);
                }
                return -4;
            } else {

                mCurFileModel = fileModel;

                LuDataCenter.getInstance().downloadFile(
                        mCurFileModel.devid, true,
                        mCurFileModel.filePath, mCurFileModel.targetPath);
                // The first state reported is wait; it becomes downloading only when the first
                // progress broadcast arrives.
                mCurFileModel.downloadState = LuDownloadState_wait;
                if (mInterface != null) {
                    mInterface.updateDownloadState(mCurFileModel.downloadState,
                            mCurFileModel.downloadProgress(), mCurFileModel.fileID,
                            mCurFileModel.positionInAdapter);
                }

                return 0;
            }
        }
    }

    /**
     * Pops the queue head into mCurFileModel and starts it; an empty queue leaves mCurFileModel as
     * the caller set it. Each caller in this class clears mCurFileModel first and holds
     * globalLock.
     */
    public void autoDownloadNextFile() {
        do {
            if (willDownloadFileArrM.size() <= 0) {
                break;
            }

            mCurFileModel = willDownloadFileArrM.get(0);
            willDownloadFileArrM.remove(0);

            LuDataCenter.getInstance().downloadFile(
                    mCurFileModel.devid, true,
                    mCurFileModel.filePath, mCurFileModel.targetPath);
            mCurFileModel.downloadState = LuDownloadState_wait;
            if (mInterface != null) {
                mInterface.updateDownloadState(mCurFileModel.downloadState,
                        mCurFileModel.downloadProgress(), mCurFileModel.fileID,
                        mCurFileModel.positionInAdapter);
            }

        } while (false);
    }

    /**
     * Stopping the active file passes false with null paths to LuDataCenter and moves on to the
     * next queued file; a queued file is simply removed. A file that is neither active nor queued
     * returns without a callback.
     */
    public void cancelDownload(final LuDevFileModel fileModel) {


        synchronized (globalLock) {
            // 取消当前正在下载的文件，并开始下载等待队列中的下一个
            if (mCurFileModel == fileModel) {
                LuDataCenter.getInstance().downloadFile(
                        mCurFileModel.devid, false, null, null);
                fileModel.downloadState = LuDownloadState_none;
                mCurFileModel = null;
                autoDownloadNextFile();
            } else {
                if (!willDownloadFileArrM.contains(fileModel)) {
                    return;
                }
                willDownloadFileArrM.remove(fileModel);
                fileModel.downloadState = LuDownloadState_none;
            }
            // Progress is reported as 0 so the row shows an empty bar.
            if (mInterface != null) {
                mInterface.updateDownloadState(
                        fileModel.downloadState,
                        0.0f,
                        fileModel.fileID,
                        fileModel.positionInAdapter);
            }

        }
    }


    /**
     * Stops the active file and clears the queue without starting anything new, reporting state
     * none with progress 0 for each affected file.
     */
    public void cancelAllDownload() {
        synchronized (globalLock) {
            if (mCurFileModel != null) {
                LuDataCenter.getInstance().downloadFile(
                        mCurFileModel.devid, false, null, null);
                mCurFileModel.downloadState = LuDownloadState_none;
                if (mInterface != null) {
                    mInterface.updateDownloadState(mCurFileModel.downloadState,
                            0.0f, mCurFileModel.fileID,
                            mCurFileModel.positionInAdapter);
                }
                mCurFileModel = null;
            }

            for (LuDevFileModel model : willDownloadFileArrM) {
                model.downloadState = LuDownloadState_none;
                if (mInterface != null) {
                    mInterface.updateDownloadState(model.downloadState,
                            0.0f, model.fileID,
                            model.positionInAdapter);
                }
            }

            willDownloadFileArrM.clear();
        }
    }


    // 下载进度接收器
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(LuDataCenter.g_downloadFileNotification)) {
                String devid = intent.getStringExtra("devid");
                String progress = intent.getStringExtra("progress");
                boolean isOK = intent.getBooleanExtra("succeed", false);
                boolean isFinished = intent.getBooleanExtra("finished", false);

                Log.d(TAG, "isok " + isOK + " is finished " + isFinished);


                synchronized (globalLock) {
                    // 以 & 分隔：文件路径、总大小、已下载大小
                    String strs[] = progress.split("&");

                    String filePath = strs[0];
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                    do {
                        if (isOK) {
                            // A success broadcast counts only when its file name matches the
                            // active download, so notifications for any other file are dropped.
                            if ((mCurFileModel == null) || (mCurFileModel.fileName.equals(fileName) == false)) {
                                return;
                            }
                        }

                        // A failure broadcast applies to the active file whatever its name, marks
                        // it failed and advances the queue.
                        if (isOK == false) {
                            if (mCurFileModel == null) {
                                return;
                            }
                            mCurFileModel.downloadState = LuDownloadState_failed;
                            if (mInterface != null) {
                                mInterface.updateDownloadState(mCurFileModel.downloadState,
                                        mCurFileModel.downloadProgress(), mCurFileModel.fileID,
                                        mCurFileModel.positionInAdapter);
                            }
                            mCurFileModel = null;
                            autoDownloadNextFile();
                            return;
                        }

                        // The total and downloaded fields carry fixed-length prefixes, skipped
                        // with substring(6) and substring(9) before parsing; only the downloaded
                        // size is stored.
                        long allFileSize = Long.valueOf(strs[1].substring(6));
                        long downloadSize = Long.valueOf(strs[2].substring(9));

                        mCurFileModel.downloadedSize = downloadSize;

                        // On completion the file is recorded in the local file database, which
                        // makes startDownload return -1 and LuDevFileModel start in the succeed
                        // state for it later; the callback gets a progress of exactly 1.0.
                        if (isFinished) {
                            mCurFileModel.downloadState = LuDownloadState_succeed;
                            LuLocalFileModel localFileModel = new LuLocalFileModel(
                                    mCurFileModel.targetPath, mCurFileModel.devid,
                                    mCurFileModel.isImage ? LuLocalFileModel.LuLocalFileType_photo : LuLocalFileModel.LuLocalFileType_video,
                                    mCurFileModel.fileID);
                            LuLocalFileSQLiteOpenHelper openHelper = LuLocalFileSQLiteOpenHelper.getInstance(m_context);
                            openHelper.insertModel(localFileModel);

                            if (mInterface != null) {
                                mInterface.updateDownloadState(mCurFileModel.downloadState,
                                        1.0f, mCurFileModel.fileID,
                                        mCurFileModel.positionInAdapter);
                            }
                            mCurFileModel = null;
                            autoDownloadNextFile();
                        } else {
                            mCurFileModel.downloadState = LuDownloadState_downloading;
                            if (mInterface != null) {
                                mInterface.updateDownloadState(mCurFileModel.downloadState,
                                        mCurFileModel.downloadProgress(), mCurFileModel.fileID,
                                        mCurFileModel.positionInAdapter);
                            }
                        }

                    } while (false);
                }
            }
        }
    }
}
