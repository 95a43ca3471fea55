/*
 * Shows one camera's alarm messages in a pull-to-refresh list and lets the user delete a selection
 * of them. The camera is the one stored as last chosen, else the first device; with several
 * devices, the title opens a bubble list to switch and remember another. Loads run on worker
 * threads behind a loading dialog: a pull-down prepends messages newer than the list's first, a
 * pull-up appends older ones anchored on its last, and each load ends by posting
 * refreshMessageData to rebuild the rows on the UI thread. Edit mode disables both pulls and
 * tracks selection flags on the models in mDataSource.
 */
package mykj.cytxipc.com.Activity;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.ArrayList;
import java.util.List;

import mykj.cytxipc.com.Adapter.ListViewItems.LuCenterTextItemViewHolde;
import mykj.cytxipc.com.Adapter.ListViewItems.LuMessageListItemViewHolde;
import mykj.cytxipc.com.Adapter.LuSettingAdapter;
import mykj.cytxipc.com.Adapter.LuSettingItem;
import mykj.cytxipc.com.DataCenter.LuCameraModel;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.DataCenter.LuMessageModel;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuAlbumToolView;
import mykj.cytxipc.com.View.LuEmptyView;

public class LuMessageListActivity extends LuBasicActivity implements LuSettingAdapter.LuSettingAdapterCallback, LuAlbumToolView.LuAlbumToolViewCallback
{
    private static final int LuDialogType_load_failed       = 1 ;
    /**
     * Dialog type of the delete confirmation; onLuDialogCommit acts only on this value and passes
     * every other type to the base class.
     */
    private static final int LuDialog_deleteFiles        = 2 ;

    private LuSettingAdapter mListAdapter = null ;
    private ListView        mListView    = null ;

    private LuAlbumToolView mToolView       = null ;
    public LuActionBar		mCurActionBar 	= null ;

    /**
     * Adapter rows, one per message at the same index, rebuilt wholesale by reloadData; each row's
     * key is just its index as a string.
     */
    private List<LuSettingItem> mItemList = new ArrayList<LuSettingItem>() ;
    private LuEmptyView         	mEmptyView = null ;
    private RefreshLayout           mRefreshLayout ;
    private TextView                mTitleTextview;
    private BubbleDialog            mBubbleDialog;

    /**
     * Messages of mCamModel in list order: loadLatestMessage inserts at the head and
     * loadMoreOldMessage appends at the tail, so element 0 and the last element anchor the next
     * newer and older queries. Worker threads change it, while updateHolder and itemClickedAction
     * read it by adapter position.
     */
    private ArrayList<LuMessageModel> mDataSource = new ArrayList<>() ;
    /**
     * Enables the pull-up footer; it turns false once an older-page query returns null or less
     * than a full page, and is set back to true only on a device switch.
     */
    private boolean hasOldOnServer = true ;

    public LuCameraModel   mCamModel = null ;
    /**
     * True while in edit mode; taps then toggle selection, and each row is drawn with this state.
     */
    public boolean	mIsEdit = false ;

