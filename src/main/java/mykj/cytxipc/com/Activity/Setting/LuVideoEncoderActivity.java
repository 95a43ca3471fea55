/*
 * Shows and edits a camera's video encoder settings for two channels, the main stream (channel 0)
 * and the sub stream (channel 1). The first onResume asks LuDataCenter for both channels'
 * parameters, and the replies arrive as broadcasts. LuDeviceParamReceiver stores each channel's
 * JSON and its resolution list, then rebuilds the rows. Row taps open LuOptionSetActivity or a
 * bitrate input dialog, and the choices come back through willChangeOption or onLuDialogCommit,
 * which edit the current channel's JSON in place. willEnterEditMode sends the edited values as
 * setVideoEncParam, and a success reply or the loading timeout reaches handleMessage through
 * mUIHandler.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuStreamTypeItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class LuVideoEncoderActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {

    /**
     * Cell ids key mTitleMap and are the case labels in updateHolder and itemClickedAction; they
     * must stay constant expressions for those string switches to compile.
     */
    private final String g_stream_type_cell = "g_stream_type_cell";
    private final String g_encoder_cell     = "g_encoder_cell";
    private final String g_resolution_cell  = "g_resolution_cell";
    private final String g_framerate_cell   = "g_framerate_cell";
    private final String g_bitrate_cell     = "g_bitrate_cell";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<>();
    private Map<String, String> mTitleMap = new HashMap<>();
    public LuCameraModel mCamModel = null;

    private LuDeviceParamReceiver mParamReceiver = null;

    /**
     * Picks the channel that currentEncoderInfo, currentResolutionArr and currentResolutionIndex
     * read; the segment row toggles it.
     */
    private boolean isMainStream = true;
    /**
     * Null until the receiver gets that channel's reply; while null, general rows show no detail
     * and taps do nothing. Edits go into this object in place, so unsaved changes survive
     * switching between streams.
     */
    private JSONObject mMainStreamInfo = null;
    private JSONObject mSubStreamInfo  = null;

    /**
     * A position here is u8VideoCodecType minus one, so code 1 shows "H264" and code 2 shows
     * "H265".
     */
    private ArrayList<String>    mEncoderArr    = new ArrayList<>();
    /**
     * A position here is the frame rate minus g_min_framerate; for example, "12 fps" is at index
     * 7.
     */
    private ArrayList<String>    mFramerateArr  = new ArrayList<>();
    /**
     * Filled from the device's comma-separated size names; each entry is "WxH" text that
     * willEnterEditMode splits back into width and height.
     */
    private ArrayList<String>    mMainStreamResArr = new ArrayList<>();
    private ArrayList<String>    mSubStreamResArr  = new ArrayList<>();

    /**
     * Index of the device's current size in the matching list; stays 0 if the current size is not
     * among the names.
     */
    private int mMainResIndex = 0;
    private int mSubResIndex  = 0;

    /**
     * Dialog type ids passed to mDialog and matched again in onLuDialogCommit and
     * onLuDialogTimeOut.
     */
    private static final int LuDialogType_bitrate               = 1;
    private static final int LuDialogType_setVideoEncoder       = 2;
    private static final int LuDialogType_set_video_encoder_ok  = 3;

    /**
     * Message.what for save results; arg1 0 means the device replied, and -1 means the loading
     * dialog timed out.
     */
    private static final int g_set_encoder_result               = 1;
    /**
     * Lowest frame rate offered, and the offset between a frame-rate list index and its fps value.
     */
    private static final int g_min_framerate                    = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);

        Intent intent = getIntent();
        String deviceIdString = intent.getStringExtra("devid");;
        String title = intent.getStringExtra("title");
        // Every later request, and the receiver's device filter, use this model.
        mCamModel = LuDataCenter.getInstance().camModelForDevID(deviceIdString);
        applayCustomActionBar(title);
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

        mEncoderArr.add("H264");
        mEncoderArr.add("H265");

        // Initial 5 to 30 fps choices (26 entries); reloadData rebuilds this list from the current
        // encoder values.
        for (int ii=g_min_framerate; ii<=30 ; ii++) {
            mFramerateArr.add(String.format("%d fps", ii));
        }

        // Must run before reloadData, because reloadData hands rows to mListAdapter, which
        // setupSubviews creates.
        this.setupSubviews();

        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LuDataCenter.g_deviceParamNotification);
        // Registered here, before the first onResume sends the requests, so the replies to those
        // requests can be received; unregistered in onDestroy.
        m_context.registerReceiver(mParamReceiver, intentFilter);

        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume requests parameters, so returning from the option picker keeps
        // local unsaved edits.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering is swallowed so that teardown still reaches
        // super.onDestroy.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e) {
            //ignore
        }

        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();

        mListView = findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });

        initTitleMap();
        reloadData();
    }

    public void reloadData() {
        synchronized (mDataList) {

            // The upper bound starts at 30 and is raised only when the current u8FrameRate is
            // above 30. For example, 25 gives choices from 5 to 30, and 60 gives 5 to 60 (56
            // entries). Picking a lower rate later shrinks the list back to 30.
            int maxfps = 30;
            JSONObject encoder = currentEncoderInfo();
            if (encoder != null) {
                try {
                    maxfps = encoder.getInt("u8FrameRate");
                    if (maxfps <= 30) {
                        maxfps = 30;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            mFramerateArr.clear();
            for (int ii=g_min_framerate; ii<=maxfps ; ii++) {
                mFramerateArr.add(String.format("%d fps", ii));
            }

            // Row order is fixed: the segment row at position 0, then encoder, resolution, frame
            // rate and bitrate. createHolder, updateHolder and itemClickedAction all look rows up
            // by position.
            mDataList.clear();

            // 16: stream type segment cell, 0: general cell
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_stream_type, g_stream_type_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_encoder_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_resolution_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_framerate_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_bitrate_cell, false));

            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap() {
        // The segment row shows no title, so its entry is empty.
        mTitleMap.put(g_stream_type_cell, "");
        mTitleMap.put(g_encoder_cell, getString(R.string.video_encode_type));
        mTitleMap.put(g_resolution_cell, getString(R.string.video_encode_resolution));
        mTitleMap.put(g_framerate_cell, getString(R.string.video_encode_framerate));
        mTitleMap.put(g_bitrate_cell, getString(R.string.video_encode_bitrate));
    }

    /**
     * Both requests are asynchronous; their results arrive only through LuDeviceParamReceiver.
     */
    public void loadDeviceInfo() {
        try {
            // channel 0: main stream, channel 1: sub stream
            LuDataCenter.getInstance().getVideoEncoder(this.mCamModel, 0);
            LuDataCenter.getInstance().getVideoEncoder(this.mCamModel, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean willChangeOption(int newindex, String cellid) {
        if (cellid.equals(g_encoder_cell)) {
            JSONObject encoder = currentEncoderInfo();
            try {
                encoder.put("u8VideoCodecType", newindex+1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();

        } else if (cellid.equals(g_resolution_cell)) {
            if (this.isMainStream) {
                this.mMainResIndex = newindex;
            } else {
                this.mSubResIndex = newindex;
            }

            reloadData();

        } else if (cellid.equals(g_framerate_cell)) {
            JSONObject encoder = currentEncoderInfo();
            try {
                encoder.put("u8FrameRate", newindex+g_min_framerate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }

        return true;
    }

    private JSONObject currentEncoderInfo() {
        return this.isMainStream ? mMainStreamInfo : mSubStreamInfo;
    }

    private ArrayList<String> currentResolutionArr() {
        return this.isMainStream ? mMainStreamResArr : mSubStreamResArr;
    }

    private int currentResolutionIndex() {
        return this.isMainStream ? mMainResIndex : mSubResIndex;
    }

    @Override
    public Object createHolder(int position, View convertView) {
        LuSettingItem item = mDataList.get(position);

        if (item.celltype == LuSettingItem.LuSettingItemType_general) {
            return new LuGeneralItemViewHolde(convertView);
        } else if (item.celltype == LuSettingItem.LuSettingItemType_stream_type) {
            LuStreamTypeItemViewHolde holde = new LuStreamTypeItemViewHolde(convertView);
            // The default is checked before the listener is attached, so setting it does not
            // trigger reloadData.
            holde.mSegment.check(R.id.segment_streamtype_main);
            holde.mSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    Log.d(TAG, "select segment " + i);
                    // Switching the stream rebuilds the rows, so every detail text then comes from
                    // the other channel's JSON, list and index.
                    if (i == R.id.segment_streamtype_main) {
                        isMainStream = true;
                        reloadData();
                    } else if (i == R.id.segment_streamtype_sub) {
                        isMainStream = false;
                        reloadData();
                    }
                }
            });
            return holde;
        }

        return null;
    }

    @Override
    public void updateHolder(int position, Object holder) {
        if (holder == null) return;

        LuSettingItem item = mDataList.get(position);
        if (item == null) return;

        if (item.celltype == LuSettingItem.LuSettingItemType_general) {
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde)holder;
            // Cleared first so that a recycled view shows nothing when the encoder is missing or a
            // lookup below throws.
            holde.detailTextView.setText("");
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));

            JSONObject encoder = currentEncoderInfo();
            if (encoder == null) {
                holde.detailTextView.setText("");
            } else {
                try {
                    switch (item.cellid) {
                        case g_encoder_cell: {
                            // The codec type is 1-based; a value outside 1 to 2 throws
                            // IndexOutOfBoundsException, which is caught below and leaves the
                            // detail empty.
                            int codecidx = encoder.getInt("u8VideoCodecType") - 1;
                            holde.detailTextView.setText(mEncoderArr.get(codecidx));
                            break;
                        }
                        case g_resolution_cell: {
                            // The resolution list is empty until the receiver fills it; the get
                            // then throws and is caught below.
                            holde.detailTextView.setText(currentResolutionArr().get(currentResolutionIndex()));
                            break;
                        }
                        case g_framerate_cell: {
                            int fps = 0;
                            try {
                                fps = encoder.getInt("u8FrameRate");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                fps = g_min_framerate;
                            }
                            // For example, fps 25 reads index 20, which is "25 fps"; if the key is
                            // missing, the fallback of 5 shows "5 fps".
                            holde.detailTextView.setText(mFramerateArr.get(fps-g_min_framerate));
                            break;
                        }
                        case g_bitrate_cell: {
                            // getString also turns a numeric bitrate into text, so both the
                            // device's number and the string stored by onLuDialogCommit display.
                            holde.detailTextView.setText(encoder.getString("u16BitRateKps"));
                            break;
                        }
                    }
                } catch (JSONException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void itemClickedAction(int position) {
        LuSettingItem item = mDataList.get(position);
        if (item == null) return;

        // Nothing opens until the current channel's parameters have arrived.
        JSONObject encoder = currentEncoderInfo();
        if (encoder == null) return;

        switch (item.cellid) {
            case g_encoder_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(item.cellid));
                // Each picker case passes the title, the current index, the cell id as "identify"
                // (returned to willChangeOption as cellid) and the choices. setInterface registers
                // this activity as the callback before the start.
                try {
                    // A missing codec type preselects index 0.
                    bundle.putInt("index", encoder.getInt("u8VideoCodecType") - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    bundle.putInt("index", 0);
                }
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", mEncoderArr);

                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;
            case g_resolution_cell: {
                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(item.cellid));
                bundle.putInt("index", currentResolutionIndex());
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", currentResolutionArr());

                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;
            case g_framerate_cell: {
                int fps = 0;
                try {
                    fps = encoder.getInt("u8FrameRate");
                } catch (JSONException e) {
                    e.printStackTrace();
                    fps = g_min_framerate;
                }

                Bundle bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(item.cellid));
                // For example, 15 fps preselects index 10 in mFramerateArr.
                bundle.putInt("index", fps - g_min_framerate);
                bundle.putString("identify", item.cellid);
                bundle.putStringArrayList("dataArr", mFramerateArr);

                Intent intent = new Intent();
                LuOptionSetActivity.setInterface(this);
                intent.setClass(this, LuOptionSetActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                startActivityForResult(intent, LuOptionSetActivity.LuOptionSetActivityOKResult);
            }
            break;
            case g_bitrate_cell: {
                // Shown as the input's initial text when the encoder has no bitrate key.
                String bitrate = "100";
                try {
                    bitrate = encoder.getString("u16BitRateKps");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                List<LuDialog.IptInFo> iptArr = new ArrayList<>();
                // The range is only shown as a hint; the entered value is not checked against it
                // here.
                iptArr.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "100~5096Kbps", bitrate));
                mDialog.showIpt(m_context, this, LuDialogType_bitrate, mTitleMap.get(g_bitrate_cell), false, iptArr);
            }
            break;
        }

    }

    @Override
    public void handleMessage(Message msg) {
        // A reply shows a success tip for 1000 ms, whose timeout finishes the activity. A timeout
        // closes the loading dialog and shows the failure text.
        if (msg.what == g_set_encoder_result) {
            if (msg.arg1 == 0) {
                mDialog.showHudTip(m_context, this, LuDialogType_set_video_encoder_ok, 1000, "保存成功");
            } else {
                mDialog.close();
                showMessage(m_context, getString(R.string.global_operation_failed));
            }
        }
    }

    @Override
    public void willEnterEditMode(boolean isDoneAction) {
        JSONObject encoder = currentEncoderInfo();
        if (encoder == null) return;

        try {
            JSONObject newEncoder = new JSONObject();

            newEncoder.put("u8VideoEncChn", (this.isMainStream ? 0:1));
            newEncoder.put("u8VideoCodecType", encoder.getInt("u8VideoCodecType"));
            newEncoder.put("u8FrameRate", encoder.getInt("u8FrameRate"));
            newEncoder.put("u16BitRateKps", encoder.getInt("u16BitRateKps"));

            String resolution = currentResolutionArr().get(currentResolutionIndex());
            String[] sizeParts = resolution.split("x");
            newEncoder.put("u16VideoWidth", Integer.valueOf(sizeParts[0]).intValue());
            newEncoder.put("u16VideoHeight", Integer.valueOf(sizeParts[1]).intValue());

            // The loading dialog is shown before the request is sent. If no setVideoEncParam reply
            // closes the flow within 6000 ms, onLuDialogTimeOut posts the failure result.
            mDialog.showLoad(m_context, this, LuDialogType_setVideoEncoder, 6000, null);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setVideoEncParam", newEncoder);

        } catch (JSONException e) {
            e.printStackTrace();
            showMessage(m_context, getString(R.string.global_operation_failed));
        }
    }

    @Override
    public void onLuDialogCommit(int nType) {
        if (nType == LuDialogType_bitrate) {
            // Empty input falls back to "100". The value is stored as a string in the current
            // channel's JSON and is converted to a number only when the settings are sent.
            String bitrate = mDialog.getIptStrs().get(0).trim();
            if (bitrate.length() == 0) {
                bitrate = "100";
            }
            JSONObject encoder = currentEncoderInfo();

            try {
                encoder.put("u16BitRateKps", bitrate);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            reloadData();
        }
        super.onLuDialogCommit(nType);
    }

    @Override
    public void onLuDialogTimeOut(int nType) {
        // The loading timeout is reported as arg1 -1 through the same handler path as a device
        // reply. The end of the success tip closes the screen.
        if (nType == LuDialogType_setVideoEncoder) {
            Message msg = new Message();
            msg.what = g_set_encoder_result;
            msg.arg1 = -1;
            mUIHandler.sendMessage(msg);

        } else if (nType == LuDialogType_set_video_encoder_ok) {
            super.onLuDialogTimeOut(nType);
            finish();
        }
    }

    class LuDeviceParamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String devid = intent.getStringExtra("devid");
                String resultString = intent.getStringExtra("result");

                // Broadcasts for other devices are ignored; both channels' replies for this camera
                // take the path below.
                if (devid.equals(mCamModel.devId)) {
                    if (resultString != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(resultString);

                            if (jsonObject.has("getVideoEncParam")) {
                                JSONObject encoder = jsonObject.getJSONObject("getVideoEncParam");
                                // The channel number in the reply chooses which info object,
                                // resolution list and index are filled.
                                int chn = encoder.getInt("u8VideoEncChn");
                                if (chn == 0) {
                                    mMainStreamInfo = encoder;

                                    // For example, with the size names "1920x1080,1280x720" and a
                                    // current size of 1280 by 720, the list gets both entries and
                                    // mMainResIndex becomes 1.
                                    String sizestr = encoder.getString("s8VideoSizeName");
                                    String[] streamArr = sizestr.split(",");

                                    int videowidth  = encoder.getInt("u16VideoWidth");
                                    int videoheight = encoder.getInt("u16VideoHeight");
                                    String currres  = String.format("%dx%d", videowidth, videoheight);

                                    for (int ii = 0; ii < streamArr.length; ii++) {
                                        // Entries are appended without clearing the list first.
                                        mMainStreamResArr.add(streamArr[ii]);
                                        if (streamArr[ii].equals(currres)) {
                                            mMainResIndex = ii;
                                        }
                                    }

                                } else if (chn == 1) {
                                    mSubStreamInfo = encoder;

                                    String sizestr = encoder.getString("s8VideoSizeName");
                                    String[] streamArr = sizestr.split(",");

                                    int videowidth  = encoder.getInt("u16VideoWidth");
                                    int videoheight = encoder.getInt("u16VideoHeight");
                                    String currres  = String.format("%dx%d", videowidth, videoheight);

                                    for (int ii = 0; ii < streamArr.length; ii++) {
                                        mSubStreamResArr.add(streamArr[ii]);
                                        if (streamArr[ii].equals(currres)) {
                                            mSubResIndex = ii;
                                        }
                                    }
                                }

                                // Runs after either channel's reply, so each row shows data as
                                // soon as its channel is known.
                                reloadData();

                            } else if (jsonObject.has("setVideoEncParam")) {
                                // Any reply containing setVideoEncParam counts as success; its
                                // content is not inspected.
                                Message msg = new Message();
                                msg.what = g_set_encoder_result;
                                msg.arg1 = 0;
                                mUIHandler.sendMessage(msg);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
