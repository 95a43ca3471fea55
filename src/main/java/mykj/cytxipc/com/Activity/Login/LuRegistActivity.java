/*
 * Serves both account registration and password recovery by verification code, taking the mode
 * from the static registType. sendSMSBtnAction requests a code for the typed account on a new
 * thread. When that succeeds, handleMessage starts a 120-second countdown on the code button,
 * which timerAction drives. confirmBtnAction hands the form to registBtnAction or
 * recoverBtnAction, which check that no field is empty and run LuDataCenter.regist or
 * modifyPwdBySMSCode on a new thread. Each worker posts its error code to mUIHandler under its own
 * message code; handleMessage closes the loading dialog, then shows success and finishes or shows
 * strErr.
 */
package mykj.cytxipc.com.Activity.Login;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.smarx.notchlib.NotchScreenManager;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuCustomTextEditView;

public class LuRegistActivity extends LuBasicActivity {
    /**
     * Values for registType: 0 registers a new account, 1 resets a password.
     */
    public static final int LuRegistActivityType_regist = 0;
    public static final int LuRegistActivityType_recover = 1;
    /**
     * Static, so it must be set before the activity starts and keeps its value across launches; a
     * value other than 0 or 1 sets no title in onCreate and makes confirmBtnAction do nothing.
     */
    public static int registType;
    private LuCustomTextEditView mAccountView = null;
    private LuCustomTextEditView mPasswordView = null;
    private LuCustomTextEditView mSMSCodeView = null;
    /**
     * Seconds left before another code can be requested; timerAction counts it down and puts it
     * back to 120 when the countdown ends.
     */
    private int mSMSCodeLeftSecond = 120;

