/*
 * Lets the user tick several of their own devices and share them with one account in a single
 * request. Only devices whose isShared flag is false are listed, one check row each, with
 * mDeviceList, mDataList and the adapter rows aligned by index; tapping a row toggles its id in
 * mSelectedDevidList. willEnterEditMode opens an account input once something is ticked,
 * onLuDialogCommit checks the input and shares on a worker thread, and the result returns through
 * mUIHandler to handleMessage.
 */
package mykj.cytxipc.com.Activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Adapter.ListViewItems.LuCheckItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuDialog;
import mykj.cytxipc.com.View.LuInputView;

public class LuMultiShareDeviceActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback
{
    /**
     * Message code posted to mUIHandler; it shares the value 2 with the dialog type below, but the
     * two arrive through different callbacks.
     */
    private static final int g_add_share_result_msg     = 2 ;
    private static final int LuDialogType_enter_mobile     = 2 ;

    private LuSettingAdapter    mListAdapter = null ;
    private ListView            mListView    = null ;

    private List<LuSettingItem> mDataList = new ArrayList<LuSettingItem>() ;

    private ArrayList<LuCameraModel> mDeviceList = new ArrayList<LuCameraModel>() ;

    /**
     * Ticked device ids; each appears at most once because a tap removes an id already present and
     * adds it otherwise.
     */
    private List<String> mSelectedDevidList = new ArrayList<String>() ;

    /**
     * Account of the latest request, set on the worker thread before the result is posted and read
     * by handleMessage for the success text.
     */
    private String mOperateMobile = null ;

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState ) ;
        this.setContentView( R.layout.activity_lu_multi_share_device ) ;

        this.applayCustomActionBar( getString(R.string.mine_cell_multi_share) );
        ((LuActionBar)mActionBar).setNormalRightBtnText( getString(R.string.global_share) );

        List<LuCameraModel> devList = LuDataCenter.getInstance().getDevlist() ;
        for (LuCameraModel model : devList)
        {
            // Devices already shared are skipped, so positions here differ from those in the full
            // device list.
            if( model.isShared )
                continue ;
            mDeviceList.add( model ) ;
        }

        this.setupSubviews() ;
    }
    @Override
    public void setupSubviews()
    {
        super.setupSubviews();
        mListView = (ListView) findViewById(R.id.listview);
        mListAdapter = new LuSettingAdapter( m_context );
        mListAdapter.setInterface( this ) ;
        mListView.setAdapter( mListAdapter );

        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                LuSettingItem item = mDataList.get( position ) ;
                if ( item == null )
                    return ;
                // position indexes mDeviceList directly, which holds because reloadData makes one
                // row per device in the same order.
                LuCameraModel devModel = mDeviceList.get( position ) ;
                String devid = devModel.devId ;
                if( mSelectedDevidList.contains( devid ) )
                {
                    mSelectedDevidList.remove( devid ) ;
                }
                else
                {
                    mSelectedDevidList.add( devid ) ;
                }
                // Updates the tapped row's checkmark in place through the view's tag instead of
                // rebuilding the list.
                LuCheckItemViewHolde holde = (LuCheckItemViewHolde)view.getTag() ;
                holde.setChecked( mSelectedDevidList.contains( devid ) ) ;
            }
        } );

        this.initTitleMap();
        this.reloadData();
    }
    public void	initTitleMap()
    {
    }
    public void reloadData()
    {
        mDataList.clear() ;
        for ( int indx=0; indx<mDeviceList.size(); indx++ )
        {
            mDataList.add( new LuSettingItem( LuSettingItem.LuSettingItemType_check,
                    mDeviceList.get( indx ).devId, indx<(mDeviceList.size()-1) ) ) ;
        }
        mListAdapter.setDataList( mDataList );
    }
    @Override
    public Object createHolder( int position, View cellView )
    {
        if ( mDataList.get( position ).celltype == LuSettingItem.LuSettingItemType_check )
        {
            return new LuCheckItemViewHolde( cellView ) ;
        }
        return null ;
    }
    @Override
    public void updateHolder( int positionInAdapter, Object holder )
    {
        if ( holder == null )
            return ;
        LuSettingItem item = mDataList.get( positionInAdapter ) ;
        if ( item == null )
            return ;
        LuCameraModel model = mDeviceList.get( positionInAdapter ) ;
        LuCheckItemViewHolde holde = (LuCheckItemViewHolde)holder ;
        // Title is the alias followed by the id in brackets, e.g. alias Hall and id A1 give
        // Hall(A1); the check state comes from mSelectedDevidList, so recycled rows show the right
        // mark.
        holde.titleTextView.setText(String.format("%s(%s)", model.camAlias, model.devId));
        holde.setChecked( mSelectedDevidList.contains( model.devId ) ) ;
        holde.showBottomLint( item.bHasBottomLine ) ;
    }
    @Override
    public void handleMessage(Message msg)
    {
        if( msg.what == g_add_share_result_msg )
        {
            mDialog.close() ;
            // Zero from shareDevice means success: the rows are rebuilt with the selection kept;
            // any other value shows the data center's error text.
            if( msg.arg1 == 0 )
            {
                this.reloadData();
                this.showMessage( m_context,
                        getString(R.string.share_account_succeed, mOperateMobile) ) ;
            }
            else
            {
                this.showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }
    @Override
    public void onLuDialogCommit( int dialogType )
    {
        // Base handling runs first for every dialog type; only the account-entry type goes on to
        // validate and share.
        super.onLuDialogCommit( dialogType );
        if( dialogType ==  LuDialogType_enter_mobile )
        {
            final String mobile = mDialog.getIptStrs().get(0).trim() ;
            // Blank input and the logged-in account itself are rejected before any request is
            // made.
            if( mobile.length() == 0 )
            {
                this.showMessage( m_context, getString(R.string.share_account_placehold) ) ;
                return ;
            }

            if( mobile.equals( LuDataCenter.getInstance().getLoginAccount() ) )
            {
                this.showMessage( m_context, getString(R.string.share_account_cannot_self) ) ;
                return ;
            }

            mDialog.showLoad( m_context, this, 0, 300000000L, null ) ;
            (new Thread( new Runnable()
            {
                public void run()
                {
                    // A comma follows each id, so ids A and B give "A,B," with a trailing comma.
                    String devids = "";
                    for (String devid : mSelectedDevidList)
                    {
                        devids += devid + ",";
                    }
                    mOperateMobile = mobile;
                    int iRet = LuDataCenter.getInstance().shareDevice(devids, mobile);

                    Message msg = new Message() ;
                    msg.what = g_add_share_result_msg ;
                    msg.arg1 = iRet ;
                    mUIHandler.sendMessage( msg ) ;
                }
            }) ).start() ;
        }
    }
    @Override
    public void willEnterEditMode( boolean isEnter )
    {
        // Nothing is asked until a device is ticked; the single text field is read back in
        // onLuDialogCommit as the first input string.
        if( mSelectedDevidList.size() == 0 )
        {
            this.showMessage( m_context, getString(R.string.share_account_no_device) ) ;
            return ;
        }

        List<LuDialog.IptInFo> inlist = new ArrayList<LuDialog.IptInFo>() ;
        LuDialog.IptInFo info = new LuDialog.IptInFo( LuInputView.Type.LuInputViewType_text, getString(R.string.share_account_placehold), "" ) ;
        inlist.add( info ) ;
        mDialog.showIpt( m_context, this, LuDialogType_enter_mobile,
                getString(R.string.global_tip), false, inlist ) ;
    }
}
