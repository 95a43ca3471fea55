/*
 * Lists the recordings and pictures on a camera's SD card for a chosen date, time window and
 * record type, and lets the user download, play or delete them. A search builds a JSON query that
 * LuDataCenter sends to the device. Results arrive later through LuDeviceParamReceiver, which
 * appends them to the parallel lists mFileList and mDataList and then posts a message so that
 * handleMessage refreshes the adapter. Pages of 20 are fetched by offset, using the count already
 * loaded as the start index, and load-more stays on until the device's total is reached. If the
 * device is offline, the first load waits for a state broadcast, and for devType 1 a background
 * loop keeps waking and reconnecting the device until it is online or the screen is left.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Activity.LuLocalImagePreviewActivity;
import mykj.cytxipc.com.Activity.LuSDPlaybackActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuCenterTextItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuFilelistItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuDevFileManage;
import mykj.cytxipc.com.DataCenter.LuDevFileModel;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.DateUtil;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuSDFileListActivity extends LuBasicActivity
        implements LuSettingAdapter.LuSettingAdapterCallback, LuDevFileManage.LuDevFileManageCallback{

    /**
     * Message codes handled in handleMessage; each kind of event posted to mUIHandler uses one of
     * them.
     */
    static final private int g_did_load_file_msg 	= 1;
    static final private int g_message_what_downloadstate = 10010;
    static final private int g_delete_file_msg = 10011;
    static final private int g_reconnect_device_msg = 10012;
    /**
     * Page size sent as u32ExpectedCount; each search or load-more asks the device for at most
     * this many entries.
     */
    static final private int g_page_max_file_number = 20;
    /**
     * Dialog types passed to mDialog.showPrompt and matched again in onLuDialogCommit.
     */
    static final private int LuDialogType_deleteFile 	= 1;
    static final private int LuDialogType_exit 			= 2;

    private BubbleDialog mBubbleDialog;
    /**
     * Record types sent as u8RecordTye; their values equal the positions of the matching labels in
     * mFileTypeArr, so a bubble list position can be stored as the type directly.
     */
    static final private int LuSDFileType_all 				= 0;
    static final private int LuSDFileType_normal 			= 1;
    static final private int LuSDFileType_alarm 			= 2;
    static final private int LuSDFileType_picture 			= 3;

    //界面对象
    private LuSettingAdapter mListAdapter 	= null;
    private ListView 		mListView		= null;
    /**
     * Parallel to mDataList: index i of both lists describes the same file, and the add, remove
     * and lookup code depends on that.
     */
    private List<LuDevFileModel> mFileList 	= new ArrayList<LuDevFileModel>();
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private RefreshLayout mRefreshLayout 	= null;
    private TextView 		mFileTypeTextView 	= null;
    private TextView 		mFileDateTextView 	= null;
    private TextView 		mBegintimeTextView 	= null;
    private TextView 		mEndtimeTextView 	= null;
    private TextView 		mTipTextView 		= null;
    public LuCameraModel 	mCamModel 			= null;
    /**
     * Shared singleton; this screen sets itself as its callback in onCreate and detaches in
     * doBackAction.
     */
    public LuDevFileManage 	mFileManage 		= LuDevFileManage.getInstance();
    private LuDeviceParamReceiver mParamReceiver = null;


    //数据对象
    private ArrayList<String> mFileTypeArr = new ArrayList<String>();
    private int 		mFileType 			= LuSDFileType_all;
    /**
     * Replaced in onCreate by today's date. The date and both times hold the values of the last
     * search, while the text views may hold newer picker choices.
     */
    private String  	mSearchDate  		= "2020-12-07";
    private String  	mBeginTime  		= "00:00";
    private String  	mEndTime  			= "23:59";
    /**
     * Total reported by the device for the current query; reloadData compares it with the loaded
     * count to decide whether load-more stays enabled.
     */
    private int			mTotalCount 		= 0;
    /**
     * Set once leaving begins; it stops the reconnect loop and makes state broadcasts be ignored.
     */
    private boolean 	isDestroyed 		= false;
    private boolean		bStartVideoWhenOnline = false; //当设备上线时候，是否立马开启视频
    private boolean 	isFromOnline 		= false;		//是否从在线列表进入
    private int mCurrentPage = 1;
    /**
     * File last tapped in the list; the file menu, the delete prompt and the delete result all
     * work on it.
     */
    private LuDevFileModel mOperateFileModel = null;
    private AlertDialog mFileMenuDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_sd_filelist);

        Intent intent = getIntent();
        String deviceID = intent.getStringExtra("devid");
        isFromOnline = intent.getBooleanExtra("isFromOnline", false);
        mCamModel = LuDataCenter.getInstance().camModelForDevID(deviceID);

        applayCustomActionBar(getString(R.string.device_setting_sd_files));
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.sd_files_search));
        // Formats the current time and keeps the part before the space, giving the yyyy-MM-dd form
        // that doLoadSDFiles and the date picker split on dashes.
        mSearchDate = DateUtil.parseDateToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss").split(" ")[0];

        //create lu file type array
        mFileTypeArr.add(getString(R.string.sd_files_type_all));
        mFileTypeArr.add(getString(R.string.sd_files_type_normal_video));
        mFileTypeArr.add(getString(R.string.sd_files_type_alarm_video));
        mFileTypeArr.add(getString(R.string.sd_files_type_picture));
        // Must run after mFileTypeArr is filled, since setupSubviews shows the label at index
        // mFileType.
        setupSubviews();

        //注册接收camera摄像头 参数 广播
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        intentFilter.addAction("LuDeviceStateUpdateIntentAction");
        // Both actions are needed: the parameter notification carries search and delete results,
        // and the state update tells when a device being waited for comes online.
        m_context.registerReceiver(mParamReceiver, intentFilter);

        mFileManage.initFileManage(m_context);
        mFileManage.setInterface(this);
        // For an offline devType 1 device, a background thread sends a wakeup and, one second
        // later, starts the reconnect loop in handleMessage.
        if (mCamModel.devType == 1 && mCamModel.isP2POnline() == false){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LuDataCenter.getInstance().wakeupDevice(mCamModel.devId);
                    mUIHandler.sendEmptyMessageDelayed(g_reconnect_device_msg, 1000);
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on each return, so the flag set before opening the system video player only
        // covers that one trip.
        LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = false;
        // The first load happens only once. If the device is online it loads right away; otherwise
        // the loading dialog stays up and bStartVideoWhenOnline lets the state broadcast start the
        // load.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            if (mCamModel.isP2POnline()){
                bStartVideoWhenOnline = false;
                loadSDFiles();
            }else{
                bStartVideoWhenOnline = true;
                mDialog.showLoad(m_context, this, 0, 6000000, getString(R.string.heart_wakeup_device_doing));
                mDialog.setCancelable(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Exceptions from unregistering are swallowed so that super.onDestroy still runs.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    public void setupSubviews(){
        super.setupSubviews();
        mFileTypeTextView 	= (TextView)findViewById(R.id.filetype_textview);
        // mFileType indexes mFileTypeArr directly, from 0 to 3.
        mFileTypeTextView.setText(mFileTypeArr.get(mFileType));
        mFileDateTextView 	= (TextView)findViewById(R.id.filedate_textview);
        mFileDateTextView.setText(mSearchDate);
        mBegintimeTextView 	= (TextView)findViewById(R.id.begintime_textview);
        mBegintimeTextView.setText(mBeginTime);
        mEndtimeTextView 	= (TextView)findViewById(R.id.endtime_textview);
        mEndtimeTextView.setText(mEndTime);
        mTipTextView 	= (TextView)findViewById(R.id.tip_textview);
        // Hidden until reloadData finds at least one loaded file.
        mTipTextView.setVisibility(View.GONE);

        //initial list view
        mListView 		= (ListView) findViewById(R.id.listview);
        mListAdapter 	= new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);

        //设置监听器
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        mRefreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);
        // Pages load only when the user pulls up, not automatically on scrolling to the end.
        mRefreshLayout.setEnableAutoLoadMore(false);

        //底部加载更多
        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.global_refresh_pull_up);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.global_refresh_loading_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.global_refresh_loading);
        ClassicsFooter mRefreshFooter = new ClassicsFooter(LuSDFileListActivity.this);
        mRefreshFooter.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(mRefreshFooter);

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The pull animation ends at once and the loading dialog from loadSDFiles shows
                // progress instead; the next page starts at the count already loaded.
                mRefreshLayout.finishLoadMore();
                loadSDFiles();
            }
        });
    }

    @Override
    public void willReturnBack() {
        //正在下载时，提示是否停止下载并退出
        if (mFileManage.isDownloading()) {
            mDialog.showPrompt(m_context, this, LuDialogType_exit, getString(R.string.sd_files_stop_when_exit));
        }else {
            doBackAction();
        }
    }

    public void doBackAction() {
        // Set first so that a reconnect thread already running or a late broadcast sees it;
        // pending reconnect messages are dropped next.
        isDestroyed = true;
        mUIHandler.removeMessages(g_reconnect_device_msg);
        // Detaches from the shared file manager so its callbacks no longer reach this finishing
        // screen.
        mFileManage.setInterface(null);
        // A devType 1 connection is only torn down when this screen did not come from the online
        // list; in that case the connection is left up.
        if (mCamModel.devType == 1 && isFromOnline == false) {
            LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
        }
        finish();
    }

    public void reloadData(){
        mListAdapter.setDataList(mDataList);
        // Load-more is on only while some but not all files are loaded. With 45 on the device and
        // 20 loaded it is on; at 45 of 45, or with none loaded, it is off.
        mRefreshLayout.setEnableLoadMore(mDataList.size() > 0 && mDataList.size() < mTotalCount);
        mTipTextView.setVisibility(mDataList.size() > 0 ? View.VISIBLE : View.GONE);
        // Shows the device total together with the loaded count.
        mTipTextView.setText(getString(R.string.sd_files_count_info, mTotalCount, mDataList.size()));
    }

    public void willLoadDeviceFiles(){
        // A new search is refused while any download runs, since it would clear the lists the
        // download rows point into.
        if (mFileManage.isDownloading()) {
            showMessage(m_context, getString(R.string.sd_files_is_downloading));
            return;
        }

        // The pickers only write the text views; their values take effect here, when a search
        // starts.
        mSearchDate = mFileDateTextView.getText().toString();
        mBeginTime 	= mBegintimeTextView.getText().toString();
        mEndTime 	= mEndtimeTextView.getText().toString();

        // Clearing the lists resets the start index to 0, since doLoadSDFiles uses
        // mFileList.size() as the offset.
        mFileList.clear();
        mDataList.clear();
        mTotalCount = 0;
        // Shows the emptied list before the new result arrives.
        reloadData();
        loadSDFiles();
    }

    public void loadSDFiles(){
        // handleMessage closes this dialog once a result has been parsed.
        mDialog.showLoad(m_context, this, 0, 6000000, null);
        doLoadSDFiles();
    }

    public void doLoadSDFiles(){
        //发送请求tf卡录像文件参数命令
        String[] dateElements 		= mSearchDate.split("-");
        String[] beginTimeElements 	= mBeginTime.split(":");
        String[] endTimeElements 	= mEndTime.split(":");

        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("u32Year", Integer.valueOf(dateElements[0]).intValue());
            jsObj.put("u8Month", Integer.valueOf(dateElements[1]).intValue());
            jsObj.put("u8Day", Integer.valueOf(dateElements[2]).intValue());
            jsObj.put("u8StartHour", Integer.valueOf(beginTimeElements[0]).intValue());
            jsObj.put("u8StartMinute", Integer.valueOf(beginTimeElements[1]).intValue());
            jsObj.put("u8EndHour", Integer.valueOf(endTimeElements[0]).intValue());
            jsObj.put("u8EndMinute", Integer.valueOf(endTimeElements[1]).intValue());
            jsObj.put("u8EncChn", 0);
            jsObj.put("u8RecordTye", mFileType); //0表示获取全部，1表示获取普通，2表示获取报警，3表示获取图片
            // Offset paging: after two pages of 20 are loaded, the next request starts at index
            // 40.
            jsObj.put("u32StartIdx", mFileList.size());
            jsObj.put("u32ExpectedCount", g_page_max_file_number);
            // The reply is not returned here; it arrives later as a broadcast handled by
            // LuDeviceParamReceiver.
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "searchRecordFileList", jsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * datatype buttonsgroup
     */
    public void fileTypeBtnAction(View sender) {
        // The bubble and its list are rebuilt on every tap.
        initBubbleDialog();
        mBubbleDialog.show();
    }

    public void fileDateBtnAction(View sender) {
        // The picker opens on the last searched date, not on a date that was picked but not yet
        // searched.
        String[] elements = this.mSearchDate.split("-");
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added here and subtracted when the
                // picker opens: a stored month of 03 opens the picker at month index 2.
                String dateText = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                mFileDateTextView.setText(dateText);
            }
        }, Integer.valueOf(elements[0]), Integer.valueOf(elements[1]) - 1, Integer.valueOf(elements[2]));
        datePickerDialog.show();
    }

    public void begintimeBtnAction(View sender) {
        // Like the date picker, it opens on the last searched start time, in 24-hour mode.
        String[] timeElements = this.mBeginTime.split(":");
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mBegintimeTextView.setText(String.format("%02d:%02d", hourOfDay, minute));
            }
        } , Integer.valueOf(timeElements[0]), Integer.valueOf(timeElements[1]), true);
        timePickerDialog.show();
    }

    public void endtimeBtnAction(View sender) {
        String[] timeElements = this.mEndTime.split(":");
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mEndtimeTextView.setText(String.format("%02d:%02d", hourOfDay, minute));
            }
        } , Integer.valueOf(timeElements[0]), Integer.valueOf(timeElements[1]), true);
        timePickerDialog.show();
    }

    public void willDownloadFile(LuDevFileModel fileModel) {
        // A file whose downloadState is 2 or 3 has its download cancelled; any other state starts
        // a download.
        boolean isBeginDownload = !(fileModel.downloadState == 2 || fileModel.downloadState == 3);
        doDownloadFile(fileModel, isBeginDownload);
        // Reports the state after the call through the UI handler, so the row updates even when
        // the tap came from the file menu.
        updateDownloadState(fileModel.downloadState, fileModel.downloadProgress(), fileModel.fileID, fileModel.positionInAdapter);
    }

    public void doDownloadFile(LuDevFileModel fileModel, boolean isBeginDownload) {
        if (isBeginDownload) {
            mFileManage.downloadFile(m_context, fileModel);
        } else {
            mFileManage.cancelDownload(fileModel);
        }
    }

    public void doPlayFile(LuDevFileModel fileModel) {
        // State 4 opens the local copy in targetPath. Other states play from the device, which
        // only videos can do.
        if (fileModel.downloadState == 4) {
            if (fileModel.isImage) {
                List<String> filePathArray = new ArrayList<String>();
                List<String> filenameArray = new ArrayList<String>();
                filePathArray.add(fileModel.targetPath);
                filenameArray.add(fileModel.fileID);
                Bundle bundle = new Bundle();
                bundle.putInt("index", 0);
                // The preview screen gets one-item lists with index 0, so only this picture is
                // shown.
                bundle.putStringArrayList("dataArray", (ArrayList<String>) filePathArray);
                bundle.putStringArrayList("fileidArray", (ArrayList<String>) filenameArray);
                LuUtils.gotoActivity(m_context, LuLocalImagePreviewActivity.class, bundle);
            } else {
                // Set before handing the file to the system player; onResume clears it on return.
                LuBasicApplication.shareInstance().isIgnoreAutoExitAPP = true;
                LuUtils.playVideoBySystem(fileModel.targetPath, m_context);
            }
        } else {
            if (fileModel.isImage) {
                showMessage(m_context, getString(R.string.sd_files_picture_cannot_play));
            } else {
                LuSDPlaybackActivity.fileModel = fileModel;//设置播放器引用文件模型
                // Only the device id travels in the bundle; the file model reaches the player
                // through the static field set above.
                Bundle bundle = new Bundle();
                bundle.putString("devid", mCamModel.devId);
                LuUtils.gotoActivity(m_context, LuSDPlaybackActivity.class, bundle);
            }
        }
    }

    /**
     * 更新下载状态信息
     */
    public void updateDownloadState(int state, float progress, String fileNo, int position) {
        // Only logs where the row sits relative to the visible range.
        Log.d(TAG, String.format("first(%d) position(%d) last(%d)",
                mListView.getFirstVisiblePosition(), position, mListView.getLastVisiblePosition()));

        // Posted rather than applied here, so the row update always runs inside handleMessage.
        Message msg = new Message();
        msg.what = g_message_what_downloadstate;
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putFloat("progress", progress);
        bundle.putInt("position", position);
        bundle.putString("fileid", fileNo);
        msg.setData(bundle);
        mUIHandler.sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        // A page of results was parsed: close the loading dialog and refresh the list.
        if (msg.what == g_did_load_file_msg) {
            mDialog.close();
            reloadData();
        } else if (msg.what == g_message_what_downloadstate) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                int state = bundle.getInt("state");
                float progress = bundle.getFloat("progress");
                int position = bundle.getInt("position");
                String fileNo = bundle.getString("fileid");
                // Only rows on screen are touched, and off-screen rows are redrawn through
                // updateHolder when they scroll in. With the first visible row at 5, position 7
                // maps to child 2.
                if (position >= mListView.getFirstVisiblePosition() && position <= mListView.getLastVisiblePosition()) {
                    int childIndex = position - mListView.getFirstVisiblePosition();
                    View targetView = mListView.getChildAt(childIndex);
                    // The tag check skips rows whose view holds another holder type.
                    if (targetView != null && targetView.getTag() instanceof LuFilelistItemViewHolde) {
                        LuFilelistItemViewHolde holder = (LuFilelistItemViewHolde) targetView.getTag();
                        holder.updateDownloadState(m_context, state, progress, fileNo);
                    }
                }
            }
        } else if (msg.what == g_delete_file_msg) {
            mDialog.close();
            // arg1 0 means the device confirmed the delete and the lists were already trimmed; -1
            // means the device refused it.
            if (msg.arg1 == 0) {
                reloadData();
                showMessage(m_context, getString(R.string.lu_album_delete_file_succeed));
            } else {
                showMessage(m_context, getString(R.string.lu_album_delete_file_failed));
            }
        } else if (msg.what == g_reconnect_device_msg) {
            // The loop checks isDestroyed here and the online state in the thread. While offline
            // it disconnects, reconnects and repeats every 5 seconds; once online it stops
            // rescheduling.
            if (isDestroyed == false) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCamModel.isP2POnline() == false) {
                            LuDataCenter.getInstance().doDisconnectCamera(mCamModel);
                            LuDataCenter.getInstance().doConnectCamera(mCamModel);
                            mUIHandler.sendEmptyMessageDelayed(g_reconnect_device_msg, 5000);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on the main thread and is where search and delete results are applied to the lists.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String notify_device = intent.getStringExtra("devid");
                String notify_param_str = intent.getStringExtra("result");

                // Notifications for other devices, or without a result, are ignored.
                if (notify_device.equals(mCamModel.devId) && notify_param_str != null) {
                    try {
                        JSONObject notify_param_json = new JSONObject(notify_param_str);
                        if (notify_param_json.has("searchRecordFileList")) {
                            JSONObject cmdList = notify_param_json.getJSONObject("searchRecordFileList");
                            // The total comes with every page and replaces the previous value.
                            mTotalCount = cmdList.getInt("u32RecordFileTotalCount");
                            JSONArray fileArray = cmdList.getJSONArray("stRecordFileList");
                            // Entries come in pairs, a file id followed by its JSON description,
                            // so four entries give two files.
                            for (int i=0; i<fileArray.length(); i = i + 2) {
                                String fileId 		= fileArray.getString(i);
                                String jsonString 	= fileArray.getString(i+1);
                                LuDevFileModel fileModel = new LuDevFileModel(LuSDFileListActivity.this.m_context, mCamModel.devId, fileId, jsonString);
                                mFileList.add(fileModel);
                                // Each file gets a list row at the same index as in mFileList,
                                // drawn with a bottom line.
                                mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_filelist, fileModel.fileID, true));
                            }
                            mUIHandler.sendEmptyMessage(g_did_load_file_msg);
                        } else if (notify_param_json.has("sendSysControlCmd")) {
                            if (notify_param_json.getBoolean("sendSysControlCmd")) {
                                // The row is found by the model the user acted on, so both lists
                                // lose the same index.
                                int deletePosition = mFileList.indexOf(mOperateFileModel);
                                mDataList.remove(deletePosition);
                                mFileList.remove(deletePosition);
                                mTotalCount--;
                                // If fewer than 10 files remain after a delete, a load appends the
                                // next page starting from the new count. In that case the refresh
                                // and the dialog close come from the load result, with no delete
                                // message.
                                if (mFileList.size() < 10) {
                                    loadSDFiles();//重新刷新
                                } else {
                                    Message msg = new Message();
                                    msg.what = g_delete_file_msg;
                                    msg.arg1 = 0;
                                    mUIHandler.sendMessage(msg);
                                }
                            } else {
                                Message msg = new Message();
                                msg.what = g_delete_file_msg;
                                msg.arg1 = -1;
                                mUIHandler.sendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals("LuDeviceStateUpdateIntentAction")) {
                String deviceId = intent.getExtras().getString("devid");
                Log.w(TAG, "g_LuDeviceStateUpdateIntentAction devid = " + deviceId);
                // Ignores other devices and screens already leaving.
                if (deviceId == null || mCamModel == null || deviceId.equals(mCamModel.devId) == false) {
                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 1111111");
                    return;
                }
                if (isDestroyed) {
                    Log.w(TAG, "g_LuDeviceStateUpdateIntentAction exit 2222 isDestroyed = " + isDestroyed);
                    return;
                }
                Log.w(TAG, "g_LuDeviceStateUpdateIntentAction bStartVideoWhenOnline = " + bStartVideoWhenOnline);

                // Only the first wait for the device, set up in onResume, loads here; the flag is
                // cleared so that later online updates do not reload.
                if (bStartVideoWhenOnline == false || mCamModel.isP2POnline() == false) {
                    return;
                }
                Log.i(TAG, "" + deviceId + " device is online, will connect video");
                bStartVideoWhenOnline = false;
                loadSDFiles();
            }
        }
    }

    /**
     * Only file rows get a holder; other row types return null, which updateHolder skips.
     */
    public Object createHolder(int position, View convertView) {
        if (mDataList.get(position).celltype == LuSettingItem.LuSettingItemType_filelist) {
            LuFilelistItemViewHolde holder = new LuFilelistItemViewHolde(convertView);
            //设置监听器
            holder.playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LuDevFileModel fileModel = (LuDevFileModel)v.getTag();
                    doPlayFile(fileModel);
                }
            });
            holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LuDevFileModel fileModel = (LuDevFileModel)v.getTag();
                    willDownloadFile(fileModel);
                }
            });

            return holder;
        } else {
            return null;
        }
    }

    public void updateHolder(int positionInAdapter, Object holder) {
        if (holder == null) {
            return;
        }

        LuSettingItem settingItem = mDataList.get(positionInAdapter);
        if (settingItem == null) {
            return;
        }
        // mFileList and mDataList share indices, so the same position gives the model for this
        // row.
        LuDevFileModel fileModel   = mFileList.get(positionInAdapter);
        if (settingItem.celltype == LuSettingItem.LuSettingItemType_filelist) {
            LuFilelistItemViewHolde filelistHolder = (LuFilelistItemViewHolde)holder;

            // Stored on the model so that download updates can name the row to redraw.
            fileModel.positionInAdapter = positionInAdapter;

            filelistHolder.showBottomLint(settingItem.bHasBottomLine);
            filelistHolder.updateModel(m_context, fileModel, false);
        }
    }

    public void itemClickedAction(int position) {
        LuSettingItem settingItem = mDataList.get(position);
        if (settingItem == null) {
            return;
        }
        // Remembered for the menu built next and for a later delete.
        mOperateFileModel = mFileList.get(position);
        initFileMenuDialog();
        mFileMenuDialog.show();
    }

    /**
     * 删除文件
     * @param fileModel
     */
    public void willDeleteFile(LuDevFileModel fileModel) {
        // Short loading dialog while the delete command goes out; the result comes back as a
        // sendSysControlCmd notification.
        mDialog.showLoad(m_context, this, 0, 3000, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any download of the file is cancelled before the device is told to delete it.
                mFileManage.cancelDownload(fileModel);
                try {
                    JSONObject jsObj = new JSONObject();
                    // The path comes from mOperateFileModel, the same model the receiver removes
                    // when the delete succeeds.
                    jsObj.put("s8DeleteFile", mOperateFileModel.filePath);
                    LuDataCenter.getInstance().setDeviceParam(mCamModel, "sendSysControlCmd", jsObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onLuDialogCommit(int dialogType) {
        // Delete returns before the base handler runs; exit cancels every download, leaves, and
        // then falls through to the base handler.
        if (dialogType == LuDialogType_deleteFile) {
            willDeleteFile(mOperateFileModel);
            return;
        } else if (dialogType == LuDialogType_exit) {
            mFileManage.cancelAllDownload();
            doBackAction();
        }
        super.onLuDialogCommit(dialogType);
    }

    @Override
    public void onLuDialogTimeOut(int dialogType) {
        super.onLuDialogTimeOut(dialogType);
    }

    @Override
    public void onLuDialogManuleCancel(int dialogType) {
        // Leaves the screen for every dialog type that reports a manual cancel.
        doBackAction();
    }

    @Override
    public void willEnterEditMode(boolean isEditMode) {
        // Starts a fresh search from the values shown and ignores isEditMode.
        willLoadDeviceFiles();
    }

    /**
     *  顶部文件类型
     */
    private void initBubbleDialog() {
        //准备列表数据
        final List<LuSettingItem> itemlist = new ArrayList<LuSettingItem>();
        // One row per type, and every row but the last gets a bottom line, so with four types the
        // first three have one.
        for (int i=0; i<mFileTypeArr.size(); ++i) {
            itemlist.add(new LuSettingItem(LuSettingItem.LuSettingItemType_center_text, Integer.valueOf(i).toString(), i < mFileTypeArr.size() - 1));
        }

        View bubbleContentView = LayoutInflater.from(this).inflate(R.layout.dialog_device_sel, null);
        ListView contentListView = (ListView) bubbleContentView.findViewById(R.id.device_sel_lv);
        LuSettingAdapter fileTypeAdapter = new LuSettingAdapter(this);
        fileTypeAdapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int position, View convertView) {
                return new LuCenterTextItemViewHolde(
                        convertView);
            }

            @Override
            public void updateHolder(int positionInAdapter, Object holder) {
                // Labels come from mFileTypeArr by position; the index string stored in the item
                // is not shown.
                LuCenterTextItemViewHolde centerTextHolder = (LuCenterTextItemViewHolde) holder;
                centerTextHolder.titleTextView.setText(mFileTypeArr.get(positionInAdapter));
                centerTextHolder.showBottomLint(itemlist.get(positionInAdapter).bHasBottomLine);
            }
        });
        contentListView.setAdapter(fileTypeAdapter);
        fileTypeAdapter.setDataList(itemlist); //刷新数据

        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The bubble closes on any tap, even when the choice is ignored during a download.
                mBubbleDialog.dismiss();
                //判断是否正在下载
                if (mFileManage.isDownloading() == false) {
                    // The list position is used directly as the record type, so mFileTypeArr must
                    // keep the order it was filled in during onCreate. During a download the type
                    // stays, as the next page of the list shown must ask for the same type.
                    mFileType = position;
                    mFileTypeTextView.setText(mFileTypeArr.get(mFileType));
                    willLoadDeviceFiles();
                }
            }
        });

        // Anchored below the type label, with a transparent background.
        mBubbleDialog = new BubbleDialog(this)
                .setBubbleContentView(bubbleContentView)
                .setClickedView(mFileTypeTextView)
                .setPosition(BubbleDialog.Position.BOTTOM)
                .setTransParentBackground()
                .calBar(true);
    }

    /**
     * 初始化文件操作菜单
     */
    private void initFileMenuDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View fileMenuView = View.inflate(this, R.layout.dialog_file_menu, null);
        TextView titleTextView = (TextView) fileMenuView.findViewById(R.id.title_textview);
        TextView downloadBtn = (TextView) fileMenuView.findViewById(R.id.download_button);
        TextView playBtn = (TextView) fileMenuView.findViewById(R.id.play_button);
        TextView deleteBtn = (TextView) fileMenuView.findViewById(R.id.delete_button);
        TextView cancelBtn = (TextView) fileMenuView.findViewById(R.id.cancel_button);
        // Shared cameras get no delete button and no divider above it.
        if (mCamModel.isShared) {
            fileMenuView.findViewById(R.id.delete_split_imageview).setVisibility(View.GONE);
            deleteBtn.setVisibility(View.GONE);
        }

        titleTextView.setText(mOperateFileModel.fileName);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                willDownloadFile(mOperateFileModel);
                mFileMenuDialog.dismiss();
            }
        });
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPlayFile(mOperateFileModel);
                mFileMenuDialog.dismiss();
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation; the answer reaches onLuDialogCommit as
                // LuDialogType_deleteFile.
                mDialog.showPrompt(m_context, LuSDFileListActivity.this, LuDialogType_deleteFile, String.format("确定要删除文件 %s ?", mOperateFileModel.fileName));
                mFileMenuDialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileMenuDialog.dismiss();
            }
        });
        builder.setView(fileMenuView);
        // A new dialog replaces the previous one each time a row is tapped.
        mFileMenuDialog = builder.create();
    }
}
