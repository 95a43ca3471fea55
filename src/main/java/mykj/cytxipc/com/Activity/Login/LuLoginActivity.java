/*
 * Account login screen that forwards at once: onCreate sets its layout, starts
 * LuLocalLoginActivity with the same extras and finishes itself. The other members carry a server
 * login flow. loginBtnAction calls LuDataCenter.login on a worker thread and posts the result back
 * as g_login_result_msg. handleMessage then records the login state and saved account, and either
 * opens the live view for a pending camera or sets TabbarMainActivity's local-device check flag.
 * The back-twice-to-exit timer and the privacy dialog work the same as on the local login screen.
 */
package mykj.cytxipc.com.Activity.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Map;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.Activity.LuLiveviewActivity;
import mykj.cytxipc.com.Activity.TabbarMainActivity;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuBasicApplication;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.View.LuCustomTextEditView;

public class LuLoginActivity extends LuBasicActivity
{
	/**
	 * Message code matched in handleMessage; arg1 holds the login result, where 0 means success.
	 */
	private static final int g_login_result_msg = 1;
    private Handler handler = new Handler();
    public static String g_notificationDevid;
	
	private LuCustomTextEditView mAccountView = null;
	private LuCustomTextEditView mPasswordView = null;
	
	private String	mWillAutoPlayDevid = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        //全面屏显示，1、先要requestWindowFeture(Window.FEATURE_NO_TITLE),然后再执行下面两条语句
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login);
            // Passing the extras on keeps a devid extra for the local screen. getExtras() is null
            // when there are none, the same value localModeBtnAction passes.
            LuUtils.gotoActivity(m_context, LuLocalLoginActivity.class, getIntent().getExtras());
            // Finishing removes this screen from the back stack, so back on the local screen does
            // not return here.
            finish();

	}
	
	// 消息处理
	private class LuHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			// The 2000 ms reset from onBackPressed closes the double-press window.
			if (msg.what == g_reset_exit_msg)
			{
				mWillBack = false;
			}
		}
		
		/**
		 * Builds a Message from a bare code; this.sendMessage(msg) resolves to Handler's Message
		 * overload.
		 */
		public void sendMessage(int what)
		{
			Message msg = new Message();
			msg.what = what;
			this.sendMessage(msg);
		}
	}
	private final int g_reset_exit_msg = 1;
	private final LuHandler mHandler = new LuHandler();
	
	private boolean mWillBack = false;
	
	/**
	 * First press arms the exit and schedules the reset 2000 ms later; a second press inside that
	 * window exits the app.
	 */
	@Override  
    public void onBackPressed() 
    {
		if (mWillBack)
		{
			LuBasicApplication.shareInstance().exit(true);
			mWillBack = false;
			// Cancels the pending reset once the exit has started.
			mHandler.removeMessages(g_reset_exit_msg);
		}
		else
		{
			mWillBack = true;
			showMessage(m_context, getString(R.string.global_exit_confirm));
			mHandler.sendEmptyMessageDelayed(g_reset_exit_msg, 2000);
		}
    }  
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		Log.d(TAG, "is destroyed...");
	}
	
	/**
	 * Reads the account store through getAccountInfo, which is separate from the local-login
	 * store, and fills the password whenever one is saved.
	 */
	@Override
	public void setupSubviews()
	{
		mAccountView = (LuCustomTextEditView) this.findViewById(R.id.account_editview);
		mAccountView.setHint(getString(R.string.login_account_placehold));
		mAccountView.setLeftIcon(R.mipmap.login_icon_number);
        mAccountView.showRightIcon(false);

 		mPasswordView = (LuCustomTextEditView) this.findViewById(R.id.pwd_editview);
		mPasswordView.setHint(getString(R.string.login_pwd_placehold));
		mPasswordView.setLeftIcon(R.mipmap.login_icon_password);
		mPasswordView.setSecret(true);

        mPasswordView.setRightViewClickedListen(new View.OnClickListener() {
			@Override
			public void onClick(View view) 
			{
				mPasswordView.showPwdAction();				
			}
		});
		
		Map<String, String> accountInfo = LuDefaultSetting.getAccountInfo(m_context);
		if (accountInfo != null)
		{
			mAccountView.setText(accountInfo.get("account"));
			// No remember-password check here, unlike the local screen.
			mPasswordView.setText(accountInfo.get("password"));
		}


	}
	
	private void showPriDialog() {
	    View view = initDialogView();
        // The dialog cannot be cancelled: accept clears the show flag and starts push setup, and
        // reject exits the app.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.lu_privacy_dialog_title))
                .setView(view)
                .setPositiveButton(getString(R.string.lu_privacy_dialog_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LuDefaultSetting.setNeedShowPrivacy(m_context,false);
                        LuBasicApplication.shareInstance().initPushInfo();
                    }
                })
                .setNegativeButton(getString(R.string.lu_privacy_dialog_reject), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LuBasicApplication.shareInstance().exit(true);

                    }
                })
                .create();
        // Buttons exist only once the dialog is shown, so the grey colour is applied in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        });

        Log.d(TAG, "start show privacy alert");
        dialog.show();
    }

    private  View initDialogView(){
	    DisplayMetrics displayMetrics  = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    final int  height = displayMetrics.heightPixels;

        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pri_dialog,null);
        View scrollView = dialogView.findViewById(R.id.scrollView);
        // Example: on a 2400 px tall display the scroll area becomes 1080 px, i.e. 45%.
        scrollView.getLayoutParams().height = (int) (height * 0.45);
        scrollView.requestLayout();
        String priText1 = getString(R.string.lu_privacy_dialog_tip2);
        String priText2 = "《"+getString(R.string.app_name)+getString(R.string.lu_privacy_dialog_tip3)+"》";
        SpannableString ss = new SpannableString(priText1+priText2);
        URLSpan urlSpan = new URLSpan(""){
            @Override
            public void onClick(View view) {

            }
        };
        // The span runs from priText1.length() to the end, so only priText2 is tappable.
        ss.setSpan(urlSpan,priText1.length(),priText1.length()+priText2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        TextView agreeTV = (TextView)dialogView.findViewById(R.id.agreeTv);
        agreeTV.setText(ss);
        agreeTV.setPadding(30, 15, 30, 10);
        agreeTV.setMovementMethod(LinkMovementMethod.getInstance());
        return dialogView;

    }

	/**
	 * Handles the login result; failures leave the screen open with the data center's error text.
	 */
	@Override
	public void handleMessage(Message msg) 
	{
		if (msg.what == g_login_result_msg)
		{
			this.mDialog.close();
			
			int result = msg.arg1;
			
			if (result == 0)
			{
				// Marks the session as logged in with devices loaded and turns local mode off
				// before any next screen opens.
				LuDataCenter.getInstance().setLogined(true);
				
				LuDataCenter.getInstance().isLoadedDevice = true;
				LuDefaultSetting.setLoginAsLocalMode(m_context, false);

				showMessage(m_context, getString(R.string.login_account_succeed));
                
				LuDefaultSetting.setLoginState(m_context, true);
				// Stores the trimmed account and password, the same values login received.
				LuDefaultSetting.setAccountInfo(m_context, mAccountView.getText().trim()
						, mPasswordView.getText().trim());
				
				// 自动连接监控
				if (mWillAutoPlayDevid != null
						&& LuDataCenter.getInstance().camModelForDevID(mWillAutoPlayDevid) != null)
				{
					// Live view opens only when a devid is pending and the data center has a
					// camera model for it; its local-device check flag is then set.
					Bundle bundle = new Bundle();
					bundle.putString("devid", mWillAutoPlayDevid);
					LuUtils.gotoActivity(m_context, LuLiveviewActivity.class, bundle);
					LuLiveviewActivity.isNeedCheckLocalDevice = true;
				}
				else
				{
					// With no camera to open, the main tab screen is flagged to check local
					// devices instead.
					TabbarMainActivity.isNeedCheckLocalDevice = true;
				}
				finish();
			}
			else
			{
				// Failure clears the pending camera and the stored login state before showing
				// LuDataCenter.strErr.
				mWillAutoPlayDevid = null;
				LuDefaultSetting.setLoginState(m_context, false);
				showMessage(m_context, LuDataCenter.getInstance().strErr);
			}
		}
	}
	
	/**
	 * An empty account stops here with the hint text. An empty password is still sent to login.
	 */
	public void loginBtnAction(View view)
	{
		final String account = mAccountView.getText().trim();
		final String pwd = mPasswordView.getText().trim();
		if (account.length() == 0)
		{
			showMessage(m_context, getString(R.string.login_account_placehold));
			mWillAutoPlayDevid = null;
			return;
		}
		
		// Opens the loading dialog that handleMessage closes when the result arrives.
		this.mDialog.showLoad(m_context, this, 0, 300000000, getString(R.string.login_doing));
		
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Network login runs on a worker thread; the result goes back through mUIHandler
				// and not straight to the views.
				int result = LuDataCenter.getInstance().login(account, pwd);
				
				Message msg = new Message();
				msg.what = g_login_result_msg;
				msg.arg1 = result;
				mUIHandler.sendMessage(msg);
			}
		}).start();
	}
	
	public void registBtnAction(View view)
	{
		// The mode is passed through the static registType, since the bundle is null, so it is set
		// before the launch.
		LuRegistActivity.registType = LuRegistActivity.LuRegistActivityType_regist;
		LuUtils.gotoActivity(m_context, LuRegistActivity.class, null);
	}
	
	public void recoverBtnAction(View view)
	{
		LuRegistActivity.registType = LuRegistActivity.LuRegistActivityType_recover;
		LuUtils.gotoActivity(m_context, LuRegistActivity.class, null);
	}
	
	/**
	 * Opens the local login screen with no extras and closes this one.
	 */
	public void localModeBtnAction(View view)
	{
		LuUtils.gotoActivity(m_context, LuLocalLoginActivity.class, null);
		finish();
	}
}
