package mykj.cytxipc.com.Activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Map;

import mykj.cytxipc.com.View.LuActionBar;
import mykj.cytxipc.com.View.LuDialog;

/**
 * Base of every screen: caches the context, routes mUIHandler messages to handleMessage, installs
 * the custom action bar, and gives default dialog and action-bar callbacks (the same design as
 * LuRootBasicFragment).
 */
public class LuBasicActivity extends AppCompatActivity implements LuDialog.LuDialogCallback, LuActionBar.LuActionBarCallback {
    public final String TAG = getClass().getSimpleName();

    public Context m_context = null;
    public LuDialog mDialog = LuDialog.getInstance();
    /**
     * A View, because the album screen puts its own bar here; other screens cast it to LuActionBar.
     */
    public View mActionBar = null;
    public boolean mIsFirstAppear = true;

    /**
     * Bound to the main looper, so messages sent from worker threads are handled on the UI thread.
     */
    public Handler mUIHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LuBasicActivity.this.handleMessage(msg);
            return true;
        }
    });

    private Toast mToast = null;
    private int mTimerPeriod = 0;
    private final Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            timerAction();
            if (mTimerPeriod > 0) {
                mUIHandler.postDelayed(this, mTimerPeriod);
            }
        }
    };

    /**
     * Leaves the window alone: several screens request FEATURE_NO_TITLE right after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this;
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    /**
     * Subclasses find their views here; they call it themselves after setContentView.
     */
    public void setupSubviews() {}

    public void handleMessage(Message msg) {
        Log.d(TAG, "handleMessage " + msg.what);
    }

    /**
     * A new LuActionBar with this title and this activity as its callback. It becomes the support
     * action bar's custom view when there is one (screens without a title bar still get the
     * object in mActionBar).
     */
    public void applayCustomActionBar(String title) {
        LuActionBar bar = new LuActionBar(m_context);
        bar.setTitle(title);
        bar.setInterface(this);
        mActionBar = bar;

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            ab.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (bar.getParent() instanceof Toolbar) {
                ((Toolbar) bar.getParent()).setContentInsetsAbsolute(0, 0);
            }
            ab.setElevation(0);
        }
    }

    public void hideActionBar(boolean hide) {
        ActionBar ab = getSupportActionBar();
        if (ab == null)
            return;
        if (hide)
            ab.hide();
        else
            ab.show();
    }

    /**
     * Null or empty messages are dropped; a new message replaces the previous toast.
     */
    public void showMessage(Context context, String msg) {
        if (context == null || msg == null || msg.equals(""))
            return;

        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Calls timerAction on the UI thread every periodMs until stopTimer.
     */
    public void startTimer(int periodMs) {
        stopTimer();
        mTimerPeriod = periodMs;
        mUIHandler.postDelayed(mTimerTask, periodMs);
    }

    public void stopTimer() {
        mTimerPeriod = 0;
        mUIHandler.removeCallbacks(mTimerTask);
    }

    public void timerAction() {}

    //LuDialogCallback
    @Override
    public void onLuDialogDismiss(int identify) {
        Log.d(TAG, "onLuDialogDismiss");
    }

    @Override
    public void onLuDialogTimeOut(int identify) {
        mDialog.close();
    }

    @Override
    public void onLuDialogCancel(int identify) {
        mDialog.close();
    }

    @Override
    public void onLuDialogCommit(int identify) {
        mDialog.close();
    }

    @Override
    public void onlxDialotChose(int index, Map.Entry<String, Integer> item) {
        mDialog.close();
    }

    @Override
    public void onLuDialogManuleCancel(int identify) {}

    //LuActionBarCallback
    @Override
    public void willReturnBack() {
        finish();
    }

    @Override
    public void willSelectAll(boolean bIsSelectAll) {}

    @Override
    public void willEnterEditMode(boolean bIsEdit) {}
}