    @Override
    protected void onCreate( Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        this.setContentView( R.layout.activity_lu_message_list );
        // The stored device id wins when camModelForDevID finds a camera for it, else the first
        // device is used, so mCamModel is non-null whenever any device exists and stays null when
        // none do.
        List<LuCameraModel> devList = LuDataCenter.getInstance().getDevlist();
        if (devList.size() > 0) {
            String devId = LuDefaultSetting.lastMessageDevid(m_context);
            if (devId != null)
            {
                mCamModel = LuDataCenter.getInstance().camModelForDevID(devId);
            }
            if (mCamModel == null)
            {
                mCamModel = devList.get(0);
            }
            applayCustomActionBar(mCamModel.camAlias);
        } else {
            mCamModel = null;
            applayCustomActionBar(getString(R.string.mine_cell_alarm));
        }
        this.setupSubviews();

        mCurActionBar = (LuActionBar)mActionBar;
        mCurActionBar.showNormalRightBtn(true);
        mCurActionBar.setNormalRightBtnSrc(R.mipmap.nav_bian, R.mipmap.nav_bian_dis);

        // The switcher is wired only with more than one device, which is also the only case where
        // mTitleTextview is set; initBubbleDialog anchors the dialog to it.
        if (LuDataCenter.getInstance().getDevlist().size() > 1) {
            mTitleTextview = mCurActionBar.mNormalTitleView;

            // A fresh bubble dialog is built on every tap, so it lists the devices present at that
            // moment.
            mCurActionBar.setExpandOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "expand.......");
                    initBubbleDialog();
                    mBubbleDialog.show();
                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Loads messages only on the first resume; later resumes keep the current list until the
        // user pulls down.
        if( mIsFirstAppear )
        {
            mIsFirstAppear = false ;
            this.refreshAction();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void setupSubviews()
    {
        super.setupSubviews();
        mEmptyView = (LuEmptyView) this.findViewById(R.id.emptyview);
        mEmptyView.setEmptyInfo(R.string.global_no_message, R.mipmap.blank_new_bg);
        mListView = (ListView) findViewById(R.id.listview);
        mToolView = (LuAlbumToolView) this.findViewById( R.id.toolview ) ;
        mToolView.setVisibility( View.GONE );
        mToolView.setToolViewType( LuAlbumToolView.LuToolViewType_message ) ;
        mToolView.setInterface( this );

        mListAdapter = new LuSettingAdapter( m_context );
        mListAdapter.setInterface( this ) ;
        mListView.setAdapter( mListAdapter );
        mListView.setEmptyView( mEmptyView ) ;
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                itemClickedAction( position ) ;
            }
        } );

        // Auto load-more is off so older messages are fetched only on an explicit pull-up; zero
        // finish durations let the indicators disappear as soon as finishRefresh or finishLoadMore
        // is called.
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        mRefreshLayout.setEnableAutoLoadMore(false);
        ClassicsHeader mClassicsHeader = new ClassicsHeader(this);
        mClassicsHeader.setEnableLastTime(false);
        mClassicsHeader.setFinishDuration(0);
        mRefreshLayout.setRefreshHeader(mClassicsHeader);
        // These texts are static fields of the library's header and footer classes, so they are
        // shared by every instance in the process rather than set per view.
        ClassicsHeader.REFRESH_HEADER_PULLING = getString(R.string.global_refresh_pulldown_to_refresh);
        ClassicsHeader.REFRESH_HEADER_REFRESHING = getString(R.string.global_refresh_loading);
        ClassicsHeader.REFRESH_HEADER_RELEASE = getString(R.string.global_refresh_release_to_refresh);

        ClassicsFooter.REFRESH_FOOTER_PULLING = getString(R.string.global_refresh_pull_up);
        ClassicsFooter.REFRESH_FOOTER_RELEASE = getString(R.string.global_refresh_loading_to_refresh);
        ClassicsFooter.REFRESH_FOOTER_LOADING = getString(R.string.global_refresh_loading);

