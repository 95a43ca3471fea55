/*
 * Changes the locally stored password using three masked fields for the old password, the new one
 * and its repeat. confirmBtnAction checks them before any work starts, then shows the loading
 * dialog and runs LuDataCenter.modifyLocalPassword on a new thread. That thread posts the error
 * code to mUIHandler under message code 1. handleMessage closes the dialog; on code 0 it saves the
 * stored account name with the new password and finishes, and on any other code it shows
 * LuDataCenter's strErr.
 */
package mykj.cytxipc.com.Activity.Login;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.util.Map;

import mykj.cytxipc.com.Activity.LuBasicActivity;
import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuDefaultSetting;
import mykj.cytxipc.com.View.LuCustomTextEditView;

public class LuModifyLocalPwdActivity extends LuBasicActivity {
    private LuCustomTextEditView mOldPwdView = null;
    private LuCustomTextEditView mPasswordView = null;
    private LuCustomTextEditView mConfirmPwdView = null;

    /**
     * Code the worker thread puts in Message.what; handleMessage ignores messages that carry any
     * other code.
     */
    private static final int g_modify_pwd_result_msg = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupSubviews, whose findViewById calls look up views in this layout.
        setContentView(R.layout.activity_modify_login_pwd);

        applayCustomActionBar(getString(R.string.userinfo_modify_pwd));

        setupSubviews();
    }

    @Override
    public void setupSubviews() {
        mOldPwdView = (LuCustomTextEditView) findViewById(R.id.oldpwd_editview);
        mOldPwdView.setHint(getString(R.string.login_old_pwd_placehold));
        mOldPwdView.showRightIcon(true);
        mOldPwdView.showLeftIcon(false);
        mOldPwdView.setSecret(true);
        // Each field's right icon calls showPwdAction on that same field only, so the three masks
        // toggle apart.
        mOldPwdView.setRightViewClickedListen(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOldPwdView.showPwdAction();
            }
        });

        mPasswordView = (LuCustomTextEditView) findViewById(R.id.newpwd_editview);
        mPasswordView.setHint(getString(R.string.login_new_pwd_placehold));
        mPasswordView.showLeftIcon(false);
        mPasswordView.showRightIcon(true);
        mPasswordView.setSecret(true);
        mPasswordView.setRightViewClickedListen(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPasswordView.showPwdAction();
            }
        });

        mConfirmPwdView = (LuCustomTextEditView) findViewById(R.id.confirmpwd_editview);
        mConfirmPwdView.setHint(getString(R.string.login_new_pwd_again_placehold));
        mConfirmPwdView.showLeftIcon(false);
        mConfirmPwdView.showRightIcon(true);
        mConfirmPwdView.setSecret(true);
        mConfirmPwdView.setRightViewClickedListen(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmPwdView.showPwdAction();
            }
        });
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == g_modify_pwd_result_msg) {
            mDialog.close();

            int errCode = msg.arg1;
            if (errCode == 0) {
                showMessage(m_context, getString(R.string.modify_login_pwd_success));

                // The stored account name is read back under the key "account" and written again
                // with the new password, so only the password part of the local record changes.
                Map<String, String> accountInfoMap = LuDefaultSetting.getLocalAccountInfo(m_context);
                String account = accountInfoMap.get("account");

                LuDefaultSetting.setLocalAccountInfo(m_context, account, mPasswordView.getText().trim());

                finish();
            } else {
                // Failures show LuDataCenter's strErr text; the numeric errCode is not shown.
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    public void confirmBtnAction(View v) {
        // Inputs are trimmed, so leading or trailing spaces are neither checked nor sent.
        String oldpwd = mOldPwdView.getText().trim();
        String pwd = mPasswordView.getText().trim();
        String confirmPwd = mConfirmPwdView.getText().trim();
        Log.i(TAG, "confirmBtnAction");
        // Checks run old password, then length, then match; the first that fails shows its message
        // and returns before any dialog or thread starts. For example, "abc12" stops at the length
        // check since 5 < 6.
        if (!LuDataCenter.getInstance().checkLocalPass(oldpwd)) {
            showMessage(m_context, getString(R.string.modify_login_pwd_invalid_old));
            return;
        }
        if (pwd.length() < 6) {
            showMessage(m_context, getString(R.string.modify_login_pwd_invalid_new));
            return;
        }
        if (!pwd.equals(confirmPwd)) {
            showMessage(m_context, getString(R.string.modify_pwd_not_match));
            return;
        }

        // The dialog opens here and is closed only in handleMessage when the result arrives.
        mDialog.showLoad(m_context, this, 0, 300000000, null);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread; only the new password is passed, as the old one
                        // was already checked locally above.
                        int errCode = LuDataCenter.getInstance().modifyLocalPassword(pwd);
                        Message msg = new Message();
                        msg.what = g_modify_pwd_result_msg;
                        msg.arg1 = errCode;
                        mUIHandler.sendMessage(msg);
                    }
                }
        ).start();
    }
}
