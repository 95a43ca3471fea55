/*
 * Collects a device ID, password and alias, then registers the device with LuDataCenter on a
 * worker thread and reports the result on the UI thread. The ID and password can be filled in from
 * CaptureActivity, which leaves the scanned text in the static scanedQRCodeString; onResume reads
 * it when this screen comes back to the foreground. On create, if the network is up but the
 * internet cannot be reached, a LAN device search is started instead.
 */
package mykj.cytxipc.com.Activity;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import mykj.cytxipc.com.DataCenter.LuDataCenter;
import mykj.cytxipc.com.R;
import mykj.cytxipc.com.Tools.LuUtils;
import mykj.cytxipc.com.Tools.NetworkUtils;
import mykj.cytxipc.com.View.LuCustomTextEditView;

public class LuAddDeviceActivity extends LuBasicActivity {

    private LuCustomTextEditView mDevidView = null;
    private LuCustomTextEditView mPasswordView = null;
    private LuCustomTextEditView mAliasView = null;
    private LuCustomTextEditView mIpView = null;
    private LuCustomTextEditView mPortView = null;

    /**
     * Written by CaptureActivity.doProcQRCode just before it finishes and consumed in onResume;
     * being static is what lets the value cross between the two activities.
     */
    public static String scanedQRCodeString = null;
    private static final int g_adddevice_result_msg = 1;
    private static final int LuDialogType_permission = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        applayCustomActionBar(getString(R.string.add_device_title));
        setupSubviews();

        // The internet check runs in an AsyncTask because isInternetAvailable may block; it runs
        // only when some network is connected.
        if(NetworkUtils.isNetworkAvailable(this)) {
            new CheckInternetTask().execute();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The text is split on "&": "ABC123&pw" gives ID "ABC123" and password "pw". Text with no
        // "&" fills only the ID field.
        if(scanedQRCodeString != null){
            String[] result = scanedQRCodeString.split("&");
            if(result.length >= 1){
                mDevidView.setText(result[0]);
            }
            if(result.length >= 2){
                mPasswordView.setText(result[1]);
            }
        }
        // Cleared after every resume so that a later return to this screen does not apply the same
        // scan again.
        scanedQRCodeString = null;
    }