        ClassicsFooter mClassicsFooter = new ClassicsFooter(this);
        mClassicsFooter.setFinishDuration(0);
        mRefreshLayout.setRefreshFooter(mClassicsFooter);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshAction();
            }
        });

        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                pullupAction();
            }
        });

        // Fills the adapter from the still empty data source, so the empty view shows until the
        // first load finishes.
        this.reloadData();
    }
    /**
     * Rebuilds every row from mDataSource, the last row without a bottom line: with three messages
     * the keys are "0", "1", "2" and the line flags true, true, false. It is reached on the UI
     * thread, through refreshMessageData or the device switch.
     */
    public void reloadData()
    {
        mItemList.clear();
        for( int i=0; i<mDataSource.size(); i++ )
        {
            mItemList.add( new LuSettingItem( LuSettingItem.LuSettingItemType_message,
                    Integer.valueOf( i ).toString(), i < (mDataSource.size()-1 ) ) ) ;
        }
        mListAdapter.setDataList( mItemList );
    }
    public void loadLatestMessage()
    {
        // Runs on a worker thread from refreshAction, which only starts it with a camera set. The
        // returned list is walked from its last element back to its first, inserting each newer
        // message at index 0, so its order is kept at the head: with a top id of 10 and a result
        // 13, 12, 11, 10, the loop skips 10 and inserts 11, 12, 13, giving 13, 12, 11 before the
        // old messages. A null result still refreshes the UI.
        List<LuMessageModel> msgsOfOnServer = LuDataCenter.getInstance().loadMessage(mCamModel.devId, 1, 0);
        if (msgsOfOnServer != null)
        {
            // With an empty list the threshold is 0, so every returned message with a positive id
            // is added.
            long topMsgIdInList = 0;
            if (mDataSource.size() > 0)
            {
                topMsgIdInList = mDataSource.get(0).msgid;
            }
            for (int i = msgsOfOnServer.size()-1; i >= 0; i--)
            {
                LuMessageModel message = msgsOfOnServer.get(i);
                // Compared with the id captured before the loop, not with the growing head, so
                // only messages newer than the old top are taken.
                if (message.msgid > topMsgIdInList)
                {
                    mDataSource.add(0, message);
                }
            }
        }
        this.refreshMessageData();
    }
    public void loadMoreOldMessage()
    {
        // 列表为空时没有可参照的最后一条消息
        if( mDataSource.isEmpty() )
        {
            // Nothing is queried and hasOldOnServer is left as it was; the refresh still stops the
            // pull indicators.
            this.refreshMessageData();
            return ;
        }
        long lastmsgId = mDataSource.get(mDataSource.size()-1).msgid;
        List<LuMessageModel> olderMessages = LuDataCenter.getInstance().loadMessage(mCamModel.devId, 2, lastmsgId);
        // Only a page of at least g_server_msg_query_max_count messages keeps the footer on; a
        // null or shorter page means no further pull-ups are offered.
        hasOldOnServer = olderMessages != null && olderMessages.size() >= LuMessageModel.g_server_msg_query_max_count;
        if( olderMessages != null )
        {
            mDataSource.addAll( olderMessages );
        }
        this.refreshMessageData();
    }
    public void refreshMessageData()
    {
        // Posted to the UI thread because loads finish on worker threads; it stops both
        // indicators, re-applies the footer from hasOldOnServer, enables the edit button only when
        // messages exist and rebuilds the rows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.finishRefresh();
                mRefreshLayout.finishLoadMore();
                initTableRefreshFooter();
                mCurActionBar.enableEdit(mDataSource.size() > 0);
                reloadData();
            }
        });
    }

    public void initTableRefreshFooter()
    {
        mRefreshLayout.setEnableLoadMore( hasOldOnServer ) ;
    }
    public void refreshAction()
    {
        // Without a camera there is nothing to query, so only the pull indicator is stopped.
        if (mCamModel == null)
        {
            mRefreshLayout.finishRefresh();
            return;
        }

        // The pull indicator closes at once and the loading dialog stands in for it; if that
        // dialog times out, onLuDialogTimeOut ends the activity.
        mRefreshLayout.finishRefresh();
        mDialog.showLoad( m_context, this, 0, 3000000L, null ) ;
        (new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                loadLatestMessage();
                mDialog.close();
            }
        } ) ).start() ;
    }
    public boolean pullupAction()
    {
        // Same pattern as refreshAction, for the older page; the return value is always true.
        mRefreshLayout.finishLoadMore();
        mDialog.showLoad( m_context, this, 0, 3000000L, null ) ;
        (new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                loadMoreOldMessage();
                mDialog.close();
            }
        } ) ).start() ;
        return true ;
    }
    public void selectAll( boolean isAll )
    {
        for( LuMessageModel model: mDataSource )
        {
            model.isSelected = isAll ;
        }
        // Redraws the rows only; callers update the action bar and tool view themselves.
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public Object createHolder( int position, View cellView )
    {
        return new LuMessageListItemViewHolde( m_context, cellView ) ;
    }
    @Override
    public void updateHolder( int positionInAdapter, Object holder )
    {
        if ( holder == null )
            return ;
        // Adapter position equals the index in mDataSource because reloadData builds one row per
        // message in order; the position is also recorded on the model.
        LuMessageModel model = mDataSource.get( positionInAdapter ) ;
        model.positionInAdapter = positionInAdapter ;
        ( (LuMessageListItemViewHolde)holder ).updateModel( m_context, mCamModel.camAlias, model, mIsEdit ) ;
    }

    public void itemClickedAction( int position )
    {
        LuMessageModel model = mDataSource.get( position ) ;
        // Outside edit mode a tap does nothing. With three messages in edit mode, selecting the
        // third sets select-all (3 == 3), and clearing the last selected one disables the tool
        // view (0 selected).
        if ( mIsEdit )
        {
            model.isSelected = !model.isSelected ;
            mListAdapter.notifyDataSetChanged();

            int selectedCount = getSelectCount() ;
            this.updateSelectCount( selectedCount == mDataSource.size(), selectedCount == 0 );
            return ;
        }
    }

    @Override
    public void onLuDialogTimeOut( int dialogType )
    {
        super.onLuDialogTimeOut( dialogType ) ;
        // Any dialog timeout, including a load that never returns, ends the activity after the
        // base handling.
        this.finish();
    }
    @Override
    public void onLuDialogCommit( int dialogType )
    {
        if( dialogType == LuDialog_deleteFiles )
        {
            mDialog.showLoad( m_context, this, 0, 3000000L, null ) ;
            ( new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Selection, deletion and the list update all happen on this worker thread; a
                    // result of 0 counts as success, and any other value leaves the list
                    // untouched.
                    List<LuMessageModel> selectList = getSelectFiles();
                    int iRet = LuDataCenter.getInstance().deleteMessages(selectList);
                    if (iRet == 0)
                    {
                        mDataSource.removeAll(selectList);
                        //如果本地消息数量小于10条，则适当加载一点旧消息
                        int msgCount = mDataSource.size();
                        // Both branches end in refreshMessageData, so the rows are rebuilt either
                        // way; the first also fetches an older page before doing so.
                        if (msgCount < 10)
                        {
                            loadMoreOldMessage();
                        }
                        else
                        {
                            refreshMessageData();
                        }

                    }
                    // Queued after the list refresh, so the rows are rebuilt before the dialog
                    // closes; on success edit mode is left, which also clears every selection.
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDialog.close() ;
                            if( iRet == 0 )
                            {
                                showMessage( m_context, getString(R.string.lu_message_delete_succeed) );
                                willEnterEditMode( false );
                            }
                            else
                            {
                                showMessage( m_context, getString(R.string.lu_message_delete_failed) );
                            }
                        }
                    } ) ;

                }} ) ).start() ;
            return ;
        }
        super.onLuDialogCommit( dialogType );
    }
    // LuAlbumToolViewCallback
    @Override
    public void willEnterEditMode( boolean isEdit )
    {
        // Does nothing if the action bar already reports the requested mode; setEdit clears every
        // selection, so the tool view starts disabled.
        if( isEdit == mCurActionBar.isEdit() )
            return ;

        setEdit(isEdit);
        mCurActionBar.setEdit( isEdit );
        mToolView.setVisibility( isEdit?View.VISIBLE:View.GONE ) ;
        mToolView.setEnabled( false );
    }
    @Override
    public void willSelectAll(boolean bSelectAll)
    {
        selectAll( bSelectAll );
        mCurActionBar.setSelectAll( bSelectAll );
        // Selecting all enables the delete tool and clearing all disables it, so no count is
        // needed here.
        mToolView.setEnabled( bSelectAll );
    }
    @Override
    public void willDownloadFiles()
    {
    }
    @Override
    public void willShareFiles()
    {
    }
    @Override
    public void willDeleteFiles()
    {
        // Only asks for confirmation; the delete itself starts in onLuDialogCommit when this
        // dialog type is committed.
        mDialog.showPrompt(m_context, this, LuDialog_deleteFiles, getString(R.string.lu_message_delete_confirm));
    }
    public void setEdit( boolean isEdit )
    {
        mIsEdit = isEdit ;
        // Selection is cleared both on entering and on leaving edit mode, so flags from one edit
        // session never carry into the next.
        this.selectAll( false );
        mListAdapter.notifyDataSetChanged();

        //编辑模式下禁止下拉刷新和上拉加载
        mRefreshLayout.setEnableRefresh(!mIsEdit);
        mRefreshLayout.setEnableLoadMore(!mIsEdit);
    }

    public int getSelectCount()
    {
        int selectedCount = 0 ;
        for( LuMessageModel model: mDataSource )
        {
            if( model.isSelected )
                selectedCount ++ ;
        }
        return selectedCount ;
    }
    //获取选中的文件
    public List<LuMessageModel> getSelectFiles()
    {
        // Returns the selected model objects themselves in list order, which lets removeAll drop
        // exactly them from mDataSource after a delete.
        List<LuMessageModel> selectList = new ArrayList<>() ;
        for( LuMessageModel model: mDataSource )
        {
            if( model.isSelected )
            {
                selectList.add( model ) ;
            }
        }
        return selectList ;
    }

    public void updateSelectCount( boolean isAllSelected, boolean isAllUnselected )
    {
        // Select-all shows only when every message is selected; the tool view is enabled as soon
        // as one is.
        mCurActionBar.setSelectAll( isAllSelected );
        mToolView.setEnabled( !isAllUnselected );
    }
    private void initBubbleDialog() {
        // One centered-text row per device in device-list order; row i shows entry i's alias and
        // only the last row lacks a bottom line.
        final List<LuCameraModel> devlist = LuDataCenter.getInstance().getDevlist();
        List<LuSettingItem> itemlist = new ArrayList<>();
        for (int i = 0; i < devlist.size(); ++i) {
            itemlist.add(new LuSettingItem(LuSettingItem.LuSettingItemType_center_text, Integer.valueOf(i).toString(), i < (devlist.size() - 1)));
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_device_sel, null);
        ListView listView = view.findViewById(R.id.device_sel_lv);
        LuSettingAdapter adapter = new LuSettingAdapter(this);
        adapter.setInterface(new LuSettingAdapter.LuSettingAdapterCallback() {
            @Override
            public Object createHolder(int position, View cellView) {
                return new LuCenterTextItemViewHolde(cellView);
            }

            @Override
            public void updateHolder(int positionInAdapter, Object holder) {
                LuCenterTextItemViewHolde holde = (LuCenterTextItemViewHolde) holder;
                holde.titleTextView.setText(devlist.get(positionInAdapter).camAlias);
                holde.showBottomLint(itemlist.get(positionInAdapter).bHasBottomLine);
            }
        });
        listView.setAdapter(adapter);
        adapter.setDataList(itemlist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选择新的设备
                LuCameraModel devModel = devlist.get(position);
                // Picking the current device just closes the dialog; another one replaces
                // mCamModel, empties and reloads the list, and stores its id so the next onCreate
                // opens it.
                if (mCamModel != null && devModel.devId.equals(mCamModel.devId))
                {
                    //没有切换设备
                }
                else
                {
                    //切换新的设备
                    mCamModel = devModel;
                    mTitleTextview.setText(mCamModel.camAlias);
                    // Clears the old device's messages before loading, so the list never mixes
                    // devices, and offers its older messages again. refreshMessageData also resets
                    // the footer and the edit button.
                    mDataSource.clear();
                    hasOldOnServer = true;
                    reloadData();
                    refreshMessageData();
                    refreshAction();
                    LuDefaultSetting.setLastMessageDevid(m_context, mCamModel.devId);
                }
                mBubbleDialog.dismiss();
            }

        });
        // Shown below the title view that was tapped, with a transparent background.
        mBubbleDialog = new BubbleDialog(this)
                .setBubbleContentView(view)
                .setClickedView(mTitleTextview)
                .setPosition(BubbleDialog.Position.BOTTOM).setTransParentBackground()
                .calBar(true);

    }
    @Override
    public void handleMessage(Message msg){}
}