    /**
     * One what code per worker, so handleMessage knows which request a result belongs to.
     */
    private static final int g_regist_result_msg            = 1;
    private static final int g_get_smscode_result_msg       = 2;
    private static final int g_recover_pwd_result_msg       = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings come before setContentView, as requestWindowFeature must be called
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉窗口标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        setContentView(R.layout.activity_regist);
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        if (registType ==LuRegistActivityType_regist){
            applayCustomActionBar(getString(R.string.login_regist));
        } else if (registType == LuRegistActivityType_recover){
            applayCustomActionBar(getString(R.string.login_recover_pwd));
        }
        ((LuActionBar)mActionBar).setWhiteBackground();
        setupSubviews();
    }

    @Override
    public void setupSubviews(){
        mAccountView = (LuCustomTextEditView) findViewById(R.id.account_editview);
        mAccountView.setHint(getString(R.string.login_account_placehold));
        mAccountView.showRightIcon(false);
        mAccountView.showLeftIcon(false);

        mSMSCodeView = (LuCustomTextEditView) findViewById(R.id.code_editview);
        mSMSCodeView.setHint(getString(R.string.login_code_placehold));
        mSMSCodeView.showLeftIcon(false);
        mSMSCodeView.showRightIcon(false);
        // Only the code field gets the send-code button, and tapping it calls sendSMSBtnAction.
        mSMSCodeView.showCodeButton(true);
        mSMSCodeView.setCodeButtonClickedListen(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSMSBtnAction();
            }
        });

        mPasswordView = (LuCustomTextEditView) findViewById(R.id.pwd_editview);
        if (registType == LuRegistActivityType_regist){
            mPasswordView.setHint(getString(R.string.login_pwd_placehold));
        } else {
            mPasswordView.setHint(getString(R.string.login_new_pwd_placehold));
        }
        mPasswordView.showLeftIcon(false);
        // In recovery mode the submit button reads as confirm instead of its layout text.
        if (registType == LuRegistActivityType_recover){
            Button confirmBtn = (Button)findViewById(R.id.login_button);
            confirmBtn.setText(R.string.global_confirm);
        }
    }

    @Override
    public void willReturnBack() {
        // The countdown is stopped before leaving, so timerAction no longer runs for this screen.
        stopTimer();
        super.willReturnBack();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_regist_result_msg) {
            mDialog.close();

            int errCode = msg.arg1;
            if (errCode == 0) {
                showMessage(m_context, getString(R.string.regist_account_succeed));

                finish();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (msg.what == g_get_smscode_result_msg) {

            mDialog.close();

            final int errcode = msg.arg1;
            if (errcode == 0) {
                // The countdown starts only when the code was sent; the button shows the full 120
                // seconds at once, passing false, while timerAction passes true when it restores
                // the label.
                startTimer(1000);
                mSMSCodeView.setCodeButtonText(String.format("%d %s", mSMSCodeLeftSecond, getString(R.string.global_second)),false);

                // msg.obj holds the account the request was made for, not the field's current
                // text.
                final String account = (String)msg.obj;
                // 区别邮箱还是手机
                if (account.contains("@")){
                    showMessage(m_context, getString(R.string.regist_account_send_email));
                } else {
                    showMessage(m_context, getString(R.string.regist_account_send_mobile));
                }
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        } else if (msg.what == g_recover_pwd_result_msg) {
            mDialog.close();

            int errCode = msg.arg1;
            if (errCode == 0) {
                showMessage(m_context, getString(R.string.recover_pwd_succeed));

                finish();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    @Override
    public void timerAction(){
        // Pre-decrement: from 120 the first tick shows 119, and the tick that reaches 0 stops the
        // timer, resets to 120 and restores the send-code label, so the label counts 120 down to
        // 1.
        if (--mSMSCodeLeftSecond > 0){
            mSMSCodeView.setCodeButtonText(String.format("%d %s", mSMSCodeLeftSecond, getString(R.string.global_second)),false);
        } else {
            stopTimer();
            mSMSCodeLeftSecond = 120;
            mSMSCodeView.setCodeButtonText(getString(R.string.login_send_code),true);
        }
    }

    public void sendSMSBtnAction() {
        final String account = mAccountView.getText().trim();
        // Only emptiness is checked; no format check is made before the request.
        if (account.length() == 0) {
            showMessage(m_context, getString(R.string.login_account_placehold));
            return;
        }

        mDialog.showLoad(m_context, this,0, 300000000, null);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The code type is chosen inside the thread from registType: 3 when
                        // recovering, 2 otherwise.
                        int codeType = 2; // regist type
                        if (registType==LuRegistActivityType_recover){
                            codeType = 3;
                        }
                        int errCode = LuDataCenter.getInstance().getSMSCode(account, codeType);
                        Message msg = new Message();
                        msg.what = g_get_smscode_result_msg;
                        msg.arg1 = errCode;
                        msg.obj = account;
                        mUIHandler.sendMessage(msg);
                    }
                }
        ).start();
    }

    /**
     * Dispatches on registType; the regist and recover paths read the same three fields.
     */
    public void confirmBtnAction(View v){
        if (registType ==LuRegistActivityType_regist){
            registBtnAction(v);
        } else if (registType == LuRegistActivityType_recover){
            recoverBtnAction(v);
        }
    }

    public void registBtnAction(View v) {
        final String account = mAccountView.getText().trim();
        final String code = mSMSCodeView.getText().trim();
        final String pwd = mPasswordView.getText().trim();

        // Fields are checked in the order account, code, password, each only for being empty;
        // unlike the password-change screens, there is no 6-character minimum here.
        if (account.length() == 0) {
            showMessage(m_context, getString(R.string.login_account_placehold));
            return;
        }
        if (code.length() == 0) {
            showMessage(m_context, getString(R.string.login_code_placehold));
            return;
        }
        if (pwd.length() == 0) {
            showMessage(m_context, getString(R.string.login_pwd_placehold));
            return;
        }

        // Registration shows a progress text in the dialog; recovery passes null instead.
        mDialog.showLoad(m_context, this, 0, 300000000, getString(R.string.regist_account_doing));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread, and its error code comes back as g_regist_result_msg.
                int errCode = LuDataCenter.getInstance().regist(account, pwd, code);
                Message msg = new Message();
                msg.what = g_regist_result_msg;
                msg.arg1 = errCode;
                mUIHandler.sendMessage(msg);
            }
        }
        ).start();
    }

    public void recoverBtnAction(View v) {
        final String account = mAccountView.getText().trim();
        final String code = mSMSCodeView.getText().trim();
        final String pwd = mPasswordView.getText().trim();

        if (account.length() == 0) {
            showMessage(m_context, getString(R.string.login_account_placehold));
            return;
        }
        if (code.length() == 0) {
            showMessage(m_context, getString(R.string.login_code_placehold));
            return;
        }
        if (pwd.length() == 0) {
            // An empty new password reuses the new-password hint text as its warning.
            showMessage(m_context, getString(R.string.login_new_pwd_placehold));
            return;
        }

        mDialog.showLoad(m_context, this, 0, 300000000, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends the account, new password and code to modifyPwdBySMSCode; the result is
                // handled as g_recover_pwd_result_msg.
                int errCode = LuDataCenter.getInstance().modifyPwdBySMSCode(account, pwd, code);
                Message msg = new Message();
                msg.what = g_recover_pwd_result_msg;
                msg.arg1 = errCode;
                mUIHandler.sendMessage(msg);
            }
        }
        ).start();
    }
}
