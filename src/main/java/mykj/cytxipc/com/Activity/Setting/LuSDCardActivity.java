/*
 * Shows one camera's SD card capacity and lets the user format the card. onCreate finds the camera
 * model from the "devid" extra, builds four list rows and registers a receiver for
 * device-parameter broadcasts. On the first resume, loadDeviceInfo asks LuDataCenter for
 * "getSdCardInfo". The receiver stores the reply JSON in mSDJson and rebuilds the rows, and
 * updateHolder fills them from that JSON. Formatting goes from a prompt to onLuDialogCommit, which
 * sends "setSysControlParam" on a worker thread; when the receiver sees that reply, it waits a
 * second, queries the card again and posts g_format_result_msg so handleMessage closes the loader
 * and reports success.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuCornerButtonItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LuSDCardActivity extends LuBasicActivity
        implements LuSettingAdapter.LuSettingAdapterCallback
{
    /**
     * Handles LuDataCenter.g_deviceParamNotification broadcasts and acts only on replies that
     * carry a "result" for this activity's camera.
     */
    class LuDeviceParamReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!action.equals(LuDataCenter.g_deviceParamNotification))
            {
                return;
            }

            final String devid = intent.getStringExtra("devid");
            String result = intent.getStringExtra("result");

            // Replies for every camera arrive on the same action, so those for other device ids
            // are dropped before any parsing.
            if (!devid.equals(mCamModel.devId))
                return;

            if (null == result)
                return;

            try
            {
                JSONObject response = new JSONObject(result);

                // The top-level key tells which request is being answered: a capacity query
                // replaces the cached JSON and redraws, and a format command starts a delayed
                // query.
                if (response.has("getSdCardInfo"))
                {
                    mSDJson = response.getJSONObject("getSdCardInfo");
                    reloadData();
                }
                else if (response.has("setSysControlParam"))
                {
                    // The one-second wait runs on its own thread so it does not hold the receiver,
                    // which runs on the main thread.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e1)
                            {
                                e1.printStackTrace();
                            }

                            loadDeviceInfo();
                            // The result prompt goes through mUIHandler because this code runs off
                            // the main thread; it is posted whatever the reply contained.
                            mUIHandler.sendEmptyMessage(g_format_result_msg);
                        }
                    }).start();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cell ids act both as mTitleMap keys and as switch labels in updateHolder; as final Strings
     * set from literals they are constants, which the switch requires.
     */
    private final String g_total_space_cell = "g_total_space_cell";
    private final String g_used_space_cell = "g_used_space_cell";
    private final String g_free_space_cell = "g_free_space_cell";
    private final String g_format_cell = "g_format_cell";
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    private Map<String, String> mTitleMap = new HashMap<String, String>();
    public LuCameraModel mCamModel = null;
    private LuDeviceParamReceiver mParamReceiver = null;
    /**
     * Last "getSdCardInfo" object. It is null until the first reply, and while it is null every
     * capacity row shows 0 MB.
     */
    private JSONObject mSDJson = null;
    private boolean isFirstLoadWifiName = true;
    private boolean isFirstLoadWifiPwd = true;

    /**
     * Dialog type ids passed to mDialog and matched in onLuDialogCommit.
     */
    private final int LuDialogType_format = 1;
    private final int LuDialogType_format_ok = 2;
    /**
     * Message code that the format worker thread posts and handleMessage handles.
     */
    private static final int g_format_result_msg = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_root_setting);

        Intent intent = getIntent();
        String devid = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");

        // The camera is resolved once, and the receiver filter, loadDeviceInfo and the format
        // command all use this model.
        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);

        applayCustomActionBar(title);
        setupSubviews();

        mParamReceiver = new LuDeviceParamReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LuDataCenter.g_deviceParamNotification);
        // Registered here and unregistered in onDestroy, so replies reach this screen only while
        // it exists.
        m_context.registerReceiver(mParamReceiver, filter);

        reloadData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The card is queried only on the first resume; later values arrive only through the
        // format path.
        if (mIsFirstAppear)
        {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Any exception here, such as unregistering a receiver that is not registered, is
            // swallowed so super.onDestroy still runs.
            m_context.unregisterReceiver(mParamReceiver);

        }
        catch (Exception ex)
        {

        }

        super.onDestroy();
    }

    @Override
    public void setupSubviews()
    {
        super.setupSubviews();

        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        mListView.setAdapter(mListAdapter);

        // Titles must be in the map before any row is bound, because updateHolder looks them up by
        // cell id.
        initTitleMap();
        reloadData();
    }

    /**
     * Rebuilds the same four rows every time. The rows carry no values, so calling this after
     * mSDJson changes is enough to show new numbers.
     */
    public void reloadData()
    {
        synchronized (mDataList)
        {
            mDataList.clear();
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_total_space_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_used_space_cell, true));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, g_free_space_cell, false));
            mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_button, g_format_cell, false));
            mListAdapter.setDataList(mDataList);
        }
    }

    public void initTitleMap()
    {
        mTitleMap.put(g_total_space_cell, getString(R.string.sdcard_total));
        mTitleMap.put(g_used_space_cell, getString(R.string.sdcard_used));
        mTitleMap.put(g_free_space_cell, getString(R.string.sdcard_free));
        mTitleMap.put(g_format_cell, getString(R.string.sdcard_format));
    }

    public void loadDeviceInfo()
    {
        // An offline camera gets no query, so the rows keep their previous values.
        if (!mCamModel.isOnline())
        {
            return;
        }

        try
        {
            // The answer comes back later as a g_deviceParamNotification broadcast handled by
            // LuDeviceParamReceiver, not as a return value.
            LuDataCenter.getInstance().getDeviceParam(mCamModel, "getSdCardInfo");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks the holder by row type; the format button gets its click listener here, once per
     * created holder.
     */
    @Override
    public Object createHolder(int position, View convertView)
    {
        LuSettingItem item = mDataList.get(position);

        if (item.celltype == LuSettingItem.LuSettingItemType_general)
        {
            return new LuGeneralItemViewHolde(convertView);
        }

        if (item.celltype == LuSettingItem.LuSettingItemType_button)
        {
            LuCornerButtonItemViewHolde holde = new LuCornerButtonItemViewHolde(convertView);
            holde.confirmButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    formatBtnAction();
                }
            });
            return holde;
        }

        // Rows of any other type get no holder, and updateHolder returns early for a null holder.
        return null;
    }

    @Override
    public void updateHolder(final int position, Object holder)
    {
        if (null == holder)
        {
            return;
        }

        final LuSettingItem item = mDataList.get(position);

        if (null == item)
        {
            return;
        }

        if (item.celltype == LuSettingItem.LuSettingItemType_general)
        {
            LuGeneralItemViewHolde holde = (LuGeneralItemViewHolde) holder;
            holde.detailTextView.setText("");
            holde.showBottomLint(item.bHasBottomLine);
            holde.titleTextView.setText(mTitleMap.get(item.cellid));

            // The values default to 0. getInt stops at the first missing key, so if
            // "u32AvailableSize" is absent, total is set but available and used stay 0.
            int u32TotalSize = 0;
            int u32AvailableSize = 0;
            int u32UsedSize = 0;

            if (null != mSDJson)
            {
                try
                {
                    u32TotalSize = mSDJson.getInt("u32TotalSize");
                    u32AvailableSize = mSDJson.getInt("u32AvailableSize");
                    u32UsedSize = mSDJson.getInt("u32UsedSize");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            switch (item.cellid)
            {
                case g_total_space_cell:
                    // The value is printed unchanged with an MB suffix; for example, u32TotalSize
                    // 30436 shows "30436 MB".
                    holde.detailTextView.setText(String.format("%d MB", u32TotalSize));
                    break;
                case g_free_space_cell:
                    holde.detailTextView.setText(String.format("%d MB", u32AvailableSize));
                    break;
                case g_used_space_cell:
                    holde.detailTextView.setText(String.format("%d MB", u32UsedSize));
                    break;
            }

            holde.titleTextView.setText(mTitleMap.get(item.cellid));
        }
        else if (item.celltype == LuSettingItem.LuSettingItemType_button)
        {
            LuCornerButtonItemViewHolde holde = (LuCornerButtonItemViewHolde) holder;
            holde.confirmButton.setText(mTitleMap.get(item.cellid));
        }
    }

    public void formatBtnAction()
    {
        // Only asks for confirmation; the command is sent from onLuDialogCommit when this
        // LuDialogType_format prompt is committed.
        mDialog.showPrompt(m_context, this, LuDialogType_format, getString(R.string.lu_device_setting_sd_format_tip));
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Posted by the receiver's thread after the format reply and the follow-up query.
        if (msg.what == g_format_result_msg)
        {
            mDialog.close();
            showMessage(m_context, getString(R.string.lu_device_setting_sd_format_success));
        }
    }

    @Override
    public void onLuDialogCommit(int dialogType)
    {
        if (dialogType == LuDialogType_format)
        {
            // The loader stays open until handleMessage closes it on g_format_result_msg.
            mDialog.showLoad(m_context, this, 0, 100000, null);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        // The request body sets "u8FormatSdCard" to 1. Completion is detected only
                        // when the "setSysControlParam" broadcast arrives, not after this call
                        // returns.
                        jsonObject.put("u8FormatSdCard", 1);
                        LuDataCenter.getInstance().setDeviceParam(mCamModel, "setSysControlParam", jsonObject);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
