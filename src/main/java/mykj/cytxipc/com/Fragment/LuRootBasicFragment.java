/*
 * Base fragment that gives subclasses a toast helper and default dialog and action-bar callbacks,
 * so a subclass can pass itself as the callback and override only what it needs. Timeout, cancel,
 * commit and choice all close mDialog, dismiss only logs, and the manual-cancel and action-bar
 * callbacks do nothing.
 */
package mykj.cytxipc.com.Fragment;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.Map;

import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuDialog;

public class LuRootBasicFragment extends LuBasicFragment implements LuDialog.LuDialogCallback, LuActionBar.LuActionBarCallback {

    public LuDialog mDialog = LuDialog.getInstance();
    private Toast mToast = null;


    public void showMessage(Context context, String msg)
    {
        // Null context, null message or empty message shows nothing.
        if (context == null || msg == null || msg.equals(""))
            return;

        // Cancels the toast still on screen so quick messages replace each other instead of
        // queuing up.
        if (mToast != null){
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    public void onLuDialogDismiss(int identify) {
        Log.d(TAG, "onLuDialogDismiss");

    }

    @Override
    public void onLuDialogTimeOut(int identify) {
        //超时
        Log.d(TAG, "onLuDialogTimeOut");
        mDialog.close();

    }

    @Override
    public void onLuDialogCancel(int identify) {
        //点击取消
        Log.d(TAG, "onLuDialogCancel");
        mDialog.close();

    }

    @Override
    public void onLuDialogCommit(int identify) {
        //点击确定
        Log.d(TAG, "onLuDialogCommit");
        mDialog.close();

    }

    @Override
    public void onlxDialotChose(int index, Map.Entry<String, Integer> item) {
        Log.d(TAG, "onlxDialotChose");
        mDialog.close();

    }

    @Override
    public void onLuDialogManuleCancel(int identify) {}

    //LuActionBarCallback
    @Override
    public void willReturnBack() {
        //点击了返回
    }

    @Override
    public void willSelectAll(boolean bIsSelectAll) {}

    @Override
    public void willEnterEditMode(boolean bIsEdit) {}

}
