/*
 * Base fragment that gives subclasses a log tag, the context captured in onCreate and a Handler
 * whose messages are forwarded to an overridable handleMessage. Background threads in subclasses
 * post results through mUIHandler, and the results arrive in their handleMessage override.
 */
package mykj.cytxipc.com.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class LuBasicFragment extends Fragment {
    public final String TAG = getClass().getName();

    public Context m_context = null;

    /**
     * Built in onCreate with the no-argument Handler constructor, so it uses the Looper of the
     * thread that runs onCreate.
     */
    public UIHandler mUIHandler = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this.getContext();

        mUIHandler = new UIHandler();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "fragment onDestroy....");
    }

    /**
     * The default only logs; subclasses override it to act on messages sent to mUIHandler.
     */
    public void handleMessage(Message msg) {
        Log.d(TAG, "neec extens by child activity...");
    }

    public class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Forwards to the enclosing fragment, so subclasses override one method instead of
            // subclassing Handler.
            LuBasicFragment.this.handleMessage(msg);
        }
    }

}
