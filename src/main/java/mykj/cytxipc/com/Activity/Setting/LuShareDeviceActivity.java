/*
 * Lists the accounts one camera is shared with and lets the user add or remove them. On the first
 * resume, loadDeviceInfo fetches the share records on a worker thread into mSharedList, then
 * reloadData on the UI thread makes one row per record. Each row is labelled with the record's
 * "mobile", or its "email" when the mobile is the text "null". Adding goes through an input dialog
 * and removing through a prompt opened by tapping a row; both keep the target in mOperateMobile,
 * call LuDataCenter on a worker thread, update mSharedList, and post a message whose arg1 is the
 * call's result so handleMessage can redraw and report.
 */
package mykj.cytxipc.com.Activity.Setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuEmptyView;
import mykj.cytxipc.com.View.LuInputView;

import org.json.JSONException;
import org.json.JSONObject;

public class LuShareDeviceActivity extends LuBasicActivity
        implements LuSettingAdapter.LuSettingAdapterCallback
{
    private LuSettingAdapter mListAdapter = null;
    private ListView mListView = null;
    private LuEmptyView mEmptyView = null;
    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>();
    /**
     * Raw share records from LuDataCenter. Worker threads replace or edit it, and the row click
     * and updateHolder read it by the row's index.
     */
    private List<JSONObject> mSharedList = new ArrayList<JSONObject>();
    public LuCameraModel mCamModel = null;

    /**
     * Dialog types passed to mDialog and matched in onLuDialogCommit.
     */
    private final int LuDialogType_addShare = 1;
    private final int LuDialogType_deleteShared = 2;
    /**
     * Message codes posted to mUIHandler by the worker threads; arg1 carries the LuDataCenter
     * result, and handleMessage treats 0 as success.
     */
    private static final int g_delete_share_result_msg = 1;
    private static final int g_add_share_result_msg = 2;
    /**
     * Account for the pending add or delete. It is set on row click or in the add worker, then
     * read by the delete worker and by the success messages.
     */
    private String mOperateMobile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lu_share_device);

        Intent intent = getIntent();
        String devid = intent.getStringExtra("devid");
        String title = intent.getStringExtra("title");

        mCamModel = LuDataCenter.getInstance().camModelForDevID(devid);

        applayCustomActionBar(title);
        setupSubviews();
        reloadData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The share list is fetched only on the first resume; afterwards it changes only through
        // add and delete.
        if (mIsFirstAppear)
        {
            mIsFirstAppear = false;
            loadDeviceInfo();
        }
    }

    @Override
    public void setupSubviews()
    {
        super.setupSubviews();

        mEmptyView = (LuEmptyView) findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.lu_share_device_empty_tip, R.mipmap.blank_photo_bg);

        TextView sharedTipTextView = (TextView) findViewById(R.id.tip_textview);
        // The tip text is formatted with the camera's device id.
        sharedTipTextView.setText(getString(R.string.share_account_shared_tip, mCamModel.devId));

        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter(m_context);
        mListAdapter.setInterface(this);
        // The list shows mEmptyView instead of rows whenever the adapter has none.
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // A JSON null comes back from getString as the text "null", which is why it is
                    // compared as a string. A record with no "mobile" key throws, and then no
                    // prompt is shown.
                    String mobile = mSharedList.get(position).getString("mobile");

                    if (null == mobile || "null".equals(mobile))
                    {
                        mobile = mSharedList.get(position).getString("email");
                    }
                    // Remembered so that the delete worker and the result message know which
                    // account was chosen.
                    mOperateMobile = mobile;
                    mDialog.showPrompt(m_context, LuShareDeviceActivity.this, LuDialogType_deleteShared,
                            getString(R.string.share_account_cancel_tip, mobile));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        });
        reloadData();
    }

    /**
     * Rebuilds one row per share record, using the same mobile-or-email label as updateHolder; a
     * record missing a key is skipped.
     */
    public void reloadData()
    {
        synchronized (mDataList)
        {
            mDataList.clear();
            for (int index = 0; index < mSharedList.size(); ++index)
            {
                try
                {
                    String mobile = mSharedList.get(index).getString("mobile");
                    if (null == mobile || "null".equals(mobile))
                    {
                        mobile = mSharedList.get(index).getString("email");
                    }
                    mDataList.add(new LuSettingItem(LuSettingItem.LuSettingItemType_general, mobile, true));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            TextView tipTextView = (TextView) findViewById(R.id.tip_textview);
            // The shared tip is hidden when there are no rows, so only the empty view shows.
            tipTextView.setVisibility(mDataList.size() == 0 ? View.GONE : View.VISIBLE);

            mListAdapter.setDataList(mDataList);
        }
    }

    /**
     * Fetches the list off the UI thread, then redraws and closes the loader back on the UI
     * thread.
     */
    public void loadDeviceInfo()
    {
        mDialog.showLoad(m_context, this, 0, 30000000, null);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                List<JSONObject> shareList = LuDataCenter.getInstance().getSharedList(mCamModel.devId);

                // The old records are cleared even if the fetch returns null, which leaves the
                // list empty.
                mSharedList.clear();
                if (null != shareList)
                    mSharedList.addAll(shareList);

                LuShareDeviceActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reloadData();
                        mDialog.close();
                    }
                });
            }
        }).start();
    }


    @Override
    public Object createHolder(int position, View convertView)
    {
        LuSettingItem item = mDataList.get(position);

        if (item.celltype == LuSettingItem.LuSettingItemType_general)
        {
            return new LuGeneralItemViewHolde(convertView);
        }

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

            try
            {
                // The title is read again from mSharedList at the same position rather than taken
                // from the row's cellid, though both give the same text.
                String mobile = mSharedList.get(position).getString("mobile");
                if (null == mobile || "null".equals(mobile))
                {
                    mobile = mSharedList.get(position).getString("email");
                }
                holde.titleTextView.setText(mobile);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleMessage(Message msg)
    {
        if (msg.what == g_delete_share_result_msg)
        {
            mDialog.close();
            if (msg.arg1 == 0)
            {
                // mSharedList has already been updated by the worker, so rebuilding the rows is
                // enough to show the change.
                reloadData();
                showMessage(m_context, getString(R.string.share_account_cancel_succeed, mOperateMobile));
            }
            else
            {
                // On failure the text shown is whatever LuDataCenter left in strErr.
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
        else if (msg.what == g_add_share_result_msg)
        {
            mDialog.close();
            if (msg.arg1 == 0)
            {
                reloadData();
                showMessage(m_context, getString(R.string.share_account_succeed, mOperateMobile));
            }
            else
            {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    public void shareBtnAction(View view)
    {
        List<LuDialog.IptInFo> iptInfoList = new ArrayList<LuDialog.IptInFo>();

        iptInfoList.add(new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_text
                , getString(R.string.share_account_placehold)
                , ""));
        // One text field. Its commit is handled by the LuDialogType_addShare branch.
        mDialog.showIpt(m_context, this, LuDialogType_addShare, getString(R.string.share_account_add), false, iptInfoList);
    }

    @Override
    public void onLuDialogCommit(int dialogType)
    {
        if (dialogType == LuDialogType_addShare)
        {
            // The dialog has a single field, so the entered account is the first string.
            List<String> iptStrs = mDialog.getIptStrs();
            final String mobile = iptStrs.get(0).trim();

            // The checks run in order: empty input, the caller's own login account, then an
            // already shared account. Each one shows a message and sends nothing.
            if (mobile.length() == 0)
            {
                showMessage(m_context, getString(R.string.share_account_placehold));
                return;
            }

            if (mobile.equals(LuDataCenter.getInstance().getLoginAccount()))
            {
                showMessage(m_context, getString(R.string.share_account_cannot_self));
                return;
            }

            // The entry is matched against both the mobile and the email of each record; a record
            // missing either key throws and is skipped.
            for (int index = 0; index < mSharedList.size(); ++index)
            {
                try
                {
                    String registermobile = mSharedList.get(index).getString("mobile");
                    String registeremail = mSharedList.get(index).getString("email");
                    if (mobile.equals(registermobile) || mobile.equals(registeremail))
                    {
                        showMessage(m_context, getString(R.string.share_account_exist));
                        return;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            mDialog.showLoad(m_context, this, 0, 300000000, null);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Set before the call so the success message names the account that was just
                    // added.
                    mOperateMobile = mobile;
                    int result = LuDataCenter.getInstance().shareDevice(mCamModel.devId, mobile);

                    // On success the whole list is fetched again so the new share appears; on
                    // failure mSharedList is left unchanged.
                    if (result == 0)
                    {
                        List<JSONObject> shareList = LuDataCenter.getInstance().getSharedList(mCamModel.devId);

                        mSharedList.clear();
                        if (null != shareList)
                            mSharedList.addAll(shareList);
                    }

                    Message msg = new Message();
                    msg.what = g_add_share_result_msg;
                    msg.arg1 = result;
                    mUIHandler.sendMessage(msg);
                }
            }).start();
        }
        else if (dialogType == LuDialogType_deleteShared)
        {
            // Cancels the share for the account stored in mOperateMobile when its row was tapped.
            mDialog.showLoad(m_context, this, 0, 300000000, null);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // On success, removes at most one local entry matching by mobile or email. The
                    // break is needed because remove shifts later indices.
                    int iResult = LuDataCenter.getInstance().cancelShared(mCamModel.devId, mOperateMobile);

                    for (int index = 0; iResult == 0 && index < mSharedList.size(); ++index)
                    {
                        try
                        {
                            String mobile = mSharedList.get(index).getString("mobile");
                            String email = mSharedList.get(index).getString("email");
                            if (mOperateMobile.equals(mobile) || mOperateMobile.equals(email))
                            {
                                mSharedList.remove(index);
                                break;
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // Posted whether or not the cancel succeeded; handleMessage uses arg1 to
                    // choose between redrawing and showing strErr.
                    Message msg = new Message();
                    msg.what = g_delete_share_result_msg;
                    msg.arg1 = iResult;
                    mUIHandler.sendMessage(msg);
                }
            }).start();
        }
    }

}