    @Override
    public void setupSubviews() {
        mAliasView = (LuCustomTextEditView)findViewById(R.id.alias_editview);
        mAliasView.setHint(getString(R.string.add_device_alias_placehold));
        mAliasView.showLeftIcon(false);
        mAliasView.showRightIcon(false);
        mIpView = (LuCustomTextEditView)findViewById(R.id.ip_editview);
        mIpView.setHint(getString(R.string.txt_ip));
        mIpView.showLeftIcon(false);
        mIpView.showRightIcon(false);
        mPortView = (LuCustomTextEditView)findViewById(R.id.port_editview);
        mPortView.setHint(getString(R.string.txt_port));
        mPortView.showLeftIcon(false);
        mPortView.showRightIcon(false);
        mDevidView = (LuCustomTextEditView)findViewById(R.id.devid_editview);
        mDevidView.setHint(getString(R.string.add_device_id_placehold));
        mDevidView.showLeftIcon(false);
        mDevidView.showRightIcon(true);
        mDevidView.setRightIcon(R.mipmap.scanqrcode);
        mDevidView.setRightViewClickedListen(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission, a prompt is shown instead of the scanner. Confirming
                // it (LuDialogType_permission) opens the app's settings page in onLuDialogCommit.
                if(LuUtils.lacksPermission(m_context, Manifest.permission.CAMERA)){
                    mDialog.showPrompt(m_context, LuAddDeviceActivity.this, LuDialogType_permission, getString(R.string.lu_permission_request_title), getString(R.string.lu_permission_camera_message), getString(R.string.global_cancel), getString(R.string.lu_permission_confirm));
                } else {
                    LuUtils.gotoActivity(m_context, CaptureActivity.class, null);
                }
            }
        });
        mPasswordView = (LuCustomTextEditView)findViewById(R.id.pwd_editview);
        mPasswordView.setHint(getString(R.string.add_device_pwd_placehold));
        mPasswordView.showLeftIcon(false);
        mPasswordView.showRightIcon(false);
        mDevidView.setVisibility(View.VISIBLE);
        mPasswordView.setVisibility(View.VISIBLE);
        mIpView.setVisibility(View.GONE);
        mPortView.setVisibility(View.GONE);
    }

    @Override
    public void handleMessage(Message msg) {
        // Receives the result that confirmBtnAction's worker thread posts through mUIHandler, and
        // closes the loading dialog before reporting the outcome.
        if (msg.what == g_adddevice_result_msg) {
            mDialog.close();
            // A return value of 0 from addDevice means success and closes the screen. Any other
            // value shows the error text stored in LuDataCenter.strErr.
            if(msg.arg1 == 0){
                showMessage(m_context, getString(R.string.add_device_succeed));
                finish();
            } else {
                showMessage(m_context, LuDataCenter.getInstance().strErr);
            }
        }
    }

    public void confirmBtnAction(View view) {
        String alias = mAliasView.getText().trim();
        String devid = mDevidView.getText().trim();
        String pwd = mPasswordView.getText().trim();
        if(devid.isEmpty()){
            showMessage(m_context, getString(R.string.add_device_id_placehold));
            return;
        }
        // A device ID that LuDataCenter already has a model for is rejected before any network
        // work starts.
        if(LuDataCenter.getInstance().camModelForDevID(devid) != null){
            showMessage(m_context, getString(R.string.add_device_did_exist));
            return;
        }
        // An empty alias falls back to the device ID, so the device always has a display name.
        if(alias.isEmpty()){
            alias = devid;
        }
        // The loading dialog stays up until handleMessage closes it. The timeout value passed here
        // is 300 × 1,000,000 = 300,000,000.
        mDialog.showLoad(m_context, this, 0, 300 * 1000000, null);
        String finalAlias = alias;
        // addDevice runs on its own thread so the UI is not blocked. Its int result is passed back
        // in arg1, because the views may only be touched from the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int ret = LuDataCenter.getInstance().addDevice(devid, pwd, finalAlias);
                Message message = new Message();
                message.what = g_adddevice_result_msg;
                message.arg1 = ret;
                mUIHandler.sendMessage(message);
            }
        }).start();
    }

    private static boolean isIpV4(String ip){
        String nonDigits = ip.replaceAll("\\d", "");
        int len = nonDigits.length();
        if(len == 3) return true;
        return false;
    }

    /**
     * Returns 0 for null or for input that fails isIpV4. Otherwise it parses four dot-separated
     * parts and packs them big-endian into one int.
     */
    public static int ipToInt(String _ip) {
        if(_ip == null) return 0;
        if(isIpV4(_ip) == false) return 0;

        int[] n = new int[4];
        int start = 0;
        int end = _ip.indexOf(".");
        n[0] = Integer.parseInt(_ip.substring(start,end));

        start = end + 1;
        end = _ip.indexOf(".", start);
        n[1] = Integer.parseInt(_ip.substring(start, end));

        start = end + 1;
        end = _ip.indexOf(".", start);
        n[2] = Integer.parseInt(_ip.substring(start, end));

        start = end + 1;
        n[3] = Integer.parseInt(_ip.substring(start));

        return (n[0] << 24) + (n[1] << 16) + (n[2] << 8) + n[3];
    }

    public void lanSearchBtnAction(View view) {
        LuUtils.gotoActivity(m_context, LuLanSearchActivity.class, null);
    }

    @Override
    public void onLuDialogCommit(int tag) {
        super.onLuDialogCommit(tag);
        // The permission prompt's confirm button sends the user to this app's settings page, where
        // the camera permission can be granted.
        if(tag == LuDialogType_permission){
            LuUtils.toSelfSetting(m_context);
        }
    }

    private class CheckInternetTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return NetworkUtils.isInternetAvailable();
        }
        @Override
        protected void onPostExecute(Boolean isInternetAvailable) {
            // The internet is unreachable even though the network is connected, so devices are
            // looked for on the local network instead.
            if (!isInternetAvailable) {
                Log.i(TAG, "cannot connect to internet");
                LuDataCenter.getInstance().searchLanDevices();
            }
        }
    }
}
