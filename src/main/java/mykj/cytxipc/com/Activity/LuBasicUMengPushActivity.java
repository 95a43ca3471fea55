package mykj.cytxipc.com.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Push is a plain stand-in in this build (there is no UMeng SDK): this base takes the place of the
 * SDK's notification-click activity. An intent that carries the extra "body" (the push message
 * JSON) is handed to onMessage(Intent) from onCreate and onNewIntent; other intents are ignored.
 */
public class LuBasicUMengPushActivity extends LuBasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("body")) {
            onMessage(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.hasExtra("body")) {
            onMessage(intent);
        }
    }

    public void onMessage(Intent intent) {
        Log.d(TAG, "onMessage " + intent.getStringExtra("body"));
    }
}
