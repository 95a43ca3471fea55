/*
 * Shows and edits one camera's audio parameters as a list of setting rows, all backed by one JSON
 * object, mAudioInfo. On first resume it asks the data center for "getAudioParam". A broadcast
 * receiver picks up the reply for this device, stores the object and rebuilds the rows. Option
 * rows open LuOptionSetActivity, whose choice comes back through willChangeOption, and volume
 * sliders write into mAudioInfo when a drag ends, so edits stay local until willEnterEditMode
 * sends the whole object as "setAudioParam". The save reply, or a loading timeout, goes through
 * mUIHandler to handleMessage, which shows a success tip that closes the screen when it expires,
 * or reports failure.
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
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuSliderItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.LuActionBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频编码参数设置
 */

public class LuAudioEncodeActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuOptionSetActivity.LuOptionSetActivityCallback {


    /**
     * Row ids. Each serves as a LuSettingItem cellid, a key into mTitleMap, the identify string
     * sent to the option picker and returned to willChangeOption, and the seek bar tag, so all
     * four uses must match.
     */
    private final String g_enable_audio_cell = "g_enable_audio_cell";
    private final String g_channel_cell = "g_channel_cell";
    private final String g_encode_cell = "g_encode_cell";
    private final String g_samplerate_cell = "g_samplerate_cell";
    private final String g_speaker_volume_cell = "g_speaker_volume_cell";
    private final String g_mic_volume_cell = "g_mic_volume_cell";
    /**
     * Both split rows share this id. It has no title in mTitleMap, and the click and update
     * switches have no case for it.
     */
    private final String g_general_split_cell = "g_general_split_cell";

    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    /**
     * Rows are read by position in createHolder, updateHolder and itemClickedAction. reloadData
     * rebuilds the list while holding a lock on the list itself.
     */
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Maps each row id to its localized title. initTitleMap fills it once, from setupSubviews.
     */
    private Map<String, String> mTitleMap = new HashMap<>();
    public LuCameraModel mCamModel = null;
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * The last audio parameter object received for this device. It stays null until the first
     * "getAudioParam" reply, and until then the click, save and slider-release paths return early
     * and general rows show only their titles.
     */
    private JSONObject mAudioInfo = null;

    /**
     * Message "what" code for a save result: arg1 0 means success and -1 means failure.
     */
    private static final int g_set_audio_result = 1;
    /**
     * Dialog type of the success tip. When it times out, the screen finishes.
     */
    private static final int LuDialogType_set_audio_ok = 3;
    /**
     * Dialog type of the loading dialog shown while a save is pending. When it times out, the save
     * counts as failed.
     */
    private static final int LuDialogType_set_audio = 13;


