/*
 * Keeps a SQLite table of locally saved files (photos and recordings) and ties each row to the
 * file on disk. One shared helper comes from getInstance; insertModel adds rows, queryAll and
 * queryFileByFileID read them back through getFileModel, which drops rows whose file no longer
 * exists, and deleteFiles removes rows together with their media and preview files. The table is
 * built in onCreate and rebuilt empty in onUpgrade.
 */
package mykj.cytxipc.com.Tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mykj.cytxipc.com.DataCenter.LuLocalFileModel;

public class LuLocalFileSQLiteOpenHelper extends SQLiteOpenHelper{
    public String TAG = this.getClass().getName();
    public String sqliteDBName = null;
    public int mVersion = 0;
    private Context mContext = null;

    /**
     * Lazily created shared instance that keeps the context of the first caller of getInstance.
     */
    private static LuLocalFileSQLiteOpenHelper g_localFileDB;
    public LuLocalFileSQLiteOpenHelper(
            Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        if (name !=null && !name.equals("")) {
            sqliteDBName = name;
        }
        mVersion = version;
        mContext = context;
        initDatabase();
    }

    public LuLocalFileSQLiteOpenHelper(
            Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version,
            DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        if (name !=null && !name.equals("")) {
            sqliteDBName = name;
        }
        mVersion = version;
        mContext = context;
        initDatabase();
    }

    /**
     * Every caller gets the same helper, opened on "LocalFilesInfo.db" at version 1.
     */
    public static LuLocalFileSQLiteOpenHelper getInstance(Context ctx) {
        if (g_localFileDB == null) {
            g_localFileDB = new LuLocalFileSQLiteOpenHelper(ctx,"LocalFilesInfo.db",null,1);
        }
        return g_localFileDB;
    }

    /**
     * Shortens TAG to the simple class name, e.g.
     * "mykj.cytxipc.com.Tools.LuLocalFileSQLiteOpenHelper" becomes "LuLocalFileSQLiteOpenHelper".
     */
    public void initDatabase() {
        String tag = this.getClass().getName();
        if (tag.lastIndexOf(".") > 0) {
            TAG = tag.substring(tag.lastIndexOf(".") + 1);
        }
    }

    /**
     * fileID is the table's primary key, so inserting a second row with an existing fileID does
     * not add a row; the model's dateTime is stored in the fileTime column.
     */
    public void insertModel(LuLocalFileModel model) {
        SQLiteDatabase db;
        db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("fileID", model.fileID);
        values.put("devid", model.devid);
        values.put("fileName", model.fileName);
        values.put("filePath",model.filePath);
        values.put("previewPath",model.previewPath);
        values.put("fileTime", model.dateTime);
        values.put("videoDuration",model.videoDuration);
        values.put("fileSize", model.fileSize);
        values.put("filetype", model.filetype);
        db.insert("LocalFileModel", null, values);
    }

    /**
     * Row deletions are committed together in one transaction, but the preview and media files are
     * removed from disk one by one inside the loop and are not rolled back.
     */
    public void deleteFiles(List<LuLocalFileModel> files) {
        SQLiteDatabase db;
        db = getWritableDatabase();

        db.beginTransaction();
        for (int i=0;i<files.size();i++) {
            LuLocalFileModel df = files.get(i);
            String where = "fileID=?";
            Log.d(TAG,"will delete fileID " + df.fileID);
            String[] whereValues = {df.fileID};
            db.delete("LocalFileModel", where, whereValues);
            //删除图片文件
            LuFileManager.deleteFile(df.previewPath);
            //删除录像文件
            LuFileManager.deleteFile(df.filePath);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * A null devid lists files of the given type from all devices; rows whose file is gone from
     * disk are skipped, and the rest are sorted by the model's own ordering.
     */
    public List<LuLocalFileModel> queryAll(String devid, int filetype) {
        SQLiteDatabase db;
        db = getWritableDatabase();
        Cursor c;
        List files = new ArrayList();

        if (devid == null) {
            String where = "filetype=?";
            String[] whereValues = {Integer.valueOf(filetype).toString()};
            c = db.query("LocalFileModel",null,where,whereValues,null,null,null);
        } else {
            String where = "devid=? and filetype=?";
            String[] whereValues = {devid,Integer.valueOf(filetype).toString()};
            c = db.query("LocalFileModel",null,where,whereValues,null,null,null);
        }

        while(c.moveToNext()){
            LuLocalFileModel model = getFileModel(c);
            if (model != null) {
                files.add(model);
            }
        }
        c.close();
        Collections.sort(files);
        return files;
    }

    public LuLocalFileModel queryFileByFileID(String fileID) {
        SQLiteDatabase db;
        db = getWritableDatabase();

        String where = "fileID=?";
        String[] whereValues = {fileID};
        Cursor c = db.query("LocalFileModel",null,where,whereValues,null,null,null);

        // Also returns null when the row exists but its file is missing from disk, because
        // getFileModel returns null in that case.
        if (c.moveToNext()) {//没找到返回null
            LuLocalFileModel f = getFileModel(c);
            c.close();
            return f;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Reads columns by name from the cursor's current row, so the cursor must already be
     * positioned on a row; videoDuration is kept as text.
     */
    public LuLocalFileModel getFileModel(Cursor c) {
        String fileID = c.getString(c.getColumnIndex("fileID"));
        String devid = c.getString(c.getColumnIndex("devid"));
        String fileName = c.getString(c.getColumnIndex("fileName"));
        String filePath = c.getString(c.getColumnIndex("filePath"));
        String previewPath = c.getString(c.getColumnIndex("previewPath"));
        String fileTime = c.getString(c.getColumnIndex("fileTime"));
        String videoDuration = c.getString(c.getColumnIndex("videoDuration"));
        long fileSize = c.getLong(c.getColumnIndex("fileSize"));
        int filetype = c.getInt(c.getColumnIndex("filetype"));

        LuLocalFileModel model = null;
        //如果磁盘上存在的文件才生成列表项
        File f = new File(filePath);
        // A row is turned into a model only when filePath exists on disk, so stale records stay in
        // the table but are hidden from callers.
        if (f.exists()) {
            model = new LuLocalFileModel(fileID, devid,fileName,filePath,previewPath,
                    fileTime,videoDuration,fileSize,filetype);
        }
        return model;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String fileTable = "CREATE TABLE IF NOT EXISTS LocalFileModel (fileID TEXT PRIMARY KEY,"
                + "devid TEXT,"
                + "fileName TEXT,"
                + "filePath TEXT,"
                + "previewPath TEXT,"
                + "fileTime TEXT,"
                + "videoDuration TEXT,"
                + "fileSize INTEGER,"
                + "filetype INTEGER"
                + ")";
        db.execSQL(fileTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so every stored file record is lost and rebuilt
        // empty.
        db.execSQL("DROP TABLE IF EXISTS LocalFileModel");
        onCreate(db);
    }
}