    /**
     * Option labels. A list position is the index the picker uses: enable and channel values are
     * positions directly, while encode and sample rate go through the converter methods below.
     */
    private ArrayList<String> mEnableAudioArr = new ArrayList<>();
    private ArrayList<String> mChannelArr   = new ArrayList<>();
    private ArrayList<String> mEncodeArr = new ArrayList<>();
    private ArrayList<String> mSamplerateArr = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);
        // devid selects the camera model used for every request and for filtering broadcasts, and
        // title becomes the action bar title.
        final Intent i = getIntent();
        String devid = i.getStringExtra("devid");
        String title = i.getStringExtra("title");
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);
        applayCustomActionBar(title);
        ((LuActionBar)mActionBar).setNormalRightBtnText(getString(R.string.global_save));

        mEnableAudioArr.add(getString(R.string.global_close));
        mEnableAudioArr.add(getString(R.string.global_open));

        mChannelArr.add(getString(R.string.audio_set_single_track));
        mChannelArr.add(getString(R.string.audio_set_dual_track));

        // The order must match the converters: positions 0..4 pair with device encode codes 6..10.
        mEncodeArr.add("AAC");
        mEncodeArr.add("ADPCM");
        mEncodeArr.add("G711A");
        mEncodeArr.add("G711U");
        mEncodeArr.add("G726");

        // The order must match samplerateIndexFromValue and samplerateValueFromIndex, for example
        // position 2 is 24000 Hz.
        mSamplerateArr.add(String.valueOf(8000));
        mSamplerateArr.add(String.valueOf(16000));
        mSamplerateArr.add(String.valueOf(24000));
        mSamplerateArr.add(String.valueOf(32000));
        mSamplerateArr.add(String.valueOf(48000));


        // setupSubviews already ends with reloadData, so the later call rebuilds the same eight
        // rows again.
        setupSubviews();
        // The receiver is registered here, before onResume sends the first request, so the
        // "getAudioParam" reply has a listener when it arrives.
        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter fi = new IntentFilter();
        fi.addAction(LuDataCenter.g_deviceParamNotification);
        // Registered on m_context, and onDestroy unregisters it from the same context.
        m_context.registerReceiver(mParamReceiver, fi);

        reloadData();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Because the inherited flag is cleared, returning from the option picker does not fetch
        // again and so does not overwrite local unsaved edits.
        if (mIsFirstAppear) {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception from unregistering, such as for a receiver that is not registered, is
        // swallowed so that destruction still continues.
        try {
            m_context.unregisterReceiver(mParamReceiver);
        } catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    public void setupSubviews() {
        super.setupSubviews();

        mListView = (ListView) findViewById(R.id.listview);
        // The activity is the adapter's callback: it supplies createHolder and updateHolder for
        // each row.
        mListAdapter = new LuSettingAdapter(this.m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClickedAction(position);
            }
        });


        // Titles must be in the map before rows are drawn, because both holder methods read them.
        initTitleMap();
        reloadData();
    }

    /**
     * Rebuilds the fixed row list (four option rows, then a split, speaker slider, split and mic
     * slider) and hands it to the adapter. Every value change calls this so the rows show current
     * data.
     */
    public void reloadData() {
        synchronized (mDataList) {
            mDataList.clear();

            // cell types: 0 general, 2 slider, 5 split line
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_enable_audio_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_channel_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_encode_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_samplerate_cell, false));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_slider, g_speaker_volume_cell, false));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_split, g_general_split_cell, false));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_slider, g_mic_volume_cell, false));

            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap() {
        mTitleMap.put(g_enable_audio_cell, getString(R.string.audio_set_enable));
        mTitleMap.put(g_channel_cell, getString(R.string.audio_set_track));
        mTitleMap.put(g_encode_cell, getString(R.string.audio_set_encoder));
        mTitleMap.put(g_samplerate_cell, getString(R.string.audio_set_samplerate));
        mTitleMap.put(g_speaker_volume_cell, getString(R.string.audio_set_speaker_volume));
        mTitleMap.put(g_mic_volume_cell, getString(R.string.audio_set_micphone_volume));
    }


    /**
     * This only sends the request; the result arrives later through LuDeviceParamReceiver under
     * the "getAudioParam" key.
     */
    public void loadDeviceInfo() {
        try {
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getAudioParam");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean willChangeOption(int optionindex, String identify) {
        if (identify.equals(g_enable_audio_cell)) {
            try {
                // Both enable forms are kept in step, for example position 1 stores u8Enable 1 and
                // Enable true.
                mAudioInfo.put("u8Enable", optionindex);
                mAudioInfo.put("Enable", optionindex == 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        } else if (identify.equals(g_channel_cell)) {
            try {
                mAudioInfo.put("u32ChnNum", optionindex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        } else if (identify.equals(g_encode_cell)) {
            try {
                // Stores the device code, not the position: position 2 (G711A) stores 8.
                mAudioInfo.put("u8EncodeType", audioEncodeValueFromIndex(optionindex));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        } else if (identify.equals(g_samplerate_cell)) {
            try {
                // Stores the rate in Hz: position 3 stores 32000.
                mAudioInfo.put("u32SampleRate", samplerateValueFromIndex(optionindex));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            reloadData();
        }

        return true;
    }

    @Override
    public Object createHolder(int position, View view) {
        LuSettingItem it = mDataList.get(position);
        if (it.celltype == LuSettingItem.LuSettingItemType_general) {
            return new LuGeneralItemViewHolde(view);
        } else if (it.celltype == LuSettingItem.LuSettingItemType_slider) {
            final LuSliderItemViewHolde holdr = new LuSliderItemViewHolde(view);
                    holdr.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The tag set in updateHolder tells which volume row this is. The
                            // title shows the live percentage, for example progress 40 gives
                            // "title(40%)".
                            String identify = (String) seekBar.getTag();
                            holdr.titleTextView.setText(String.format("%s(%d%%)", mTitleMap.get(identify), progress));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            Log.d(TAG, "onStartTrackingTouch");

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            Log.d(TAG, "onStopTrackingTouch");
                            String identify = (String) seekBar.getTag();
                            Log.d(TAG, "onProgressChanged" + seekBar.getProgress());
                            if (mAudioInfo == null) {
                                return;
                            }
                            try {
                                if (identify.equals(g_mic_volume_cell)) {
                                    mAudioInfo.put("u8AinVolume", seekBar.getProgress());
                                } else if (identify.equals(g_speaker_volume_cell)) {
                                    mAudioInfo.put("u8AoutVolume", seekBar.getProgress());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
            return holdr;
        }
        return null;
    }

    @Override
    public void updateHolder(int position, Object obj) {
        if (obj == null) {
            return;
        }

        LuSettingItem it = mDataList.get(position);
        if (it == null) {
            return;
        }

        if (it.celltype == LuSettingItem.LuSettingItemType_general) {
            LuGeneralItemViewHolde holder = (LuGeneralItemViewHolde) obj;

            // Cleared before the null check, so rows show no stale value while parameters are
            // missing.
            holder.detailTextView.setText("");
            holder.showBottomLint(it.bHasBottomLine);
            holder.titleTextView.setText(mTitleMap.get(it.cellid));
            if (mAudioInfo == null) {
                return;
            }
            try {
                // Turns the row id into a case number. An id with no case leaves -1, and the next
                // switch then does nothing.
                int index = -1;
                switch (it.cellid) {
                    case g_enable_audio_cell:
                        index = 0;
                        break;
                    case g_channel_cell:
                        index = 1;
                        break;
                    case g_encode_cell:
                        index = 2;
                        break;
                    case g_samplerate_cell:
                        index = 3;
                        break;
                    case g_speaker_volume_cell:
                        index = 4;
                        break;
                    case g_mic_volume_cell:
                        index = 5;
                        break;
                }
                switch (index) {
                    case 0:
                        int enable_index = 0;
                        // u8Enable wins, and the boolean Enable is used only if it is absent. With
                        // neither key the row shows position 0.
                        if (mAudioInfo.has("u8Enable")) {
                            enable_index = mAudioInfo.getInt("u8Enable");
                        } else if (mAudioInfo.has("Enable")) {
                            enable_index = mAudioInfo.getBoolean("Enable") ? 1 : 0;
                        }
                        holder.detailTextView.setText(mEnableAudioArr.get(enable_index));
                        break;
                    case 1:
                        // The channel count is used directly as a list position: 0 shows single
                        // track and 1 shows dual track.
                        int u32ChnNum = mAudioInfo.getInt("u32ChnNum");
                        holder.detailTextView.setText(mChannelArr.get(u32ChnNum));
                        break;

                    case 2:
                        int encode_type = mAudioInfo.getInt("u8EncodeType");
                        // The device code is converted to a position, for example 9 gives position
                        // 3, "G711U". An unknown code shows "AAC".
                        holder.detailTextView.setText(mEncodeArr.get(audioEncodeIndexFromValue(encode_type)));
                        break;

                    case 3:
                        // The rate in Hz is converted to a list position for display.
                        int sampleRate = mAudioInfo.getInt("u32SampleRate");
                        // For example 16000 gives position 1. An unlisted rate shows "8000".
                        holder.detailTextView.setText(mSamplerateArr.get(samplerateIndexFromValue(sampleRate)));
                        break;

                    case 4:
                        int voice = mAudioInfo.getInt("u8AoutVolume");
                        holder.detailTextView.setText(Integer.valueOf(voice).toString());
                        break;

                    case 5:
                        voice = mAudioInfo.getInt("u8AinVolume");
                        holder.detailTextView.setText(Integer.valueOf(voice).toString());
                        break;

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (it.celltype == LuSettingItem.LuSettingItemType_slider) {
            final LuSliderItemViewHolde holder = (LuSliderItemViewHolde) obj;
            holder.showBottomLint(it.bHasBottomLine);
            // The listener in createHolder reads this tag back to learn which volume it controls.
            holder.seekbar.setTag(it.cellid);
            try {
                // With no parameters loaded yet, the slider shows 0%.
                int initNum = 0;
                switch (it.cellid) {
                    case g_mic_volume_cell:
                        if (mAudioInfo == null) {
                            initNum = 0;
                        } else {
                            initNum = mAudioInfo.getInt("u8AinVolume");
                        }
                        holder.titleTextView.setText(String.format("%s(%d%%)", mTitleMap.get(it.cellid), initNum));
                        holder.seekbar.setProgress(initNum);
                        break;

                    case g_speaker_volume_cell:
                        if (mAudioInfo == null) {
                            initNum = 0;
                        } else {
                            initNum = mAudioInfo.getInt("u8AoutVolume");
                        }
                        holder.titleTextView.setText(String.format("%s(%d%%)", mTitleMap.get(it.cellid), initNum));
                        holder.seekbar.setProgress(initNum);
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Opens the option picker for the four general rows. Slider and split rows match no case.
     * Clicks are ignored until parameters arrive.
     */
    public void itemClickedAction(int position) {
        if (mAudioInfo == null) {
            return;
        }
        LuSettingItem it = mDataList.get(position);
        if (it == null) {
            return;
        }
        // Stays 0 if reading the current value throws, so the picker then starts at the first
        // option.
        int index = 0;
        Bundle bundle = null;
        Intent i = null;

        switch (it.cellid) {
            case g_enable_audio_cell:
                try {
                    if (mAudioInfo.has("u8Enable")) {
                        index = mAudioInfo.getInt("u8Enable");
                    } else if (mAudioInfo.has("Enable")) {
                        index = mAudioInfo.getBoolean("Enable") ? 1 : 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(it.cellid));
                bundle.putInt("index", index);
                bundle.putString("identify", it.cellid);
                bundle.putStringArrayList("dataArr", mEnableAudioArr);
                i = new Intent();
                // The picker reaches this activity through a static callback that is set before
                // each start, and its choice is handled in willChangeOption.
                LuOptionSetActivity.setInterface(this);
                i.setClass(this, LuOptionSetActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtras(bundle);
                // The request code reuses the picker's OK result constant.
                this.startActivityForResult(i, LuOptionSetActivity.LuOptionSetActivityOKResult);
                break;

            case g_channel_cell:
                try {
                    index = mAudioInfo.getInt("u32ChnNum");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(it.cellid));
                bundle.putInt("index", index);
                bundle.putString("identify", it.cellid);
                bundle.putStringArrayList("dataArr", mChannelArr);
                i = new Intent();
                LuOptionSetActivity.setInterface(this);
                i.setClass(this, LuOptionSetActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtras(bundle);
                this.startActivityForResult(i, LuOptionSetActivity.LuOptionSetActivityOKResult);
                break;

            case g_encode_cell:
                try {
                    index = mAudioInfo.getInt("u8EncodeType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(it.cellid));
                // The picker gets a list position, not a device code: code 7 becomes position 1.
                bundle.putInt("index", audioEncodeIndexFromValue(index));
                bundle.putString("identify", it.cellid);
                bundle.putStringArrayList("dataArr", mEncodeArr);
                i = new Intent();
                LuOptionSetActivity.setInterface(this);
                i.setClass(this, LuOptionSetActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtras(bundle);
                this.startActivityForResult(i, LuOptionSetActivity.LuOptionSetActivityOKResult);
                break;

            case g_samplerate_cell:

                try {
                    index = mAudioInfo.getInt("u32SampleRate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bundle = new Bundle();
                bundle.putString("title", mTitleMap.get(it.cellid));
                // The rate becomes a position: 24000 becomes 2.
                bundle.putInt("index", samplerateIndexFromValue(index));
                bundle.putString("identify", it.cellid);
                bundle.putStringArrayList("dataArr", mSamplerateArr);
                i = new Intent();
                LuOptionSetActivity.setInterface(this);
                i.setClass(this, LuOptionSetActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtras(bundle);
                this.startActivityForResult(i, LuOptionSetActivity.LuOptionSetActivityOKResult);
                break;
        }
    }

    /**
     * Maps a device encode code to a list position: 6..10 give 0..4, and any other value gives 0.
     */
    public int audioEncodeIndexFromValue(int value) {
        if (value == 6) {
            return 0;
        }else if (value == 7) {
            return 1;
        }else if (value == 8) {
            return 2;
        }else if (value == 9) {
            return 3;
        }else if (value == 10) {
            return 4;
        }

        return 0;
    }

    /**
     * The inverse mapping: positions 0..4 give codes 6..10, and an out-of-range position gives 6,
     * which matches the AAC label at position 0.
     */
    public int audioEncodeValueFromIndex(int index) {
        if (index == 0) {
            return 6;
        }else if (index == 1) {
            return 7;
        }else if (index == 2) {
            return 8;
        }else if (index == 3) {
            return 9;
        }else if (index == 4) {
            return 10;
        }

        return 6;
    }

    /**
     * Maps a rate in Hz to a list position: 8000..48000 give 0..4, and any other rate gives 0.
     */
    public int samplerateIndexFromValue(int value) {
        if (value == 8000) {
            return 0;
        }else if (value == 16000) {
            return 1;
        }else if (value == 24000) {
            return 2;
        }else if (value == 32000) {
            return 3;
        }else if (value == 48000) {
            return 4;
        }

        return 0;
    }

    /**
     * The inverse mapping: positions 0..4 give 8000..48000 Hz, and anything else gives 8000.
     */
    public int samplerateValueFromIndex(int index) {
        if (index == 0) {
            return 8000;
        }else if (index == 1) {
            return 16000;
        }else if (index == 2) {
            return 24000;
        }else if (index == 3) {
            return 32000;
        }else if (index == 4) {
            return 48000;
        }

        return 8000;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_set_audio_result) {
            if (msg.arg1 == 0) {
                mDialog.showHudTip(this.m_context, this, LuDialogType_set_audio_ok, 1000 , "保存成功");
            }else {
                mDialog.close();
                showMessage(m_context, getString(R.string.global_operation_failed));
            }
        }
    }


    @Override
    public void onLuDialogCommit(int type) {
        super.onLuDialogCommit(type);
    }

    @Override
    public void onLuDialogTimeOut(int type) {
        if (type == LuDialogType_set_audio) {
            Message msg = new Message();
            msg.what = g_set_audio_result;
            msg.arg1 = -1;
            mUIHandler.sendMessage(msg);
        }
        if (type == LuDialogType_set_audio_ok) {
            super.onLuDialogTimeOut(type);
            finish();
        }
    }

    /**
     * Listens for device parameter notifications and routes "getAudioParam" and "setAudioParam"
     * results for this camera.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(LuDataCenter.g_deviceParamNotification)) {
                String devid = intent.getStringExtra("devid");
                String json = intent.getStringExtra("result");

                // Notifications for other cameras are ignored.
                if (!devid.equals(mCamModel.devId)) {
                    return;
                }

                if (json != null) {
                    try {
                        JSONObject ret = new JSONObject(json);
                        // A "getAudioParam" result replaces the whole local object, dropping any
                        // unsaved edits, and then the rows are redrawn.
                        if (ret.has("getAudioParam")) {
                            mAudioInfo = ret.getJSONObject("getAudioParam");
                            reloadData();
                        }else if (ret.has("setAudioParam")) {
                            // A "setAudioParam" result is a boolean. It becomes arg1 0 or -1 and
                            // is posted, so the dialog work happens in handleMessage.
                            boolean succ = ret.getBoolean("setAudioParam");
                            Message msg = new Message();
                            msg.what = g_set_audio_result;
                            if (succ) {
                                msg.arg1 = 0;
                            } else {
                                msg.arg1 = -1;
                            }
                            mUIHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

        }
    }

    @Override
    public void willEnterEditMode(boolean bIsEdit) {
        if (mAudioInfo == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            int enable_index = 0;
            if (mAudioInfo.has("u8Enable")) {
                enable_index = mAudioInfo.getInt("u8Enable");
            } else if (mAudioInfo.has("Enable")) {
                enable_index = mAudioInfo.getBoolean("Enable") ? 1 : 0;
            }
            // Both enable forms are sent and kept consistent: u8Enable 1 goes with Enable true.
            json.put("u8Enable", enable_index);
            json.put("Enable", enable_index==1 ? true : false);
            int u32ChnNum = mAudioInfo.getInt("u32ChnNum");
            json.put("u32ChnNum", u32ChnNum);
            int encode_type = mAudioInfo.getInt("u8EncodeType");
            json.put("u8EncodeType", encode_type);
            // The rate in Hz is sent unchanged.
            int sampleRate = mAudioInfo.getInt("u32SampleRate");
            json.put("u32SampleRate", sampleRate);
            int voice = mAudioInfo.getInt("u8AoutVolume");
            json.put("u8AoutVolume", voice);
            voice = mAudioInfo.getInt("u8AinVolume");
            json.put("u8AinVolume", voice);

            // The loading dialog is shown before the request with a 6000 ms timeout. If no reply
            // comes in time, onLuDialogTimeOut reports failure.
            mDialog.showLoad(m_context, this, LuDialogType_set_audio, 6000, null);
            LuDataCenter.getInstance().setDeviceParam(mCamModel, "setAudioParam", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
